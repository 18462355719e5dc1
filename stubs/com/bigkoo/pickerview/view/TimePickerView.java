// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview.view): date/time wheels in a dialog.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A title bar (cancel, title, submit) over one wheel per shown field. Each wheel offers only the
 * values that keep the date inside the range; turning a wheel re-limits the wheels below it.
 * Submit hands the chosen date to the listener and closes.
 */
public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final PickerOptions mOptions;
    private final Dialog mDialog;
    private final LinearLayout mContainer;
    private final WheelView[] mWheels = new WheelView[FIELDS.length];
    private final int[] mMin = new int[FIELDS.length];
    private final Calendar mDate = Calendar.getInstance();

    public TimePickerView(PickerOptions options) {
        mOptions = options;
        if (options.date != null) {
            mDate.setTimeInMillis(options.date.getTimeInMillis());
        }
        mContainer = new LinearLayout(options.context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBackgroundColor(options.bgColor);

        LinearLayout titleBar = new LinearLayout(options.context);
        titleBar.setBackgroundColor(options.titleBgColor);
        TextView cancel = text(options.cancelText, options.titleSize, options.cancelColor);
        TextView title = text(options.titleText, options.titleSize, options.titleColor);
        TextView submit = text(options.submitText, options.titleSize, options.submitColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);
        mContainer.addView(titleBar);

        LinearLayout wheels = new LinearLayout(options.context);
        wheels.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < FIELDS.length; i++) {
            if (!options.type[i]) {
                continue;
            }
            WheelView wheel = new WheelView(options.context);
            wheel.setCyclic(options.cyclic);
            // Only on Android 10 (Q) and later does this stub apply wheel text color and size,
            // because NumberPicker gains those setters there; on earlier versions the wheels keep
            // NumberPicker's default look. The library's own wheel applies both on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wheel.setTextColor(options.textColorCenter);
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.contentSize,
                        options.context.getResources().getDisplayMetrics()));
            }
            final int index = i;
            wheel.setOnItemSelectedListener(item -> {
                set(FIELDS[index], mMin[index] + item);
                limit(index + 1);
            });
            mWheels[i] = wheel;
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (options.centerLabel) {
                wheels.addView(text(options.labels[i], options.contentSize, options.textColorCenter));
            }
        }
        mContainer.addView(wheels);
        limit(0);

        FrameLayout root = new FrameLayout(options.context);
        root.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This stub always shows the picker in a Dialog. The library by default attaches it to the
        // activity's decor view and creates a dialog only in dialog mode, so there getDialog can
        // return null.
        mDialog = new Dialog(options.context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setCanceledOnTouchOutside(options.outSideCancelable);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        cancel.setOnClickListener(v -> mDialog.dismiss());
        submit.setOnClickListener(v -> {
            if (mOptions.timeSelectListener != null) {
                mOptions.timeSelectListener.onTimeSelect(mDate.getTime(), v);
            }
            mDialog.dismiss();
        });
    }

    private TextView text(String text, int sizeSp, int color) {
        TextView view = new TextView(mOptions.context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * mOptions.context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Sets one field, keeping the day inside the new month rather than rolling into the next.
     */
    private void set(int field, int value) {
        int day = mDate.get(Calendar.DAY_OF_MONTH);
        mDate.set(Calendar.DAY_OF_MONTH, 1);
        mDate.set(field, value);
        mDate.set(Calendar.DAY_OF_MONTH, Math.min(day, mDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Fits the fields from index {@code from} down into the range and refills their wheels. A field
     * is bounded by the range's start or end only while all fields above it equal the start's or
     * end's; years without a range span 100 either side of the date.
     */
    private void limit(int from) {
        for (int i = from; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            boolean atStart = mOptions.startDate != null;
            boolean atEnd = mOptions.endDate != null;
            for (int j = 0; j < i; j++) {
                atStart &= mDate.get(FIELDS[j]) == mOptions.startDate.get(FIELDS[j]);
                atEnd &= mDate.get(FIELDS[j]) == mOptions.endDate.get(FIELDS[j]);
            }
            int min = atStart ? mOptions.startDate.get(field)
                    : field == Calendar.YEAR ? mDate.get(field) - 100 : mDate.getActualMinimum(field);
            int max = atEnd ? mOptions.endDate.get(field)
                    : field == Calendar.YEAR ? mDate.get(field) + 100 : mDate.getActualMaximum(field);
            set(field, Math.max(min, Math.min(max, mDate.get(field))));
            mMin[i] = min;
            if (mWheels[i] != null) {
                List<String> items = new ArrayList<>();
                String label = mOptions.centerLabel ? "" : mOptions.labels[i];
                for (int value = min; value <= max; value++) {
                    // Calendar counts months from 0.
                    items.add((field == Calendar.MONTH ? value + 1 : value) + label);
                }
                mWheels[i].setAdapter(new ArrayWheelAdapter<>(items));
                mWheels[i].setCurrentItem(mDate.get(field) - min);
            }
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return mContainer;
    }

    public void show() {
        mDialog.show();
    }
}
