/*
 * Checks the callbacks of ProcessMonitor.attach. Foreground fires when the first activity starts.
 * The top-activity callback gets each newly shown activity. Background fires only when the last
 * started activity stops.
 */
package com.brinenix.hf.cet.helper.appmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProcessMonitorTest {

    private int background;
    private int foreground;
    private Activity top;

    @Test
    public void foregroundWithTheFirstStartedActivityBackgroundWithTheLastStopped() {
        ProcessMonitor.attach(RuntimeEnvironment.getApplication(),
                () -> background++, () -> foreground++, activity -> top = activity);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, foreground);
        assertSame(first.get(), top);

        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops only after the second has started, so at no point are zero
        // activities started; no background and no second foreground is reported.
        first.stop();
        assertEquals(1, foreground);
        assertEquals(0, background);
        assertSame(second.get(), top);

        second.pause().stop();
        assertEquals(1, background);

        // Starting again after background counts as a new foreground.
        second.start();
        assertEquals(2, foreground);
    }
}
