package com.brinenix.hf.cet.model.file;

/**
 * Gson bean of /ejy/sys/mobile/getDevice: data is whether the piano is a known device.
 */
public class GsonBaseBean1 {

    /**
     * false also when the response leaves data out, since Gson keeps the default.
     */
    private boolean data;

    public boolean isData() {
        return data;
    }
}
