package com.online.ysej.wxapi.social;

import com.online.ysej.wxapi.social.model.WxUserInfo;

/**
 * Result of WxSocialHelper.login: the WeChat user, or an error code (-100 WeChat not installed,
 * -200 the user cancelled, 0 any other failure).
 */
public interface WxLoginCallback {
    /**
     * At most one of these is called per login, because the helper drops the callback before
     * calling it.
     */
    void success(WxUserInfo userInfo);

    void fail(int errCode);
}
