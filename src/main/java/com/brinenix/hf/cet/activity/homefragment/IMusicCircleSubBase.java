/*
 * Optional hook run with a school value on selection; no-op default.
 */
package com.brinenix.hf.cet.activity.homefragment;

public interface IMusicCircleSubBase {

    default void onFragmentSelected(String school) {
    }
}
