package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.gles.SurfaceRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The home screen's panels and favourites with the stand-in device at the Wi-Fi gateway. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        DeviceOnWifi.start("127.0.0.2");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Device.stop();
    }

    private HomeActivity start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(100);
        return controller.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap on the picture shows (or hides) the menu, the favourites and the camera keys. */
    private static void tapPicture(HomeActivity home) {
        View picture = home.findViewById(R.id.cameraPreview_surfaceView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
            picture.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(10);
    }

    private static SurfaceRender renderer(HomeActivity home) throws Exception {
        Field field = HomeActivity.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (SurfaceRender) field.get(home);
    }

    private static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue(view.performClick());
        idle(10);
    }

    @Test
    public void favouritesOpenTheirSectionAndSurviveARestart() throws Exception {
        HomeActivity home = start();
        View window = home.getWindow().getDecorView();
        tapPicture(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.root_favorite).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_fav_empty).getVisibility());
        click(window, R.id.favorite_grey);
        click(window, R.id.favorite_zebra);
        assertEquals(View.GONE, home.findViewById(R.id.iv_fav_empty).getVisibility());
        assertEquals("2", home.findViewById(R.id.iv_fav_1).getTag());
        assertEquals("6", home.findViewById(R.id.iv_fav_2).getTag());
        assertEquals(View.GONE, home.findViewById(R.id.iv_fav_3).getVisibility());

        // the grey shortcut opens its section; its toggle sets the renderer and both panels
        View sub = home.findViewById(R.id.root_subSetting);
        click(window, R.id.iv_fav_1);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertNotNull(sub.findViewById(R.id.sub_setting_grey));
        click(sub, R.id.tg_grey);
        assertEquals(1, renderer(home).getNewFilter());
        assertTrue(((ToggleButton) home.findViewById(R.id.root_setting).findViewById(R.id.tg_grey)).isChecked());
        click(window, R.id.iv_fav_1);
        assertEquals(View.GONE, sub.getVisibility());

        // a sixth favourite is refused
        click(window, R.id.favorite_camera);
        click(window, R.id.favorite_rgb);
        click(window, R.id.favorite_sub_line);
        CheckBox sixth = home.findViewById(R.id.favorite_focus);
        sixth.performClick();
        idle(10);
        assertFalse(sixth.isChecked());
        java.util.List<androidx.fragment.app.Fragment> shown = home.getSupportFragmentManager().getFragments();
        View dialog = shown.get(shown.size() - 1).getView();
        assertEquals(home.getString(R.string.fav_limited), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());

        // the guide-line shortcut opens the grid
        click(window, R.id.iv_fav_5);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertNotNull(sub.findViewById(R.id.rv_subLine));

        controller.pause().stop().destroy();
        home = start();
        tapPicture(home);
        assertTrue(((CheckBox) home.findViewById(R.id.favorite_grey)).isChecked());
        assertTrue(((CheckBox) home.findViewById(R.id.favorite_sub_line)).isChecked());
        assertFalse(((CheckBox) home.findViewById(R.id.favorite_focus)).isChecked());
        String[] tags = {"2", "6", "1", "3", "15"};
        int[] icons = {R.id.iv_fav_1, R.id.iv_fav_2, R.id.iv_fav_3, R.id.iv_fav_4, R.id.iv_fav_5};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], home.findViewById(icons[i]).getTag());
        }
    }

    @Test
    public void filtersAreExclusiveAndTheHistogramShowsTheReadBack() throws Exception {
        HomeActivity home = start();
        View panel = home.findViewById(R.id.root_setting);
        tapPicture(home);
        click(home.getWindow().getDecorView(), R.id.rb_setting);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SurfaceRender renderer = renderer(home);
        click(panel, R.id.tg_zebra);
        assertEquals(8, renderer.getNewFilter());
        click(panel, R.id.tg_grey);
        assertEquals(1, renderer.getNewFilter());
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_zebra)).isChecked());

        // GL doesn't run here: the test plays the GL thread, which reads back a black picture
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        idle(10);
        click(home.getWindow().getDecorView(), R.id.rb_bright);
        assertEquals(0, renderer.getNewFilter());
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_grey)).isChecked());
        LineChart chart = home.findViewById(R.id.line_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        idle(250);
        renderer.onDrawFrame(null);
        LineDataSet set = (LineDataSet) chart.getLineData().getDataSets().get(0);
        assertEquals(26, set.getValues().size());
        int pixels = SurfaceRender.OFF_SCREEN_WIDTH * SurfaceRender.OFF_SCREEN_HEIGHT;
        assertEquals(pixels * 10000f / 19000f, set.getValues().get(0).getY(), 0.01f);
        assertEquals(0f, set.getValues().get(25).getY(), 0f);
    }
}
