/*
 * Supplies the footer for the list adapter's load-more feature. getRootView inflates one layout
 * holding all four state views, and the adapter asks for each state's view by id through the
 * holder. The end-state text is set from mLoadEndText whenever the end view is requested, so a
 * later setLoadEndText takes effect at the next request.
 */
package com.brinenix.hf.cet.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;

public class AdapterLoadMoreView extends BaseLoadMoreView {

    String mLoadEndText;

    public AdapterLoadMoreView(){
    }

    public AdapterLoadMoreView(String loadEndText){

        mLoadEndText = loadEndText;
    }

    public void setLoadEndText(String loadEndText){

        mLoadEndText = loadEndText;
    }

    @Override
    public View getRootView(ViewGroup parent) {

        // attachToRoot is false because the adapter's view holder, not this method, attaches the
        // view to the list.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.view_adapter_load_more,parent,false);
    }

    @Override
    public View getLoadingView(BaseViewHolder holder) {

        return holder.findView(R.id.load_more_loading_view);
    }

    @Override
    public View getLoadComplete(BaseViewHolder holder) {

        return holder.findView(R.id.load_more_load_complete_view);
    }

    @Override
    public View getLoadEndView(BaseViewHolder holder) {

        View view=holder.findView(R.id.load_more_load_end_view);

        TextView tv=view.findViewById(R.id.load_more_load_end_view_text);

        tv.setText(Helper.StrUtil.getSaleString(mLoadEndText,"没有更多数据～"));

        return view;
    }

    @Override
    public View getLoadFailView(BaseViewHolder holder) {

        return holder.findView(R.id.load_more_load_fail_view);
    }
}
