/*
 * Bottom sheet that lets the user switch the app between two server pairs, production and
 * pre-release, each a base URL plus an H5 URL from NetConst. Row taps only change the adapter's
 * pending selectUrl and selecth5Url. The confirm button writes them into the static
 * NetConst.BASE_URL and BASE_H5_URL and tells the callback. onCreateView inflates the views and
 * wires confirm, and onActivityCreated later builds the list and adapter, relying on that
 * lifecycle order for mRecyclerView to exist.
 */
package com.brinenix.hf.cet.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.net.NetConst;
import com.bravelix.pianoconnect.adapter.CommonRecyclerAdapter;
import com.bravelix.pianoconnect.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * description:切换服务器地址dialog
 */
public class ChangeServiceDialog extends BottomSheetDialogFragment {

    private RecyclerView mRecyclerView;
    private TextView tvConfirm;
    private ChangeServiceAdapter mServiceAdapter;
    private final List<ServiceBean> mServiceBeans = new ArrayList<>();
    private ChangeServiceDialogCallBack mDialogCallBack;
    /**
     * BASE_URL as captured when the list was built; confirm compares against it to decide whether
     * to call back.
     */
    private String lastUrl;


    public void setDialogCallBack(ChangeServiceDialogCallBack mDialogCallBack) {
        this.mDialogCallBack = mDialogCallBack;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buildData();
    }

    private void buildData() {
        ServiceBean setUrlProduct = new ServiceBean();
        setUrlProduct.setServiceUrl(NetConst.BASE_URL_PRODUCT);
        setUrlProduct.setServiceH5Url(NetConst.BASE_H5_URL_PRODUCT);

        mServiceBeans.add(setUrlProduct);

        ServiceBean setUrlprew = new ServiceBean();
        setUrlprew.setServiceUrl(NetConst.BASE_URL_PRE);
        setUrlprew.setServiceH5Url(NetConst.BASE_H5_URL_PRE);

        mServiceBeans.add(setUrlprew);


        mServiceAdapter = new ChangeServiceAdapter(getContext(), mServiceBeans, R.layout.item_change_service);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Preselects the live server so its row starts checked; if BASE_URL matches neither entry,
        // no row is checked.
        mServiceAdapter.selectUrl = NetConst.BASE_URL;
        mServiceAdapter.selecth5Url = NetConst.BASE_H5_URL;
        lastUrl = NetConst.BASE_URL;
        mRecyclerView.setAdapter(mServiceAdapter);
        // A tap changes only the pending pair and redraws all rows; NetConst is untouched until
        // confirm.
        mServiceAdapter.setOnItemClickListener(position -> {
            mServiceAdapter.selectUrl = mServiceBeans.get(position).getServiceUrl();
            mServiceAdapter.selecth5Url = mServiceBeans.get(position).getServiceH5Url();
            mServiceAdapter.notifyDataSetChanged();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_change_service, container, false);
        mRecyclerView = root.findViewById(R.id.rv_change_service);
        tvConfirm = root.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(view -> {
            // Both URLs are replaced together only when the pick differs. For example, with
            // production live and the pre-release row tapped, BASE_URL becomes BASE_URL_PRE and
            // BASE_H5_URL becomes BASE_H5_URL_PRE.
            if (!NetConst.BASE_URL.equals(mServiceAdapter.selectUrl)) {
                NetConst.BASE_URL = mServiceAdapter.selectUrl;
                NetConst.BASE_H5_URL = mServiceAdapter.selecth5Url;
            }
            if (mDialogCallBack != null) {
                // When the step above replaced BASE_URL, it no longer refers to the lastUrl
                // string, so the callback fires with the new URL; picking the current server skips
                // it.
                if (lastUrl != NetConst.BASE_URL) {
                    mDialogCallBack.startChangeService(mServiceAdapter.selectUrl);
                }
            }
            // Dismisses even if the fragment state has already been saved, where a plain dismiss
            // would throw.
            dismissAllowingStateLoss();
        });

        return root;
    }


    public class ChangeServiceAdapter extends CommonRecyclerAdapter<ServiceBean> {
        /**
         * Pending choice, empty until buildData copies the current NetConst values in.
         */
        public String selectUrl = "";
        public String selecth5Url = "";

        public ChangeServiceAdapter(Context context, List<ServiceBean> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, int item) {
            super.convert(holder, item);

        }

        @Override
        public void convert(ViewHolder holder, ServiceBean item) {
            // The check mark follows the pending choice while the current marker follows the live
            // BASE_URL, so after a tap they sit on different rows until confirm.
            if (selectUrl.equals(item.getServiceUrl())) {
                holder.setViewVisibility(R.id.iv_check_url, View.VISIBLE);
            } else {
                holder.setViewVisibility(R.id.iv_check_url, View.GONE);
            }

            String serviceTxt = item.getServiceName();
            if (NetConst.BASE_URL.equals(item.getServiceUrl())) {
                serviceTxt = serviceTxt + " (当前)";
            }
            holder.setText(R.id.tv_service_name, serviceTxt);
        }
    }

    public interface ChangeServiceDialogCallBack {
        /**
         * Receives the newly selected base URL.
         */
        void startChangeService(String changeUrl);
    }


    public class ServiceBean {
        private String serviceUrl;

        private String serviceName;

        private String serviceH5Url;

        public String getServiceH5Url() {
            return serviceH5Url;
        }

        public void setServiceH5Url(String serviceH5Url) {
            this.serviceH5Url = serviceH5Url;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public void setServiceUrl(String serviceUrl) {
            this.serviceUrl = serviceUrl;
        }

        public String getServiceName() {
            // The label is derived from the URL on each call: BASE_URL_PRE yields the pre-release
            // label, and any other URL yields the production label.
            return getServiceName(serviceUrl);
        }

        public String getServiceName(String serviceUrl) {
            if (NetConst.BASE_URL_PRE.equals(serviceUrl)) {
                return "预发布环境";
            }
            return "正式环境";
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }
}
