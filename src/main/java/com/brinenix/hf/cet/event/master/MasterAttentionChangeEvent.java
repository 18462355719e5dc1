/*
 * Payload pairing a master id with a scene string, both set by the one constructor.
 */
package com.brinenix.hf.cet.event.master;

public class MasterAttentionChangeEvent {

    /** 大师id */
    public String masterId;

    /** 关注来源 */
    public String scenes;

    public MasterAttentionChangeEvent(String masterId, String scenes) {
        this.masterId = masterId;
        this.scenes = scenes;
    }
}
