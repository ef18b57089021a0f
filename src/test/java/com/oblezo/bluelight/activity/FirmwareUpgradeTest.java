/*
 * Robolectric test of the firmware offer. A connected main screen shows a dialog with the
 * new_version text. Accepting it sends an image to light 00:01, and each step is checked in the
 * StandInLights log. The test then checks the order of the upgrade entries, the light's version
 * and the finishing toast.
 */
package com.oblezo.bluelight.activity;

import static com.oblezo.bluelight.LightsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.meshlight.StandInLights;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void anOlderGatewayIsOfferedTheUpgradeAndGetsIt() throws InterruptedException {
        controller = LightsHost.connectedMain();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.new_version), ((TextView) offer.findViewById(R.id.tv_tips)).getText().toString());

        // The right title button is the accept answer.
        offer.findViewById(R.id.dialog_title_right).performClick();
        // the image is copied out of the assets off the main thread, a second after the answer
        for (int i = 0; i < 100 && !StandInLights.log().contains("00:01 upgrade key, firmware now 1.17"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        List<String> log = StandInLights.log();
        // A 64-byte image in 16-byte chunks ends with the chunk at offset 48 (48 + 16 = 64), and
        // the end entry must be logged after it.
        assertTrue(log.contains("00:01 upgrade start, 64 bytes"));
        assertTrue(log.contains("00:01 upgrade data at 48, 16 bytes"));
        assertTrue(log.indexOf("00:01 upgrade end") > log.indexOf("00:01 upgrade data at 48, 16 bytes"));
        // 0x0111 matches the 1.17 in the log entry: high byte 1, low byte 0x11 = 17.
        assertEquals(0x0111, StandInLights.light("00:01").version);
        assertEquals(controller.get().getString(R.string.light_upgrade_done), LightsHost.lastToast());
    }
}
