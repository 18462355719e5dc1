// Stand-in for WheelView's WheelAdapter (com.contrarywind.adapter).
package com.contrarywind.adapter;

/**
 * The items of a wheel; each is shown as its String.valueOf.
 */
public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);
}
