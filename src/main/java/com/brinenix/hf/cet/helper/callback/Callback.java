package com.brinenix.hf.cet.helper.callback;

/**
 * A hook that may take over a default action.
 */
public interface Callback<T> {

    /**
     * @return true when the callback handled the value, false to let the default handling run
     */
    boolean onCallback(T t);
}
