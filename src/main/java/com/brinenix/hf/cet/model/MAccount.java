/*
 * Holds whether an account exists plus the related user data; the accessors do no checks, so user
 * stays null until it is set.
 */
package com.brinenix.hf.cet.model;

public class MAccount {
    /**
     * 是否有账号
     */
    private boolean hasAccount;
    /**
     * 用户数据
     */
    private User user;

    public boolean isHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
