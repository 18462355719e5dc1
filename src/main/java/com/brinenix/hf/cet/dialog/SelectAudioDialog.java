/*
 * Bottom sheet that lists audio tracks passed in at creation and reports the tapped index.
 * newInstance copies the list into the arguments, and onCreateView reads it back from the same key
 * to build the rows. The callback is set separately through setDialogCallBack.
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
import com.brinenix.hf.cet.model.musiclib.AduList;
import com.bravelix.pianoconnect.adapter.CommonRecyclerAdapter;
import com.bravelix.pianoconnect.adapter.ViewHolder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing a piece's audio tracks (accompaniments, MIDI or mp3); a tap hands the
 * chosen index to the callback.
 */
public class SelectAudioDialog extends BottomSheetDialogFragment {

    /**
     * While null, a tap only closes the sheet.
     */
    private DialogCallBack mDialogCallBack;

    public static SelectAudioDialog newInstance(List<AduList> aduList) {
        SelectAudioDialog dialog = new SelectAudioDialog();
        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList takes that type; AduList must be
        // Parcelable.
        args.putParcelableArrayList("t_extra_data", new ArrayList<>(aduList));
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogCallBack(DialogCallBack dialogCallBack) {
        mDialogCallBack = dialogCallBack;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layouts are shared with the video picker; only the title text makes this the audio
        // sheet.
        View root = inflater.inflate(R.layout.dialog_select_video, container, false);
        ((TextView) root.findViewById(R.id.dialog_title)).setText("选择伴奏");
        root.findViewById(R.id.dialog_close).setOnClickListener(v -> dismissAllowingStateLoss());
        // Read back with the key used in newInstance.
        List<AduList> list = requireArguments().getParcelableArrayList("t_extra_data");
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        CommonRecyclerAdapter<AduList> adapter = new CommonRecyclerAdapter<AduList>(getContext(), list, R.layout.item_select_video) {
            @Override
            public void convert(ViewHolder holder, AduList item) {
                // 伴奏 is the fallback given to getSaleString for the track name.
                holder.setText(R.id.name, Helper.StrUtil.getSaleString(item.getAduName(), "伴奏"));
            }
        };
        adapter.setOnItemClickListener(position -> {
            if (mDialogCallBack != null) {
                // The index is the row's position, which is also its position in the list given to
                // newInstance.
                mDialogCallBack.onSelected(position);
            }
            // The sheet closes after every tap; dismissAllowingStateLoss avoids an exception when
            // the state has already been saved.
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
