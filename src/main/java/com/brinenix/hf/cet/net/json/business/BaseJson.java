/*
 * Static helpers that normalise loose server values. The text "null" becomes a real null,
 * placeholder numbers fall back to a default float, and a comma-separated string becomes a list.
 */
package com.brinenix.hf.cet.net.json.business;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJson {
    public static String parserString(String value) {
        // The match ignores case, so "NULL" and "Null" also become null; an empty string is
        // returned unchanged.
        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("null"))
            return null;

        return value;
    }

    public static float parserFloat(JSONObject jsonObject, String key, float defaultValue) throws JSONException {
        float result = defaultValue;

        // getString also turns numbers into text. Values "", "null" and "--" keep the default, and
        // "3.5" gives 3.5f. Any other text that is not a number, such as "abc", throws the
        // unchecked NumberFormatException.
        if (jsonObject != null && jsonObject.has(key)) {
            String valueString = jsonObject.getString(key);
            if (!TextUtils.isEmpty(valueString)
                    && !valueString.equalsIgnoreCase("null")
                    && !valueString.equals("--"))
                result = Float.parseFloat(valueString);
        }

        return result;
    }

    public static List<String> parserStringArray(String urlList) {
        List<String> list = new ArrayList<>();

        if (!TextUtils.isEmpty(urlList)) {
            // String.split drops trailing empty pieces, so "a,b," gives [a, b], while ",a" gives
            // ["", a]. A string without commas is added whole.
            if (urlList.contains(",")) {
                List<String> stringList = Arrays.asList(urlList.split(","));
                list.addAll(stringList);
            } else
                list.add(urlList);
        }

        return list;
    }
}
