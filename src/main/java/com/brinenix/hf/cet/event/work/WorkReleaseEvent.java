package com.brinenix.hf.cet.event.work;

/**
 * 作品发布事件
 */
public class WorkReleaseEvent {
}
