package com.online.ysej.wxapi.social;

/**
 * WeChat Open Platform settings of the app. They are settings, not constants: a build for another
 * WeChat registration sets its own app id and secret here.
 */
public class WxConst {
    /**
     * The app id WeChat registered for this app (WXAPIFactory, SendAuth, PayReq).
     */
    public static String APP_ID = "wx0000000000000000";
    /**
     * The app secret, needed to turn an auth code into an access token (sns/oauth2/access_token).
     */
    public static String APP_SECRET = "";
}
