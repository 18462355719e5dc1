/*
 * Shows a course's chapters loaded from MusicHallApi, highlights the chapter the host's player
 * reports, and hands chosen chapters to a callback. The host sets the callback and feeds
 * notifyPlayStatus on each tick. onActivityCreated reads the course id and calls request(), which
 * fills the list, switches the status view and then picks a default chapter. mPlayChapterId and
 * mIsPlaying are shared by notifyPlayStatus, selectDefaultChapter and the row binding. Login
 * events, and payment events for this course, rerun request(), which first disposes any request
 * still running, so only one is live.
 */
package com.brinenix.hf.cet.activity.coursefragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.course.CoursePaySuccessEvent;
import com.brinenix.hf.cet.helper.Helper.SetUtil;
import com.brinenix.hf.cet.helper.Helper.StrUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musichall.CourseChapterEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicHallApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicHallJson;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 课程章节: the course's chapters. A tap hands the chapter to the detail screen's player; a locked
 * chapter is handed over only when it may be tried (the player then stops it after its trial minute).
 */
public class CourseChapterFragment extends BaseFragment {
    RecyclerView mRecyclerView;
    ChaptersAdapter mAdapter;
    StatusView mStatusView;
    /**
     * The one live chapter request; stopRequest disposes it and sets it to null, so a new request
     * or onDestroy cancels the old one.
     */
    Disposable mDisposable;

    String mCourseId;
    /**
     * May be null; then the default selection and taps on playable rows do nothing.
     */
    OnChapterSelectedCallback mCallback;

    // 当前播放的章节及其状态
    String mPlayChapterId;
    boolean mIsPlaying;

    public static CourseChapterFragment newInstance(String courseId) {
        CourseChapterFragment fragment = new CourseChapterFragment();
        Bundle args = new Bundle();
        // The same key is read back in onActivityCreated.
        args.putString("t_extra_data", courseId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnChapterSelectedCallback(OnChapterSelectedCallback callback) {
        mCallback = callback;
    }

    /**
     * Called on every progress tick of the player; the list is redrawn only when the chapter or
     * its playing state changed.
     */
    public void notifyPlayStatus(CourseChapterEntity current, boolean isPlaying) {
        String id = current == null ? null : current.getId();
        // TextUtils.equals counts two nulls as equal, so a null chapter with none recorded is also
        // skipped. A tick that only flips playing to paused on the same chapter gets past this
        // check and redraws.
        if (TextUtils.equals(id, mPlayChapterId) && isPlaying == mIsPlaying) {
            return;
        }
        mPlayChapterId = id;
        mIsPlaying = isPlaying;
        if (mAdapter != null) {
            // The whole list is redrawn because the old and the new current rows both change
            // colour and icon.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_chapters, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created here, and request() reads its data, so request() must not run
        // before this.
        mRecyclerView.setAdapter(mAdapter = new ChaptersAdapter());
        mStatusView = rootView.findViewById(R.id.status_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseId = bundle.getString("t_extra_data");
        }
        request();
    }

    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    private void request() {
        stopRequest();
        // The spinner shows only while the list is empty, so a reload after login or payment keeps
        // the old rows on screen.
        if (!SetUtil.isListValid(mAdapter.getData())) {
            mStatusView.showLoading();
        }
        RetrofitManager.getApi(MusicHallApi.class).getChapterList(StrUtil.getSaleString(mCourseId))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(MusicHallJson::parserChapterList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<List<CourseChapterEntity>>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that stopRequest can cancel this request.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(List<CourseChapterEntity> list) {
                        stopRequest();
                        mAdapter.setNewInstance(list);
                        if (SetUtil.isListValid(list)) {
                            mStatusView.dis();
                            // The default is chosen only after the new rows are set, so it sees
                            // fresh lock states.
                            selectDefaultChapter(list);
                        } else {
                            mStatusView.showEmpty("暂无章节");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopRequest();
                        // The retry tap runs the whole request again.
                        mStatusView.showFail(v -> request());
                    }
                });
    }

    /**
     * After each load the player gets the chapter it had (with its fresh lock state, e.g. after a
     * purchase), or else the first chapter that may be played; it does not start by itself.
     */
    private void selectDefaultChapter(List<CourseChapterEntity> list) {
        CourseChapterEntity target = null;
        for (CourseChapterEntity chapter : list) {
            if (!canPlay(chapter)) {
                continue;
            }
            // The first playable chapter is taken, and a later one replaces it only if its id
            // matches the recorded chapter. With [A locked and not tryable, B, C recorded], A is
            // skipped, B is taken, then C wins. If the recorded chapter is no longer playable, B
            // stays.
            if (target == null || TextUtils.equals(chapter.getId(), mPlayChapterId)) {
                target = chapter;
            }
        }
        if (target != null && mCallback != null) {
            // The false autoPlay argument means the player only gets the chapter and does not
            // start it.
            mCallback.onChapterSelected(target, false);
        }
    }

    /**
     * 未解锁且不可试看的章节不能播放
     */
    private boolean canPlay(CourseChapterEntity chapter) {
        // Unlocked gives true. Locked and tryable gives true. Locked and not tryable gives false.
        return !chapter.isLock() || chapter.isSee();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        // Locks depend on the user, so a login change reloads the chapters.
        request();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CoursePaySuccessEvent event) {
        // Purchases of other courses, and events with no course id, are ignored.
        if (event == null || TextUtils.isEmpty(event.courseId) || !event.courseId.equals(mCourseId)) {
            return;
        }
        request();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still running, so its callbacks do not touch the views after destroy.
        stopRequest();
    }

    private class ChaptersAdapter extends BaseQuickAdapter<CourseChapterEntity, XBaseViewHolder> {
        public ChaptersAdapter() {
            super(R.layout.item_course_chapter);
        }

        @Override
        protected void convert(@NonNull XBaseViewHolder holder, CourseChapterEntity chapter) {
            // A row is current when its id matches the chapter last reported by notifyPlayStatus
            // or chosen as the default.
            boolean current = TextUtils.equals(chapter.getId(), mPlayChapterId);
            holder.setText(R.id.title, StrUtil.getSaleString(chapter.getTitle()));
            ((TextView) holder.getView(R.id.title)).setTextColor(current ? 0xff368bfa : 0xff333333);
            holder.setText(R.id.time, StrUtil.getSaleString(chapter.getGtime()));
            holder.setText(R.id.counts, String.format("%s人学过", StrUtil.formatCounts(chapter.getLookNum())));
            // The trial tag shows only on chapters that are locked yet tryable.
            holder.setGone(R.id.try_see, !(chapter.isLock() && chapter.isSee()));
            // The lock icon shows only on chapters that canPlay rejects.
            holder.setGone(R.id.lock, canPlay(chapter));
            // The playing icon needs both: the current row and the player playing.
            holder.setGone(R.id.player_icon, !(current && mIsPlaying));
            holder.itemView().setOnClickListener(v -> {
                if (!canPlay(chapter)) {
                    Toast.makeText(getActivity(), "购买课程后才能观看", Toast.LENGTH_SHORT).show();
                } else if (mCallback != null) {
                    // A tap passes true, unlike the default selection, so the player starts.
                    mCallback.onChapterSelected(chapter, true);
                }
            });
        }
    }

    /**
     * 选中章节回调
     */
    public interface OnChapterSelectedCallback {
        void onChapterSelected(CourseChapterEntity chapter, boolean autoPlay);
    }
}
