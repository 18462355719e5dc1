package com.brinenix.hf.cet.event;

/**
 * 关闭蓝牙弹框消息
 */
public class FinishBleDialogEvent {
}
