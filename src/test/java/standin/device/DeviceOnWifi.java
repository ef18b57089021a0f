package standin.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Under Robolectric: starts the stand-in device (Device) on an address of this machine, unless one
 * runs there already, with the settings that follow the address ("127.0.0.2 type=RX phones=5"),
 * and joins the shadowed Wi-Fi to it: the device is the gateway, this machine (127.0.0.1) the
 * phone, "TV-to-WiFi_test" the network, and Wi-Fi the active network. "" joins the Wi-Fi to a free
 * address, with no device at its gateway.
 */
public final class DeviceOnWifi {
    private DeviceOnWifi() {
    }

    public static void start(String setting) throws IOException {
        String[] words = setting.trim().split("\\s+");
        String address = words[0];
        for (int last = 2; address.isEmpty(); last++) {
            // no device: the phone is on Wi-Fi whose gateway, an address of this machine, has none
            try (ServerSocket free = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0." + last))) {
                join("127.0.0." + last);
                return;
            } catch (BindException e) {
                if (last == 254) {
                    throw e;
                }
            }
        }
        try {
            Device.start(address, Arrays.copyOfRange(words, 1, words.length));
        } catch (BindException e) {
            System.out.println("[device] already running on " + address + ": using that one");
        }
        join(address);
    }

    /**
     * For tests: starts the device on 127.0.0.2, or on the next loopback address when another run
     * on this machine holds that one, and joins the shadowed Wi-Fi to it. Returns the address.
     */
    public static String startFree(String... settings) throws IOException {
        for (int last = 2; ; last++) {
            try {
                Device.start("127.0.0." + last, settings);
                join("127.0.0." + last);
                return "127.0.0." + last;
            } catch (BindException e) {
                if (last == 254) {
                    throw e;
                }
            }
        }
    }

    private static void join(String address) throws IOException {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = littleEndian(InetAddress.getByName(address));
        dhcp.ipAddress = littleEndian(InetAddress.getLoopbackAddress());
        ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        wifi.setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("TV-to-WiFi_test");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-55);
        wifi.setConnectionInfo(info);
        wifi.setScanResults(new ArrayList<>());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Android keeps IPv4 addresses as little-endian ints. */
    private static int littleEndian(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Runs the main looper in step with the clock until done holds (10 s at most), as the device answers from its own threads. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
