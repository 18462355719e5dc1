/*
 * A selector with three tappable options keeps one chosen status (0, 1 or 2) in mStatus and shows
 * it by styling the three text views. A click sets mStatus, restyles through setStatus and then
 * tells the optional callback. init applies a status from outside without calling the callback.
 * Nothing is styled until init or a first click, so the inflated layout's own look shows until
 * then.
 */
package com.brinenix.hf.cet.view.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brinenix.hf.cet.R;

public class MyWokReleaseHeadView extends LinearLayout implements View.OnClickListener {

    TextView mStatus1Tv;
    TextView mStatus2Tv;

    TextView mStatus0Tv;

    /**
     * Starts at 1, so getStatus returns 1 before init or any click, even though no option has been
     * styled yet.
     */
    int mStatus = 1;

    OnStatusChangeCallback mCallback;

    public MyWokReleaseHeadView(Context context) {
        this(context, null);
    }

    public MyWokReleaseHeadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // which the findViewById calls below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.view_mywork_release_head, this, true);
        mStatus1Tv = findViewById(R.id.status_1);
        mStatus0Tv = findViewById(R.id.status_0);
        mStatus2Tv = findViewById(R.id.status_2);
        mStatus1Tv.setOnClickListener(this);
        mStatus0Tv.setOnClickListener(this);
        mStatus2Tv.setOnClickListener(this);
    }

    /**
     * Takes any int; a value outside 0 to 2 is stored as given but shown like 1 by setStatus.
     */
    public void init(int applyStatus){
        mStatus = applyStatus;
        setStatus();

    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void onClick(View v) {
        // Each branch sets the status, restyles and then notifies. Tapping the option that is
        // already chosen still calls the callback.
        if(v.getId()==R.id.status_1){
            mStatus = 1;
            setStatus();
            if(null!=mCallback){
                mCallback.OnStatusChange(mStatus);
            }
        }
        else if(v.getId()==R.id.status_0){
            mStatus = 0;
            setStatus();
            if(null!=mCallback){
                mCallback.OnStatusChange(mStatus);
            }
        }
        else if(v.getId()==R.id.status_2){
            mStatus = 2;
            setStatus();
            if(null!=mCallback){
                mCallback.OnStatusChange(mStatus);
            }
        }
    }

    /**
     * The chosen option gets mian_color text and the shape_release_bg background, and the other
     * two get a fixed text color on shape_ffffff_r100. For any other value the else branch looks
     * like status 1 but leaves mStatus alone. For example, after init(5) option 1 is highlighted
     * while getStatus returns 5.
     */
    public void setStatus(){
        if(mStatus==1){
            mStatus1Tv.setTextColor(getContext().getResources().getColor(R.color.mian_color));
            mStatus1Tv.setBackgroundResource(R.drawable.shape_release_bg);

            mStatus0Tv.setTextColor(0xFF101010);
            mStatus0Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

            mStatus2Tv.setTextColor(0xFF101010);
            mStatus2Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

        }else if(mStatus==0) {

            mStatus1Tv.setTextColor(0xFF101010);
            mStatus1Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

            mStatus0Tv.setTextColor(getContext().getResources().getColor(R.color.mian_color));
            mStatus0Tv.setBackgroundResource(R.drawable.shape_release_bg);

            mStatus2Tv.setTextColor(0xFF101010);
            mStatus2Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

        }
        else if(mStatus==2){
            mStatus1Tv.setTextColor(0xFF101010);
            mStatus1Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

            mStatus0Tv.setTextColor(0xFF101010);
            mStatus0Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

            mStatus2Tv.setTextColor(getContext().getResources().getColor(R.color.mian_color));
            mStatus2Tv.setBackgroundResource(R.drawable.shape_release_bg);

        }
        else{
            mStatus1Tv.setTextColor(getContext().getResources().getColor(R.color.mian_color));
            mStatus1Tv.setBackgroundResource(R.drawable.shape_release_bg);

            mStatus0Tv.setTextColor(0xFF101010);
            mStatus0Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);

            mStatus2Tv.setTextColor(0xFF101010);
            mStatus2Tv.setBackgroundResource(R.drawable.shape_ffffff_r100);
        }
    }

    /**
     * Pass null to stop notifications; onClick checks for null before each call.
     */
    public void setOnStatusChangeCallback(OnStatusChangeCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Only onClick calls this, always with 0, 1 or 2.
     */
    public interface OnStatusChangeCallback {
        void OnStatusChange(int status);
    }
}
