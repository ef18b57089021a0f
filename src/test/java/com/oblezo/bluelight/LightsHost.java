package com.oblezo.bluelight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.oblezo.bluelight.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import com.blankj.utilcode.util.SPUtils;
import com.oblezo.bluelight.ble.BLEService;

import standin.meshlight.StandInLights;

/**
 * Puts the phone the light part runs on in order under Robolectric: Bluetooth LE present and on,
 * location on and allowed, and the stand-in lights in range (a link, names and saved presets left from an earlier test dropped).
 */
public final class LightsHost {
    private LightsHost() {
    }

    @SuppressWarnings("deprecation")
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // a link left from an earlier test is lost, as when its gateway goes out of range
        for (StandInLights.Light light : StandInLights.lights()) {
            light.dropLink();
        }
        shadowOf(Looper.getMainLooper()).idle();
        BLEService service = BLEService.getInstance();
        service.setControlDeviceMac(null);
        service.setControlGroupId(0);
        BlueLightApplication.Companion.getSHORT_MAC_NAME_PAIR().clear();
        // utilcodex keeps its SPUtils across tests, on the preferences of the first test's app
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SPUtils.class, "SP_UTILS_MAP")).clear();
        SPUtils.getInstance().clear(true);
        StandInLights.install();
    }

    /** As a new start of the app: saved preferences are read again from their files. */
    public static void dropPreferenceCaches() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SPUtils.class, "SP_UTILS_MAP")).clear();
        ClassLoader loader = LightsHost.class.getClassLoader();
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(loader, "android.app.QueuedWork"), "waitToFinish");
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(loader, "android.app.ContextImpl"), "sSharedPrefsCache", null);
    }

    /** The text of the last toast (utilcodex shows it in its own layout). */
    public static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Runs the main looper for the given milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main screen after its scan, connected through the first light listed, lights shown. */
    public static ActivityController<MainActivity> connectedMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3500);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_scan_device);
        list.getChildAt(0).findViewById(R.id.tv_device_name).performClick();
        idle(6000);
        return controller;
    }
}
