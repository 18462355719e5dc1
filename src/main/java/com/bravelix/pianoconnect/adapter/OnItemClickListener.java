/*
 * Callback that receives the adapter position of a clicked item.
 */
package com.bravelix.pianoconnect.adapter;

public interface OnItemClickListener {
    void onItemClick(int position);
}
