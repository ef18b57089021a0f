/*
 * Shows each ConnectedDeviceBean as one list row by writing its name into the tv_device text view.
 * It also holds an optional check-button listener that callers set through setListener.
 */
package com.velmetec.videotrans.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.bean.ConnectedDeviceBean;

public class DeviceInfoAdapter extends BaseQuickAdapter<ConnectedDeviceBean, BaseViewHolder> {

    private OnCheckButtonClickListener mListener;

    public interface OnCheckButtonClickListener {
        void onClick(String name);
    }

    public void setListener(OnCheckButtonClickListener l) {
        mListener = l;
    }

    public DeviceInfoAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, ConnectedDeviceBean item) {
        // The base adapter calls this once for each bound row, and only the device name is filled
        // in.
        helper.setText(R.id.tv_device, item.getName());
    }
}
