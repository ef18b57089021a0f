/* Stand-in for the radio under FastBle (com.clj.fastble): there is no Bluetooth LE hardware here,
 * so the FastBle stand-in scans, connects, writes and gets notified through the peripherals
 * registered on this air (a device stand-in registers itself). */
package com.clj.fastble;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInRadio {
    /** One device in radio range. */
    public interface Peripheral {
        String getMac();

        String getName();

        int getRssi();

        /** The service UUIDs it advertises. */
        List<UUID> getServiceUuids();

        /** A central connected; notifications go to the link until it drops. */
        boolean connect(Link link);

        /** A write on a characteristic; false when refused. */
        boolean write(String serviceUuid, String characteristicUuid, byte[] data);
    }

    /** The central's side of a connection. */
    public interface Link {
        void notify(String serviceUuid, String characteristicUuid, byte[] data);

        void lost();
    }

    private static final List<Peripheral> AIR = new CopyOnWriteArrayList<>();

    private StandInRadio() {
    }

    public static void add(Peripheral peripheral) {
        AIR.add(peripheral);
    }

    public static void clear() {
        AIR.clear();
    }

    public static List<Peripheral> inRange() {
        return AIR;
    }

    static Peripheral find(String mac) {
        for (Peripheral p : AIR) {
            if (p.getMac().equalsIgnoreCase(mac)) {
                return p;
            }
        }
        return null;
    }
}
