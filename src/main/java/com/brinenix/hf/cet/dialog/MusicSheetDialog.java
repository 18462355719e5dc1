/*
 * Shows a music entity's score images as a swipeable pager in a full-width sheet at the bottom of
 * the screen. The pager is configured once in the constructor, and each show call only swaps in
 * the entity's title and picture URLs. An entity without valid pictures produces a toast instead
 * of the dialog.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.zhpan.bannerview.BannerViewPager;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;

public class MusicSheetDialog extends Dialog {

    TextView mTitleTv;
    BannerViewPager<String> mBannerView;

    public MusicSheetDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.dialog_music_sheet);

        getWindow().setGravity(Gravity.BOTTOM);
        // The width change is applied only when the attributes are written back with
        // setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        getWindow().setAttributes(lp);

        findViewById(R.id.dialog_close).setOnClickListener(v -> dismiss());

        mTitleTv = (TextView) findViewById(R.id.dialog_title);

        mBannerView = (BannerViewPager<String>) findViewById(R.id.banner_view);
        // Paging is manual and does not wrap past the last image. The indicator slider has a 4dp
        // radius, pages are 8dp apart, and the indicator colour goes from half-transparent white
        // to opaque white.
        mBannerView.setAutoPlay(false)
                .setCanLoop(false)
                .setIndicatorVisibility(View.VISIBLE)
                .setIndicatorStyle(0)
                .setIndicatorSlideMode(3)
                .setIndicatorSliderRadius(PixelUtil.dp2px(getContext(), 4))
                .setIndicatorSliderColor(0x80ffffff, 0xffffffff)
                .setPageMargin(PixelUtil.dp2px(getContext(), 8))
                .setAdapter(new BannerItemsAdapter()).create();

    }

    public void show(MusicEntity entity) {

        // A null entity or an invalid picture list shows a toast and returns without showing the
        // dialog.
        if (entity == null || !Helper.SetUtil.isListValid(entity.getPictures())) {
            Toast.makeText(getContext(), "暂无曲谱", Toast.LENGTH_SHORT).show();
            return;
        }

        mTitleTv.setText(Helper.StrUtil.getSaleString(entity.getTitle()));
        // Replaces the pager's pages with the new URL list, so a reused dialog never shows an
        // earlier entity's images.
        mBannerView.refreshData(entity.getPictures());
        super.show();
    }

    /**
     * Each page inflates item_image and loads its URL into banner_img through Glide, using the
     * dialog's context.
     */
    private class BannerItemsAdapter extends BaseBannerAdapter<String> {

        @Override
        protected void bindData(BaseViewHolder<String> holder, String data, int position, int pageSize) {

            ImageView imageView = holder.itemView.findViewById(R.id.banner_img);
            Glide.with(getContext()).load(data).into(imageView);

            Log.e("QuPic", "image url:" + data);

        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_image;
        }
    }

}
