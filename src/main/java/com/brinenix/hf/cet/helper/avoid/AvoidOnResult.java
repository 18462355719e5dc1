package com.brinenix.hf.cet.helper.avoid;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Starts an activity for a result and hands the result to a callback instead of the caller's
 * onActivityResult, through a headless fragment added to the activity.
 */
public class AvoidOnResult {

    private static final String TAG = "AvoidOnResult";

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final AvoidOnResultFragment mFragment;

    /**
     * @param activity a FragmentActivity (every screen of the app is one)
     */
    public AvoidOnResult(Activity activity) {
        // The cast throws ClassCastException for an Activity that is not a FragmentActivity.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // Instances made on the same activity find and share this one fragment, so they share its
        // callback map and request counter.
        AvoidOnResultFragment fragment = (AvoidOnResultFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new AvoidOnResultFragment();
            // Committed at once so the fragment is attached before startActivityForResult runs on
            // it.
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        mFragment = fragment;
    }

    public void startForResult(Intent intent, Callback callback) {
        mFragment.startForResult(intent, callback);
    }

    public static class AvoidOnResultFragment extends Fragment {

        private final SparseArray<Callback> mCallbacks = new SparseArray<>();
        private int mNextRequestCode = 1;

        void startForResult(Intent intent, Callback callback) {
            int requestCode = mNextRequestCode;
            // Request codes stay within the 16 bits the framework allows.
            mNextRequestCode = mNextRequestCode % 0xFFFF + 1;
            // Codes run 1 to 65535. After 65535 the counter wraps to 1 (65535 % 65535 + 1), and a
            // code still waiting then has its callback replaced.
            mCallbacks.put(requestCode, callback);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Callback callback = mCallbacks.get(requestCode);
            // The entry is removed so each callback runs at most once. Codes with no entry are
            // ignored.
            mCallbacks.remove(requestCode);
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
