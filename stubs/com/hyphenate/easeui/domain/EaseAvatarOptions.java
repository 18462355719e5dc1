// Stand-in for EaseIMKit's EaseAvatarOptions (com.hyphenate.easeui.domain).
package com.hyphenate.easeui.domain;

public class EaseAvatarOptions {

    /** Avatars are drawn as circles when the shape is 1, as squares otherwise. */
    public static final int SHAPE_ROUND = 1;

    private int avatarShape;

    public int getAvatarShape() {
        return avatarShape;
    }

    public void setAvatarShape(int avatarShape) {
        this.avatarShape = avatarShape;
    }
}
