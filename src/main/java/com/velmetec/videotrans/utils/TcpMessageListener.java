/*
 * Gives an empty body for every SocketListener callback, so a subclass overrides only the replies
 * it handles and can be registered with TcpClient.addListener.
 */
package com.velmetec.videotrans.utils;

import com.velmetec.videotrans.ui.bean.ConnectedDeviceListBean;

public class TcpMessageListener implements TcpClient.SocketListener {

    /**
     * Called with no data when the peer sends a bare BUSY line.
     */
    @Override
    public void busy() {

    }

    @Override
    public void getWifiSSid(String ssid) {

    }

    @Override
    public void getWifiPwd(String pwd) {

    }

    @Override
    public void onSetWifiPwd(boolean result) {

    }

    @Override
    public void onSetWifiSSid(boolean result) {

    }

    @Override
    public void onSetWifiChannel(boolean result) {

    }

    @Override
    public void onSetMaxbitrate(boolean result) {

    }

    @Override
    public void onSetRecFrame(boolean result) {

    }

    /**
     * Also called for CONTROL replies.
     */
    @Override
    public void onRxReboot(boolean result) {

    }

    @Override
    public void getWifiChannel(String channel) {

    }

    /**
     * mute is true only when DATA is exactly TRUE.
     */
    @Override
    public void getMuteState(boolean mute) {

    }

    @Override
    public void onSetMuteState(boolean result) {

    }

    @Override
    public void onGetMaxbitrate(String maxbitrate) {

    }

    @Override
    public void onGetRecFrame(String rec_frame) {

    }

    @Override
    public void onGetDeviceType(String deviceType) {

    }

    @Override
    public void onGetCameraType(String type) {

    }

    @Override
    public void onSetCameraType(boolean result) {

    }

    @Override
    public void pwdCorrect() {

    }

    /**
     * Also called when a PASSWORD reply is not SUCCESSFUL, after onSetWifiPwd.
     */
    @Override
    public void pwdFail() {

    }

    @Override
    public void pwdIncorrect() {

    }

    @Override
    public void pwdSuccess() {

    }

    /**
     * versionCode is the integer parsed from DATA, and version is the name Util.getVersionName
     * gives for it.
     */
    @Override
    public void versionNameString(String version, int versionCode) {

    }

    /**
     * Receives any FW_UPDATE DATA other than SUCCESSFUL, DONE, FAIL or INVALID, null included.
     */
    @Override
    public void getUpdateProgress(String progress) {

    }

    @Override
    public void startUpdate() {

    }

    /**
     * Called when FW_UPDATE reports DONE.
     */
    @Override
    public void goConnect() {

    }

    @Override
    public void updateFail() {

    }

    /**
     * The same parsed object goes to every registered listener.
     */
    @Override
    public void onGetConnectedDevice(ConnectedDeviceListBean devices) {

    }
}
