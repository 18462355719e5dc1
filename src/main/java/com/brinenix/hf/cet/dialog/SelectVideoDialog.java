/*
 * Bottom sheet that lists demo videos passed in at creation and reports the tapped index.
 * newInstance stores a copy of the list in the arguments, and onCreateView reads it back to build
 * the rows. The callback is set separately through setDialogCallBack.
 */
package com.brinenix.hf.cet.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.model.musiclib.VodList;
import com.bravelix.pianoconnect.adapter.CommonRecyclerAdapter;
import com.bravelix.pianoconnect.adapter.ViewHolder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing a piece's demo videos; a tap hands the chosen index to the callback.
 */
public class SelectVideoDialog extends BottomSheetDialogFragment {

    /**
     * While null, a tap only closes the sheet.
     */
    private DialogCallBack mDialogCallBack;

    public static SelectVideoDialog newInstance(List<VodList> vodList) {
        SelectVideoDialog dialog = new SelectVideoDialog();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList takes that type; VodList must be
        // Parcelable.
        args.putParcelableArrayList("t_extra_data", new ArrayList<>(vodList));
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogCallBack(DialogCallBack dialogCallBack) {
        mDialogCallBack = dialogCallBack;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Shares its layouts with the audio picker; only the title differs.
        View root = inflater.inflate(R.layout.dialog_select_video, container, false);
        ((TextView) root.findViewById(R.id.dialog_title)).setText("选择视频");
        root.findViewById(R.id.dialog_close).setOnClickListener(v -> dismissAllowingStateLoss());
        // Read back with the same key used in newInstance.
        List<VodList> list = requireArguments().getParcelableArrayList("t_extra_data");
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        CommonRecyclerAdapter<VodList> adapter = new CommonRecyclerAdapter<VodList>(getContext(), list, R.layout.item_select_video) {
            @Override
            public void convert(ViewHolder holder, VodList item) {
                // 视频 is the fallback given to getSaleString for the video name.
                holder.setText(R.id.name, Helper.StrUtil.getSaleString(item.getVodName(), "视频"));
            }
        };
        adapter.setOnItemClickListener(position -> {
            if (mDialogCallBack != null) {
                // The row's position is passed as is, matching its place in the list given to
                // newInstance.
                mDialogCallBack.onSelected(position);
            }
            // Closes after every tap; dismissAllowingStateLoss avoids an exception when the state
            // has already been saved.
            dismissAllowingStateLoss();
        });
        recyclerView.setAdapter(adapter);
        return root;
    }

    public interface DialogCallBack {
        /**
         * index counts from 0 in the order of the list passed to newInstance.
         */
        void onSelected(int index);
    }
}
