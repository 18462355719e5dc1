package com.brinenix.hf.cet.event;

/**
 * 登录状态变化
 */
public class LoginStatusChangeEvent {
}
