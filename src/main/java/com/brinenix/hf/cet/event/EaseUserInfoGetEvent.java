package com.brinenix.hf.cet.event;

/**
 * 获取easeui user info 完成事件
 */
public class EaseUserInfoGetEvent {
}
