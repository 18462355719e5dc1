/*
 * Optional selection hook for home fragments; the default does nothing.
 */
package com.brinenix.hf.cet.activity.homefragment;

public interface IHomeBaseFragment {
    default void onFragmentSelected(String fromType) {
    }
}
