package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.velmetec.videotrans.lib.socket.SocketConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class UpdateSocketUtils {

    private static volatile UpdateSocketUtils socketServer;

    private Socket mSocket = null;
    private BufferedWriter mWriter = null;
    private BufferedReader mReader = null;
    private boolean isTcpConnected = false;
    private String mLine;

    private final int MESSAGE_START_REC = 1;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_START_REC:
                    break;
            }
            return false;
        }
    });

    private UpdateSocketUtils() {

    }

    public static UpdateSocketUtils getInstance() {
        if (socketServer == null) {
            synchronized (UpdateSocketUtils.class) {
                if (socketServer == null) {
                    socketServer = new UpdateSocketUtils();
                }
            }
        }
        return socketServer;
    }

    public void createSocketTCP(String ipAddress) {
        if (isTcpConnected) {
            return;
        }
        // Set before the receive task starts: the receive loop and readLine both run only while
        // this flag is true, and the catch block clears it when the socket fails or is closed.
        isTcpConnected = true;
        ThreadUtils.getCachedPool(10).execute(() -> {
            try {
                Socket socket = mSocket = new Socket(ipAddress, SocketConstants.UPDATE_PORT);
                mSocket.setTcpNoDelay(true);
                mSocket.setSoLinger(true, 5 * 1000);
                mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                byte[] bytes = new byte[10240];
                String receiveData;
                InputStream input = mSocket.getInputStream();
                while (isTcpConnected) {
                    receiveData = readLine(input, bytes);
                    // An empty string comes from end of stream, from a bare "\n" line, or from the
                    // flag turning false before any byte arrives. Each of these ends the loop, and
                    // the first two the link too, so a later connect opens a new one.
                    if ("".equals(receiveData)) {
                        if (mSocket == socket) closeTcp();
                        break;
                    }
                    switch (receiveData) {
                        case "null":
                        // readLine cuts only at "\n", so lines ending in "\r\n" keep their "\r". A
                        // blank line of that kind arrives as just "\r".
                        case "\r":
                            break;
                        default:
                            LogUtils.eTag("UpdateSocket", "ReceiveData: " + receiveData);
                            mLine = receiveData;
                            switch (mLine) {
                                // The text is upper-cased by readLine, so "starts\r\n" matches
                                // here too. A line ending in a bare "\n" does not match.
                                case "STARTS\r":
                                    mHandler.sendEmptyMessage(MESSAGE_START_REC);
                                    break;
                            }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                isTcpConnected = false;
            }
        });
    }

    public void closeTcp() {
        if (mSocket != null) {
            try {
                // Cleared before close so the loops stop. Closing the socket also unblocks a
                // pending read, which throws into the catch block.
                isTcpConnected = false;
                mSocket.close();
                mSocket = null;
                mWriter = null;
                mReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    public void sendTcpData(byte[] data, int length) {
        if (isTcpConnected) {
            if (mWriter == null)
                return;
            try {
                OutputStream outputStream = mSocket.getOutputStream();
                // The write runs on one pool thread, in the order of the calls, and goes straight
                // to the socket stream. mWriter is only checked here as a sign that the streams
                // exist.
                ThreadUtils.getSinglePool().execute(() -> {
                    try {
                        outputStream.write(data, 0, length);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The data from this call is not sent; this only starts a connection to the Wi-Fi
            // gateway.
            String gateWay = NetworkUtils.getGatewayByWifi();
            createSocketTCP(gateWay);
        }
    }

    private String readLine(InputStream mInputStream, byte[] mInputBuffer) throws Exception {
        int mInputStartPos = 0;
        while (isTcpConnected) {
            int read = mInputStream.read();
            //0xA=10(\n)  0xD(\r)
            if (read != -1 && read != 10) {
                // Bytes past the buffer length are read and dropped, so a line longer than 10240
                // bytes is cut short instead of failing.
                if (mInputStartPos < mInputBuffer.length) {
                    mInputBuffer[mInputStartPos] = (byte) read;
                    mInputStartPos++;
                }
            } else
                break;
        }
        String str = new String(mInputBuffer, 0, mInputStartPos, "UTF-8");
        return str.toUpperCase();
    }
}
