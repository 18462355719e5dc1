/*
 * Renders the "me" tab: a header from the logged-in user and fetched member counts, an unread-news
 * badge, and entries to the user's own screens. refresh() runs when the tab is selected, on resume
 * while visible, and on login or profile-change events. It redraws the header from cached data,
 * then, when logged in, fetches member counts and news counts. Each fetch is guarded by its own
 * disposable so a call in flight is not started twice. Most entries go through loginThen, so they
 * open at once or after a successful login.
 */
package com.brinenix.hf.cet.activity.homefragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.LoginActivity;
import com.brinenix.hf.cet.activity.MasterAuthActivity;
import com.brinenix.hf.cet.activity.MemberHomeActivity;
import com.brinenix.hf.cet.activity.MyMusicLibActivity;
import com.brinenix.hf.cet.activity.MyPianoActivity;
import com.brinenix.hf.cet.activity.MyWorkListActivity;
import com.brinenix.hf.cet.activity.NewsActivity;
import com.brinenix.hf.cet.activity.OrderListActivity;
import com.brinenix.hf.cet.activity.PianoClassroomActivity;
import com.brinenix.hf.cet.activity.PlatAuthActivity;
import com.brinenix.hf.cet.activity.SettingActivity;
import com.brinenix.hf.cet.activity.MySocialActivity;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.event.LoginStatusChangeEvent;
import com.brinenix.hf.cet.event.UserDetailChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.User;
import com.brinenix.hf.cet.model.musiccircle.MemberEntity;
import com.brinenix.hf.cet.model.news.NewsCount;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.NewsApi;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.NewsJson;
import com.brinenix.hf.cet.net.json.business.UserJson;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home tab 3 (我的): the user's head (avatar, name, followings and fans from
 * UserApi.getUserCounts) and the entries to the user's own screens.
 */
public class MeFragment extends BaseFragment implements IHomeBaseFragment, View.OnClickListener {

    ImageView mUserIconIv;
    TextView mUserNameTv;
    TextView mAttentionCountTv;
    TextView mFansCountTv;
    TextView mNoticeCountTv;
    /**
     * Null until getUserCounts answers; while set, its name, avatar and id win over the stored
     * user's. Logging out or either event clears it.
     */
    MemberEntity mMember;
    /**
     * A disposable that is non-null and not disposed marks a request in flight; the callbacks set
     * it back to null when done.
     */
    Disposable mCountsDisposable;
    Disposable mNewsDisposable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUserIconIv = view.findViewById(R.id.user_icon);
        mUserNameTv = view.findViewById(R.id.user_name);
        mAttentionCountTv = view.findViewById(R.id.attention_count);
        mFansCountTv = view.findViewById(R.id.fans_count);
        mNoticeCountTv = view.findViewById(R.id.notice_count);
        // Each id here must have a branch in onClick, or a tap on it does nothing.
        int[] clickIds = {R.id.user_layout, R.id.me_homepage, R.id.attention_click, R.id.fans_click,
                R.id.my_buy_click, R.id.my_music_lib_click, R.id.my_work_click, R.id.news,
                R.id.teaching_layout, R.id.platform_layout, R.id.add_piano};
        for (int id : clickIds) {
            view.findViewById(id).setOnClickListener(this);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        MenusAdapter adapter = new MenusAdapter();
        // Menu rows are told apart by their icon resource, so openMenu's branches must use the
        // same drawables as getMenuItems.
        adapter.setOnItemClickListener((a, v, position) -> openMenu(adapter.getItem(position).icon));
        recyclerView.setAdapter(adapter);
        // Draws the header at once from the stored user, before any request answers.
        setUserHead();
    }

    @Override
    public void onFragmentSelected(String fromType) {
        StatusBarHelper.setLightStatusBar(getActivity(), true);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also fires while the tab is hidden; the check keeps a hidden tab from fetching.
        if (!isHidden()) refresh();
    }

    private void refresh() {
        setUserHead();
        // When logged out, only the header is reset and nothing is requested.
        if (CetApp.isUserValid()) {
            requestCounts();
            requestNewsCount();
        }
    }

    /**
     * Logged out: the default head and "点击登录"; logged in: the user's avatar, name and counts.
     */
    private void setUserHead() {
        // refresh can run before onViewCreated; without views there is nothing to draw yet.
        if (mUserNameTv == null) return;
        User user = CetApp.isUserValid() ? CetApp.getUser_2() : null;
        if (user == null) {
            mMember = null;
            mUserNameTv.setText("点击登录");
            mUserIconIv.setImageResource(R.drawable.icon_user_default);
            mAttentionCountTv.setText("0");
            mFansCountTv.setText("0");
            mNoticeCountTv.setVisibility(View.GONE);
            return;
        }
        // Fetched member data is preferred over the stored user's; the name falls back to 琴友
        // through getSaleString.
        String nickName = mMember != null ? mMember.getNickName() : user.getNickName();
        String avatar = mMember != null ? mMember.getAvatar() : user.getAvatar();
        mUserNameTv.setText(Helper.StrUtil.getSaleString(nickName, "琴友"));
        Glide.with(this).load(avatar)
                .placeholder(R.drawable.icon_user_default)
                .error(R.drawable.icon_user_default)
                .into(mUserIconIv);
        // The counts change only once a member has been fetched; until then they keep their
        // previous text.
        if (mMember != null) {
            mAttentionCountTv.setText(Helper.StrUtil.formatCounts(mMember.getGzNum()));
            mFansCountTv.setText(Helper.StrUtil.formatCounts(mMember.getFsNum()));
        }
    }

    private void requestCounts() {
        // Skips when a counts request is already in flight.
        if (mCountsDisposable != null && !mCountsDisposable.isDisposed()) return;
        RetrofitManager.getApi(UserApi.class).getUserCounts()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(UserJson::parserMemberInfo)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<MemberEntity>(getActivity()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCountsDisposable = d;
                        // Also registered with the fragment's composite disposable.
                        getCompositeDisposable().add(d);
                    }

                    @Override
                    public void onNext(MemberEntity member) {
                        super.onNext(member);
                        // Clearing the flag lets the next refresh ask again.
                        mCountsDisposable = null;
                        mMember = member;
                        setUserHead();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mCountsDisposable = null;
                    }
                });
    }

    /**
     * The red count on 消息: all unread comments, likes and notices.
     */
    private void requestNewsCount() {
        if (mNewsDisposable != null && !mNewsDisposable.isDisposed()) return;
        RetrofitManager.getApi(NewsApi.class).getNewCounts()
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .map(NewsJson::parserCount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<NewsCount>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mNewsDisposable = d;
                        getCompositeDisposable().add(d);
                    }

                    @Override
                    public void onNext(NewsCount count) {
                        mNewsDisposable = null;
                        // Login is checked again because the user may have logged out while the
                        // request was running.
                        if (count.hasNoReadNews() && CetApp.isUserValid()) {
                            // Example: 50 notices, 40 comments and 20 likes make 110, shown as
                            // "99+"; 3, 0 and 1 make "4".
                            int total = count.getNotice() + count.getCommentNum() + count.getThumbsNum();
                            mNoticeCountTv.setText(total > 99 ? "99+" : String.valueOf(total));
                            mNoticeCountTv.setVisibility(View.VISIBLE);
                        } else {
                            mNoticeCountTv.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mNewsDisposable = null;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_layout || id == R.id.me_homepage) {
            loginThen(() -> startActivity(MemberHomeActivity.getIntent(getActivity(), getMyId())));
        } else if (id == R.id.attention_click) {
            // MySocialActivity gets 0 from the followings entry and 1 from the fans entry.
            loginThen(() -> startActivity(MySocialActivity.getIntent(getActivity(), 0)));
        } else if (id == R.id.fans_click) {
            loginThen(() -> startActivity(MySocialActivity.getIntent(getActivity(), 1)));
        } else if (id == R.id.my_buy_click) {
            loginThen(() -> startActivity(OrderListActivity.getIntent(getActivity())));
        } else if (id == R.id.my_music_lib_click) {
            loginThen(() -> startActivity(MyMusicLibActivity.getIntent(getActivity())));
        } else if (id == R.id.my_work_click) {
            loginThen(() -> startActivity(MyWorkListActivity.getIntent(getActivity(), 0, 0)));
        } else if (id == R.id.news) {
            loginThen(() -> startActivity(NewsActivity.getIntent(getActivity())));
        } else if (id == R.id.teaching_layout) {
            loginThen(() -> startActivity(MasterAuthActivity.getIntent(getActivity())));
        } else if (id == R.id.platform_layout) {
            loginThen(() -> startActivity(PlatAuthActivity.getIntent(getActivity())));
        } else if (id == R.id.add_piano) {
            // Adding a piano does not require login.
            startActivity(MyPianoActivity.getIntent(getActivity()));
        }
    }

    private void openMenu(int icon) {
        if (icon == R.drawable.icon_home_me_order) {
            loginThen(() -> startActivity(OrderListActivity.getIntent(getActivity())));
        } else if (icon == R.drawable.icon_home_me_my_piano) {
            startActivity(MyPianoActivity.getIntent(getActivity()));
        } else if (icon == R.drawable.icon_home_me_piano_room) {
            startActivity(PianoClassroomActivity.getIntent(getActivity()));
        } else if (icon == R.drawable.icon_home_me_setting) {
            startActivity(SettingActivity.getIntent(getActivity()));
        }
    }

    private String getMyId() {
        // Falls back to the stored user's id, then to an empty string when there is no user.
        if (mMember != null) return mMember.getId();
        return CetApp.getUser_2() != null ? CetApp.getUser_2().getId() : "";
    }

    /**
     * Runs the action at once when logged in, else after a successful login.
     */
    private void loginThen(Runnable action) {
        // The action runs only when the login result is true; the subscription goes into the
        // composite disposable.
        getCompositeDisposable().add(LoginActivity.login(getActivity()).subscribe(ok -> {
            if (ok) action.run();
        }));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusChangeEvent event) {
        // Drops the old user's member data so the header redraws for the new state.
        mMember = null;
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDetailChangeEvent event) {
        mMember = null;
        refresh();
    }

    /**
     * The icon resource also serves as the row's key in openMenu.
     */
    static class MenuItem {
        final int icon;
        final String name;

        MenuItem(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }
    }

    private static List<MenuItem> getMenuItems() {
        List<MenuItem> list = new ArrayList<>();
        list.add(new MenuItem(R.drawable.icon_home_me_order, "我的订单"));
        list.add(new MenuItem(R.drawable.icon_home_me_my_piano, "我的钢琴"));
        list.add(new MenuItem(R.drawable.icon_home_me_piano_room, "钢琴教室"));
        list.add(new MenuItem(R.drawable.icon_home_me_setting, "设置"));
        return list;
    }

    private static class MenusAdapter extends BaseQuickAdapter<MenuItem, BaseViewHolder> {
        MenusAdapter() {
            // The list is fixed at four rows built by getMenuItems.
            super(R.layout.item_home_me_menu, getMenuItems());
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, MenuItem item) {
            holder.setImageResource(R.id.icon, item.icon);
            holder.setText(R.id.name, item.name);
        }
    }
}
