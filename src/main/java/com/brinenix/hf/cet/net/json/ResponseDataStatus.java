package com.brinenix.hf.cet.net.json;

/**
 * The envelope of every server answer: {"code":200,"msg":"...","data":...}; only code and msg are
 * read here.
 */
public class ResponseDataStatus {

    private static final int CODE_SUCCESS = 200;

    /**
     * Gson fills these by name from "code" and "msg". A missing code stays 0, which fails
     * isCodeValid.
     */
    private int code;
    private String msg;

    public boolean isCodeValid() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }
}
