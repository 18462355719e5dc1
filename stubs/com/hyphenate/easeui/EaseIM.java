// Stand-in for EaseIMKit's EaseIM (com.hyphenate.easeui): set-up of the chat UI.
package com.hyphenate.easeui;

import android.content.Context;

import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.provider.EaseUserProfileProvider;

public class EaseIM {

    private static final EaseIM INSTANCE = new EaseIM();

    private EaseAvatarOptions mAvatarOptions = new EaseAvatarOptions();
    private EaseUserProfileProvider mUserProvider;

    public static EaseIM getInstance() {
        return INSTANCE;
    }

    /** The in-process IM needs only a context; false without one. */
    public boolean init(Context context, EMOptions options) {
        return context != null;
    }

    public EaseIM setAvatarOptions(EaseAvatarOptions avatarOptions) {
        mAvatarOptions = avatarOptions;
        return this;
    }

    public EaseAvatarOptions getAvatarOptions() {
        return mAvatarOptions;
    }

    public EaseIM setUserProvider(EaseUserProfileProvider userProvider) {
        mUserProvider = userProvider;
        return this;
    }

    /** The provider's user, or a user with just the name when there is none. */
    public EaseUser getUser(String username) {
        EaseUser user = mUserProvider == null ? null : mUserProvider.getUser(username);
        return user != null ? user : new EaseUser(username);
    }
}
