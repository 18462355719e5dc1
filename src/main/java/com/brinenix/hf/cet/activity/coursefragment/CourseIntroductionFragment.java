/*
 * Loads one course's details by id and shows them: the title, learner and play counts, the
 * teacher's avatar, name and stars, a follow button and an optional HTML introduction.
 * onViewCreated binds the views and click handlers. onActivityCreated reads the id and calls
 * request(), which fetches and parses the data off the main thread and then fills the views
 * through setCourserData on the main thread. Tapping follow runs toggleAttention, which flips the
 * local follow flag on success and broadcasts a MasterAttentionChangeEvent. The EventBus handlers
 * reload the course after a login change, after a follow change from another scene, or after a
 * payment for this course.
 */
package com.brinenix.hf.cet.activity.coursefragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.course.CoursePaySuccessEvent;
import com.brinenix.hf.cet.event.master.MasterAttentionChangeEvent;
import com.brinenix.hf.cet.h5.MasterHomeActivity;
import com.brinenix.hf.cet.h5.layout.MSimpleWebLayout;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musichall.CourseEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.StatusView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseIntroductionFragment extends BaseFragment {

    /**
     * Shows loading while a request runs and a failure state with a retry. It is dismissed once
     * data arrives.
     */
    StatusView mStatusView;

    TextView mCourseTitleTv;
    TextView mCourseCountTv;
    CircleImageView mMasterHeadIv;
    TextView mMasterNameTv;
    TextView mMasterCountTv;
    TextView mAttentionTv;
    FrameLayout mAttentionLoadingView;
    LinearLayout mHtmlLayout;
    MSimpleWebLayout mWebView;

    /**
     * Each disposable is non-null and not disposed only while its request is in flight. The stop
     * methods null them, and toggleAttention uses this to detect a busy toggle.
     */
    Disposable mDisposable;
    Disposable mAttentionDisposable;
    String mCourseId;
    /**
     * Null until the first successful load. The click handlers and the attention-event handler
     * check for null before using it.
     */
    CourseEntity mCourse;
    OnCourseDataCallback mCallback;

    /**
     * The id is stored under "t_extra_data", the same key that onActivityCreated reads and
     * onSaveInstanceState writes.
     */
    public static CourseIntroductionFragment newInstance(String courseId) {
        CourseIntroductionFragment fragment = new CourseIntroductionFragment();

        Bundle bundle = new Bundle();
        bundle.putString("t_extra_data", courseId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The callback receives every successfully loaded course, including reloads triggered by
     * events.
     */
    public void setOnCourseDataCallback(OnCourseDataCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatusView = view.findViewById(R.id.status_view);
        mCourseTitleTv = view.findViewById(R.id.course_title);
        mCourseCountTv = view.findViewById(R.id.course_count);
        mMasterHeadIv = view.findViewById(R.id.user_head);
        mMasterNameTv = view.findViewById(R.id.user_name);
        mMasterCountTv = view.findViewById(R.id.user_fs);
        mAttentionTv = view.findViewById(R.id.attention);
        mAttentionLoadingView = view.findViewById(R.id.attention_loading_view);
        mHtmlLayout = view.findViewById(R.id.html_layout);
        mWebView = view.findViewById(R.id.simple_web_view);

        mAttentionTv.setOnClickListener(v -> toggleAttention());
        // Opens the teacher's home page only once a course with a master has loaded, passing the
        // master id as "masterId".
        view.findViewById(R.id.user_layout).setOnClickListener(v -> {
            if (mCourse != null && mCourse.getMaster() != null) {
                Intent intent = new Intent(getActivity(), MasterHomeActivity.class);
                intent.putExtra("masterId", mCourse.getMaster().getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The id comes only from the arguments. Without arguments mCourseId stays null and is
        // passed through getSaleString in request().
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseId = bundle.getString("t_extra_data");
        }
        request();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("t_extra_data", mCourseId);
    }

    /**
     * Disposes any pending detail load and clears the field, so calling it repeatedly is harmless.
     */
    private void stopRequest()
    {
        if(mDisposable != null && !mDisposable.isDisposed()){
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request()
    {
        // Cancelling first means only the latest request can fill the views, so an event-triggered
        // reload during loading does not let an older response arrive last.
        stopRequest();
        mStatusView.showLoading();

        // The network call and both parsing maps run on a new thread. Only the observer callbacks
        // run on the main thread, where views are touched.
        RetrofitManager.getApi(MusicHallApi.class).getCourseDetail(Helper.StrUtil.getSaleString(mCourseId))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData).map(MusicHallJson::parserCourseDetail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<CourseEntity>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the disposable lets stopRequest cancel this call before it
                        // delivers.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(CourseEntity course) {
                        // The field is cleared on delivery, so a later request() has nothing left
                        // to dispose.
                        stopRequest();
                        mStatusView.dis();

                        mCourse = course;
                        setCourserData();
                        if (mCallback != null) {
                            mCallback.onCourseData(mCourse);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The failure view's retry action runs the whole request again, including
                        // the loading state.
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    /**
     * Calls getMaster() without a null check, so it expects the loaded course to have a master.
     * Both counts go through formatCounts before being placed around the "人学习 · " separator.
     */
    private void setCourserData()
    {
        mCourseTitleTv.setText(Helper.StrUtil.getSaleString(mCourse.getName()));
        mCourseCountTv.setText(String.format("%s人学习 · %s次播放", Helper.StrUtil.formatCounts(mCourse.getLearnNum()),
                Helper.StrUtil.formatCounts(mCourse.getPlayNum())));

        Glide.with(getContext()).load(mCourse.getMaster().getCover())
                .placeholder(R.drawable.image_holder_gray)
                .error(R.drawable.image_holder_gray)
                .into(mMasterHeadIv);
        mMasterNameTv.setText(Helper.StrUtil.getSaleString(mCourse.getMaster().getName()));
        // The star value is inserted with %s as returned, with no formatting.
        mMasterCountTv.setText(String.format("%s星认证", mCourse.getMaster().getStars()));

        // The follow button's look comes from the master's isIfGz flag. toggleAttention later
        // flips the same flag.
        Helper.Business.setAttentionStyle(mAttentionTv, mCourse.getMaster().isIfGz());

        // The HTML block is shown only for non-empty content. Otherwise it is set to GONE.
        if (!TextUtils.isEmpty(mCourse.getCnts())) {
            mHtmlLayout.setVisibility(View.VISIBLE);

            mWebView.setHtmlData(mCourse.getCnts());
        } else {
            mHtmlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as stopRequest, but for the follow toggle.
     */
    private void stopToggleAttention()
    {
        if(mAttentionDisposable != null && !mAttentionDisposable.isDisposed()){
            mAttentionDisposable.dispose();
        }
        mAttentionDisposable = null;
    }

    private void toggleAttention() {
        // A logged-out user is sent to login, and that subscription is added to the composite
        // disposable. The toggle itself does not run, so the user must tap again afterwards.
        if (!CetApp.isUserValid()) {
            getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe());
            return;
        }

        // Taps during an in-flight toggle are ignored, so two quick taps cannot flip the state
        // twice.
        if (mAttentionDisposable != null && !mAttentionDisposable.isDisposed()) {
            return;
        }
        if (mCourse == null) {
            return;
        }

        // The response body is mapped to raw data but not inspected. Reaching onNext alone counts
        // as success.
        RetrofitManager.getApi(MusicHallApi.class)
                .toggleAttention(Helper.StrUtil.getSaleString(mCourse.getMaster().getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mAttentionDisposable = d;
                    }

                    @Override
                    public void onNext(String s) {
                        stopToggleAttention();

                        // The flag is flipped locally instead of reloading. The posted event
                        // carries this fragment's scenes id so that its own handler skips it.
                        mCourse.getMaster().setIfGz(!mCourse.getMaster().isIfGz());
                        Helper.Business.setAttentionStyle(mAttentionTv, mCourse.getMaster().isIfGz());
                        EventBus.getDefault().post(new MasterAttentionChangeEvent(mCourse.getMaster().getId(), getScenesId()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopToggleAttention();
                        LoadingDialog.dis();
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        request();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MasterAttentionChangeEvent event) {
        if (event == null || TextUtils.isEmpty(event.masterId)) {
            return;
        }
        // An event with this fragment's own scenes id is its own toggle, which has already been
        // applied locally.
        if (getScenesId().equals(event.scenes)) {
            return;
        }
        // Other scenes' changes cause a reload only when the master id matches the loaded course's
        // master, compared ignoring case.
        if (mCourse == null || !event.masterId.equalsIgnoreCase(mCourse.getMaster().getId())) {
            return;
        }

        request();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CoursePaySuccessEvent event) {
        // Reloads only when the payment event names this fragment's course id exactly.
        if (event == null || TextUtils.isEmpty(event.courseId) || !event.courseId.equals(mCourseId)) {
            return;
        }

        request();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending detail load so its callbacks do not run after the fragment is
        // destroyed.
        stopRequest();
    }

    /**
     * Implemented by the host to receive each CourseEntity after it loads.
     */
    public interface OnCourseDataCallback {
        void onCourseData(CourseEntity course);
    }
}
