/*
 * RecyclerView adapter that binds each MyDevice to a row. Each row gets a display name and, for
 * type 1 devices, a signal-strength icon picked from the RSSI. It also shows a spinner while
 * connecting, a connection label and a wifi_set view. Later steps in convert override earlier
 * ones: the dialog flag and a stored CONNECTWIFIDEVICE IP, read through Hawk, decide the final
 * visibility. setmData replaces the list and redraws every row.
 */
package com.bravelix.pianoconnect.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.melveren.connect.MyDevice;
import com.bravelix.pianoconnect.R;

import java.util.List;

public class BlueListAdapter extends CommonRecyclerAdapter<MyDevice> {
    /**
     * When true, convert hides wifi_set on every row whatever the connection state; it takes
     * effect on the next bind after setDialog.
     */
    private boolean isDialog;
    private final Context mContext;

    public BlueListAdapter(Context context, List mData, int mLayoutId) {
        super(context, mData, mLayoutId);
        this.mContext = context;
    }

    public void setDialog(boolean dialog) {
        isDialog = dialog;
    }

    @Override
    public void setmData(List<MyDevice> mData) {
        super.setmData(mData);
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, MyDevice item) {
        // A type 1 device with an empty name, or the literal text "null", falls back to its IP.
        if (item.getType() == 1) {
            if (TextUtils.isEmpty(item.getName()) || "null".equals(item.getName())) {
                holder.setText(R.id.name, item.getIp());
            } else {
                holder.setText(R.id.name, item.getName());
            }
            ImageView power = (ImageView) holder.getView(R.id.power);

            power.setVisibility(View.VISIBLE);
            // Buckets use strict greater-than checks, tested from strongest to weakest. For
            // example, -70 fails > -65 but passes > -71, so it gets four. Exactly -89 fails every
            // test and gets zero.
            if (item.getRssi() > -65) {
                power.setImageResource(R.drawable.five);
            } else if (item.getRssi() > -71) {
                power.setImageResource(R.drawable.four);
            } else if (item.getRssi() > -77) {
                power.setImageResource(R.drawable.three);
            } else if (item.getRssi() > -83) {
                power.setImageResource(R.drawable.two);
            } else if (item.getRssi() > -89) {
                power.setImageResource(R.drawable.one);
            } else {
                power.setImageResource(R.drawable.zero);
            }
        } else {
            // A missing Hawk entry (null) or the stored text "null" falls back to the IP. Any
            // other stored value is shown with the Piano_ prefix.
            String string = Hawk.get(item.getName());
            if (TextUtils.isEmpty(string) || "null".equals(string)) {//蓝牙名称未改变
                holder.setText(R.id.name, item.getIp());
            } else {
                holder.setText(R.id.name, "Piano_" + string);
            }
        }

        ProgressBar connecting = (ProgressBar) holder.getView(R.id.connecting);
        if (item.connecting) {
            connecting.setVisibility(View.VISIBLE);
        } else {
            connecting.setVisibility(View.GONE);
        }
        if (item.isConnect()) {
            holder.getView(R.id.lianjie).setVisibility(View.VISIBLE);
            holder.getView(R.id.wifi_set).setVisibility(View.VISIBLE);

            ((TextView) holder.getView(R.id.lianjie)).setText("已连接");
            ((TextView) holder.getView(R.id.lianjie)).setTextColor(mContext.getResources().getColor(R.color.orange));
        } else {//蓝牙连接

            if (!item.connecting) {
                connecting.setVisibility(View.GONE);
                holder.getView(R.id.lianjie).setVisibility(View.VISIBLE);

                ((TextView) holder.getView(R.id.lianjie)).setText("点击连接");
                ((TextView) holder.getView(R.id.lianjie)).setTextColor(mContext.getResources().getColor(R.color.black_21));
            } else {
                // INVISIBLE rather than GONE keeps the label's space while the spinner shows.
                holder.getView(R.id.lianjie).setVisibility(View.INVISIBLE);
            }

            holder.getView(R.id.wifi_set).setVisibility(View.GONE);
        }

        if (isDialog) {
            holder.getView(R.id.wifi_set).setVisibility(View.GONE);
        }
        // Runs after the isDialog check, so any device with an IP ends with wifi_set hidden. A
        // match with the stored CONNECTWIFIDEVICE only forces the label visible and leaves the
        // text set above.
        if (item.getIp() != null) {//已经连接过WIFI并且与此设备获取过IP
            String connectwifidevice = Hawk.get("CONNECTWIFIDEVICE");
            if (item.getIp().equals(connectwifidevice)) {
                holder.getView(R.id.lianjie).setVisibility(View.VISIBLE);
            }
            holder.getView(R.id.wifi_set).setVisibility(View.GONE);
        }

        holder.getView(R.id.wifi_set).setOnClickListener(new View.OnClickListener() {
            long lastTime;

            @Override
            public void onClick(View v) {
            }
        });
    }
}
