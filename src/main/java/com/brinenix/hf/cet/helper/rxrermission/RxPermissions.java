/*
 * Requests runtime permissions through one headless fragment found by tag: request returns true at
 * once when every permission is held, otherwise a subject that, on subscription, asks through the
 * fragment and later emits its single combined result. The fragment keeps one pending subject, and
 * every request uses code 42.
 */
package com.brinenix.hf.cet.helper.rxrermission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Asks for runtime permissions and answers as an Observable, through a headless fragment.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Emits true once when every permission is granted (at once if they already are), false when
     * the user refuses any of them.
     */
    public Observable<Boolean> request(String... permissions) {
        // One missing permission makes the request ask for all of them.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            // commitNow attaches the fragment right away, so it can call requestPermissions when a
            // subscriber arrives.
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        PublishSubject<Boolean> subject = PublishSubject.create();
        RxPermissionsFragment target = fragment;
        // Nothing is asked until someone subscribes; each subscription asks again.
        return subject.doOnSubscribe(d -> {
            target.mSubject = subject;
            target.requestPermissions(permissions, REQUEST_CODE);
        });
    }

    public static class RxPermissionsFragment extends Fragment {

        /**
         * The subject waiting for the current answer; cleared when that answer arrives.
         */
        PublishSubject<Boolean> mSubject;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != REQUEST_CODE || mSubject == null) {
                return;
            }
            // An empty result, as when the request is interrupted, fails the length check and
            // counts as refused.
            boolean granted = grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Cleared before emitting, so a subscriber that starts a new request from onNext sets
            // a fresh subject that this method does not then wipe.
            PublishSubject<Boolean> subject = mSubject;
            mSubject = null;
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
