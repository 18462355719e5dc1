/*
 * Parses a cascading region list from a JSON array of nodes, each with "label", "value" and an
 * optional "children" array, into flat lists of PlaceEntity. parserProvinces reads the top level.
 * parserCitys reads the children of one top-level node picked by value. parserDistricts reads the
 * children of one second-level node picked by value, searching under every top-level node. All
 * three take the same whole response string and reparse it on each call, so a caller picks a
 * province value, then a city value, and passes each to the next level.
 */
package com.brinenix.hf.cet.net.json.business;

import com.brinenix.hf.cet.model.comm.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceJson {

    public static List<PlaceEntity> parserProvinces(String responseData) throws JSONException {

        List<PlaceEntity> array = new ArrayList();

        // The response must itself be a JSON array; an object or malformed text throws
        // JSONException out of the method.
        JSONArray ary1=new JSONArray(responseData);

        if (ary1 != null && ary1.length() > 0) {

            int length = ary1.length();

            for (int i = 0; i < length; i++) {

                JSONObject json_m = ary1.getJSONObject(i);

                PlaceEntity place = new PlaceEntity();

                // optString does not throw when a key is absent, so a node without "label" or
                // "value" still produces an entry.
                place.setLabel(json_m.optString("label"));

                place.setValue(json_m.optString("value"));

                array.add(place);
            }
        }

        return array;
    }

    public static List<PlaceEntity> parserCitys(String responseData, String parentID) throws JSONException {

        List<PlaceEntity> array = new ArrayList();

        JSONArray ary1=new JSONArray(responseData);

        if (ary1 != null && ary1.length() > 0) {

            int length = ary1.length();

            for (int i = 0; i < length; i++) {

                JSONObject jsonObject=ary1.getJSONObject(i);

                // The match ignores case and the loop keeps going after a hit, so two top-level
                // nodes sharing the value both contribute their children.
                if(parentID.equalsIgnoreCase(jsonObject.optString("value"))){

                    JSONArray ary2 = jsonObject.optJSONArray("children");

                    if (ary2 != null && ary2.length() > 0) {

                        int length2 = ary2.length();

                        for (int j = 0; j < length2; j++) {

                            JSONObject json_m2 = ary2.getJSONObject(j);

                            PlaceEntity p = new PlaceEntity();

                            p.setValue(json_m2.optString("value"));

                            p.setLabel(json_m2.optString("label"));

                            array.add(p);
                        }
                    }
                }

            }
        }

        return array;
    }

    public static List<PlaceEntity> parserDistricts(String responseData, String parentID) throws JSONException {

        List<PlaceEntity> array = new ArrayList();

        JSONArray ary1=new JSONArray(responseData);

        if (ary1 != null && ary1.length() > 0) {

            int length = ary1.length();

            for (int i = 0; i < length; i++) {

                JSONObject jsonObject=ary1.getJSONObject(i);

                if(jsonObject!=null){
                    JSONArray jsonArray2=jsonObject.optJSONArray("children");

                    // Top-level nodes with no "children" array are skipped rather than ending the
                    // search.
                    if (jsonArray2 == null) {
                        continue;
                    }

                    int length2 = jsonArray2.length();

                    for (int j = 0; j < length2; j++) {

                        JSONObject json_m2 = jsonArray2.getJSONObject(j);

                        if(json_m2!=null && parentID.equalsIgnoreCase(json_m2.optString("value"))){

                            JSONArray ary2 = json_m2.optJSONArray("children");

                            if (ary2 != null && ary2.length() > 0) {

                                int length3 = ary2.length();

                                for (int k = 0; k < length3; k++) {

                                    JSONObject json_m3 = ary2.getJSONObject(k);

                                    PlaceEntity p = new PlaceEntity();

                                    p.setValue(json_m3.optString("value"));

                                    p.setLabel(json_m3.optString("label"));

                                    array.add(p);
                                }
                            }

                            // Only the inner loop stops at the first matching city; the outer loop
                            // still scans the remaining provinces, so an equal city value under
                            // another province adds its districts too.
                            break;
                        }
                    }
                }
            }
        }

        return array;
    }

}
