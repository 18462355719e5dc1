package com.brinenix.hf.cet.event;

/**
 * 用户登录事件
 */

public class UserLoginEvent {
}
