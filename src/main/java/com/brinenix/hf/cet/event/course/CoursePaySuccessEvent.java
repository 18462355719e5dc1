/*
 * Payload object holding a course id, filled only through its one constructor.
 */
package com.brinenix.hf.cet.event.course;

public class CoursePaySuccessEvent {

    /** 课程id */
    public String courseId;

    public CoursePaySuccessEvent(String courseId) {
        this.courseId = courseId;
    }
}
