/*
 * Parses an authentication-status response into an AuthStatus, reading "status" and
 * "approveDetail" from its "data" object when that object is present.
 */
package com.brinenix.hf.cet.net.json.business;

import com.brinenix.hf.cet.model.auth.AuthStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthJson {
    /**
     * 解析认证状态信息
     * @param json
     * @return
     * @throws JSONException
     */
    public static AuthStatus parserAuthStatus(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataObject = jsonObject.optJSONObject("data");

        AuthStatus status = new AuthStatus();
        // The status 4 is kept only when "data" is missing or not an object. If "data" exists but
        // has no "status", optInt sets the status to 0.
        status.setStatus(4);

        if (dataObject != null) {
            status.setStatus(dataObject.optInt("status"));
            status.setApproveDetail(dataObject.optString("approveDetail"));
        }

        return status;
    }
}
