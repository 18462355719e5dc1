package com.brinenix.hf.cet.mvp;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * 基类Fragment: the fragment counterpart of BaseActivity (scene id, disposables, EventBus).
 */
public class BaseFragment extends Fragment {

    private CompositeDisposable mCompositeDisposable;
    private String scenesId;

    public String getScenesId() {
        // Never null: gives "" before onCreate has set the id.
        return scenesId == null ? "" : scenesId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets its own scene id from the creation time in milliseconds.
        scenesId = String.valueOf(System.currentTimeMillis());
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // Only fragments that declare @Subscribe methods can register; the others need no bus.
        }
    }

    /**
     * Created on first use, so a fragment without subscriptions never allocates one.
     */
    public CompositeDisposable getCompositeDisposable() {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        return mCompositeDisposable;
    }

    /**
     * True while the fragment is resumed and shown, and its parent fragment (a pager host) is shown
     * too.
     */
    public boolean isVisibleToUser() {
        // Only the direct parent is checked; a hidden grandparent is not seen here.
        Fragment parent = getParentFragment();
        return isResumed() && isVisible() && (parent == null || parent.isVisible());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        // Dropping the disposed container means a later getCompositeDisposable builds a fresh one.
        // A disposed CompositeDisposable would dispose anything added to it at once.
        mCompositeDisposable = null;
        // Registration may have been refused in onCreate, so unregister only what the bus actually
        // holds.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
