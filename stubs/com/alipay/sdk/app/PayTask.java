// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): no payment can be made, so every call answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * payV2 answers resultStatus "6001" (the user left the payment). Only a test may set the answer
 * of the next call, through setNextResultForTest.
 */
public class PayTask {

    private static Map<String, String> sNextResult;

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo and showLoading are ignored; the Alipay SDK pays with them.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            Map<String, String> result = sNextResult;
            sNextResult = null;
            if (result != null) {
                return new HashMap<>(result);
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }

    /**
     * For tests only: the answer of the next payV2 call, e.g. {"resultStatus": "9000", ...}.
     */
    public static synchronized void setNextResultForTest(Map<String, String> result) {
        sNextResult = result;
    }
}
