/*
 * Wraps a native library, loaded as "Video", behind a lazily created singleton. startSocket enters
 * the native frame thread and runs a handshake with the given IP and a manufacturer-model name. It
 * then starts two pullers: a HandlerThread that polls video frames every 5 ms, and a single-pool
 * task that polls PCM audio. Both pullers stop once the volatile isNeed flag is false, which
 * closeSocket sets before forcing the native exit. While isFirst is true, video frames are dropped
 * until one of type PT_H264_I arrives. HDMI state changes are deduplicated and passed to the
 * listener through mHandler.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * 底层封装SDK接口
 */
public class LibVideo {

    private VideoListener mListener;
    /**
     * Starts at 1 (HDMI_IN_STATUS), so a first onHdmiStateChange(1) posts nothing, while a first
     * onHdmiStateChange(0) posts HDMI_OUT_MESSAGE.
     */
    private int mHdmiStatus = 1;
    /**
     * While true, the video loop discards every frame until a PT_H264_I frame, then clears this
     * flag; setFirst(true) turns the gate on again.
     */
    private boolean isFirst = true;
    /**
     * Volatile because the audio pool thread and the video HandlerThread read it in their loops
     * while callers on other threads write it.
     */
    private volatile boolean isNeed = true;
    private HandlerThread mHThread;

    /**
     * Built with the Looper of the thread that first calls getInstance, so that thread must have a
     * Looper, and HDMI callbacks run there. Returning false lets Handler.handleMessage run
     * afterwards.
     */
    private Handler mHandler = new Handler(message -> {
        switch (message.what) {
            case HDMI_IN_STATUS:
                byte[] data = (byte[]) message.obj;
                if (mListener != null) {
                    mListener.getVoiceData(data);
                }
                break;
            case HDMI_OUT_MESSAGE:
                if (mListener != null) {
                    mListener.hdmiOut();
                }
                break;

            case HDMI_IN_MESSAGE:
                if (mListener != null) {
                    mListener.hdmiIn();
                }
                break;
            default:
                break;
        }
        return false;
    });

    public void setListener(VideoListener listener) {
        this.mListener = listener;
    }

    public void setNeed(boolean need) {
        isNeed = need;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    private LibVideo() {
    }

    private native int streamInit();

    private native void getStreamFrameThreadEnter();

    private native int machineConnected();

    private native void getStreamFrameForceExit();

    private native int getStreamPcm(byte[] outData, byte[] outType);

    /**
     * The video loop treats the return value as the byte count written into outData and outType[0]
     * as the frame type.
     */
    private native int getStreamFrame(byte[] outData, byte[] outType, int offset);

    private native int closeAllHandShake(int tcpType);

    public native void setWifiSingleLevel(int level);

    private native int setStreamStatus(int type);

    private native int clearStreamBuffer();

    private native int getConnectStatus();

    private native int getHdmiStatus();

    private native int getVideoWidth();

    private native int getVideoHeight();

    private native int getAudioSampleRate();

    private native int getVideoFrameRate();

    private native void updateIp(byte[] ip);

    private native int connectHandshakeInit(byte[] ip, String devName, int len);

    private native void configTcpFlag(int flag);

    public interface VideoListener {

        void getVideoData(byte[] bytes, int what, int size);

        void getVoiceData(byte[] bytes);

        void hdmiOut();

        void hdmiIn();

    }

    private static final int VIDEO_DATA = 0;
    private static final int VOICE_DATA = 1;
    private static final int VIDEO_WAIT = 2;
    private static final int VIDEO_PREPARED = 3;
    private static final int HDMI_OUT_STATUS = 0;
    private static final int HDMI_IN_STATUS = 1;
    private static final int HDMI_OUT_MESSAGE = 4;
    private static final int HDMI_IN_MESSAGE = 5;

    private static volatile LibVideo mLib;

    private static int PT_PCM_L = 0x08;
    private static int PT_PCM_R = 0x09;
    private static int PT_H264_I = 0x60;
    private static int PT_H264_P = 0x61;
    private static int PT_H264_I_ERR = 0xC4;
    private static int PT_H264_P_ERR = 0xC5;
    private Handler mThreadHandler;


    static {
        System.loadLibrary("Video");
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is built even if several
     * threads race on the first call.
     */
    public static LibVideo getInstance() {
        if (mLib == null) {
            synchronized (CommonSocketUtils.class) {
                if (mLib == null) {
                    mLib = new LibVideo();
                }
            }
        }
        return mLib;
    }
    /**
     * 初始化数据数据源
     */
    public void initVideoData() {
        LogUtils.e("LibVideo =====xgh=====,initVideoData():isNeed=" + isNeed);
        // Sets the flag again before the native init, so loops started later do not exit at once
        // after an earlier closeSocket; streamInit's result is ignored.
        isNeed = true;
        streamInit();
    }

    private void startThread() {
        // The flag must be true before both loops start: if it is false, the audio loop exits at
        // once and the video handler returns without scheduling its next poll.
        isNeed = true;
        startGetDataThread();
        startSynthThread();
    }


    /**
     * Audio pull loop. It reads PCM from native code into a reused 4096-byte buffer and sleeps 10
     * ms when nothing is ready, so it does not spin. It ends once isNeed is false. Each call
     * submits a new task to one thread, so a loop still running from an earlier start keeps
     * pulling and the new task waits behind it: one loop at a time.
     */
    private void startSynthThread() {
        LogUtils.e("LibVideo =====xgh=====,startSynthThread():");
        ExecutorService pool = ThreadUtils.getSinglePool(1);
        pool.execute(() -> {
            byte[] len = new byte[1];
            byte[] outData = new byte[4096];
            while (isNeed) {
                int size = mLib.getStreamPcm(outData, len);
                if (size <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // outData is reused on every pass, so only the first size bytes are copied into a
                // fresh array that the listener can keep; for example, 512 returned bytes give a
                // 512-byte array.
                byte[] data = new byte[size];
                System.arraycopy(outData, 0, data, 0, data.length);
                if (mListener != null) {
                    mListener.getVoiceData(data);
                }
            }
        });
    }

    public void startSocket(byte[] ip) {
        LogUtils.e("LibVideo =====xgh=====,startSocket():ip=" + Arrays.toString(ip) + ",isNeed=" + isNeed);
        isNeed = true;
        // Order matters: the native frame thread is entered before the handshake, and the pull
        // loops start only after it. The name length passed is its byte count in the default
        // charset, for example 4 for "M-P1".
        getStreamFrameThreadEnter();
        String machineInfo =  DeviceUtils.getManufacturer()+"-"+ DeviceUtils.getModel();
        connectHandshakeInit(ip, machineInfo, machineInfo.getBytes().length);
        startThread();
    }

    public void closeSocket(int tcpType) {
        // Cleared first so both pull loops stop at their next check before the native side is
        // forced to exit and handshakes are closed.
        isNeed = false;
        getStreamFrameForceExit();
        closeAllHandShake(tcpType);
    }

    private void startGetDataThread() {
        LogUtils.e("LibVideo =====xgh=====,startGetDataThread():");
        // Quitting the previous thread drops its pending VIDEO_DATA message, so only one video
        // poll chain runs after a restart.
        if (mHThread != null) {
            mHThread.quit();
            mHThread = null;
            mThreadHandler = null;
        }
        mHThread = new HandlerThread("getVideoData");
        mHThread.start();
        mThreadHandler = new Handler(mHThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case VIDEO_DATA: {
                        // Each handled message schedules exactly one successor; clearing the queue
                        // first stops any extra queued VIDEO_DATA from starting a second chain.
                        removeMessages(VIDEO_DATA);
                        if (!isNeed) {
                            // Returning without scheduling ends the chain for good; polling
                            // resumes only through another startGetDataThread.
                            return;
                        }
                        byte[] frameType = new byte[1];
                        // A fresh 1 MiB buffer on each poll, so the listener can hold the array it
                        // receives; only the first size bytes are valid.
                        byte[] outData = new byte[1024 * 1024];
                        int size = mLib.getStreamFrame(outData, frameType, 0);
                        if (size > 0) {
                            if (isFirst) {
                                if (frameType[0] == PT_H264_I) {
                                    LogUtils.d("接收到关键帧");
                                    if (mListener != null) {
                                        mListener.getVideoData(outData, 0, size);
                                    }
                                    isFirst = false;
                                }
                            } else {
                                // frame type is an unsigned byte; error types are above 127
                                if (frameType[0] == PT_H264_I || frameType[0] == PT_H264_P ||
                                        (frameType[0] & 0xFF) == PT_H264_I_ERR || (frameType[0] & 0xFF) == PT_H264_P_ERR) {
                                    if (mListener != null) {
                                        mListener.getVideoData(outData, 0, size);
                                    }
                                }
                            }
                        }
                        // The next poll comes 5 ms later, whether or not this poll returned a
                        // frame.
                        sendEmptyMessageDelayed(VIDEO_DATA, 5);
                        break;
                    }
                }
            }
        };
        // The first poll is delayed 100 ms after the thread starts.
        mThreadHandler.sendEmptyMessageDelayed(VIDEO_DATA, 100);
    }


    public boolean isServerConnect() {
        return getConnectStatus() == 1;
    }

    public boolean isHDMIConnect() {
        return getHdmiStatus() == HDMI_IN_STATUS;
    }

    public int getReceiveVideoHeight() {
        return getVideoHeight();
    }

    public int getReceiveVideoWidth() {
        return getVideoWidth();
    }

    public int getAudioRate() {
        return getAudioSampleRate();
    }

    public int getVideoRate() {
        return getVideoFrameRate();
    }

    public void clearCache() {
        LogUtils.e("LibVideo =====xgh=====,clearCache():");
        clearStreamBuffer();
    }

    public void setIsNeedData(boolean need) {
        setStreamStatus(need ? 1 : 0);
    }

    public void updateHandShakeIp(byte[] ip) {
        updateIp(ip);
    }

    public void setSocketFlag(int flag) {
        configTcpFlag(flag);
    }

    public int getConnectDeviceCount() {
        return machineConnected();
    }

    /**
     * Any state other than 0 takes the "in" branch and is stored as given. For example, 2 after 1
     * posts HDMI_IN_MESSAGE, and a later 1 posts it again.
     */
    public void onHdmiStateChange(int state) {
        if (state == mHdmiStatus) {
            return;
        }
        mHdmiStatus = state;
        if (state == HDMI_OUT_STATUS) {
            mHandler.sendEmptyMessage(HDMI_OUT_MESSAGE);
        } else {
            mHandler.sendEmptyMessage(HDMI_IN_MESSAGE);
        }
    }
}
