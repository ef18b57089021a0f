/*
 * Keeps one TCP link to the Wi-Fi gateway on SocketConstants.SERVER_PORT, writes text frames to it
 * and turns the frames it receives into listener callbacks. createSocketTCP starts a pool worker
 * that opens the socket and then reads frames with parseRequest. For each frame it takes the
 * ACTION header and posts the DATA value to mHandler under a message code. mHandler runs on the
 * Looper of the thread that built the instance and calls each registered SocketListener according
 * to that code. sendTcpData connects on demand and writes on a single-thread pool, and closeTcp
 * drops the link and clears pending handler messages; the isTcpConnected flag, shared by all of
 * these, also stops the read loops.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.velmetec.videotrans.lib.socket.SocketConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 普通Socket运用工具类,可扩展自己自定义消息
 */
public class CommonSocketUtils {
    /**
     * The current link; the worker compares it with its own local socket to tell whether closeTcp
     * or a newer link has replaced it.
     */
    private Socket mTcpSocket = null;
    private BufferedWriter mWriter = null;
    private BufferedReader mReader = null;
    /**
     * Set true by createSocketTCP before the worker is submitted, so before the socket exists.
     * The read loops stop once it turns false.
     */
    private volatile boolean isTcpConnected = false;

    private static volatile CommonSocketUtils socketServer;
    /**
     * Iterated in mHandler for each reply; adding the same listener twice keeps one entry, and
     * HashSet gives no fixed call order.
     */
    private HashSet<SocketListener> mListeners = new HashSet<>();

    /**
     * DATA of the latest frame, overwritten by each one; each posted Message holds its own
     * reference to the value.
     */
    private String mLine;
    /**
     * Codes posted to mHandler; each ACTION maps to one code, and the code decides which listener
     * callback runs.
     */
    private static final int MESSAGE_GET_WIFI_SSID=13;
    private static final int MESSAGE_GET_WIFI_PWD=14;
    private static final int MESSAGE_GET_WIFI_CHANNEL=15;
    private static final int MESSAGE_SET_WIFI_NAME=16;
    private static final int MESSAGE_SET_WIFI_CHANNEL=17;

    private final int MESSAGE_NORMAL = 1;
    private final int MESSAGE_SET_WIFI_PASSWORD = 3;
    private final int MESSAGE_CP_PASSWORD = 2;
    private final int MESSAGE_CP_ADMIN_PASSWORD = 4;
    private final int MESSAGE_ADMIN_PASSWORD = 5;
    private final int MESSAGE_DEVICE_LIST = 6;
    private final int MESSAGE_STUDY_KEYED_LIST = 7;
    private final int MESSAGE_BUSY = 8;
    private final int MESSAGE_CONTROL = 9;
    private final int MESSAGE_VERSION = 10;
    private final int MESSAGE_UPDATE = 11;
    private final int MESSAGE_INTERNET = 12;
    /**
     * Replaced by a new map for every frame the worker reads.
     */
    private HashMap<String, String> mHeaders = new HashMap<>();

    private CommonSocketUtils() {
    }

    /**
     * Also true while a connect is still in progress, before the socket exists.
     */
    public boolean isTcpConnected() {
        return isTcpConnected;
    }

    /**
     * Returns the listener it was given, so the caller can keep it for removeListener.
     */
    public SocketListener addListener(SocketListener listener) {
        mListeners.add(listener);
        return listener;
    }

    public void removeListener(SocketListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 创建Tcp连接
     *
     * @param ip 服务器地址
     */
    public synchronized void createSocketTCP(String ip) {
        // The check and the set below run under this method's lock, so concurrent calls start at
        // most one worker while the flag is true.
        if (isTcpConnected)
            return;
        // The worker loops run only while this flag is true, so it is set before the worker
        // starts; an exception in the worker sets it back to false.
        isTcpConnected = true;
        // The blocking connect and read loop run on a pool thread and the caller returns at once,
        // so mWriter can still be null when sendTcpData checks it right after.
        ThreadUtils.getCachedPool(10).execute(() -> {
            try {
                // The local copy lets the code after the loop tell whether mTcpSocket still refers
                // to this link.
                Socket socket = mTcpSocket = new Socket(ip, SocketConstants.SERVER_PORT);
                // No-delay sends each small frame at once; linger with a zero timeout makes close
                // reset the link at once and drop any unsent data.
                mTcpSocket.setTcpNoDelay(true);
                mTcpSocket.setSoLinger(true, 0);
                // No charset is given, so the platform default is used; it is UTF-8 on Android,
                // which matches readLine's decoding.
                mWriter = new BufferedWriter(new OutputStreamWriter(mTcpSocket.getOutputStream()));
                mReader = new BufferedReader(new InputStreamReader(mTcpSocket.getInputStream()));

                // Caps a header line at 10240 bytes; a longer line makes parseRequest return what
                // it had read so far in that frame.
                byte[] tempBuff = new byte[10240];

                InputStream in = mTcpSocket.getInputStream();
                // 读到空消息头时结束读取
                while (isTcpConnected && (mHeaders = parseRequest(in, tempBuff)).size() > 0) {
                    String action = mHeaders.get("ACTION");
                    mLine = mHeaders.get("DATA");
                    // Skips frames with no ACTION or with the literal text "null"; a frame with no
                    // DATA header still goes through, with a null mLine. For example,
                    // "ACTION:GET_VERSION" then "DATA:3" gives action GET_VERSION and mLine "3".
                    if ("null".equals(mLine) || action == null || "null".equals(action))
                        continue;
                    LogUtils.e("CommonSocketUtils =====xgh=====,createSocketTCP():action="+action+",mline="+mLine);
                    // Actions must match exactly, and the value keeps everything after the colon,
                    // so "ACTION: BUSY" or a value ending in "\r" falls to default and is only
                    // logged. Java picks the case by value, so listing default first still catches
                    // only unlisted actions.
                    switch (action) {
                        case "HEARTBEAT":
                        default:
                            // Each frame goes to mHandler as a pooled Message carrying the code
                            // and the DATA text, so listeners run on the handler's Looper thread
                            // and not on this worker.
                            android.os.Message msg = android.os.Message.obtain();
                            msg.what = MESSAGE_NORMAL;
                            msg.obj = mLine;
                            mHandler.sendMessage(msg);
                            break;
                        case "COMPARE_PW":
                            android.os.Message msg2 = android.os.Message.obtain();
                            msg2.what = MESSAGE_CP_PASSWORD;
                            msg2.obj = mLine;
                            mHandler.sendMessage(msg2);
                            break;
                        case "PASSWORD":
                            android.os.Message msg3 = android.os.Message.obtain();
                            msg3.what = MESSAGE_SET_WIFI_PASSWORD;
                            msg3.obj = mLine;
                            mHandler.sendMessage(msg3);
                            break;
                        case "COMPARE_ROOT_PW":
                            android.os.Message msg4 = android.os.Message.obtain();
                            msg4.what = MESSAGE_CP_ADMIN_PASSWORD;
                            msg4.obj = mLine;
                            mHandler.sendMessage(msg4);
                            break;
                        case "ROOT_PASSWORD":
                            android.os.Message msg5 = android.os.Message.obtain();
                            msg5.what = MESSAGE_ADMIN_PASSWORD;
                            msg5.obj = mLine;
                            mHandler.sendMessage(msg5);
                            break;
                        case "GET_CONNECTED_DEVICE":
                            android.os.Message msg6 = android.os.Message.obtain();
                            msg6.what = MESSAGE_DEVICE_LIST;
                            msg6.obj = mLine;
                            mHandler.sendMessage(msg6);
                            break;
                        case "REQUEST_KEYED":
                            android.os.Message msg7 = android.os.Message.obtain();
                            msg7.what = MESSAGE_STUDY_KEYED_LIST;
                            msg7.obj = mLine;
                            mHandler.sendMessage(msg7);
                            break;
                        // A bare BUSY line from parseRequest arrives here with no DATA, so the
                        // message object is null; mHandler takes no action for this code.
                        case "BUSY":
                            android.os.Message msg8 = android.os.Message.obtain();
                            msg8.what = MESSAGE_BUSY;
                            msg8.obj = mLine;
                            mHandler.sendMessage(msg8);
                            break;
                        case "MACHINE_VERSION":
                        // Both version actions share one code and so reach the same callback.
                        case "GET_VERSION":
                            android.os.Message msg10 = android.os.Message.obtain();
                            msg10.what = MESSAGE_VERSION;
                            msg10.obj = mLine;
                            mHandler.sendMessage(msg10);
                            break;
                        case "CONTROL":
                            android.os.Message msg11 = android.os.Message.obtain();
                            msg11.what = MESSAGE_CONTROL;
                            msg11.obj = mLine;
                            mHandler.sendMessage(msg11);
                            break;
                        case "FW_UPDATE":
                            android.os.Message msg12 = android.os.Message.obtain();
                            msg12.what = MESSAGE_UPDATE;
                            msg12.obj = mLine;
                            mHandler.sendMessage(msg12);
                            break;
                        case "INTERNET":
                            android.os.Message msg13 = android.os.Message.obtain();
                            msg13.what = MESSAGE_INTERNET;
                            msg13.obj = mLine;
                            mHandler.sendMessage(msg13);
                            break;
                        case "GET_WIFI_NAME":
                            android.os.Message msg14 = android.os.Message.obtain();
                            msg14.what = MESSAGE_GET_WIFI_SSID;
                            msg14.obj = mLine;
                            mHandler.sendMessage(msg14);
                            break;
                        case "GET_PASSWORD":
                            android.os.Message msg15 = android.os.Message.obtain();
                            msg15.what = MESSAGE_GET_WIFI_PWD;
                            msg15.obj = mLine;
                            mHandler.sendMessage(msg15);
                            break;
                        case "GET_WIFI_CHANNEL":
                            android.os.Message msg16 = android.os.Message.obtain();
                            msg16.what = MESSAGE_GET_WIFI_CHANNEL;
                            msg16.obj = mLine;
                            mHandler.sendMessage(msg16);
                            break;
                        case "WIFI_NAME":
                            android.os.Message msg17 = android.os.Message.obtain();
                            msg17.what = MESSAGE_SET_WIFI_NAME;
                            msg17.obj = mLine;
                            mHandler.sendMessage(msg17);
                            break;
                        case "WIFI_CHANNEL":
                            android.os.Message msg18 = android.os.Message.obtain();
                            msg18.what = MESSAGE_SET_WIFI_CHANNEL;
                            msg18.obj = mLine;
                            mHandler.sendMessage(msg18);
                            break;
                    }
                }
                // The peer ended the link or sent an empty frame: let go of it, unless closeTcp or
                // a new link took over, so that the next send connects again.
                if (mTcpSocket == socket) {
                    isTcpConnected = false;
                    mTcpSocket = null;
                    mWriter = null;
                    mReader = null;
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isTcpConnected = false;
            }
        });
    }

    /**
     * 关闭Tcp连接
     */
    public void closeTcp() {
        // If the worker has already ended the link, this returns without clearing pending handler
        // messages.
        if (!isTcpConnected)
            return;
        if (mTcpSocket != null) {
            try {
                // The flag is cleared before the close, so the worker, woken by the closed socket,
                // leaves its loop. It also finds mTcpSocket no longer equal to its own socket and
                // does not clear state a new link may own.
                isTcpConnected = false;
                mTcpSocket.close();
                mTcpSocket = null;
                mWriter = null;
                mReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Removes queued but not yet handled replies, so no callback from this link fires after
        // close.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 发送消息,未连接时先尝试建立连接
     *
     * @param data
     */
    public void sendTcpData(String data) {
        // A reconnect always targets the Wi-Fi gateway address, not the address given to an
        // earlier createSocketTCP call.
        if (!isTcpConnected)
            createSocketTCP(NetworkUtils.getGatewayByWifi());
        if (isTcpConnected) {
            // createSocketTCP returns before the socket opens, so right after a connect started
            // here mWriter is usually still null and this call returns without sending.
            if (mWriter == null)
                return;
            // Writes run on one pool thread, so frames leave in the order they were sent. The
            // writer is taken now, as closeTcp may clear the field before the write runs.
            BufferedWriter writer = mWriter;
            ThreadUtils.getSinglePool().execute(() -> {
                try {
                    writer.write(data);
                    writer.flush();
                    LogUtils.eTag("SendMessage", data);
                } catch (IOException e) {
                    // When the link is still flagged as connected, a failed write drops it, starts
                    // a new one and passes the same data to sendTcpData again. If closeTcp has
                    // already cleared the flag, the error is only logged.
                    if (isTcpConnected) {
                        closeTcp();
                        createSocketTCP(NetworkUtils.getGatewayByWifi());
                        sendTcpData(data);
                    }
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that creates the
     * instance; that thread must have one.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            // The DATA text of the frame, which is null when the frame had no DATA header.
            String line = (String) msg.obj;

            // Listeners must not be added or removed from inside a callback: HashSet's iterator is
            // fail-fast and can throw ConcurrentModificationException.
            Iterator<SocketListener> iterator = mListeners.iterator();
            switch (msg.what) {
                case MESSAGE_NORMAL:
                    LogUtils.e(line);
                    break;
                case MESSAGE_CP_PASSWORD:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            // Only the exact texts "CORRECT" and "NO PASSWORD" count as correct;
                            // anything else, null included, calls pwdIncorrect.
                            if ("CORRECT".equals(line) || "NO PASSWORD".equals(line))
                                listener.pwdCorrect();
                            else
                                listener.pwdIncorrect();
                        }
                    }
                    break;
                case MESSAGE_SET_WIFI_PASSWORD:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            // Passes true only for the exact text "SUCCESSFUL".
                            listener.onSetWifiPwd("SUCCESSFUL".equals(line));
                        }
                    }
                    break;
                // These codes are received and then ignored here.
                case MESSAGE_ADMIN_PASSWORD:
                case MESSAGE_CP_ADMIN_PASSWORD:
                case MESSAGE_DEVICE_LIST:
                case MESSAGE_STUDY_KEYED_LIST:
                case MESSAGE_CONTROL:
                    break;
                case MESSAGE_BUSY:
                    break;
                case MESSAGE_VERSION:
                    try {
                        // DATA must parse as an int, for example "3". If it does not,
                        // NumberFormatException is caught and no listener is called. An exception
                        // thrown by a listener is caught too, and the listeners after it are
                        // skipped.
                        String versionName = Util.getVersionName(Integer.parseInt(line));
                        while (iterator.hasNext()) {
                            SocketListener listener = iterator.next();
                            if (listener != null)
                                listener.versionNameString(versionName, Integer.parseInt(line));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_UPDATE:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            // Checked in order: "SUCCESSFUL" starts the update, "DONE" calls
                            // goConnect, and "FAIL" or "INVALID" reports failure. Any other text,
                            // such as "45", or null, is passed on as progress.
                            if ("SUCCESSFUL".equals(line))
                                listener.startUpdate();
                            else if ("DONE".equals(line))
                                listener.goConnect();
                            else if ("FAIL".equals(line) || "INVALID".equals(line))
                                listener.updateFail();
                            else listener.getUpdateProgress(line);
                        }
                    }
                    break;
                case MESSAGE_GET_WIFI_SSID:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            listener.getWifiSSid(line);
                        }
                    }
                    break;
                case MESSAGE_GET_WIFI_PWD:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            listener.getWifiPwd(line);
                        }
                    }
                    break;
                case MESSAGE_INTERNET:
                    break;
                case MESSAGE_GET_WIFI_CHANNEL:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            listener.getWifiChannel(line);
                        }
                    }
                    break;
                case MESSAGE_SET_WIFI_NAME:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            listener.onSetWifiSSid("SUCCESSFUL".equals(line));
                        }
                    }
                    break;
                case MESSAGE_SET_WIFI_CHANNEL:
                    while (iterator.hasNext()) {
                        SocketListener listener = iterator.next();
                        if (listener != null) {
                            listener.onSetWifiChannel("SUCCESSFUL".equals(line));
                        }
                    }
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well; it does nothing by
            // default.
            return false;
        }
    });

    /**
     * Reads one frame the way AShareRequest.parseRequest does, with two differences: the loop also
     * stops when isTcpConnected turns false, and an error returns the headers read so far instead
     * of throwing. At end of stream it returns at once with whatever the frame held, and the next
     * call then returns an empty map.
     */
    private HashMap<String, String> parseRequest(InputStream in, byte[] tempBuff) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        String line;
        try {
            while (isTcpConnected) {
                line = readLine(in, tempBuff);
                if ("".equals(line)) {
                    break;
                }
                // A BUSY line, in any case, returns at once with ACTION set to BUSY; lines after
                // it in the same frame are read as the next frame.
                if ("BUSY".equals(line.toUpperCase())) {
                    headers.put("ACTION", "BUSY");
                    return headers;
                }
                int p = line.indexOf(':');
                if (p == -1) {
                    throw new RuntimeException("Bad header line:" + line);
                }
                String[] split = new String[2];
                split[0] = line.substring(0, p);
                split[1] = line.substring(p + 1, line.length());

                // Values are not trimmed, so "DATA: 3" stores " 3"; a repeated key keeps its last
                // value.
                headers.put(split[0], split[1]);
            }

            if (headers.isEmpty()) LogUtils.d("No header");
        } catch (Exception e) {
            e.printStackTrace();
            // A bad or over-long line ends only this frame, and if nothing was read before it, the
            // empty map ends the worker loop.
            return headers;
        }
        return headers;
    }

    /**
     * Reads one byte at a time until a newline, end of stream, or a cleared flag, then decodes the
     * bytes as UTF-8. A carriage return is kept in the line. The flag is checked only between
     * reads, so a blocked read ends only when data arrives or the socket closes.
     */
    private String readLine(InputStream in, byte[] buff) throws Exception {
        int count = 0;
        int n = -1;
        while (isTcpConnected) {
            n = in.read();
            if (n == -1) {
                break;
            }
            LogUtils.e("TcpClient =====xgh=====,readLine():读到字符:" + (char) n);
            if (n == '\n') {
                break;
            }
            if (count >= buff.length) {
                throw new IOException("Line too long");
            }
            buff[count] = (byte) n;
            ++count;
        }
        LogUtils.e("TcpClient =====xgh=====,readLine():退出读取循环, tempBuff.count="+count+",n="+n);
        return new String(buff, 0, count, "UTF-8");
    }

    /**
     * Receives replies from mHandler on its Looper thread; instances are registered with
     * addListener.
     */
    public interface SocketListener {
        void pwdCorrect();

        void pwdIncorrect();

        void pwdSuccess();

        void pwdFail();

        void goConnect();

        void startUpdate();

        void updateFail();

        void versionNameString(String string, int versionCode);

        void getUpdateProgress(String percent);

        void onSetWifiSSid(boolean result);

        void onSetWifiPwd(boolean result);

        void getWifiSSid(String wifiSSID);

        void getWifiPwd(String wifiPwd);

        void getWifiChannel(String wifiChannel);

        void onSetWifiChannel(boolean isSuccess);
    }
}
