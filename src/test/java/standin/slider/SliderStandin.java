/*
 * Puts the stand-in slider (stubs/java/standin/slider/SliderPeripheral.java, a stand-in for the BLE
 * camera slider device) on Robolectric's Bluetooth shadows, for the start and the tests. When an
 * activity of com.dranoren.btcontroller is about to be created, the phone gets what the slider
 * screens need (Bluetooth LE, Bluetooth on, location on and granted) and the slider powers on: it
 * advertises to every running LE scan until a phone connects, answers the connection and the
 * service discovery, takes the phone's writes and notifies its status frames.
 */
package standin.slider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;

public final class SliderStandin {
    public static final String ADDRESS = "C8:FD:19:4A:3B:01";
    private static final String SCREENS = "com.dranoren.btcontroller.";
    private static final long ADVERTISING_MS = 500;
    private static final long CONNECT_MS = 300;

    private final Application app;
    private final SliderPeripheral slider = new SliderPeripheral();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean on;

    private SliderStandin(Application app) {
        this.app = app;
    }

    /** Makes the slider ready to power on with the first slider screen. */
    public static SliderStandin install(Application app) {
        SliderStandin standin = new SliderStandin(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                if (standin.device == null && activity.getClass().getName().startsWith(SCREENS)) {
                    standin.powerOn();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return standin;
    }

    public SliderPeripheral slider() {
        return slider;
    }

    /** The phone's side: BLE, Bluetooth and location on; then the slider starts advertising. */
    private void powerOn() {
        // Robolectric's Choreographer moves the clock on by a frame at each frame it runs; the
        // slider screens run endless animations (blinking link icon, run panel), which would run
        // the clock away. Paused, it runs a frame when the clock is moved on, so run the looper
        // in steps (as the start does).
        ShadowChoreographer.setPaused(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(SliderPeripheral.NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        on = true;
        handler.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on || slider.isConnected()) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -55, slider.advertisement());
            }
            handler.postDelayed(this, ADVERTISING_MS);
        }
    };

    /** A phone called connectGatt: the slider answers a moment later, as a radio link would. */
    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        phone = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(relay);
        handler.postDelayed(() -> {
            shadowOf(gatt).addDiscoverableService(slider.getService());
            shadowOf(gatt).allowCharacteristicNotification(slider.getCharacteristic());
            slider.connected(this::notifyPhone);
            shadowOf(gatt).notifyConnection(ADDRESS);
        }, CONNECT_MS);
    }

    private void notifyPhone(byte[] frame) {
        if (gatt == null || shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) {
            return;
        }
        BluetoothGattCharacteristic ch = slider.getCharacteristic();
        ch.setValue(frame);
        phone.onCharacteristicChanged(gatt, ch);
    }

    /** The slider is switched off: it stops advertising and the phone sees the link drop. */
    public void powerOff() {
        on = false;
        slider.disconnected();
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** Between the phone's GATT client and its callback: hands each write to the slider first. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                slider.disconnected();
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                slider.onWrite(ch.getValue());
            }
            phone.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            phone.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            phone.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }
    };
}
