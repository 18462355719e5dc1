/*
 * Describes one lookup of user profiles by the string easeUserNames, and its place in the queue.
 * run() fetches the users through EaseImApi, caches each user's nickname and avatar in the
 * ease_im_cache ACache keyed by username, and reports the outcome as a single Boolean. compareTo
 * orders tasks so a PriorityBlockingQueue hands out higher priority first and, within one
 * priority, the most recently created first.
 */
package com.brinenix.hf.cet.helper.queue;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;

import com.hyphenate.easeui.domain.EaseUser;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.ACache;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.EaseImApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.EaseImJson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class Task implements Comparable<Task> {
    private String easeUserNames;
    private int priority;
    /**
     * Creation time in milliseconds, used to break ties in compareTo.
     */
    private long addTimeMill;

    public Task(String easeUserNames) {
        this(easeUserNames, Priority.DEF);
    }

    public Task(String easeUserNames, @Priority int priority) {
        this.easeUserNames = easeUserNames;
        this.priority = priority;
        addTimeMill = System.currentTimeMillis();
    }

    public long getAddTimeMill() {
        return addTimeMill;
    }

    private int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(Task another) {
        // Returning -1 puts this task ahead. Example: HIGH (2) against DEF (1) gives -1, so the
        // HIGH task is taken first; two DEF tasks created at 1000 and 2000 ms give -1 for the 2000
        // one, so the newer is taken first. Equal priority and equal milliseconds give 0, which
        // leaves their order to the queue.
        if (getPriority() < another.getPriority())
            return 1;
        else if (getPriority() > another.getPriority())
            return -1;
        else if (getAddTimeMill() > another.getAddTimeMill())
            return -1;
        else if (getAddTimeMill() < another.getAddTimeMill())
            return 1;
        else
            return 0;
    }

    /**
     * Never signals onError: every outcome is one true or false followed by completion, so
     * Executor's onNext handler sees each task.
     */
    public Observable<Boolean> run() {
        // With no names there is nothing to request, so false is emitted without a network call.
        if (TextUtils.isEmpty(easeUserNames)) {
            return Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) {
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            });
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                RetrofitManager
                        .getApi(EaseImApi.class)
                        .getEaseUsersToMembers(easeUserNames)
                        .map(MResponse::getRawData)
                        .map(EaseImJson::parserEaseUserList)
                        .map(easeUsers -> {

                            ACache cache = ACache.get(CetApp.getInstance().getApplicationContext(), "ease_im_cache");
                            for (EaseUser easeUser : easeUsers) {
                                // Users without a username are skipped, since the username is the
                                // cache key.
                                if (!TextUtils.isEmpty(easeUser.getUsername())) {
                                    JSONObject entity = new JSONObject();
                                    entity.put("nickname", easeUser.getNickname());
                                    entity.put("avatar", easeUser.getAvatar());
                                    cache.put(easeUser.getUsername(), entity);
                                    Log.e("Task","会话联系人接口保存成功:"+easeUser.toString());
                                }
                            }
                            return easeUsers;
                        })
                        .subscribe(ret -> {
                            emitter.onNext(true);
                            emitter.onComplete();
                        }, e -> {
                            emitter.onNext(false);
                            emitter.onComplete();
                        });
            }
        });
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Priority.HIGH, Priority.DEF, Priority.LOW})
    public @interface Priority {
        // Larger values are taken earlier; with SOURCE retention the IntDef only checks arguments
        // at compile time through lint.
        int HIGH = 2, DEF = 1, LOW = 0;
    }
}
