package com.brinenix.hf.cet.event;

/**
 * 用户登出事件
 */
public class UserLogoutEvent {

}
