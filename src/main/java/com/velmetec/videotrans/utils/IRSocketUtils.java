/*
 * Keeps a TCP link to the Wi-Fi gateway on SocketConstants.IR_SERVER_PORT for infrared study and
 * play commands. The send methods build text commands and write them on a single-thread pool; when
 * no link is flagged, sendTcpData only starts a connect, and that command is not sent. A pool
 * worker reads newline-ended replies, upper-cases them and maps the known CR-ended ones to codes.
 * mHandler turns those codes into SocketListener calls on its Looper thread. getInstance gives one
 * shared instance, and isTcpConnected ties the worker, the sender and closeTcp together.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.Message;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.velmetec.videotrans.lib.socket.SocketConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 红外学习/发射用的Tcp Socket工具类
 */
public class IRSocketUtils {
    /**
     * The current link; the worker compares it with its local socket to tell whether closeTcp or a
     * newer link has replaced it.
     */
    private Socket mSocket = null;
    private BufferedWriter mWriter = null;
    private boolean isTcpConnected = false;

    private static volatile IRSocketUtils socketServer;
    private HashSet<SocketListener> mListeners = new HashSet<>();

    private SocketListener mListener;
    /**
     * The last reply line the worker matched.
     */
    private String mLine;

    /**
     * Codes posted to mHandler, one for each known reply.
     */
    private final int MESSAGE_START_REC=1;
    private final int MESSAGE_WAIT_REC=2;
    private final int MESSAGE_FINISH_REC=3;
    private final int MESSAGE_TIME_OVER_REC=4;
    private final int MESSAGE_SUCCESS_PLAY=5;
    private final int MESSAGE_ERROR_PLAY=6;
    private final int MESSAGE_SUCCESS_SET_TIMEOUT=7;

    private IRSocketUtils() {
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
     * Double-checked locking on a volatile field, so every thread gets the same, fully built
     * instance. The first caller's thread must have a Looper, because mHandler is created along
     * with the instance.
     */
    public static IRSocketUtils getInstance() {
        if (socketServer == null)
            synchronized (IRSocketUtils.class) {
                if (socketServer == null)
                    socketServer = new IRSocketUtils();
            }

        return socketServer;
    }

    /**
     * 创建Tcp连接
     *
     * @param ip 服务器地址
     */
    public void createSocketTCP(String ip) {
        if (isTcpConnected)
            return;
        // The read loop runs only while this flag is true, so it is set before the worker starts;
        // an exception in the worker sets it back to false.
        isTcpConnected = true;
        ThreadUtils.getCachedPool(10).execute(() -> {
            try {
                // The local copy lets the end-of-stream branch tell whether mSocket still refers
                // to this link.
                Socket socket = mSocket = new Socket(ip, SocketConstants.IR_SERVER_PORT);
                mSocket.setTcpNoDelay(true);
                mSocket.setSoLinger(true, 0);
                mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));

                // Caps a reply line at 10240 bytes; a longer line throws, and the catch below ends
                // the worker.
                byte[] tempBuff = new byte[10240];

                InputStream in = mSocket.getInputStream();
                while (isTcpConnected) {
                    String readLine = readLine(in, tempBuff);
                    // End of stream or an empty line ends the worker and, unless closeTcp or a new
                    // link took over, the link, so the next send connects again. A blank CRLF line
                    // arrives as "\r" and is only skipped.
                    if ("".equals(readLine)) {
                        if (mSocket == socket) {
                            isTcpConnected = false;
                            mSocket = null;
                            mWriter = null;
                            socket.close();
                        }
                        return;
                    }
                    if ("null".equals(readLine))
                        continue;
                    if("\r".equals(readLine))
                        continue;
                    LogUtils.eTag("IRSocket","ReceiveData: "+readLine);
                    mLine = readLine;
                    // Replies match only with their trailing "\r", so only CRLF-ended lines hit a
                    // case. For example, "okO\r\n" becomes "OKO\r" and maps to
                    // MESSAGE_SUCCESS_PLAY, while "OK\n" becomes "OK" and is ignored.
                    switch (mLine){
                        case "STARTS\r":
                            // Only the code is posted; the reply text is not passed on.
                            mHandler.sendEmptyMessage(MESSAGE_START_REC);
                            break;
                        case "WAIT\r":
                            mHandler.sendEmptyMessage(MESSAGE_WAIT_REC);
                            break;
                        case "FINISHF\r":
                            mHandler.sendEmptyMessage(MESSAGE_FINISH_REC);
                            break;
                        case "STOPP\r":
                            mHandler.sendEmptyMessage(MESSAGE_TIME_OVER_REC);
                            break;
                        case "OKO\r":
                            mHandler.sendEmptyMessage(MESSAGE_SUCCESS_PLAY);
                            break;
                        case "ERRORE\r":
                            mHandler.sendEmptyMessage(MESSAGE_ERROR_PLAY);
                            break;
                        case "OK\r":
                            mHandler.sendEmptyMessage(MESSAGE_SUCCESS_SET_TIMEOUT);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                isTcpConnected = false;
            }
        });
    }

    /**
     * Created without an explicit Looper, so listener calls run on the Looper thread of whoever
     * first called getInstance; the start and wait codes are ignored.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Listeners must not be added or removed from inside a callback: HashSet's iterator is
            // fail-fast and can throw ConcurrentModificationException.
            Iterator<SocketListener> iterator = mListeners.iterator();
            SocketListener listener;
            switch (msg.what){
                case MESSAGE_START_REC:
                    break;
                case MESSAGE_WAIT_REC:
                    break;
                case MESSAGE_FINISH_REC:
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        if (listener != null)
                            listener.recSuccess();
                    }
                    break;
                case MESSAGE_TIME_OVER_REC:
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        if (listener != null)
                            listener.recError();
                    }
                    break;
                case MESSAGE_SUCCESS_PLAY:
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        if (listener != null)
                            listener.playSuccess();
                    }
                    break;
                case MESSAGE_ERROR_PLAY:
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        if (listener != null)
                            listener.playError();
                    }
                    break;
                case MESSAGE_SUCCESS_SET_TIMEOUT:
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        if (listener != null)
                            listener.timeOutSuccess();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 关闭Tcp连接
     */
    public void closeTcp() {
        if (mSocket != null) {
            // Clearing the flag and mSocket first lets the worker, woken by the close, leave
            // without touching state a new link may own.
            isTcpConnected = false;
            Socket socket = mSocket;
            mSocket = null;
            mWriter = null;
            // Closed on the writers' thread after the data queued before it, so a last studyStop
            // still goes out.
            ThreadUtils.getSinglePool().execute(() -> {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
        // Removes queued but not yet handled replies, so no callback from this link fires after
        // close.
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * 发送学习开始/停止指令
     * @param isStudy 是否开始学习
     */
    public void sendStudyStatus(boolean isStudy){
        // These two commands end with "\n" only, while REC and PLAY end with "\r\n".
        sendTcpData(isStudy?"studyStart\n":"studyStop\n");
    }

    /**
     * For example, keyIndex "3" sends "REC3\r\n"; PLAY commands follow the same shape.
     */
    public void sendStudyCommand(String keyIndex){
        sendTcpData("REC"+keyIndex+"\r\n");
    }

    public void sendPlayCommand(String keyIndex){
        sendTcpData("PLAY"+keyIndex+"\r\n");
    }

    /**
     * 发送消息,未连接时只建立连接
     *
     * @param data
     */
    private void sendTcpData(String data) {
        // While a connect is still running, mWriter is null and the data is not sent; when not
        // connected at all, only the connect starts, so the caller must send again once the link
        // is up.
        if (isTcpConnected) {
            if (mWriter == null)
                return;
            BufferedWriter writer = mWriter;
            ThreadUtils.getSinglePool().execute(() -> {
                try {
                    writer.write(data);
                    writer.flush();
                    LogUtils.eTag("IRSocket","SendData: "+data);
                } catch (IOException e) {
                    // A failed write is only logged; the link stays flagged as connected.
                    e.printStackTrace();
                }
            });
        }else {
            createSocketTCP(NetworkUtils.getGatewayByWifi());
        }
    }

    /**
     * Stops at a newline, end of stream or a cleared flag, and keeps a carriage return. The result
     * is upper-cased in the default locale, so the reply cases match whatever case the device
     * sent.
     */
    private String readLine(InputStream in, byte[] buff) throws Exception {
        int count = 0;
        while (isTcpConnected) {
            int n = in.read();
            if (n == -1) {
                break;
            }
            if (n == '\n') {
                break;
            }
            if (count >= buff.length) {
                throw new IOException("Line too long");
            }
            buff[count] = (byte) n;
            ++count;
        }
        return new String(buff, 0, count, "UTF-8").toUpperCase();
    }

    /**
     * Called by mHandler on its Looper thread, one method for each study or play outcome.
     */
    public interface SocketListener {
        void recSuccess();
        void recError();
        void playSuccess();
        void playError();
        void timeOutSuccess();
    }
}
