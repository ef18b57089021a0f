/*
 * Wraps one AndServer instance whose lifecycle callbacks are forwarded to a replaceable listener.
 * The constructor builds the server once with the file handler. startServer first works out the
 * phone's IP text, then either starts the server or, if it is already running, reports the start
 * again at once. stopServer shuts it down, and the stop arrives through onStopped. unregister only
 * drops the listener: the server keeps running and later callbacks are ignored.
 */
package com.velmetec.videotrans.service;

import android.content.Context;

import com.velmetec.videotrans.handler.DownloadFileHandler;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.utils.Util;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

/**
 * Runs the phone's HTTP server on SocketConstants.PORT_SERVER, from which the device downloads
 * its firmware: GET SocketConstants.GET_FILE is answered by DownloadFileHandler. Started, stopped
 * and errors are reported to the listener on the main thread until unregister.
 */
public class ServerPresenter {

    private final Server mServer;
    /**
     * Null after unregister; every callback checks it, so events after that are dropped.
     */
    private OnServerChangeListener mListener;
    /**
     * Set by startServer before startup, so onStarted can pass it on.
     */
    private String mIp;

    public ServerPresenter(Context context, OnServerChangeListener listener) {
        mListener = listener;
        mServer = AndServer.serverBuilder()
                .port(SocketConstants.PORT_SERVER)
                .registerHandler(SocketConstants.GET_FILE, new DownloadFileHandler())
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // Runs when startup has finished, using the mIp that startServer stored
                        // just before.
                        if (mListener != null) {
                            mListener.onServerStarted(mIp);
                        }
                    }

                    @Override
                    public void onStopped() {
                        if (mListener != null) {
                            mListener.onServerStopped();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (mListener != null) {
                            // String.valueOf turns a null message into the text "null" instead of
                            // passing null on.
                            mListener.onServerError(String.valueOf(e.getMessage()));
                        }
                    }
                })
                .build();
    }

    public void startServer(Context context) {
        mIp = ipText(Util.getIpAddress(context));
        // A running server fires no new onStarted, so the listener is told directly with the fresh
        // IP.
        if (mServer.isRunning()) {
            if (mListener != null) {
                mListener.onServerStarted(mIp);
            }
        } else {
            mServer.startup();
        }
    }

    public void stopServer(Context context) {
        mServer.shutdown();
    }

    public void unregister(Context context) {
        // Leaves the server running; a stopServer call is still needed to shut it down.
        mListener = null;
    }

    private static String ipText(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }
}
