/*
 * Shows a list of image URLs as large-image views, each of which opens a full photo view when
 * tapped.
 */
package com.brinenix.hf.cet.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.piasy.biv.view.BigImageView;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.homefragment.PhotoViewActivity;
import com.bravelix.pianoconnect.adapter.CommonRecyclerAdapter;
import com.bravelix.pianoconnect.adapter.ViewHolder;

import java.util.List;

public class QupuPage2Adapter extends CommonRecyclerAdapter<String> {

    private List<String> imageUrls;



    /**
     * The same list is passed to the base class and kept here for the item count; mContext is the
     * inherited context field.
     */
    public QupuPage2Adapter(Context context, List imageUrls, int layoutId) {
        super(context, imageUrls, layoutId);
        this.mContext=context;
        this.imageUrls=imageUrls;
    }

    @Override
    public void convert(ViewHolder holder, String url) {
        BigImageView iv=(BigImageView) holder.getView(R.id.iv);
        // The failure drawable is set before loading, so a URL that fails shows the placeholder
        // instead.
        iv.setFailureImage(mContext.getResources().getDrawable(R.drawable.load_default));
        iv.showImage(Uri.parse(url));
        iv.setOnClickListener(view -> {
            Intent intent=new Intent(mContext,PhotoViewActivity.class);
            // The URL is passed to PhotoViewActivity under the "url" extra.
            intent.putExtra("url",url);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        if (imageUrls == null){
            return 0;
        }
        return imageUrls.size();
    }
}
