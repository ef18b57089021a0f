package com.velmetec.videotrans.service;

/**
 * What ServerPresenter reports about its HTTP server.
 */
public interface OnServerChangeListener {

    void onServerStarted(String ip);

    void onServerStopped();

    void onServerError(String error);
}
