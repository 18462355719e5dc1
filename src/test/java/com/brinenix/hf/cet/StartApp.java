/*
 * Runs the app by hand under Robolectric rather than testing it. It brings up the local backend
 * through TestApp, optionally logs in, and launches either the -Dactivity class or the first
 * launcher activity the manifest resolves to, following one immediate hand-off. It then pumps the
 * main looper for -Dwait milliseconds so answers from worker threads can land. Finally it prints
 * the visible view tree with dump and writes a PNG of the window. The order matters: the backend
 * is set up before any activity is built, so the first requests already go to it.
 */
package com.brinenix.hf.cet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the start command. Starts the backend stand-in, points the app at it, runs the app
 * under Robolectric from the manifest's launcher (or -Dactivity=fully.qualified.Activity), prints
 * what the screen shows and saves a PNG (target/screenshots/).
 *   mvn test -Dtest=StartApp [-Dactivity=com.brinenix.hf.cet.activity.HomeActivity] [-Dlogin=13800000001] [-Dwait=2000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // the backend stand-in, and the app pointed at it before its first call
        server.BackendServer backend = TestApp.backend();
        System.out.println("=== backend stand-in at " + backend.baseUrl());
        String mobile = System.getProperty("login");
        // If the property is absent or empty, no login happens, and the app starts with nobody
        // logged in because TestApp.backend clears the user for a new Application.
        if (mobile != null && !mobile.isEmpty()) {
            TestApp.login(mobile);
            System.out.println("=== logged in as " + mobile);
        }

        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new IllegalStateException("no launcher activity in manifest");
            // If the manifest has several launcher entries, the first resolved one is used.
            name = found.get(0).activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // a launcher that hands on at once (consent already given) shows the next screen
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed, and only when the first screen is finishing; a launcher that
        // stays open is kept even if it started something.
        if (activity.isFinishing() && next != null) {
            System.out.println("=== " + name + " went on to " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Long.getLong reads the system property. With the default of 1500 the loop runs 30
        // rounds, each idling the looper and then really sleeping 50 ms so worker threads can post
        // their results.
        long wait = Long.getLong("wait", 1500);
        for (long t = 0; t < wait; t += 50) {   // the app's answers arrive on other threads
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Drains whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        dump(root, 0);

        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        // createBitmap needs a width and height above zero, so a decor view that was never laid
        // out ends the run here.
        Bitmap copy = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), copy, r -> { }, new Handler(Looper.getMainLooper()));
        // The copy's callback goes to a main-looper Handler, so idling lets it complete before the
        // bitmap is compressed.
        shadowOf(Looper.getMainLooper()).idle();
        // The file is named after the activity's simple class name, so a later run of the same
        // screen overwrites it.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot " + copy.getWidth() + "x" + copy.getHeight() + ": " + png.getAbsolutePath());
    }

    /**
     * Prints views depth-first, indenting two spaces per level. Views that are not VISIBLE,
     * whether INVISIBLE or GONE, are skipped together with their whole subtree.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        // Only ids with a nonzero top byte, such as 0x7f0a0012 (>>> 24 gives 0x7f), are looked up
        // as resource names. Ids from View.generateViewId stay at or below 0x00FFFFFF and are
        // skipped.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        // Left and top are relative to the parent view, not to the screen.
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // Empty text is left out so that only labels with content are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
