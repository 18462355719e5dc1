/*
 * Payload object holding one work id, set by its constructor.
 */
package com.brinenix.hf.cet.event.work;

public class WorkCommentCountChangeEvent {

    /** 作品id */
    public String workId;

    public WorkCommentCountChangeEvent(String workId) {
        this.workId = workId;
    }
}
