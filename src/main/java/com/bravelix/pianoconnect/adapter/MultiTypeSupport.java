/*
 * Lets an adapter pick a layout id for each item and position.
 */
package com.bravelix.pianoconnect.adapter;

public interface MultiTypeSupport<T> {
    //返回布局的id
    int getLayoutId(T item, int position);
}
