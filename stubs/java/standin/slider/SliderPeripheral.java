/*
 * Stand-in for the BLE camera slider device: a motorised slide with a pan head that a phone drives
 * over Bluetooth LE. It is no part of the app and no real device is behind it. The host links it to
 * the app's Bluetooth calls (src/test/java/standin/slider/SliderStandin.java puts it on
 * Robolectric's Bluetooth shadows); here is only the device: its GATT service 0000ffe0 with the
 * characteristic 0000ffe1, the frames it takes (0D type len payload sum AA, with the AB escapes),
 * its state, and the status frames it notifies.
 */
package standin.slider;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SliderPeripheral {
    private static final String TAG = "StandinSlider";
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final String NAME = "Slider";

    /** Frame types and commands, as the app sends them. */
    private static final int TYPE_OPERATION = 0x01;
    private static final int TYPE_HOLDER = 0x04;
    private static final int OP_PHOTO = 0x01;
    private static final int OP_MOVE = 0x10;
    private static final int OP_SPEED = 0x20;
    private static final int HOLDER_POINT = 0x08;
    private static final int HOLDER_RUN = 0x20;
    /** Run states in status frames. */
    public static final int STATE_IDLE = 0x00;
    public static final int STATE_RUNNING = 0x01;
    public static final int STATE_DONE = 0x02;
    private static final String[] MODES = {"stop", "pan", "slide", "target"};

    private static final long STATUS_PERIOD_MS = 1000;
    /** The battery loses one of its five levels (4 full .. 0 flat) per 5 minutes of motor time. */
    private static final long BATTERY_LEVEL_MS = 5 * 60 * 1000;

    /** Sends a notification on the characteristic to the connected phone. */
    public interface Link {
        void notify(byte[] frame);
    }

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> frames = new ArrayList<>();
    private Link link;

    // Where the carriage (x, slide) and the head (y, pan) are, in motor steps, and how they move.
    private double posX, posY;
    private int speedX, speedY;
    private long movedAt;
    private long motorMs;
    private Double pointAX, pointAY, pointBX, pointBY;

    private long runStartedAt, runLength;
    private int runInterval;
    private int runState = STATE_IDLE;
    private int photos;

    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            if (link == null) {
                return;
            }
            if (runState == STATE_RUNNING && elapsed() >= runLength) {
                finishRun("run finished");
            } else if (runState == STATE_RUNNING && getBatteryLevel() == 0) {
                finishRun("battery flat, run stopped");
            }
            sendStatus();
            handler.postDelayed(this, STATUS_PERIOD_MS);
        }
    };

    public SliderPeripheral() {
        service.addCharacteristic(characteristic);
    }

    public BluetoothGattService getService() {
        return service;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /** The advertisement: flags (LE general discoverable, no BR/EDR), then the complete local name. */
    public byte[] advertisement() {
        byte[] name = NAME.getBytes();
        byte[] ad = new byte[3 + 2 + name.length];
        ad[0] = 2;
        ad[1] = 0x01;
        ad[2] = 0x06;
        ad[3] = (byte) (name.length + 1);
        ad[4] = 0x09;
        System.arraycopy(name, 0, ad, 5, name.length);
        return ad;
    }

    /** The phone connected: status frames follow once a second. */
    public void connected(Link link) {
        this.link = link;
        log("connected");
        handler.removeCallbacks(statusTick);
        handler.postDelayed(statusTick, STATUS_PERIOD_MS);
    }

    /** The link is gone: the motors stop and a run ends. */
    public void disconnected() {
        if (link == null) {
            return;
        }
        setSpeed(0, 0);
        if (runState == STATE_RUNNING) {
            runState = STATE_IDLE;
        }
        link = null;
        handler.removeCallbacks(statusTick);
        log("disconnected");
    }

    public boolean isConnected() {
        return link != null;
    }

    /** Frames decoded so far, oldest first (e.g. "MOVE x=0 y=-352", "PHOTO", "SET_A", "START ...", "STOP"). */
    public List<String> getFrames() {
        return Collections.unmodifiableList(frames);
    }

    public boolean isASet() {
        return pointAX != null;
    }

    public boolean isBSet() {
        return pointBX != null;
    }

    public boolean isRunning() {
        return runState == STATE_RUNNING;
    }

    public int getBatteryLevel() {
        return Math.max(0, 4 - (int) (motorTime() / BATTERY_LEVEL_MS));
    }

    /** A write from the phone on the characteristic. */
    public void onWrite(byte[] raw) {
        byte[] frame = decode(raw);
        if (frame == null) {
            record("BAD " + hex(raw));
            return;
        }
        int type = frame[0] & 0xFF;
        byte[] p = new byte[frame[1] & 0xFF];
        System.arraycopy(frame, 2, p, 0, p.length);
        int command = p.length > 0 ? p[0] & 0xFF : -1;
        if (type == TYPE_OPERATION && command == OP_MOVE && p.length >= 9) {
            int x = (short) ((p[5] & 0xFF) | (p[6] << 8));
            int y = (short) ((p[7] & 0xFF) | (p[8] << 8));
            setSpeed(x, y);
            record("MOVE x=" + x + " y=" + y);
        } else if (type == TYPE_OPERATION && command == OP_PHOTO) {
            record("PHOTO");
        } else if (type == TYPE_OPERATION && command == OP_SPEED && p.length >= 9) {
            record("SPEED " + (p[8] & 0xFF));
        } else if (type == TYPE_HOLDER && command == HOLDER_POINT && p.length >= 3) {
            setPoint(p[2] & 0xFF);
        } else if (type == TYPE_HOLDER && command == HOLDER_RUN && p.length >= 11) {
            int mode = p[1] & 0xFF;
            if (mode == 0) {
                record("STOP");
                if (runState == STATE_RUNNING) {
                    finishRun("stopped by the phone");
                    sendStatus();
                }
            } else {
                startRun(mode, p[5] & 0xFF, p[6] & 0xFF, p[7] & 0xFF, p[10] & 0xFF);
            }
        } else {
            record("UNKNOWN " + hex(frame));
        }
    }

    private void setPoint(int which) {
        double[] at = position();
        if (which == 1) {
            pointAX = at[0];
            pointAY = at[1];
            record("SET_A");
        } else if (which == 2) {
            pointBX = at[0];
            pointBY = at[1];
            record("SET_B");
        } else {
            record("SET_? " + which);
            return;
        }
        log(String.format(Locale.US, "point %s at x=%.0f y=%.0f", which == 1 ? "A" : "B", at[0], at[1]));
    }

    private void startRun(int mode, int min, int s, int repeat, int interval) {
        String modeName = mode < MODES.length ? MODES[mode] : "mode" + mode;
        record("START " + modeName + " " + min + "m" + s + "s interval=" + interval + " repeat=" + repeat);
        if (!isASet() || !isBSet()) {
            log("start refused: points A and B are not both set");
            return;
        }
        setSpeed(0, 0);
        runInterval = interval;
        // One pass from A to B takes the work time; with repeat it goes back and forth until stopped.
        runLength = repeat == 0 ? (min * 60L + s) * 1000L : Long.MAX_VALUE;
        runStartedAt = SystemClock.uptimeMillis();
        photos = 0;
        runState = STATE_RUNNING;
        log("running " + modeName + (repeat == 0 ? " for " + runLength / 1000 + " s" : " until stopped"));
        sendStatus();
    }

    private void finishRun(String why) {
        motorMs += elapsed();
        photos = photosTaken();
        runState = STATE_DONE;
        log(why + " after " + elapsed() / 1000 + " s, " + photos + " photos");
    }

    private long elapsed() {
        return SystemClock.uptimeMillis() - runStartedAt;
    }

    private int photosTaken() {
        if (runInterval == 0) {
            return 0;
        }
        return (int) Math.min(255, Math.min(elapsed(), runLength) / 1000 / runInterval);
    }

    private long motorTime() {
        long moving = speedX != 0 || speedY != 0 ? SystemClock.uptimeMillis() - movedAt : 0;
        return motorMs + moving + (runState == STATE_RUNNING ? elapsed() : 0);
    }

    /** Where the axes are now, moving at the last speeds since the last change. */
    private double[] position() {
        double seconds = (SystemClock.uptimeMillis() - movedAt) / 1000.0;
        return new double[]{posX + speedX * seconds, posY + speedY * seconds};
    }

    private void setSpeed(int x, int y) {
        long now = SystemClock.uptimeMillis();
        double[] at = position();
        if (speedX != 0 || speedY != 0) {
            motorMs += now - movedAt;
        }
        posX = at[0];
        posY = at[1];
        speedX = x;
        speedY = y;
        movedAt = now;
    }

    /** Status: battery level 0..4, run state, photos taken, run time in tenths of a second (LE). */
    private void sendStatus() {
        if (link == null) {
            return;
        }
        int state = runState;
        int shots = state == STATE_RUNNING ? photosTaken() : photos;
        int tenths = state == STATE_RUNNING ? (int) Math.min(0xFFFF, elapsed() / 100) : 0;
        byte[] payload = {(byte) getBatteryLevel(), (byte) state, (byte) shots, (byte) tenths, (byte) (tenths >> 8)};
        if (runState == STATE_DONE) {
            runState = STATE_IDLE;
        }
        link.notify(encode(TYPE_OPERATION, payload));
    }

    /** [type][len][payload][sum of the three], escaped (0D, AB, AA become AB A1, A2, A3), between 0D and AA. */
    public static byte[] encode(int type, byte[] payload) {
        byte[] plain = new byte[payload.length + 3];
        plain[0] = (byte) type;
        plain[1] = (byte) payload.length;
        System.arraycopy(payload, 0, plain, 2, payload.length);
        int sum = 0;
        for (int i = 0; i < plain.length - 1; i++) {
            sum += plain[i];
        }
        plain[plain.length - 1] = (byte) sum;
        byte[] out = new byte[plain.length * 2 + 2];
        int n = 0;
        out[n++] = 0x0D;
        for (byte b : plain) {
            if (b == 0x0D || b == (byte) 0xAB || b == (byte) 0xAA) {
                out[n++] = (byte) 0xAB;
                out[n++] = (byte) (b == 0x0D ? 0xA1 : b == (byte) 0xAB ? 0xA2 : 0xA3);
            } else {
                out[n++] = b;
            }
        }
        out[n++] = (byte) 0xAA;
        byte[] frame = new byte[n];
        System.arraycopy(out, 0, frame, 0, n);
        return frame;
    }

    /** The plain [type][len][payload][sum] of a frame, or null when its head, tail, escapes, length or sum are wrong. */
    public static byte[] decode(byte[] raw) {
        if (raw == null || raw.length < 5 || raw[0] != 0x0D || raw[raw.length - 1] != (byte) 0xAA) {
            return null;
        }
        byte[] plain = new byte[raw.length - 2];
        int n = 0;
        for (int i = 1; i < raw.length - 1; i++) {
            byte b = raw[i];
            if (b == 0x0D || b == (byte) 0xAA) {
                return null;
            }
            if (b == (byte) 0xAB) {
                if (i + 1 >= raw.length - 1) {
                    return null;
                }
                byte e = raw[++i];
                if (e == (byte) 0xA1) {
                    b = 0x0D;
                } else if (e == (byte) 0xA2) {
                    b = (byte) 0xAB;
                } else if (e == (byte) 0xA3) {
                    b = (byte) 0xAA;
                } else {
                    return null;
                }
            }
            plain[n++] = b;
        }
        if (n < 3 || (plain[1] & 0xFF) != n - 3) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < n - 1; i++) {
            sum += plain[i];
        }
        if ((byte) sum != plain[n - 1]) {
            return null;
        }
        byte[] frame = new byte[n];
        System.arraycopy(plain, 0, frame, 0, n);
        return frame;
    }

    private void record(String frame) {
        frames.add(frame);
        log("frame " + frame);
    }

    private void log(String message) {
        Log.i(TAG, message);
        System.out.println(String.format(Locale.US, "[slider %.1fs] %s", SystemClock.uptimeMillis() / 1000.0, message));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
