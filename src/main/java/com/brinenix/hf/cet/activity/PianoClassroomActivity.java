/*
 * Shows two toggle labels, link and no_sound, above a two-column grid filled with six
 * default-constructed ClassRoomEntity items. mType records which label is selected, and
 * setTypeData restyles both labels from it: the selected one gets the main color and choice
 * background, the other the fixed dark color and normal background. Clicking a label sets mType
 * and calls setTypeData again.
 */
package com.brinenix.hf.cet.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.my.ClassRoomEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PianoClassroomActivity extends BaseActivity implements View.OnClickListener {

    TextView mLinkTv;
    TextView mNoSoundTv;
    ClassRoomsAdapter mAdapter;
    /**
     * 0 selects link and 1 selects no_sound; any other value leaves both unselected. Starting at 0
     * means link is highlighted when the screen opens.
     */
    int mType = 0;

    public static Intent getIntent(Context context) {
        return new Intent(context, PianoClassroomActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"),
                112, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piano_class_room);
        mLinkTv = findViewById(R.id.link);
        mNoSoundTv = findViewById(R.id.no_sound);
        mLinkTv.setOnClickListener(this);
        mNoSoundTv.setOnClickListener(this);
        // Runs after both TextViews are found, because setTypeData styles them.
        setTypeData();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns, so the six entries fill three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(mAdapter = new ClassRoomsAdapter());
        List<ClassRoomEntity> classRoomEntities = new ArrayList<>();
        classRoomEntities.add(new ClassRoomEntity());
        classRoomEntities.add(new ClassRoomEntity());
        classRoomEntities.add(new ClassRoomEntity());
        classRoomEntities.add(new ClassRoomEntity());
        classRoomEntities.add(new ClassRoomEntity());
        classRoomEntities.add(new ClassRoomEntity());
        mAdapter.setNewInstance(classRoomEntities);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored and leave mType unchanged.
        int id = v.getId();
        if (id == R.id.link){
            mType = 0;
            setTypeData();
        } else if (id == R.id.no_sound){
            mType = 1;
            setTypeData();
        }
    }

    private void setTypeData() {
        if (mType == 0) {
            // Link is selected: it gets the main color and choice background, while no_sound is
            // set back to the unselected style.
            mLinkTv.setTextColor(getResources().getColor(R.color.mian_color));
            mLinkTv.setBackgroundResource(R.drawable.shape_piano_choice);
            mNoSoundTv.setTextColor(0xFF101A25);
            mNoSoundTv.setBackgroundResource(R.drawable.shape_piano_normal);
        } else if (mType == 1) {
            // Mirror of the branch above, with no_sound now drawn as the selected label.
            mLinkTv.setTextColor(0xFF101A25);
            mLinkTv.setBackgroundResource(R.drawable.shape_piano_normal);
            mNoSoundTv.setTextColor(getResources().getColor(R.color.mian_color));
            mNoSoundTv.setBackgroundResource(R.drawable.shape_piano_choice);
        } else {
            // Fallback for any other mType value, which draws both labels unselected; onClick only
            // ever sets 0 or 1.
            mLinkTv.setTextColor(0xFF101A25);
            mLinkTv.setBackgroundResource(R.drawable.shape_piano_normal);
            mNoSoundTv.setTextColor(0xFF101A25);
            mNoSoundTv.setBackgroundResource(R.drawable.shape_piano_normal);
        }
    }

    private class ClassRoomsAdapter extends BaseQuickAdapter<ClassRoomEntity, XBaseViewHolder> {

        public ClassRoomsAdapter() {
            super(R.layout.item_class_room);
        }

        @Override
        protected void convert(XBaseViewHolder holder, ClassRoomEntity item) {

        }
    }
}
