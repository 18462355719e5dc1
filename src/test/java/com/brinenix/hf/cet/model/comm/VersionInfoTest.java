/*
 * Checks VersionInfo.hasNewVersion against the app's version name, which is 1.0.0 under
 * Robolectric. Only a version that compares higher is offered; an equal, lower, empty or null
 * version is not.
 */
package com.brinenix.hf.cet.model.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CetApp.class)
public class VersionInfoTest {

    /**
     * Builds a VersionInfo that holds only the given version number and asks whether it is newer
     * than the app.
     */
    private static boolean offered(String version) {
        VersionInfo info = new VersionInfo();
        info.setVersionNumber(version);
        return info.hasNewVersion();
    }

    @Test
    public void onlyAHigherVersionThanTheAppsIsNew() {
        assertEquals("1.0.0", Helper.System.getAppVersionName());
        assertTrue(offered("1.0.1"));
        assertTrue(offered("1.10"));
        assertFalse(offered("1.0.0"));
        assertFalse(offered("0.9.10"));
        assertFalse(offered(""));
        assertFalse(offered(null));
    }
}
