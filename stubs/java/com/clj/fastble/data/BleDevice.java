/* Stand-in for FastBle (com.clj.fastble), which no registry here serves: only the members this app
 * calls. A scanned device. */
package com.clj.fastble.data;

public class BleDevice {
    private final String mac;
    private final String name;
    private final int rssi;

    public BleDevice(String mac, String name, int rssi) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BleDevice{name=" + name + ", mac=" + mac + ", rssi=" + rssi + "}";
    }
}
