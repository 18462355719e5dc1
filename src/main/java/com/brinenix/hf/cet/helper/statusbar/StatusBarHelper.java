package com.brinenix.hf.cet.helper.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

/**
 * Status bar styling. Modes: 0 the default white bar with dark icons, 2 a bar of the given
 * colour, 3 a transparent bar with the content drawn beneath it (screens headed by a picture).
 */
public class StatusBarHelper {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_COLOR = 2;
    public static final int MODE_TRANSPARENT = 3;

    private static final int DEFAULT_ALPHA = 112;

    /**
     * Passes white, DEFAULT_ALPHA and dark icons. MODE_DEFAULT and MODE_COLOR take the same path,
     * so only MODE_TRANSPARENT changes the result.
     */
    public static void setStatusBar(Activity activity, int mode) {
        setStatusBar(activity, mode, Color.WHITE, DEFAULT_ALPHA, true);
    }

    /**
     * @param alpha     how much black is laid over color where the system cannot draw dark icons
     *                  (before Android 6), so light icons stay readable on a light bar
     * @param darkIcons dark status bar icons, for a light color
     */
    public static void setStatusBar(Activity activity, int mode, @ColorInt int color, int alpha, boolean darkIcons) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor shows only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        if (mode == MODE_TRANSPARENT) {
            // This mode ignores color, alpha and darkIcons.
            window.setStatusBarColor(Color.TRANSPARENT);
            // Replaces all flags, which also drops any light-status-bar flag, so the icons turn
            // light.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            return;
        }
        // Resets the flags and clears any fullscreen layout left by a transparent mode. It must
        // come before setLightStatusBar, which builds on the current flags.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(color);
            setLightStatusBar(activity, darkIcons);
        } else {
            window.setStatusBarColor(darken(color, alpha));
        }
    }

    /**
     * Dark icons on (true) or off; from Android 6 only.
     */
    public static void setLightStatusBar(Activity activity, boolean dark) {
        // Below Android 6 nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * alpha 0 keeps color, 255 gives black.
     */
    private static int darken(@ColorInt int color, int alpha) {
        // White with alpha 112: keep is 1 - 112/255 ≈ 0.561, and 255 × 0.561 + 0.5 rounds down to
        // 143, giving rgb(143, 143, 143). The result is always opaque.
        float keep = 1 - alpha / 255f;
        return Color.rgb((int) (Color.red(color) * keep + 0.5f),
                (int) (Color.green(color) * keep + 0.5f),
                (int) (Color.blue(color) * keep + 0.5f));
    }
}
