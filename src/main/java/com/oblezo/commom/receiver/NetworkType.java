package com.oblezo.commom.receiver;

/**
 * The kind of network a connectivity change reports.
 */
public enum NetworkType {
    NETWORK_WIFI,
    NETWORK_MOBILE,
    NETWORK_ETHERNET,
    NETWORK_UNKNOWN
}
