/*
 * Payload object holding one course id in a public field set by its constructor.
 */
package com.brinenix.hf.cet.event.course;

public class CourseCommentCountChangeEvent {

    /** 课程id */
    public String courseId;

    public CourseCommentCountChangeEvent(String courseId) {
        this.courseId = courseId;
    }
}
