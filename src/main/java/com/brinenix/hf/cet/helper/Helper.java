/*
 * Static helpers grouped into nested classes for string formatting, view styling, dialogs, HTML
 * rendering into TextViews, number parsing, and system or keyboard tasks. Most methods keep no
 * state and act only on their arguments, while several read the app-wide CetApp instance for
 * resources or package data. Business styling calls StrUtil.formatCounts and the PicUtil tint
 * helpers. HtmlUtil renders HTML through Html.fromHtml and then swaps the platform spans for its
 * own image or click spans before setting the text. The System methods that reach framework
 * internals use reflection and catch their failures, so callers are not interrupted when a field
 * or method is absent.
 */
package com.brinenix.hf.cet.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.h5.H5Activity;
import com.brinenix.hf.cet.helper.callback.Callback;
import com.brinenix.hf.cet.net.NetConst;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {

    public static class StrUtil {

        /**
         * Treats null, empty or the literal text "null" in any letter case as absent and returns
         * an empty string for them.
         */
        public static String getSaleString(String raw) {
            return getSaleString(raw, "");
        }

        /**
         * Returns defValue for null, empty or any-case "null" input, and raw unchanged otherwise.
         */
        public static String getSaleString(String raw, String defValue) {
            if(TextUtils.isEmpty(raw) || raw.equalsIgnoreCase("null")) {
                return defValue;
            }
            return raw;
        }

        /**
         * Removes every space character, inner ones included, not only leading and trailing ones;
         * tabs and other whitespace stay, and null or empty input is returned as is.
         */
        public static String trim(String raw) {
            if (!TextUtils.isEmpty(raw)) {
                return raw.replace(" ", "");
            }
            return raw;
        }

        /**
         * Shortens a count to plain digits below 1000, to a k suffix below 10000, and to a w
         * suffix from 10000 on; whole multiples drop the decimal, so 3000 gives 3k, 1500 gives
         * 1.5k via getFloat(1.5, 1, "0"), and 12345 gives 1.2w from 1.2345 formatted to one place.
         */
        public static String formatCounts(int count) {
            if(count < 1000) {
                return String.valueOf(count);
            } else if(count < 10000) {
                if(count % 1000 == 0) {//整k
                    return String.format("%sk", count/1000);
                }
                return String.format("%sk", getFloat(((float)count)/1000, 1, "0"));
            } else {
                if(count % 10000 == 0) {//整w
                    return String.format("%sw", count/10000);
                }
                return String.format("%sw", getFloat(((float)count)/10000, 1, "0"));
            }
        }

        /**
         * Formats v with length decimal places only when it has a fractional part, and as a bare
         * integer otherwise; zero or negative values yield defValue, so getFloat(2.0f, 1, "0")
         * gives 2 and getFloat(2.5f, 1, "0") gives 2.5.
         */
        public static String getFloat(float v, int length, String defValue) {
            if(v <= 0f) {
                return defValue;
            }
            int intV = (int)v;
            if((v-intV) > 0) {//有小数
                return String.format("%." + length + "f", v);
            } else {
                return intV +"";
            }
        }

        /**
         * 保留两位小数
         */
        public static String getAmount(float  value){
            // Zero and negative amounts both collapse to 0.00, so a negative value is never shown
            // with its sign.
            if(value <= 0f) {
                return "0.00";
            }
            return String.format("%.2f", value);
        }
    }

    /**
     * Applies the fixed attention and love styles to TextViews, switching text, ARGB colour,
     * background and icon tint on a boolean state.
     */
    public static class Business {
        public static void setAttentionStyle(TextView attentionTv, boolean isAttention) {
            if(isAttention) {
                attentionTv.setText("已关注");
                attentionTv.setTextColor(0xff9f9f9f);
                attentionTv.setBackgroundResource(R.drawable.shape_e1e1e1_outline_r100);
                attentionTv.setCompoundDrawables(null, null, null, null);
            } else {
                attentionTv.setText("关注");
                attentionTv.setTextColor(0xff368bfa);
                attentionTv.setBackgroundResource(R.drawable.shape_c6d6ea_outline_r100);
                Resources resources = CetApp.getInstance().getResources();
                // setCompoundDrawables needs drawables whose bounds are already set, so the icon
                // is given its minimum intrinsic size first; the attended branch clears the icon
                // again.
                Drawable drawableLeft = resources.getDrawable(R.drawable.icon_attention);
                drawableLeft .setBounds(0, 0, drawableLeft.getMinimumWidth(),drawableLeft.getMinimumHeight());
                attentionTv.setCompoundDrawables(drawableLeft, null, null, null);
            }
        }

        public static void setLoveTopStyle(TextView loveTv, TextView loveCountTv, boolean isLove, int loveCount) {
            // A count of zero or less leaves the count view empty rather than showing 0, and the
            // blue or black colour is applied to the icon tint and to both texts.
            loveCountTv.setText(loveCount > 0 ? StrUtil.formatCounts(loveCount) : "");
            if(isLove) {
                PicUtil.setTexViewTopTint(loveTv, 0xff368bfa);
                loveTv.setTextColor(0xff368bfa);
                loveCountTv.setTextColor(0xff368bfa);
            } else {
                PicUtil.setTexViewTopTint(loveTv, 0xff000000);
                loveTv.setTextColor(0xff000000);
                loveCountTv.setTextColor(0xff000000);
            }
        }
        public static void setLoveTopStyle(TextView loveCountTv, boolean isLove, int loveCount) {
            loveCountTv.setText(loveCount > 0 ? StrUtil.formatCounts(loveCount) : "");
            if(isLove) {
                loveCountTv.setTextColor(0xff368bfa);
            } else {
                loveCountTv.setTextColor(0xff000000);
            }
        }

        /**
         * Unlike the top variants, a count of zero or less shows 0 here, and the count shares one
         * TextView with the tinted left icon.
         */
        public static void setLoveLeftStyle(TextView loveTv, boolean isLove, int loveCount) {
            loveTv.setText(loveCount > 0 ? StrUtil.formatCounts(loveCount) : "0");
            if(isLove) {
                PicUtil.setTexViewLeftTint(loveTv, 0xff368bfa);
                loveTv.setTextColor(0xff368bfa);
            } else {
                PicUtil.setTexViewLeftTint(loveTv, 0xff000000);
                loveTv.setTextColor(0xff000000);
            }
        }
    }

    public static class DialogUtil {
        /**
         * Back presses and outside touches do not close this dialog; the returned instance lets
         * the caller dismiss it in code.
         */
        public static MsgDialog showMsgDialog(Context context, String msg) {
            MsgDialog dialog = new MsgDialog(context);
            dialog.setMsg(msg);
            dialog.getMsgView().setGravity(Gravity.CENTER);
            dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOk("我知道了");
            dialog.show();
            return dialog;
        }

        /**
         * Same centred 16sp, non-cancelable setup as the simple overload, plus a custom button
         * label and a click callback.
         */
        public static MsgDialog showMsgDialog(Context context, String msg, String sureStr, MsgDialog.BtnClickCallBack clickCallBack) {
            MsgDialog dialog = new MsgDialog(context);
            dialog.setMsg(msg);
            dialog.getMsgView().setGravity(Gravity.CENTER);
            dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOk(sureStr);
            dialog.setBtnClickListener(clickCallBack);
            dialog.show();
            return dialog;
        }

        public static MsgDialog showMsgDialog(Context context, String msg, MsgDialog.BtnClickCallBack clickCallBack) {
            return showMsgDialog(context, msg, "我知道了", clickCallBack);
        }

        /**
         * Null-safe and skips dialogs that are not showing, so it can be called more than once.
         */
        public static void saleCloseDialog(Dialog dialog) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Returns false for null as well as for a hidden dialog.
         */
        public static boolean isShowing(Dialog dialog) {
            if(dialog != null && dialog.isShowing()) {
                return true;
            }
            return false;
        }
    }

    public static class PicUtil {

        public static void setBgTint(View view, int color) {
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        }

        public static void setImageTint(ImageView imageView, int color) {
            imageView.setColorFilter(color);
        }

        public static String getResourcesUrl(Context context, @DrawableRes int id) {
            String url = "";
            try {
                Resources r = context.getResources();
                url = "android.resource://" + r.getResourcePackageName(id) + "/"
                        + r.getResourceTypeName(id) + "/"
                        + r.getResourceEntryName(id);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return url;
        }

        /**
         * Tints every compound drawable of the TextView, not only the left one; the top variant
         * below does the same.
         */
        public static void setTexViewLeftTint(TextView textView, int color) {
            textView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }

        public static void setTexViewTopTint(TextView textView, int color) {
            textView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }

        private static Drawable tintListDrawable(Drawable target, ColorStateList colorStateList) {
            final Drawable drawable = getCanTintDrawable(target);
            DrawableCompat.setTintList(drawable, colorStateList);
            return drawable;
        }

        /**
         * Takes a fresh drawable from the constant state when one exists, so mutate() gives the
         * tint its own state instead of altering every drawable that shares the resource.
         */
        private static Drawable getCanTintDrawable(Drawable drawable) {
            Drawable.ConstantState constantState = drawable.getConstantState();
            return DrawableCompat.wrap(constantState == null ? drawable : constantState.newDrawable()).mutate();
        }
    }

    public static class SetUtil {


        /**
         * Null and empty both count as invalid.
         */
        public static boolean isListValid(List list) {
            return list != null && !list.isEmpty();
        }

        public static boolean isMapValid(Map map) {
            return map != null && !map.isEmpty();
        }

    }

    public static class Regular {
        /**
         * Matches any single character that is not an ASCII digit.
         */
        public static final String NUM = "[^0-9]";

        /**
         * Deletes every match of regular and returns true only when nothing was deleted, meaning
         * value holds no character the pattern matches; with NUM this accepts only all-digit
         * strings, and empty input always fails.
         */
        public static boolean isMatches(String regular, String value) {
            if(TextUtils.isEmpty(regular) || TextUtils.isEmpty(value)){
                return false;
            }

            String ret = value.replaceAll(regular, "");
            return value.equalsIgnoreCase(ret);
        }

        public static boolean isMobileNum(String phoneNum){
            // Checks only for exactly 11 digits, so 12345678901 passes while 123-4567-8901 fails
            // on the dashes; no prefix rules are applied.
            return isMatches(NUM, phoneNum) && phoneNum.length() == 11;
        }
    }

    public static class HtmlUtil {

        /**
         * The text is inserted as is, so any markup inside it is parsed later by Html.fromHtml.
         */
        public static String makeHtmlText(String text, String color) {
            return String.format("<font color=\"%s\">%s</font>", color, text);
        }

        public static String makeHtmlText(String text, String color, boolean isBold) {
            if(isBold) {
                return String.format("<font color=\"%s\"><b>%s</b></font>", color, text);
            }
            return makeHtmlText(text,color);
        }

        public static String makeHtmlSrc(String src) {
            return String.format("<img src=\"%s\"/>", src);
        }

        public static void fromHtml(TextView tv, String text){
            // Html.fromHtml treats raw newlines as ordinary whitespace, so they are turned into br
            // tags first to keep the line breaks.
            if(!TextUtils.isEmpty(text) && text.contains("\n")) {
                text = text.replace("\n", "<br/>");
            }
            // The separator flags give headings, list items, lists, divs, blockquotes and
            // paragraphs a single line break instead of the default blank line.
            Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
            tv.setText(spanned);
        }

        /**
         * Loads img sources over the network at iconWidth by iconHeight through NetImageGetter,
         * and re-anchors each resulting image to the text baseline.
         */
        public static void fromHtmlNetIconText(TextView tv, String text, int iconWidth, int iconHeight){
            if(!TextUtils.isEmpty(text) && text.contains("\n")) {
                text = text.replace("\n", "<br/>");
            }

            Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH,
                    new NetImageGetter(tv, iconWidth, iconHeight),
                    null);

            // Only a SpannableStringBuilder result can be cast and edited in place; any other
            // Spanned type keeps its images in their default spans.
            if (spanned instanceof SpannableStringBuilder) {
                int length = spanned.length();
                ImageSpan[] spans = spanned.getSpans(0, length, ImageSpan.class);

                for (int i = 0; i < spans.length; i++) {
                    int spanStart = spanned.getSpanStart(spans[i]);
                    int spanEnd = spanned.getSpanEnd(spans[i]);
                    Drawable drawable = spans[i].getDrawable();
                    // The new span reuses the same drawable, which is the NetImageGetter wrapper,
                    // so an image that arrives later still shows up through it.
                    HtmlImageSpan htmlImageSpan = new HtmlImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) spanned;
                    // The replacement is added over the same range before the original span is
                    // removed, so that range always carries an image span.
                    spannableStringBuilder.setSpan(htmlImageSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableStringBuilder.removeSpan(spans[i]);

                }
            }
            tv.setText(spanned);

        }

        /**
         * Neither label nor url is escaped before being placed in the tag.
         */
        public static String makeALabel(String label, String url) {
            return "<a href=\""+url+"\">"+ label + "</a>";
        }


        /**
         * Renders html and turns each link into a ClickableSpan drawn in acolor without an
         * underline; clicks only fire once the TextView has a link movement method set.
         */
        public static CharSequence getClickableHtml(Activity context, String html, @ColorInt int acolor, Callback<String> callback) {
            if(!TextUtils.isEmpty(html) && html.contains("\n")) {
                html = html.replace("\n", "<br/>");
            }
            // Uses the default-flag form, so paragraphs keep the platform's blank-line spacing,
            // unlike fromHtml above.
            Spanned spannedHtml = Html.fromHtml(html);
            SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
            URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
            for (final URLSpan urlSpan : urls) {
                int strat = clickableHtmlBuilder.getSpanStart(urlSpan);
                int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
                // Copying start, end and flags keeps the replacement span on exactly the link's
                // range and span behaviour.
                int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(acolor);
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View view) {
                        Log.e("getClickableHtml", "url:" + urlSpan.getURL());
                        // A callback that returns true consumes the click; with no callback, or a
                        // false return, a non-empty href is appended as the type parameter of a
                        // fixed H5 rich-text page, and its title depends on whether the href
                        // equals fwxy.
                        if(callback == null || !callback.onCallback(urlSpan.getURL())) {
                            if(!TextUtils.isEmpty(urlSpan.getURL())) {
                                H5Activity.loadUrl(context, NetConst.BASE_H5_URL + "/univ/course/index.html#/pages/teachersDetails/richText?type="+urlSpan.getURL(), urlSpan.getURL().equals("fwxy") ? "服务协议" : "隐私协议");
                            }
                        }
                    }
                };
                // Removing the URLSpan stops it from also handling the click with its own default
                // action.
                clickableHtmlBuilder.removeSpan(urlSpan);
                clickableHtmlBuilder.setSpan(clickableSpan, strat, end, flags);
            }
            return clickableHtmlBuilder;
        }

        /**
         * Drawable handed to the text layout whose real content can be swapped later; draw
         * delegates to the held drawable and draws nothing while it is null.
         */
        private static class CustomDrawableWrapper extends BitmapDrawable {
            Drawable drawable;

            public Drawable getDrawable() {
                return drawable;
            }

            public void setDrawable(Drawable drawable) {
                this.drawable = drawable;
            }

            @Override
            public void draw(Canvas canvas) {
                if (drawable != null) {
                    drawable.draw(canvas);
                }
            }
        }



        /**
         * Html.ImageGetter that returns at once and fills images in asynchronously; srcWidth and
         * srcHeight become the bounds of every loaded image.
         */
        private static class NetImageGetter implements Html.ImageGetter {
            TextView textView;
            int srcWidth;
            int srcHeight;

            NetImageGetter(TextView textView, int w, int h) {
                this.textView = textView;
                this.srcWidth = w;
                this.srcHeight = h;
            }

            @Override
            public Drawable getDrawable(String source) {
                final CustomDrawableWrapper wrapper = new CustomDrawableWrapper();
                // The wrapper starts out drawing the local image_holder placeholder until Glide
                // delivers the real image.
                wrapper.setDrawable(textView.getContext().getResources().getDrawable(R.drawable.image_holder));
                Glide.with(textView.getContext()).load(source)
                        .placeholder(R.drawable.image_holder)
                        .error(R.drawable.image_holder)
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                wrapper.setDrawable(resource);
                                resource.setBounds(0, 0, srcWidth, srcHeight);
                                wrapper.setBounds(0, 0, srcWidth, srcHeight);
                                // Setting the same text again makes the TextView lay out its spans
                                // anew, so the new bounds take effect.
                                textView.setText(textView.getText());
                                textView.invalidate();
                            }

                            // Nothing happens when Glide clears the target, so the wrapper keeps
                            // the last drawable it was given.
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                return wrapper;
            }
        }
    }

    public static class Convert {

        /**
         * Returns -1 for null, empty or non-numeric input, so a caller can't tell these apart from
         * a real -1; surrounding spaces and values outside int range also give -1.
         */
        public static int strToInt(String str) {
            if(TextUtils.isEmpty(str)){
                return -1;
            }

            int result = -1;
            try {
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return result;
        }

    }

    public static class AndroidUtil {
        /**
         * Returns false when either argument is null or no installed activity resolves the intent,
         * so a startActivity call guarded by it avoids ActivityNotFoundException.
         */
        public static boolean isIntentAvailable(Context context, Intent intent) {
            return intent != null && context != null && intent.resolveActivity(context.getPackageManager()) != null;
        }
    }

    /**
     * Inside Helper this nested name hides java.lang.System, so code here must qualify the JDK
     * class fully.
     */
    public static class System {
        /*
        vivo 机型上停掉 FinalizerWatchdogDaemon，避免 finalize 超时抛出异常
         */
        public static void fixVivoTimeout10SecondsException() {
            // Runs only when RomHelper.isVivo() is true; the daemon singleton is read through its
            // static INSTANCE field, and any reflection failure is logged instead of thrown.
            try {
                Log.d("Helper", "isVivo = " + RomHelper.isVivo());
                if (!RomHelper.isVivo()) {
                    return;
                }

                Class daemonsClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
                Field daemonsField = daemonsClass.getDeclaredField("INSTANCE");
                daemonsField.setAccessible(true);
                Object spiderMonkeyFunction = daemonsField.get(null);
                try {
                    // Nulling the thread field declared on the daemon's superclass is tried first;
                    // calling that superclass's stop method is the fallback if the field can't be
                    // set.
                    Field thread = daemonsClass.getSuperclass().getDeclaredField("thread");
                    thread.setAccessible(true);
                    //把thread改成null
                    thread.set(spiderMonkeyFunction, null);
                } catch (Throwable e) {
                    Log.e("Helper", "stopWatchDog, set null occur error:" + e);
                    e.printStackTrace();

                    try {
                        Method method = daemonsClass.getSuperclass().getDeclaredMethod("stop");
                        method.setAccessible(true);
                        method.invoke(spiderMonkeyFunction);
                    } catch (Throwable e1) {
                        Log.e("Helper", "stopWatchDog, stop occur error:" + e);
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                Log.e("Helper", "stopWatchDog, get object occur error:" + e);
                e.printStackTrace();
            }
        }

        /**
         * Two independent reflective steps, each in its own try so that a failure in the first
         * does not block the second.
         */
        public static void closeAndroidPDialog() {
            try {
                Class aClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class cls = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object activityThread = declaredMethod.invoke(null);
                // Setting mHiddenApiWarningShown on the current ActivityThread makes the framework
                // treat its hidden-API warning dialog as already shown.
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {

            }
        }

        /**
         * Scans the running processes for this pid and falls back to the package name when none
         * matches.
         */
        public static String getCurrentProcessName(Context context) {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
            return CetApp.getInstance().getPackageName();
        }

        public static void callMobile(Context context, String phone) {
            try {
                // ACTION_DIAL only opens the dialer and needs no call permission; any failure to
                // start it is caught and printed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));//跳转到拨号界面，同时传递电话号码
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * 延迟300显示输入法
         */
        public static void showInputMethod(final Context context, final View view, Callback<Boolean> callback) {
            // Each call creates its own Timer, and the task runs on that Timer's background thread
            // once the delay has passed.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flag 2 is InputMethodManager.SHOW_FORCED, and toggleSoftInput(2, 1) passes
                    // SHOW_FORCED together with HIDE_IMPLICIT_ONLY.
                    inputMethodManager.showSoftInput(view, 2);
                    inputMethodManager.toggleSoftInput(2, 1);
                }
            }, 300);

            // The callback fires at once with true, before the delayed task has shown the
            // keyboard.
            if(callback != null) {
                callback.onCallback(true);
            }
        }


        /**
         * 隐藏键盘
         */
        public static void hideInputMethod(Activity activity) {
            // Sets a lasting soft input mode on the window instead of hiding the keyboard once, so
            // it stays in effect until the mode is changed.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        /**
         * 隐藏键盘
         */
        public static void hideInputMethod(Context context, View view) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.isActive();
            // Hides the keyboard through the window of view, so view must be attached for its
            // token to be non-null.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        /**
         * 隐藏键盘
         */
        public static void hideKeyBoard(Context context,Window window) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns without action when the window, its focused view or that view's token is
            // missing.
            if (window != null) {
                View view = window.getCurrentFocus();
                if (view != null) {
                    IBinder binder = view.getWindowToken();
                    if (binder != null) {
                        //强制隐藏软键盘
                        imm.hideSoftInputFromWindow(binder, 0);
                    }
                }

            }
        }

        /**
         * Reads this app's versionName from the package manager and returns an empty string if the
         * lookup fails.
         */
        public static String getAppVersionName() {
            String versionName = "";
            try {
                versionName = CetApp.getInstance().getPackageManager().getPackageInfo(CetApp.getInstance().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return versionName;
        }
        /**
         * Returns a fixed package string rather than reading it from a Context; both notification
         * settings methods open the page for that package.
         */
        public static String getPackageName() {
            return "com.online.ysej";
        }


        /**
         * Any exception from the lookup is printed and reported as disabled.
         */
        public static boolean isNotificationEnabled(Context context){
            boolean enabled = false;
            try {
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                enabled = manager.areNotificationsEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return enabled;
        }

        /**
         * 跳转推送开关设置页
         */
        public static void jumpNotificationSetting(Context context) {
            Intent intent = new Intent();
            // Both branches use the same app notification settings action and differ only in their
            // extras: EXTRA_APP_PACKAGE from Android O on, app_package plus app_uid below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /**
         * 跳转具体TAG的推送设置页 【8.0后可用】
         */
        public static void jumpNotificationChannelSetting(Context context, String channelId) {
                // Relies on Android O settings constants and adds no FLAG_ACTIVITY_NEW_TASK, so it
                // expects an Activity context.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                context.startActivity(intent);
        }
    }
}
