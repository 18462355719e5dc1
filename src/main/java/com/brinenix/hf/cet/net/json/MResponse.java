package com.brinenix.hf.cet.net.json;

/**
 * One server answer that passed the envelope check in MTypeResponseBodyConverter. It keeps the
 * whole body text, which the business parsers read from; T only names what the caller will parse
 * that text into.
 */
public class MResponse<T> {

    private final String rawData;

    /**
     * The text stays unparsed; each reader parses rawData on its own.
     */
    public MResponse(String json) {
        this.rawData = json;
    }

    /**
     * @return the whole response body, envelope included
     */
    public String getRawData() {
        return rawData;
    }
}
