package com.velmetec.videotrans.ui.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One phone connected to the device, an element of ConnectedDeviceListBean.
 */
public class ConnectedDeviceBean {

    @SerializedName("name")
    private String mName;

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "ConnectedDeviceBean{" +
                "mName='" + mName + '\'' +
                '}';
    }
}
