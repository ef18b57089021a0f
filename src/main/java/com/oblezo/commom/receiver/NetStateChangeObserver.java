package com.oblezo.commom.receiver;

/**
 * Told by NetStateChangeReceiver of each connectivity change.
 */
public interface NetStateChangeObserver {
    void onNetConnected(NetworkType networkType);

    void onNetDisconnected();
}
