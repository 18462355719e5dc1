/*
 * Parses instant-messaging account and contact responses into EaseImUser and EaseUser objects. The
 * single-user parsers require a "data" object and throw JSONException without it. The list parser
 * treats a missing "data" array as empty. Nickname and avatar come from a nested "member" object
 * when one is present.
 */
package com.brinenix.hf.cet.net.json.business;

import com.hyphenate.easeui.domain.EaseUser;
import com.brinenix.hf.cet.model.EaseImUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EaseImJson {
    public static EaseImUser parserEaseImUser(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // getJSONObject throws when "data" is missing or not an object, so a response without user
        // data fails instead of giving an empty user.
        JSONObject dataObject = jsonObject.getJSONObject("data");

        EaseImUser user = new EaseImUser();
        // optString returns "" for a missing key, so absent fields become empty strings rather
        // than null.
        user.setId(dataObject.optString("id"));
        user.setMemberId(dataObject.optString("memberId"));
        user.setUsername(dataObject.optString("username"));
        user.setPassword(dataObject.optString("password"));
        user.setUuid(dataObject.optString("uuid"));

        return user;
    }

    /**
     * 不含memberId、附带member信息的解析
     * @param json
     * @return
     * @throws JSONException
     */
    public static EaseImUser parserEaseImUser2(String json) throws JSONException {
        // This parser reads the same account fields as parserEaseImUser except memberId, and it
        // also takes the display data from "member".
        JSONObject jsonObject = new JSONObject(json);
        JSONObject dataObject = jsonObject.getJSONObject("data");

        EaseImUser user = new EaseImUser();
        user.setId(dataObject.optString("id"));
        user.setUsername(dataObject.optString("username"));
        user.setPassword(dataObject.optString("password"));
        user.setUuid(dataObject.optString("uuid"));

        JSONObject memberObject = dataObject.optJSONObject("member");
        // Without a "member" object, the nickname and avatar are left unset.
        if (memberObject != null) {
            user.setNickName(memberObject.optString("nickName"));
            user.setAvatar(memberObject.optString("avatar"));
        }
        return user;
    }

    public static List<EaseUser> parserEaseUserList(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        JSONArray dataArray = jsonObject.optJSONArray("data");
        List<EaseUser> users = new ArrayList<>();

        // A missing or empty "data" array gives an empty list, never null.
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();
            for (int i = 0; i < count; i++) {
                // getJSONObject throws if any element is not an object, which aborts the whole
                // list.
                JSONObject rowJson = dataArray.getJSONObject(i);
                EaseUser imUser = new EaseUser();
                imUser.setUsername(rowJson.optString("username"));

                JSONObject memberJson = rowJson.optJSONObject("member");
                if (memberJson != null){
                    imUser.setNickname(memberJson.optString("nickName"));
                    imUser.setAvatar(memberJson.optString("avatar"));
                }

                users.add(imUser);
            }
        }

        return users;
    }

    /**
     * Takes an already-parsed object. A null argument gives an EaseUser with nothing set. This
     * method reads the key "nickname" in lower case, while the other parsers read "nickName".
     */
    public static EaseUser parserEaseUser3(JSONObject json_obj) {
        EaseUser imUser = new EaseUser();

        if (json_obj != null) {
            imUser.setNickname(json_obj.optString("nickname"));
            imUser.setAvatar(json_obj.optString("avatar"));
        }

        return imUser;
    }
}
