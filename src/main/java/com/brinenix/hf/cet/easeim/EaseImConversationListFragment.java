/*
 * Shows the chat conversation list with system messages hidden, and opens a one-on-one chat only
 * after permissions are settled and the peer's profile has been fetched and cached. initView hooks
 * up the host layout's adapter observer, the EventBus and the chat SDK message listener, and
 * onDestroy releases them, so initView must run first. Incoming messages queue a profile lookup
 * for conversations that have no entry in the "ease_im_cache" store. The list is refreshed on
 * resume, when adapter rows are removed, and when an EaseUserInfoGetEvent arrives.
 */
package com.brinenix.hf.cet.easeim;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.manager.EaseSystemMsgManager;
import com.hyphenate.easeui.modules.conversation.EaseConversationListFragment;
import com.hyphenate.easeui.modules.menu.EasePopupMenuHelper;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.event.EaseUserInfoGetEvent;
import com.brinenix.hf.cet.helper.ACache;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.queue.Queue;
import com.brinenix.hf.cet.helper.queue.Task;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.rxrermission.RxPermissions;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.EaseImApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.EaseImJson;
import com.orhanobut.hawk.Hawk;
import com.bravelix.pianoconnect.piano.connect.PermissionChecker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EaseImConversationListFragment extends EaseConversationListFragment implements EMMessageListener{

    /**
     * Disk cache opened under the same name that EaseImHelper.addEaseUser writes to; here
     * onMessageReceived only checks whether a conversation id already has an entry.
     */
    ACache mACache;
    /**
     * Kept so onDestroy can unregister the same instance; it stays null if initView never ran.
     */
    AdapterChangeObserver mChangeObserver;

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        conversationListLayout.showSystemMessage(false);
        conversationListLayout.getListAdapter().registerAdapterDataObserver(mChangeObserver = new AdapterChangeObserver());
        conversationListLayout.getListAdapter().setEmptyLayoutId(R.layout.view_ease_im_chat_empty);
        EventBus.getDefault().register(this);
        // Opened before the message listener is added, so mACache is set before any
        // onMessageReceived call can read it.
        mACache = ACache.get(CetApp.getInstance().getApplicationContext(), "ease_im_cache");
        EMClient.getInstance().chatManager().addMessageListener(this);
    }

    @Override
    public void onMenuPreShow(EasePopupMenuHelper menuHelper, int position) {
        super.onMenuPreShow(menuHelper, position);
        // Hides the pin-to-top action for every row before the popup menu shows.
        conversationListLayout.findItemVisible(com.hyphenate.easeui.R.id.action_con_make_top, false);
    }

    /**
     * Subscription of the current open-chat lookup; at most one is kept at a time, and
     * stopJumpChat disposes and clears it.
     */
    Disposable mChatDisposable;

    private void stopJumpChat() {
        if (mChatDisposable != null && !mChatDisposable.isDisposed()) {
            mChatDisposable.dispose();
        }
        mChatDisposable = null;
    }

    @Override
    public void onItemClick(View view, int position) {
        super.onItemClick(view, position);
        Object object = conversationListLayout.getItem(position).getInfo();
        if (object instanceof EMConversation) {
            EaseSystemMsgManager systemMsgManager = EaseSystemMsgManager.getInstance();
            EMConversation conversation = (EMConversation) object;
            if (!systemMsgManager.isSystemConversation(conversation)) {
                final String conversationId = conversation.conversationId();

                // Cancels an earlier lookup that is still in flight, so rapid taps open only the
                // chat from the last tap.
                stopJumpChat();
                // A false permission result is filtered out and nothing more happens. Otherwise
                // the members lookup runs on a new thread, its raw data is parsed into a user
                // list, and the first entry is taken. An empty list makes get(0) throw, which
                // reaches onError instead of opening a chat.
                checkChatPermission()
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .filter(granted -> granted)
                        .observeOn(Schedulers.newThread())
                        .flatMap(granted -> RetrofitManager.getApi(EaseImApi.class).getEaseUsersToMembers(conversationId))
                        .map(MResponse::getRawData)
                        .map(EaseImJson::parserEaseUserList)
                        .map(easeUserList -> easeUserList.get(0))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ObserverAdapter<EaseUser>(getActivity()) {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Stored so a later tap or onDestroy can cancel this lookup.
                                mChatDisposable = d;
                            }

                            @Override
                            public void onNext(EaseUser easeUser) {
                                // Clears the reference; the chain emits at most one user, so
                                // disposing here drops nothing.
                                stopJumpChat();
                                // Caches the peer's nickname and avatar under its user name before
                                // the chat screen opens.
                                EaseImHelper.getInstance().addEaseUser(easeUser);
                                startActivity(EaseImChartActivity.getIntent(mContext, conversationId, null));
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                stopJumpChat();
                            }
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads conversations each time the fragment returns to the foreground, so messages
        // received meanwhile show up.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels a pending lookup so its onNext cannot start an activity after the fragment is
        // gone.
        stopJumpChat();
        EMClient.getInstance().chatManager().removeMessageListener(this);
        if (mChangeObserver != null) {
            conversationListLayout.getListAdapter().unregisterAdapterDataObserver(mChangeObserver);
        }
    }

    //监听ease im 消息
    @Override
    public void onMessageReceived(List<EMMessage> list) {
        Log.e("EaseImConversationList", "接收到新消息");
        // Builds one comma-separated string of conversation ids that have no cache entry and
        // enqueues a single Task for it. For example, messages from a (cached), b and c give
        // "b,c". Ids are not deduplicated within a batch, so two messages from b give "b,b".
        // Nothing is queued when every id is empty or already cached.
        if (Helper.SetUtil.isListValid(list)) {
            String conversationCacheKey = "";
            for (EMMessage emMessage : list) {
                String conversationId = emMessage.conversationId();
                //查询缓存，如果会话消息信息没有获取过，则增加
                if (!TextUtils.isEmpty(conversationId) && !mACache.hasCache(conversationId)) {
                    // The separator is added only after the first id, so the key never starts with
                    // a comma.
                    if (!TextUtils.isEmpty(conversationCacheKey)) {
                        conversationCacheKey = conversationCacheKey + ",";
                    }
                    conversationCacheKey = conversationCacheKey + conversationId;
                }
            }
            if (!TextUtils.isEmpty(conversationCacheKey)) {
                Log.e("EaseImConversationList", "增加会话请求任务：" + conversationCacheKey);
                Queue.getInstance().addTask(new Task(conversationCacheKey));
            } else {
                Log.e("EaseImConversationList", "无增加会话请求任务");
            }
        }
    }

    /**
     * Delivered on the main thread, so onRefresh can touch the list view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EaseUserInfoGetEvent event) {
        Log.e("EaseImConversationList", "接收到会话请求任务回掉");
        onRefresh();
    }

    /**
     * Refreshes the list whenever the adapter reports removed rows; other kinds of change are
     * ignored.
     */
    private class AdapterChangeObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onRefresh();
        }

    }

    /**
     * Emits whether the chat may open. If storage, camera or microphone is missing and the Hawk
     * flag PERMISSION_WRITE1 is unset, the flag is set, an explanation dialog appears and the
     * runtime request result is returned. Once the flag is set, a missing permission shows a
     * toast, opens the app's settings screen and emits false. With all three granted it emits
     * true.
     */
    private Observable<Boolean> checkChatPermission() {
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        boolean writeFlag = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean cameraFlag = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean audioFlag = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        if (!Hawk.get("PERMISSION_WRITE1", false) && (writeFlag || cameraFlag || audioFlag)) {
            // Set before the request, so even a denied request sends later calls to the
            // settings-screen branch.
            Hawk.put("PERMISSION_WRITE1", true);
            AlertDialog dialog = PermissionChecker.showPermissionDialog4(getActivity());
            dialog.show();
            //保险，三秒钟后消失
            new Handler().postDelayed(() -> dialog.dismiss(), 3000);
            return new RxPermissions(getActivity()).request(permissions);
        } else if (writeFlag || cameraFlag || audioFlag) {
            Toast.makeText(getActivity(), "该功能需要用到存储空间，摄像头，麦克风权限", Toast.LENGTH_LONG).show();
            new PermissionChecker(getActivity()).getAppDetailSettingIntent(getActivity());
            return Observable.just(false);
        }
        return Observable.just(true);
    }
}
