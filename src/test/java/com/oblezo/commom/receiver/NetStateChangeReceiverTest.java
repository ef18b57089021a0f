package com.oblezo.commom.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetStateChangeReceiverTest {
    private final List<String> events = new ArrayList<>();
    private final NetStateChangeObserver observer = new NetStateChangeObserver() {
        @Override
        public void onNetConnected(NetworkType networkType) {
            events.add(networkType.name());
        }

        @Override
        public void onNetDisconnected() {
            events.add("disconnected");
        }
    };

    @After
    public void tearDown() {
        NetStateChangeReceiver.unregisterObserver(observer);
    }

    private void broadcast(Application app, NetworkInfo active) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theApplicationTellsObserversOfEachConnectivityChange() {
        Application app = RuntimeEnvironment.getApplication();
        NetStateChangeReceiver.registerObserver(observer);
        NetStateChangeReceiver.registerObserver(observer);

        broadcast(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(app, null);
        NetStateChangeReceiver.unregisterObserver(observer);
        broadcast(app, null);

        assertEquals(List.of("NETWORK_WIFI", "NETWORK_MOBILE", "disconnected"), events);
    }
}
