/*
 * Keeps one TCP connection to the Wi-Fi gateway, sends queued commands over it and turns the
 * replies into listener callbacks. start() runs an OutThread that connects with retries, starts an
 * InThread and then writes each string given to sendData. The InThread reads blocks of key/value
 * lines, maps ACTION to a message code and posts DATA to mHandler, which calls the SocketListeners
 * on its own thread. All threads share mStopped, mOutThread and the outQueue lock, and a thread's
 * exit ends the connection only while that thread is still mOutThread. end() reports the
 * disconnect and closes the socket, streams and queue.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.ui.bean.ConnectedDeviceListBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

public class TcpClient {

    public String TAG = "TcpClient";
    private static final int TCP_PORT = SocketConstants.SERVER_PORT;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile TcpClient client;
    /**
     * Set by start() from the Wi-Fi gateway before the writer starts, and read by
     * createConnection.
     */
    private String serverIp;
    private int serverPort;
    /**
     * Open socket of the current connection; start() reuses it while it is open, and closeResource
     * sets it to null.
     */
    private Socket mSocket = null;
    /**
     * True while no connection is running or being made; start() clears it and closeResource sets
     * it, both under the outQueue lock, and every loop of the reader and writer checks it to know
     * when to exit.
     */
    private volatile boolean mStopped = true;
    /**
     * The writer of the latest connection. Threads of an earlier one, still ending after a
     * stop() and start(), leave the state alone.
     */
    private volatile Thread mOutThread;
    /**
     * Failed connect attempts counted by createConnection, compared with MAX_CONNECT_TIME and set
     * back to 0 when it gives up; static, so every writer shares it.
     */
    private static int sConnectTimeOut = 0;

    /**
     * Streams of mSocket, opened by createConnection and closed and nulled by closeResource; the
     * reader reads mInStream, while outputRun writes through mSocket.getOutputStream().
     */
    InputStream mInStream;
    OutputStream mOutStream;
    /**
     * Single state listener set by start(), told of changes on the thread that causes them: the
     * caller of start(), stop() or close(), the writer or the reader.
     */
    private SocketStateChangeListener listener;

    /**
     * Also the lock that guards mStopped changes in closeResource, sendData and start, so a thread
     * of an earlier connection checks and ends it as one step.
     */
    private LinkedList<String> outQueue = new LinkedList<String>();
    /**
     * Listeners for replies; iteration uses a snapshot, so mHandler can walk it while other
     * threads add or remove listeners, and adding one already present has no effect.
     */
    private CopyOnWriteArraySet<SocketListener> mListeners = new CopyOnWriteArraySet<SocketListener>();
    /**
     * Internal codes for Message.what: inputRun picks one from the reply's ACTION and mHandler's
     * callback switches on it to choose the listener method.
     */
    private final int MESSAGE_NORMAL = 1;
    private final int MESSAGE_CP_PASSWORD = 2;
    private static final int MESSAGE_SET_WIFI_PASSWORD = 3;
    private final int MESSAGE_CP_ADMIN_PASSWORD = 4;
    private final int MESSAGE_ADMIN_PASSWORD = 5;
    private final int MESSAGE_DEVICE_LIST = 6;
    private final int MESSAGE_STUDY_KEYED_LIST = 7;
    private final int MESSAGE_BUSY = 8;
    private final int MESSAGE_CONTROL = 9;
    private final int MESSAGE_VERSION = 10;
    private final int MESSAGE_UPDATE = 11;
    private final int MESSAGE_INTERNET = 12;
    private static final int MESSAGE_GET_WIFI_SSID = 13;
    private static final int MESSAGE_GET_WIFI_PWD = 14;
    private static final int MESSAGE_GET_WIFI_CHANNEL = 15;
    private static final int MESSAGE_SET_WIFI_NAME = 16;
    private static final int MESSAGE_SET_WIFI_CHANNEL = 17;
    private static final int MESSAGE_GET_MAXBITRATE = 18;
    private static final int MESSAGE_ACTION_MAXBITRATE = 19;
    private static final int MESSAGE_RECFRAME = 20;
    private static final int MESSAGE_GET_RECFRAME = 21;
    private static final int MESSAGE_GET_DEVICE_TYPE = 22;
    private static final int MESSAGE_REBOOT_RX = 23;
    private static final int MESSAGE_GET_CAMERA_TYPE = 24;
    private static final int MESSAGE_SET_CAMERA_TYPE = 25;
    private static final int MESSAGE_GET_CAMERA_MUTE = 26;
    private static final int MESSAGE_SET_CAMERA_MUTE = 27;

    /**
     * 当前的状态
     */
    private static final int STATE_DISCONNECT = 0x002;
    /**
     * STATE_DISCONNECT is private, so a listener tells the two states apart by comparing with
     * STATE_CONNECT.
     */
    public static final int STATE_CONNECT = 0x001;

    /**
     * Only the first call that finds client null builds it, under the class lock; later calls
     * return it without locking.
     */
    public static TcpClient getInstance() {
        if (client == null) {
            synchronized (TcpClient.class) {
                if (client == null) {
                    client = new TcpClient();
                }
            }
        }
        return client;
    }


    private TcpClient() {
    }

    /**
     * The listener replaces any earlier one. If the socket is still open, it only reports
     * STATE_CONNECT and keeps the connection; while a connection is being made, its OutThread
     * reports to this listener. Otherwise it connects to the Wi-Fi gateway on TCP_PORT from a new
     * OutThread.
     */
    public void start(SocketStateChangeListener listener) {
        this.listener = listener;
        LogUtils.e("TcpClient =====dbg=====,start():mStopped=" + mStopped + ",hashcode=" + this.hashCode());
        if (mSocket != null && !mSocket.isClosed()) {
            if (listener != null) {
                listener.onSocketConnectStateChange(STATE_CONNECT);
            }
            LogUtils.e("TcpClient =====dbg=====,start():重用当前socket");
            return;
        }
        // The writer is created before taking the lock so mOutThread can be set to it in the same
        // step that clears mStopped.
        OutThread writer = new OutThread();
        synchronized (outQueue) {
            if (!mStopped) return;
            // Clearing mStopped here already lets sendData queue messages; they wait in outQueue
            // until the writer has connected.
            mStopped = false;
            mOutThread = writer;
        }
        // Set before writer.start(), whose happens-before edge makes these values visible to
        // createConnection on the new thread.
        serverIp = NetworkUtils.getGatewayByWifi();
        serverPort = TCP_PORT;
        writer.start();
        LogUtils.e("TcpClient =====dbg=====,start():重新创建socket");
    }

    /**
     * Same as stop(): reports DISCONNECT and closes the connection.
     */
    public void close() {
        end();
    }

    /**
     * Synchronized on this instance, so only one writer at a time can be connecting. Returns true
     * at once if a socket is already open; otherwise it tries once a second while this thread is
     * still the latest writer and no stop has come, and returns false when stopped, superseded or
     * out of attempts.
     */
    private synchronized boolean createConnection() {
        if (mSocket != null && !mSocket.isClosed()) {
            return true;
        }
        while (!mStopped && Thread.currentThread() == mOutThread) {

            Log.e(TAG, " =========createConnection(),mStopped  " + mStopped + ",mSocket=" + mSocket);
            try {
                if (null != mSocket && !mSocket.isClosed()) {
                    mInStream.close();
                    mOutStream.close();
                    mSocket.close();
                    mSocket = null;
                    mInStream.close();
                    mOutStream.close();
                }
                // The Socket constructor blocks until the connection is made or fails; a failure
                // goes to the catch below for another try.
                mSocket = new Socket(serverIp, serverPort);
                // 100 * 100 is 10000 ms: a read with no byte for 10 s throws
                // SocketTimeoutException, which parseRequest catches; if no line of the block had
                // been read, the empty map ends the reader and, through InThread's finally, the
                // connection.
                mSocket.setSoTimeout(100 * 100);
                // Disables Nagle's algorithm so each short command is sent at once.
                mSocket.setTcpNoDelay(true);
                // Linger on with 0 s: closing the socket resets the connection and drops unsent
                // bytes instead of waiting.
                mSocket.setSoLinger(true, 0);
                Log.d(TAG, "  mSocket  " + mSocket);
                mOutStream = mSocket.getOutputStream();
                mInStream = mSocket.getInputStream();
                LogUtils.e("TcpClient =====dbg=====,createConnection():socket创建成功");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.currentThread();
                    // Waits 1 s between attempts.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Example from a count of 0: failures one and two continue the loop; the third
                // makes the count 3, which is not below MAX_CONNECT_TIME, so the connection is
                // ended and false returned.
                sConnectTimeOut++;
                if(sConnectTimeOut<MAX_CONNECT_TIME)continue;
                // end() runs only if this thread is still the latest writer, checked under the
                // lock, so a stale writer neither reports nor closes a newer connection.
                synchronized (outQueue) {
                    if (Thread.currentThread() == mOutThread) end();
                }
                sConnectTimeOut = 0;
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the same listener so the caller can keep it for removeListener.
     */
    public SocketListener addListener(SocketListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
            return listener;
        }
    }

    public void removeListener(SocketListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * The DISCONNECT state is reported on every call, even when already stopped. Both threads of
     * the latest connection call end() on exit, so the listener can receive it more than once.
     */
    void end() {
        if (listener != null) {
            listener.onSocketConnectStateChange(STATE_DISCONNECT);
        }
        closeResource();
    }

    /**
     * Runs once per connection, as the mStopped check makes later calls return at once. Clearing
     * the queue drops unsent messages, notifyAll wakes the writer waiting in outputRun so it sees
     * mStopped and exits, and closing the socket ends a read the reader is blocked in.
     */
    private void closeResource() {
        synchronized (outQueue) {
            if (mStopped) return;
            mStopped = true;
            outQueue.clear();
            outQueue.notifyAll();
            try {
                if (mOutStream != null) mOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mOutStream = null;
            }
            try {
                if (mInStream != null) mInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mInStream = null;
            }
            try {
                // Close errors are ignored; the field is nulled either way, so start() will
                // connect again.
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
            } finally {
                mSocket = null;
            }
        }
    }

    /**
     * Reader of one connection: parses reply blocks in inputRun until the stream ends or a stop.
     */
    final class InThread extends Thread {
        /**
         * Built inside OutThread.run, so this is the writer that started the reader; comparing it
         * with mOutThread tells whether this reader still belongs to the latest connection.
         */
        private final Thread writer = Thread.currentThread();

        @Override
        public void run() {
            try {
                inputRun();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // After a stop, an IOException from the closed socket is expected and not logged.
                if (!mStopped) Log.w(TAG, "Input IO error:", e);
            } catch (Exception e) {
                Log.w(TAG, "Input error:", e);
            } finally {
                Log.d(TAG, "InThread exited.");
                synchronized (outQueue) {
                    // Only the reader of the latest connection may end it.
                    if (writer == mOutThread) end();
                }
            }
        }
    }

    private static final int MAX_CONNECT_TIME = 3;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds this instance, i.e. the
     * first caller of getInstance(). Codes with no case below, such as MESSAGE_STUDY_KEYED_LIST or
     * MESSAGE_INTERNET, are received and ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj is the DATA value, or null when the block had no DATA line, as with a bare
            // BUSY line; the equals checks below then give false.
            String str = (String) msg.obj;
            // The iterator walks a snapshot of mListeners taken now, so a listener added during
            // dispatch first gets the next message.
            Iterator iterator = mListeners.iterator();
            switch (msg.what) {
                case MESSAGE_NORMAL:
                    LogUtils.e(str);
                    break;
                case MESSAGE_GET_WIFI_SSID:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.getWifiSSid(str);
                        }
                    }
                    break;
                case MESSAGE_GET_WIFI_PWD:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.getWifiPwd(str);
                        }
                    }
                    break;
                case MESSAGE_GET_WIFI_CHANNEL:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.getWifiChannel(str);
                        }
                    }
                    break;
                // A PASSWORD reply calls onSetWifiPwd and also pwdSuccess or pwdFail, the same
                // pair a ROOT_PASSWORD reply uses.
                case MESSAGE_SET_WIFI_PASSWORD:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetWifiPwd("SUCCESSFUL".equals(str));
                            if ("SUCCESSFUL".equals(str)) {
                                listener.pwdSuccess();
                            } else {
                                listener.pwdFail();
                            }
                        }
                    }
                    break;
                case MESSAGE_SET_WIFI_NAME:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetWifiSSid("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_SET_WIFI_CHANNEL:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetWifiChannel("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_GET_MAXBITRATE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onGetMaxbitrate(str);
                        }
                    }
                    break;
                case MESSAGE_ACTION_MAXBITRATE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetMaxbitrate("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_RECFRAME:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetRecFrame("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_GET_RECFRAME:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onGetRecFrame(str);
                        }
                    }
                    break;
                case MESSAGE_GET_DEVICE_TYPE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onGetDeviceType(str);
                        }
                    }
                    break;
                // CONTROL carries REBOOT or RESET in DATA, so its reply is a reboot result.
                case MESSAGE_CONTROL:
                case MESSAGE_REBOOT_RX:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onRxReboot("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_GET_CAMERA_TYPE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onGetCameraType(str);
                        }
                    }
                    break;
                case MESSAGE_SET_CAMERA_TYPE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetCameraType("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_GET_CAMERA_MUTE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            // Only the exact text TRUE counts as muted; any other DATA, null
                            // included, gives false.
                            listener.getMuteState("TRUE".equals(str));
                        }
                    }
                    break;
                case MESSAGE_SET_CAMERA_MUTE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.onSetMuteState("SUCCESSFUL".equals(str));
                        }
                    }
                    break;
                case MESSAGE_DEVICE_LIST:
                    // DATA is JSON parsed once, and the same object goes to every listener.
                    ConnectedDeviceListBean devices = GsonUtils.fromJson(str, ConnectedDeviceListBean.class);
                    while (iterator.hasNext()) {
                        ((SocketListener) iterator.next()).onGetConnectedDevice(devices);
                    }
                    break;
                case MESSAGE_CP_PASSWORD:
                case MESSAGE_CP_ADMIN_PASSWORD:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            // CORRECT, or NO PASSWORD when none is set, is a match.
                            if ("CORRECT".equals(str) || "NO PASSWORD".equals(str)) {
                                listener.pwdCorrect();
                            } else {
                                listener.pwdIncorrect();
                            }
                        }
                    }
                    break;
                case MESSAGE_ADMIN_PASSWORD:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            if ("SUCCESSFUL".equals(str)) {
                                listener.pwdSuccess();
                            } else {
                                listener.pwdFail();
                            }
                        }
                    }
                    break;
                case MESSAGE_BUSY:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            listener.busy();
                        }
                    }
                    break;
                case MESSAGE_VERSION:
                    // DATA must be a decimal integer: 12 gives
                    // versionNameString(Util.getVersionName(12), 12); a non-number or null makes
                    // parseInt throw before any listener is called, and the catch swallows it.
                    try {
                        String name = Util.getVersionName(Integer.parseInt(str));
                        while (iterator.hasNext()) {
                            SocketListener listener = (SocketListener) iterator.next();
                            if (null != listener) {
                                listener.versionNameString(name, Integer.parseInt(str));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Any DATA that is not SUCCESSFUL, DONE, FAIL or INVALID is passed on as progress
                // text, null included.
                case MESSAGE_UPDATE:
                    while (iterator.hasNext()) {
                        SocketListener listener = (SocketListener) iterator.next();
                        if (null != listener) {
                            if ("SUCCESSFUL".equals(str)) {
                                listener.startUpdate();
                            } else if ("DONE".equals(str)) {
                                listener.goConnect();
                            } else if ("FAIL".equals(str) || "INVALID".equals(str)) {
                                listener.updateFail();
                            } else {
                                listener.getUpdateProgress(str);
                            }
                        }
                    }
                    break;
            }
            // Returning false lets Handler run its own handleMessage, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    /**
     * Reads blocks until parseRequest returns an empty map or a stop, and posts one Message per
     * block. Example: a line with key ACTION and value GET_VERSION, one with key DATA and value
     * 12, then an empty line give code MESSAGE_VERSION with obj 12.
     */
    void inputRun() throws Exception {


        // One buffer for every line of this connection; readLine refuses lines longer than its
        // 10240 bytes.
        byte[] buffer = new byte[10240];
        String mLine;
        int message_type;
        while (!mStopped && (mHeaders = parseRequest(mInStream, buffer)).size() > 0) {
            String action = mHeaders.get("ACTION");
            mLine = mHeaders.get("DATA");
            LogUtils.e("TcpClient =====dbg=====,inputRun():action=" + action + ",mLine=" + mLine);
            // Blocks whose DATA is the text null, or with no ACTION, are skipped; a missing DATA
            // is not, and reaches the handler as a null obj.
            if ("null".equals(mLine) || action == null || "null".equals(action)) {
                continue;
            }
            switch (action) {
                case "COMPARE_PW":
                    message_type = MESSAGE_CP_PASSWORD;
                    break;
                case "PASSWORD":
                    message_type = MESSAGE_SET_WIFI_PASSWORD;
                    break;
                case "COMPARE_ROOT_PW":
                    message_type = MESSAGE_CP_ADMIN_PASSWORD;
                    break;
                case "ROOT_PASSWORD":
                    message_type = MESSAGE_ADMIN_PASSWORD;
                    break;
                case "GET_CONNECTED_DEVICE":
                    message_type = MESSAGE_DEVICE_LIST;
                    break;
                case "REQUEST_KEYED":
                    message_type = MESSAGE_STUDY_KEYED_LIST;
                    break;
                case "BUSY":
                    message_type = MESSAGE_BUSY;
                    break;
                case "CONTROL":
                    message_type = MESSAGE_CONTROL;
                    break;
                case "MACHINE_VERSION":
                case "GET_VERSION":
                    message_type = MESSAGE_VERSION;
                    break;
                case "FW_UPDATE":
                    message_type = MESSAGE_UPDATE;
                    break;
                case "INTERNET":
                    message_type = MESSAGE_INTERNET;
                    break;
                case "GET_WIFI_NAME":
                    message_type = MESSAGE_GET_WIFI_SSID;
                    break;
                case "GET_PASSWORD":
                    message_type = MESSAGE_GET_WIFI_PWD;
                    break;
                case "GET_WIFI_CHANNEL":
                    message_type = MESSAGE_GET_WIFI_CHANNEL;
                    break;
                case "WIFI_NAME":
                    message_type = MESSAGE_SET_WIFI_NAME;
                    break;
                case "WIFI_CHANNEL":
                    message_type = MESSAGE_SET_WIFI_CHANNEL;
                    break;
                case "GET_MAXBITRATE":
                    message_type = MESSAGE_GET_MAXBITRATE;
                    break;
                case "MAXBITRATE":
                    message_type = MESSAGE_ACTION_MAXBITRATE;
                    break;
                case "GET_RECFRAME":
                    message_type = MESSAGE_GET_RECFRAME;
                    break;
                case "RECFRAME":
                    message_type = MESSAGE_RECFRAME;
                    break;
                case "DEVICE_TYPE":
                    message_type = MESSAGE_GET_DEVICE_TYPE;
                    break;
                case "REBOOT":
                    message_type = MESSAGE_REBOOT_RX;
                    break;
                case "GET_CAMERA_LOGO":
                    message_type = MESSAGE_GET_CAMERA_TYPE;
                    break;
                case "CAMERA_LOGO":
                    message_type = MESSAGE_SET_CAMERA_TYPE;
                    break;
                case "GET_CAMERA_MUTE":
                    message_type = MESSAGE_GET_CAMERA_MUTE;
                    break;
                case "CAMERA_MUTE":
                    message_type = MESSAGE_SET_CAMERA_MUTE;
                    break;
                // HEARTBEAT and any unknown ACTION are only logged by the handler.
                case "HEARTBEAT":
                default:
                    message_type = MESSAGE_NORMAL;
            }
            // Message.obtain reuses a pooled Message; the handler runs on its own thread, so the
            // reader goes straight on to the next block.
            Message msg = Message.obtain();
            msg.what = message_type;
            msg.obj = mLine;
            mHandler.sendMessage(msg);
        }
    }

    private HashMap<String, String> mHeaders = new HashMap<>();

    /**
     * Reads lines into a map until an empty line, a stop or a single BUSY line. Each line is split
     * at its first character with code 58: the text before is the key and the rest the value, so
     * later separators stay in the value, and a repeated key keeps its last value. Any exception,
     * from a bad line, a timeout, an over-long line or a closed stream, is caught and the lines
     * read so far are returned.
     */
    private HashMap<String, String> parseRequest(InputStream inStream, byte[] buffer) throws Exception {
        HashMap<String, String> result = new HashMap<>();
        String mLine;
        try {
            while (!mStopped && !"".equals(mLine = readLine(inStream, buffer))) {
                // A bare BUSY line, in any letter case, is a block on its own: the map holds only
                // ACTION BUSY and reading stops there.
                if ("BUSY".equals(mLine.toUpperCase())) {
                    result.put("ACTION", "BUSY");
                    return result;
                }
                int p = mLine.indexOf(58);
                if (p == -1) {
                    // Caught by this method's own catch, so the block ends with the headers read
                    // before the bad line.
                    throw new RuntimeException("Bad header line:" + mLine);
                }
                String[] header = {mLine.substring(0, p), mLine.substring(p + 1, mLine.length())};
                result.put(header[0], header[1]);
            }
            if (result.isEmpty()) {
                LogUtils.d("No header");
                return result;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads bytes up to '\n', the end of the stream or a stop and decodes them as UTF-8; a '\r'
     * stays in the line. At end of stream with nothing read it returns the empty string, which
     * parseRequest takes as the end of the block.
     */
    private String readLine(InputStream stm, byte[] buffer) throws Exception {
        int len = 0;
        while (!mStopped) {
            int b = stm.read();
            if (b == -1 || b == '\n') {
                break;
            }
            // Checked before storing, so a line of exactly 10240 bytes fits and one byte more
            // throws.
            if (len >= buffer.length) {
                throw new IOException("Line exceeds " + buffer.length + " bytes");
            }
            buffer[len++] = ((byte) b);
        }

        return new String(buffer, 0, len, "UTF-8");
    }

    /**
     * Writer of one connection: connects, reports STATE_CONNECT, starts the reader and then sends
     * queued messages until stopped.
     */
    final class OutThread extends Thread {
        @Override
        public void run() {
            try {
                if (createConnection()) {
                    if (listener != null) {
                        listener.onSocketConnectStateChange(STATE_CONNECT);
                    }
                    synchronized (outQueue) {
                        // The reader starts only if no stop or newer start came since the connect,
                        // checked under the lock so closeResource cannot run between the check and
                        // the start.
                        if (!mStopped && this == mOutThread) (new InThread()).start();
                    }
                    outputRun();
                }
            } catch (Exception e) {
                if (!mStopped) Log.w(TAG, "Run error:", e);
            } finally {
                Log.d(TAG, "OutThread exited.");
                synchronized (outQueue) {
                    // After createConnection has already called end(), this call repeats the
                    // DISCONNECT report while closeResource returns at once.
                    if (this == mOutThread) end();
                }
            }
        }
    }

    /**
     * Takes messages from outQueue and writes them one at a time, returning when stopped or when a
     * newer start made this thread stale.
     */
    private void outputRun() {
        while (!mStopped) {
            String data = null;

            synchronized (outQueue) {
                // After each wait() it polls again, so it leaves only with a message, a stop or a
                // newer writer, whatever woke it.
                while (!mStopped && Thread.currentThread() == mOutThread) {
                    if ((data = outQueue.poll()) != null) break;
                    try {
                        outQueue.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
            if (mStopped) break;
            // data is null here only when this thread is no longer the latest writer.
            if (data == null) break;
                try {
                    LogUtils.e("TcpClient =====dbg=====,outputRun():mSocket.isClosed()="+mSocket.isClosed()+",data="+data+",thread="+Thread.currentThread().getName());
                    // The string is written as given in the platform default charset; no line end
                    // is added, so the message must carry any framing the peer needs.
                    mSocket.getOutputStream().write(data.getBytes());
                    // Spaces consecutive commands 100 ms apart.
                    Thread.sleep(100);
                } catch (Exception e) {
                    // A failed write closes the connection; mStopped then ends this loop, and
                    // OutThread's finally reports DISCONNECT again.
                    end();
                    e.printStackTrace();
                }
        }
    }

    /**
     * Messages are queued only while a connection runs or is being made, and dropped otherwise;
     * notifyAll wakes the writer waiting in outputRun.
     */
    public void sendData(String message) {
        synchronized (outQueue) {
            if (!mStopped) {
                outQueue.add(message);
                outQueue.notifyAll();
            }
        }
    }

    /**
     * Ends the connection at once; a later start() makes a new one.
     */
    public void stop() {
        end();
    }

    /**
     * Its calls come from the thread that changes the state, not from mHandler.
     */
    public interface SocketStateChangeListener {

        /**
         * 连接状态 连接或者断开
         *
         * @param state
         */
        void onSocketConnectStateChange(int state);

    }

    /**
     * Called on mHandler's thread, one method per reply code; the results of the onSet methods and
     * onRxReboot are true only when DATA is exactly SUCCESSFUL.
     */
    public interface SocketListener {
        void busy();

        void getWifiSSid(String ssid);

        void getWifiPwd(String pwd);

        void onSetWifiPwd(boolean result);

        void onSetWifiSSid(boolean result);

        void onSetWifiChannel(boolean result);

        void onSetMaxbitrate(boolean result);

        void onSetRecFrame(boolean result);

        void onRxReboot(boolean result);

        void getWifiChannel(String channel);

        void getMuteState(boolean mute);

        void onSetMuteState(boolean result);

        void onGetMaxbitrate(String maxbitrate);

        void onGetRecFrame(String rec_frame);

        void onGetDeviceType(String deviceType);

        void onGetCameraType(String type);

        void onSetCameraType(boolean result);

        /**
         * pwdCorrect and pwdIncorrect answer COMPARE_PW and COMPARE_ROOT_PW; pwdSuccess and
         * pwdFail answer PASSWORD and ROOT_PASSWORD.
         */
        void pwdCorrect();

        void pwdFail();

        void pwdIncorrect();

        void pwdSuccess();

        void versionNameString(String version, int versionCode);


        void getUpdateProgress(String progress);

        /**
         * startUpdate, goConnect, updateFail and getUpdateProgress all answer FW_UPDATE, chosen by
         * its DATA.
         */
        void startUpdate();

        void goConnect();

        void updateFail();

        void onGetConnectedDevice(ConnectedDeviceListBean devices);
    }

}
