/*
 * Long-press callback that takes an item position and returns a boolean.
 */
package com.bravelix.pianoconnect.adapter;

public interface OnLongClickListener {
    boolean onLongClick(int position);
}
