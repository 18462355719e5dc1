/*
 * RecyclerView adapter that binds each MyDevice to a row: a display name, a spinner while
 * connecting, a connected or tap-to-connect label, and a wifi_set view. CommonRecyclerAdapter
 * calls convert once per item. The label also depends on values stored with Hawk: a name keyed by
 * the device name, and the IP saved under CONNECTWIFIDEVICE.
 */
package com.bravelix.pianoconnect.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.melveren.connect.MyDevice;
import com.bravelix.pianoconnect.R;

import java.util.List;

public class BlueList2Adapter extends CommonRecyclerAdapter<MyDevice> {

    private Context mContext;

    public BlueList2Adapter(Context context, List mData, int mLayoutId) {
        super(context, mData, mLayoutId);
        this.mContext = context;
    }

    @Override
    public void setmData(List<MyDevice> mData) {
        super.setmData(mData);
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, MyDevice item) {
        if ("IPCAM".equals(item.getName())) {
            holder.setText(R.id.name, "摄像头" + item.getIp().split(":")[0]);
        } else if (item.getType() == 1) {
            holder.setText(R.id.name, item.getName());
        } else {
            String string = Hawk.get(item.getName());
            if (TextUtils.isEmpty(string)) {
                holder.setText(R.id.name, item.getIp());
            } else {
                holder.setText(R.id.name, "Piano_" + string);
            }
        }

        ProgressBar connecting = (ProgressBar) holder.getView(R.id.connecting);
        TextView lianjie = (TextView) holder.getView(R.id.lianjie);
        if (item.connecting) {
            connecting.setVisibility(View.VISIBLE);
        } else {
            connecting.setVisibility(View.GONE);
        }
        if (item.isConnect()) {
            lianjie.setText("已连接");
            lianjie.setTextColor(mContext.getResources().getColor(R.color.orange));
            holder.getView(R.id.wifi_set).setVisibility(View.VISIBLE);
        } else {//蓝牙连接
            if (!item.connecting) {
                connecting.setVisibility(View.GONE);
            }
            lianjie.setText("点击连接");
            lianjie.setTextColor(mContext.getResources().getColor(R.color.black_21));

            holder.getView(R.id.wifi_set).setVisibility(View.GONE);
        }
        // Runs last, so it overrides the state set above. A device with an IP always ends with
        // wifi_set hidden. One whose IP equals the stored CONNECTWIFIDEVICE is labelled connected
        // even when isConnect() is false.
        if (item.getIp() != null) {//已经连接过WIFI并且与此设备获取过IP
            String connectwifidevice = Hawk.get("CONNECTWIFIDEVICE");
            if (item.getIp().equals(connectwifidevice)) {
                lianjie.setText("已连接");
                lianjie.setTextColor(mContext.getResources().getColor(R.color.orange));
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
