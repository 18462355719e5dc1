package com.brinenix.hf.cet.model.login;

/**
 * The last login number and password LoginInputCache keeps.
 */
public class LoginInputEntity {

    /**
     * Both fields are final, so changing the saved input means making a new entity.
     */
    private final String num;
    private final String pw;

    public LoginInputEntity(String num, String pw) {
        this.num = num;
        this.pw = pw;
    }

    public String getNum() {
        return num;
    }

    public String getPw() {
        return pw;
    }
}
