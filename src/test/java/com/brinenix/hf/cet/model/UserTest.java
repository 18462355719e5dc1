/*
 * Checks that a user becomes valid once it has a token. It also checks that updateToken and
 * updateUserInfo, applied to CetApp's current user, merge into what UserCache stores: the token
 * from the login answer, the wx id from before, and the id and nickname from the profile answer.
 */
package com.brinenix.hf.cet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.cache.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CetApp.class)
public class UserTest {

    @Test
    public void aTokenMakesTheUserValidAndUpdatesAreStored() {
        User user = new User();
        user.setWxId("wx_1");
        // A wx id alone does not make a user valid.
        assertFalse(user.isValid());
        user.setToken("token_1");
        CetApp.setUser(user);
        assertTrue(CetApp.isUserValid());

        // A second login on a valid user only replaces the token (LoginActivity.loginAccount).
        User login = new User();
        login.setToken("token_2");
        CetApp.getUser_2().updateToken(login);
        // A profile answer (UserJson.parserUserInfo) has no token; the stored one stays.
        User profile = new User();
        profile.setId("42");
        profile.setNickName("小明");
        CetApp.getUser_2().updateUserInfo(profile);

        // The user read from the cache holds fields from all three User objects.
        User stored = UserCache.getUser();
        assertEquals("token_2", stored.getToken());
        assertEquals("wx_1", stored.getWxId());
        assertEquals("42", stored.getId());
        assertEquals("小明", stored.getNickName());
        assertTrue(stored.isValid());
    }
}
