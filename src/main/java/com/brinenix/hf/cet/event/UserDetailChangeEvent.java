package com.brinenix.hf.cet.event;

/**
 * 用户详情信息变化事件
 */
public class UserDetailChangeEvent {



}
