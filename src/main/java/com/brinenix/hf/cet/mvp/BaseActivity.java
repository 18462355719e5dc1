/*
 * Base FragmentActivity that plugs an optional presenter into the activity lifecycle and gives
 * subclasses shared RxJava and EventBus setup. onCreate registers with EventBus, stamps a scene id
 * and may lock portrait. It then asks onCreateFromMvp for a presenter, hands it the shared
 * CompositeDisposable, registers it as a lifecycle observer and initializes it. onStart adds the
 * activity to AppManager; onStop calls AppManager.finishActivity and, if AppManager is then empty,
 * hides a showing music float view. onDestroy disposes subscriptions and unregisters from
 * EventBus, and the social* hooks let subclasses join each step.
 */
package com.brinenix.hf.cet.mvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brinenix.hf.cet.event.ActivityFinish;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.avoid.AvoidOnResult;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.view.FloatViewHelper;

import io.reactivex.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 基类Activity
 */
@SuppressLint("Registered")
public class BaseActivity<V extends BasePresenter> extends FragmentActivity {
    public static final String EXTRA_DATA = "t_extra_data";
    public static final String EXTRA_RESULT = "t_extra_result";
    private static final String TAG = "BaseActivity";

    /**
     * Null when onCreateFromMvp returns null; every presenter use in this class first checks
     * isMvpValid or null.
     */
    private V mPresenter;
    /**
     * Time of the last click accepted by onBaseClicked; starting at 0 lets the first click pass.
     */
    private long lastTime_base;
    /**
     * Read in onCreate, so a subclass must set it to false before then, for example in a field
     * initializer, to skip the portrait request.
     */
    public boolean needFoucseFocuse = true;
    private AvoidOnResult mActivityForResult;
    private CompositeDisposable mCompositeDisposable;
    private String scenesId;
    /**
     * Per instance: set when this activity hid the float view in onStop, and cleared only by its
     * own later onStart.
     */
    boolean floatFlag;

    public V getPresenter() {
        return mPresenter;
    }

    public void setPresenter(V p) {
        mPresenter = p;
    }

    public String getScenesId() {
        return Helper.StrUtil.getSaleString(scenesId);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The creation time in milliseconds becomes the scene id, so two activities created in the
        // same millisecond share one.
        scenesId = String.valueOf(System.currentTimeMillis());
        if (needFoucseFocuse) {
            setRequestedOrientation();
        }
        // The presenter must be set before initCompositeDisposable and initMvpAfterOnCreate, which
        // both do nothing when it is null.
        V presenter = onCreateFromMvp();
        if (presenter != null) {
            setPresenter(presenter);
        }
        initCompositeDisposable();
        // A first launch passes the intent extras, which may be null; after recreation the saved
        // state is passed instead of the extras.
        initMvpAfterOnCreate(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
        Log.d(TAG, "当前执行的Activity:" + getClass().getSimpleName());
    }

    /**
     * onCreate方法中调用, 必须在初始化所有逻辑(onCreateFromMvp, initCompositeDisposable)后执行
     */
    private void initMvpAfterOnCreate(Bundle bundle) {
        if (mPresenter != null) {
            // As an observer, the presenter receives resume, pause, stop and destroy callbacks
            // through BasePresenter_LifecycleAdapter.
            this.getLifecycle().addObserver(mPresenter);   // 设置生命周期监听等
            mPresenter.init(bundle);
            if (mPresenter.isAfterInitDoStart()) {
                mPresenter.start(); // 子类可以进行查询操作
            }
        }
    }


    /**
     * MVP: onCreate方法时调用
     */
    protected V onCreateFromMvp() {
        return null;
    }

    protected void socialOnSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subclass hook runs before the presenter saves, and both run after the framework has
        // written its own state.
        socialOnSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    /**
     * @return 判断当前mPresenter是否存在
     */
    public boolean isMvpValid() {
        return mPresenter != null;
    }

    /**
     * @return 当前生命周期状态
     */
    public Lifecycle.State getCurrentLifeState() {
        return getLifecycle().getCurrentState();
    }

    public void toast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void toast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * @return 得到绑定的ViewModel
     */
    public ViewModel getViewModel(Class modelClass) {
        // A new provider on each call is still scoped to this activity, so repeated calls with the
        // same class return the same ViewModel.
        ViewModelProvider provider = new ViewModelProvider(this);
        return provider.get(modelClass);
    }

    private void initCompositeDisposable() {
        if (isMvpValid()) {
            getPresenter().setCompositeDisposable(getCompositeDisposable());
        }
    }

    public CompositeDisposable getCompositeDisposable() {
        // Created lazily; once onDestroy has disposed and nulled it, a later call builds a fresh
        // container.
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        return mCompositeDisposable;
    }

    private void disposeCompositeDisposable() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
        mCompositeDisposable = null;
    }

    protected void socialOnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialOnActivityResult(requestCode, resultCode, data);
    }

    protected void socialOnStop() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        socialOnStop();
        // AppManager.isEmpty is checked after this call, so the float view is hidden only when
        // this stop leaves AppManager empty.
        AppManager.finishActivity(this);
        if (AppManager.isEmpty()) {
            if(FloatViewHelper.getInstance(this).isShowing()){
                floatFlag = true;
                FloatViewHelper.getInstance(this).hideMusicFloat();
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        AppManager.addActivity(this);
        // The float view is shown again only by the instance that hid it. If its simple class name
        // is MusicDetailNewActivity, nothing is shown and the flag stays set.
        if(floatFlag&&!getClass().getSimpleName().equals("MusicDetailNewActivity")){
            FloatViewHelper.getInstance(this).showMusicFloat();
            floatFlag = false;
        }
    }

    protected void socialOnDestory() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels every subscription added to the shared container, including the
        // presenter's, before subclass cleanup runs.
        disposeCompositeDisposable();
        socialOnDestory();
        // Matches the registration in onCreate, so the activity gets events only between onCreate
        // and onDestroy.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Built on first use and reused for the rest of this activity's life.
     */
    public AvoidOnResult getActivityForResult() {
        if (mActivityForResult == null) {
            mActivityForResult = new AvoidOnResult(this);
        }
        return mActivityForResult;
    }

    protected void setRequestedOrientation() {
        // Portrait is requested on every API level except 26 (Build.VERSION_CODES.O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this int overload applies the status bar style, and it does so after the layout is
        // set.
        setStatusBar();
    }

    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_DEFAULT);
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    public boolean isActivityValid() {
        return !isFinishing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityFinish event) {
        // A posted ActivityFinish finishes each activity still registered whose
        // isReceiveActivityFinishEvent returns true; a subclass overrides that method to stay
        // open.
        if (isReceiveActivityFinishEvent()) {
            finish();
        }
    }

    public boolean isReceiveActivityFinishEvent() {
        return true;
    }

    /**
     * Debounce: returns false within 1000 ms of the last accepted call and does not move the
     * window. For example, if a call is accepted at t=5000, one at 5800 is rejected and one at
     * 6000 passes.
     */
    protected boolean onBaseClicked() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastTime_base < 1000) {
            return false;
        }
        lastTime_base = currentTimeMillis;
        return true;
    }

    public Activity getActivity() {
        return this;
    }
}
