/*
 * Payload holding a member id and an optional scene string; the one-argument constructor leaves
 * scenes null, so receivers must allow for that.
 */
package com.brinenix.hf.cet.event.member;

public class MemberAttentionChangeEvent {

    /** 用户id */
    public String memberId;

    /** 关注来源 */
    public String scenes;

    public MemberAttentionChangeEvent(String memberId) {
        this.memberId = memberId;
    }

    public MemberAttentionChangeEvent(String memberId, String scenes) {
        this.memberId = memberId;
        this.scenes = scenes;
    }
}
