// Stand-in for Android-PickerView's ArrayWheelAdapter (com.bigkoo.pickerview.adapter).
package com.bigkoo.pickerview.adapter;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter<T> {

    private final List<T> mItems;

    public ArrayWheelAdapter(List<T> items) {
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int index) {
        // An out-of-range index throws here; the library's adapter returns an empty string.
        return mItems.get(index);
    }
}
