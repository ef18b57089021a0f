/*
 * Robolectric tests of CameraViewActivity, opened over a main screen from
 * LightsHost.connectedMain; that main screen is torn down after each test.
 * CameraView.setSceneColor fixes the colour the camera sees, and each opening passes red as
 * EXTRA_COLOR. The activity's getSelectColor follows the pictures, which arrive on a real-time
 * interval, so the tests alternate Thread.sleep with idle calls. The photo button sends the picked
 * colour to the gateway light 00:01. Confirm returns the colour as a "color" extra, and cancel
 * returns RESULT_CANCELED.
 */
package com.oblezo.bluelight.activity;

import static com.oblezo.bluelight.LightsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.cameraview.CameraView;
import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.meshlight.StandInLights;
import standin.meshlight.StandInLights.Light;

@RunWith(RobolectricTestRunner.class)
public class CameraViewActivityTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
        main = LightsHost.connectedMain();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void thePictureCentreGoesToTheGatewayAndBackAsTheResult() throws InterruptedException {
        // Pure green: the light should end at hue 120, and the returned colour should have red 0
        // and green 255.
        CameraView.setSceneColor(Color.rgb(0, 255, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class)
                .putExtra(CameraViewActivity.Companion.getEXTRA_COLOR(), Color.RED);
        ActivityController<CameraViewActivity> camera = Robolectric.buildActivity(CameraViewActivity.class, intent).setup();
        idle(1500);
        // pictures come every 300 ms of real time (an Rx interval)
        for (int i = 0; i < 100 && Color.green(camera.get().getSelectColor()) < 200; i++) {
            Thread.sleep(100);
            idle(100);
        }
        camera.get().findViewById(R.id.btn_photo).performClick();
        idle(200);
        Light gateway = StandInLights.light("00:01");
        // rgb(0, 255, 0) is hue 120 degrees, and the photo button must have sent that hue to the
        // gateway at 00:01.
        assertEquals(120, gateway.hue);
        camera.get().findViewById(R.id.btn_confirm).performClick();
        // Confirm sets the activity result, and its "color" extra carries the picked colour.
        int picked = shadowOf(camera.get()).getResultIntent().getIntExtra("color", 0);
        assertEquals(255, Color.green(picked));
        assertEquals(0, Color.red(picked));
        camera.pause().stop().destroy();
    }

    private static ActivityController<CameraViewActivity> openCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class)
                .putExtra(CameraViewActivity.Companion.getEXTRA_COLOR(), Color.RED);
        return Robolectric.buildActivity(CameraViewActivity.class, intent).setup();
    }

    @Test
    public void cancelReturnsNoColour() {
        ActivityController<CameraViewActivity> camera = openCamera();
        camera.get().findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        // Cancel still sets a result intent, but its "color" reads as the default 0.
        assertEquals(0, shadowOf(camera.get()).getResultIntent().getIntExtra("color", 0));
        camera.pause().stop().destroy();
    }

    @Test
    public void aPauseBeforeThePhotoLoopStartsLeavesNoLoopBehind() throws InterruptedException {
        CameraView.setSceneColor(Color.rgb(0, 255, 0));
        ActivityController<CameraViewActivity> camera = openCamera();
        idle(100);
        // Pausing right after opening stops the camera before its photo loop has started. The 1500
        // idle then runs the looper past the point where that loop would begin.
        camera.pause();
        idle(1500);
        camera.resume();
        idle(100);
        // the looper's clock stays before this opening's own loop starts, while real time passes
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The colour must still be the red passed in, so no picture was taken after the pause and
        // resume, even though the scene is green.
        assertEquals(Color.RED, camera.get().getSelectColor());
        camera.pause().stop().destroy();
    }
}
