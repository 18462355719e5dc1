package com.brinenix.hf.cet.event;

/**
 * 关闭所有界面的事件
 */
public class ActivityFinish {

}
