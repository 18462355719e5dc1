package com.brinenix.hf.cet.helper.timer;

/**
 * Display: rx计时器的回调接口
 */
public interface IRxNext {

    /**
     * desc: 倒计时或正计时开始
     * @param time 时间
     */
    void doNext(long time);

}
