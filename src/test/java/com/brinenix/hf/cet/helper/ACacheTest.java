/*
 * Checks that a JSON object put into the ACache named "ease_im_cache" can be read back through a
 * second ACache.get call for the same name, with each field intact. It also checks that a key
 * never stored reports no cache and reads as null.
 */
package com.brinenix.hf.cet.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {

    @Test
    public void storedObjectComesBackAndUnknownKeysAreAbsent() throws Exception {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication(), "ease_im_cache");
        cache.put("user_1", new JSONObject().put("nickname", "小明").put("avatar", "http://a/1.png"));

        JSONObject read = ACache.get(RuntimeEnvironment.getApplication(), "ease_im_cache").getAsJSONObject("user_1");
        assertTrue(cache.hasCache("user_1"));
        assertEquals("小明", read.getString("nickname"));
        assertEquals("http://a/1.png", read.getString("avatar"));

        assertFalse(cache.hasCache("user_2"));
        assertNull(cache.getAsJSONObject("user_2"));
    }
}
