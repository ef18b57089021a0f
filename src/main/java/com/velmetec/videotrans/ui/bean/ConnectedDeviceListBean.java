/*
 * Gson-mapped holder for the phones currently connected, read from the JSON key connection_device
 * into a list of ConnectedDeviceBean.
 */
package com.velmetec.videotrans.ui.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 当前连接的手机信息
 */
public class ConnectedDeviceListBean {

    /**
     * Stays null when the JSON has no connection_device key, since the field has no initializer.
     */
    @SerializedName("connection_device")
    private List<ConnectedDeviceBean> mDeviceInfoBeans;

    public void setDeviceInfoBeans(List<ConnectedDeviceBean> deviceInfoBeans) {
        mDeviceInfoBeans = deviceInfoBeans;
    }

    public List<ConnectedDeviceBean> getDeviceInfoBeans() {
        return mDeviceInfoBeans;
    }

    @Override
    public String toString() {
        return "ConnectedDeviceListBean{" +
                "mDeviceInfoBeans=" + mDeviceInfoBeans +
                '}';
    }
}
