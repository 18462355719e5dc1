package com.bravelix.pianoconnect.piano;

/**
 * An answer from the piano posted on EventBus: "getId" with the id as hex, "getVol" with the
 * volume as an Integer.
 */
public class BusEvent {
    private final String msg;
    /**
     * Its type depends on msg, so readers cast it by the msg they match.
     */
    private final Object data;

    public BusEvent(String msg, Object data) {
        this.msg = msg;
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
