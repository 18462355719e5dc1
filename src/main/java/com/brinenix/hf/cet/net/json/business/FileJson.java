/*
 * Pulls the "data" string out of file-upload and upload-token responses; both methods throw
 * JSONException when the text is not a JSON object.
 */
package com.brinenix.hf.cet.net.json.business;

import android.util.Log;

import com.brinenix.hf.cet.helper.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class FileJson {
    public static String parserFilePath(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String localPath = jsonObject.optString("data");
        // A missing "data" becomes "" and then passes through getSaleString. The result is logged
        // at error level under the tag "UploadFile".
        localPath = Helper.StrUtil.getSaleString(localPath);
        Log.e("UploadFile", "fileUrl:"+localPath);
        return localPath;
    }

    public static String parserQiNiuToken(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // An explicit "" fallback is used when "data" is absent.
        return jsonObject.optString("data", "");
    }
}
