/*
 * Rows are inflated from the single layout id and bound by convert(holder, position), which passes
 * the item at that position in mData to the subclass's convert(holder, item). getItemCount reports
 * 0 for a null list. setmData only swaps the list reference and notifies no one, so the
 * RecyclerView redraws only when the caller tells it to.
 */
package com.bravelix.pianoconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter over one row layout: subclasses fill a row in convert(holder, item); a tap on a
 * row goes to the OnItemClickListener with its position.
 */
public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected List<T> mData;
    private final int mLayoutId;
    private OnItemClickListener mItemClickListener;

    public CommonRecyclerAdapter(Context context, List<T> data, int layoutId) {
        mContext = context;
        mData = data;
        mLayoutId = layoutId;
    }

    public void setmData(List<T> data) {
        mData = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        convert(holder, position);
        // The position is read when the tap happens, not captured at bind time, so a row that has
        // moved since binding reports where it is now. The listener is also read per tap, so one
        // set later still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Subclasses can override this to bind by position instead of by item.
     */
    public void convert(ViewHolder holder, int position) {
        convert(holder, mData.get(position));
    }

    public abstract void convert(ViewHolder holder, T item);

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
