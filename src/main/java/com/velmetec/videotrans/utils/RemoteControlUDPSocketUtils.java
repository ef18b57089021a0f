/*
 * Runs a singleton UDP client that binds the local port SocketConstants.IR_PLAY_PORT and sends to
 * that same port on the Wi-Fi gateway. createSocketUDP binds with address reuse and starts a
 * background receive loop. That loop matches replies without regard to case and posts success or
 * error to mHandler. mHandler calls every registered listener on the Looper of the thread that
 * built the singleton. sendUdpData opens the socket first if it is not open and sends on a pool
 * thread. closeUdp clears the flag, closes the socket and drops pending notifications.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.Message;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.velmetec.videotrans.lib.socket.SocketConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;

public class RemoteControlUDPSocketUtils {


    private static volatile RemoteControlUDPSocketUtils socketServer;
    /**
     * UDP本地端口
     */
    private int udpPort = SocketConstants.IR_PLAY_PORT;
    /**
     * 用于收发UDP数据包
     */
    private DatagramSocket udpSocket;

    private boolean isUdpStarted = false;

    /**
     * A HashSet, so adding the same listener twice keeps one entry and it is notified once per
     * reply.
     */
    private HashSet<SocketListener> mListeners = new HashSet<>();
    private final int MESSAGE_SUCCESS = 0;
    private final int MESSAGE_ERROR = 1;
    /**
     * Built when the singleton is created, so the first getInstance call must come from a thread
     * with a Looper; listener callbacks run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Iterator<SocketListener> iterator = mListeners.iterator();
            switch (msg.what) {
                case MESSAGE_SUCCESS:
                    while (iterator.hasNext()) {
                        SocketListener next = iterator.next();
                        if (next != null) {
                            next.playSuccess();
                        }
                    }
                    break;
                case MESSAGE_ERROR:
                    while (iterator.hasNext()) {
                        SocketListener next = iterator.next();
                        if (next != null) {
                            next.playError();
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private RemoteControlUDPSocketUtils() {
    }

    public boolean isUdpStarted() {
        return isUdpStarted;
    }

    /**
     * Returns its argument so the caller can keep the reference for a later removeListener.
     */
    public SocketListener addListener(SocketListener listener) {
        mListeners.add(listener);
        return listener;
    }

    public void removeListener(SocketListener listener) {
        mListeners.remove(listener);
    }


    public static RemoteControlUDPSocketUtils getInstance() {
        if (socketServer == null) {
            synchronized (RemoteControlUDPSocketUtils.class) {
                if (socketServer == null) {
                    socketServer = new RemoteControlUDPSocketUtils();
                }
            }
        }
        return socketServer;
    }

    /**
     * 创建UDP通道，并循环接收回复
     */
    public void createSocketUDP() {
        // isUdpStarted becomes true only after bind succeeds, before the receive task starts.
        if (isUdpStarted) {
            return;
        }
        DatagramSocket socket;
        try {
            // Created unbound so that setReuseAddress is applied before bind, since the option
            // must be set before binding to take effect.
            socket = udpSocket = new DatagramSocket(null);
            udpSocket.setReuseAddress(true);
            udpSocket.bind(new InetSocketAddress(udpPort));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        //用于死循环接收
        isUdpStarted = true;
        // The loop uses the local socket, not the field, so nulling udpSocket in closeUdp does not
        // affect it. Closing the socket makes receive throw, and the catch ends the loop.
        ThreadUtils.getFixedPool(1).execute(() -> {
            try {
                while (isUdpStarted) {
                    // A datagram longer than 2048 bytes is cut to that length by
                    // DatagramSocket.receive.
                    byte[] buf = new byte[2048];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    // 接收数据
                    socket.receive(dp);
                    String data_rec = new String(dp.getData(), 0, dp.getLength());
                    LogUtils.e("UDP.Data: " + data_rec);
                    // Matching needs the exact text, including the line ending, after uppercasing;
                    // "oko\r\n" matches the first case, but "OKO" without "\r\n" matches nothing.
                    String data = data_rec.toUpperCase();
                    switch (data) {
                        case "OKO\r\n":
                            //接收回答成功
                            mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
                            break;
                        case "ERRORE\r\n":
                            //接收回答失败
                            mHandler.sendEmptyMessage(MESSAGE_ERROR);
                            break;
                        case "WAIT\r\r":
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 关闭UDP
     */
    public void closeUdp() {
        if (!isUdpStarted) {
            return;
        }
        if (udpSocket != null) {
            // Cleared before close so the receive loop, once woken by the exception, does not read
            // the flag as still running.
            isUdpStarted = false;
            udpSocket.close();
            udpSocket = null;
        }
        // Removing all messages means replies that were received but not yet handled are never
        // delivered to listeners.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 发送UDP数据
     */
    public void sendUdpData(byte[] bytes) {
        // When not started, this call starts the socket first and then sends.
        if (!isUdpStarted) {
            createSocketUDP();
        }
        // A null payload still opens the socket when it was closed, but sends nothing.
        if (bytes == null || !isUdpStarted) {
            return;
        }
        // Copied to a local so that a later closeUdp nulling the field cannot null it inside the
        // task; a send on a socket closed in the meantime throws, and the error is printed.
        DatagramSocket socket = udpSocket;
        ThreadUtils.getFixedPool(3).execute(() -> {
            try {
                // The gateway address is looked up again for each send, on the pool thread, so the
                // destination follows the current Wi-Fi gateway.
                InetAddress desIp = InetAddress.getByName(NetworkUtils.getGatewayByWifi());
                // 获取数据
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length, desIp, SocketConstants.IR_PLAY_PORT);
                // 发送数据
                socket.send(dp);
                LogUtils.eTag("SendUDPMessage", new String(bytes));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public interface SocketListener {
        void playSuccess();

        void playError();
    }
}
