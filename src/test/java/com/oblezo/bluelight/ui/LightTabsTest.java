/*
 * Robolectric tests of the CCT, HSI and Effect tabs (fragments 1 to 3) of a connected
 * MainActivity. Each test runs with the wall light 00:03 made the control device in setUp. Helpers
 * switch tabs, tap a view, send a down/up touch pair at a point, and reach a child inside a
 * RecyclerView row, each followed by an idle. Assertions read the wall light's fields (mode,
 * kelvin, intensity, hue, saturation, program, scene, offset, flash time) and the log's LED
 * entries. The last test edits presets, rebuilds the screen after dropping preference caches, and
 * expects the edits back.
 */
package com.oblezo.bluelight.ui;

import static com.oblezo.bluelight.LightsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.oblezo.bluelight.LightsHost;
import com.oblezo.bluelight.R;
import com.oblezo.bluelight.activity.CameraViewActivity;
import com.oblezo.bluelight.activity.MainActivity;
import com.oblezo.bluelight.util.Constant;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.meshlight.StandInLights;
import standin.meshlight.StandInLights.Light;

/** The CCT, HSI and Effect tabs drive the light picked on the Mesh tab (here the wall light). */
@RunWith(RobolectricTestRunner.class)
public class LightTabsTest {
    private ActivityController<MainActivity> controller;
    private Light wall;

    @Before
    public void setUp() {
        LightsHost.install(RuntimeEnvironment.getApplication());
        controller = LightsHost.connectedMain();
        FragmentMesh mesh = (FragmentMesh) fragment(0);
        // Index 2 in the mesh list is the wall light, so every tab's sends go to 00:03.
        mesh.refreshControlDevice(mesh.getDeviceList().get(2));
        wall = StandInLights.light("00:03");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Fragment fragment(int index) {
        return controller.get().getSupportFragmentManager().getFragments().get(index);
    }

    /** Shows the tab and returns its view. */
    private View tab(int tabId, int index) {
        controller.get().findViewById(tabId).performClick();
        idle(200);
        // The index follows the fragment manager's order: 0 mesh, 1 CCT, 2 HSI, 3 Effect.
        return fragment(index).requireView();
    }

    private static void tap(View view) {
        view.performClick();
        idle(200);
    }

    private static void touch(View view, float x, float y) {
        // Down and up share one point, 50 ms apart, so the pair acts as a tap at (x, y) on a bar
        // or on the colour ring.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    private static View item(View root, int recycler, int index, int child) {
        return ((RecyclerView) root.findViewById(recycler)).getChildAt(index).findViewById(child);
    }

    /** The tab's LED button switches the light and then shows its new state. */
    private void toggleLed(View tab) {
        View led = tab.findViewById(R.id.btn_led_on);
        // The expected state is the opposite of what the button shows now. After the tap, the
        // light, the log entry and the button's selected state must all agree with it.
        boolean on = !led.isSelected();
        tap(led);
        idle(200);
        assertEquals(on, wall.ledOn);
        assertTrue(StandInLights.log().contains("00:03 LED " + (on ? "on" : "off")));
        assertEquals(on, led.isSelected());
    }

    @Test
    public void cctPresetsArrowsOffsetAndItsSwitch() {
        View cct = tab(R.id.light_tab_cct, 1);
        // CCT preset row 2 sets 4500 K. One tap on the right arrow adds 100 to reach 4600, and
        // brightness row 2 sets 75.
        tap(item(cct, R.id.rv_cct, 2, R.id.btn_item));
        assertEquals("CCT", wall.mode);
        assertEquals(4500, wall.kelvin);
        tap(cct.findViewById(R.id.seek_cct_right));
        assertEquals(4600, wall.kelvin);
        tap(item(cct, R.id.rv_light, 2, R.id.btn_item));
        assertEquals(75, wall.intensity);

        // The G offset icon selects channel 2. A touch at the middle of its bar must give an
        // offset between 30 and 70, which leaves the bar's exact scale open.
        tap(cct.findViewById(R.id.iv_offset_g));
        View bar = cct.findViewById(R.id.skb_offset_g);
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(2, wall.offsetChannel);
        assertTrue(wall.offset > 30 && wall.offset < 70);

        // The colour offset button toggles offsetOn on each press.
        tap(cct.findViewById(R.id.btn_color_offset));
        assertTrue(wall.offsetOn);
        tap(cct.findViewById(R.id.btn_color_offset));
        assertFalse(wall.offsetOn);
    }

    @Test
    public void hsiPresetsHueRingSaturationAndCameraColour() {
        View hsi = tab(R.id.light_tab_hsl, 2);
        // HSI preset row 2 switches the light to HSI mode with hue 120.
        tap(item(hsi, R.id.rv_int, 2, R.id.view_color));
        assertEquals("HSI", wall.mode);
        assertEquals(120, wall.hue);

        View ring = hsi.findViewById(R.id.color_picker);
        // A touch 5 px above the bottom centre of the ring must read as hue 90.
        touch(ring, ring.getWidth() / 2f, ring.getHeight() - 5f);
        assertEquals(90, wall.hue);
        tap(hsi.findViewById(R.id.seek_sat_left));
        assertEquals(99, wall.saturation);

        tap(hsi.findViewById(R.id.btn_take_photo));
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(CameraViewActivity.class.getName(), camera.getComponent().getClassName());
        // A result with code 3 and a blue "color" extra must reach the light as hue 240.
        shadowOf(controller.get()).receiveResult(camera, 3, new Intent().putExtra("color", Color.rgb(0, 0, 255)));
        idle(200);
        assertEquals(240, wall.hue);
        toggleLed(hsi);
    }

    @Test
    public void effectProgramsIntensityScenesAndStrobeTime() {
        View effect = tab(R.id.light_tab_effect, 3);
        // program 1 (the header comes first): hue on, then intensity goes to that program
        tap(item(effect, R.id.rv_effect, 2, R.id.btn_effect_shi));
        assertEquals("PROGRAM", wall.mode);
        assertEquals(1, wall.program);
        assertEquals(60, wall.hue);
        // The intensity arrow keeps the light on program 1 and steps intensity to 99.
        tap(effect.findViewById(R.id.seek_int_left));
        assertEquals(1, wall.program);
        assertEquals(99, wall.intensity);
        // The program's CCT button sets 4000 K and hue 0. The program state, including cctState 1,
        // is saved as JSON under KEY_EFFECT_JOSN.
        tap(item(effect, R.id.rv_effect, 2, R.id.btn_effect_cct));
        assertEquals(4000, wall.kelvin);
        assertEquals(0, wall.hue);
        assertTrue(SPUtils.getInstance().getString(Constant.KEY_EFFECT_JOSN).contains("\"cctState\":1"));

        // Flash button B selects scene 1 with sub-scene 2.
        tap(effect.findViewById(R.id.btn_flash_b));
        assertEquals("SCENE", wall.mode);
        assertEquals(1, wall.scene);
        assertEquals(2, wall.sceneSub);

        // A long press opens the strobe time dialog. A touch at a quarter of its bar must give a
        // flashTime between 10 and 40.
        effect.findViewById(R.id.btn_light_c).performLongClick();
        idle(100);
        Dialog strobe = ShadowDialog.getLatestDialog();
        View bar = strobe.findViewById(R.id.skb_cct);
        touch(bar, bar.getWidth() / 4f, bar.getHeight() / 2f);
        tap(strobe.findViewById(R.id.btn_confirm));
        assertTrue(wall.flashTime > 10 && wall.flashTime < 40);
        toggleLed(effect);
    }

    @Test
    public void aProgramsColourDotTakesItsLayoutSize() {
        View dot = item(tab(R.id.light_tab_effect, 3), R.id.rv_effect, 2, R.id.btn_color);
        // The dot's measured width must equal the width set in its layout parameters.
        assertEquals(dot.getLayoutParams().width, dot.getWidth());
    }

    /** Long-presses a cell, taps the dialog's arrow and confirms. */
    private static void edit(View cell, int arrow) {
        cell.performLongClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(arrow));
        tap(dialog.findViewById(R.id.btn_confirm));
    }

    /** Long-presses a cell, touches the dialog's bar or ring at these parts of its size, confirms. */
    private static String editByTouch(View cell, int target, float x, float y) {
        cell.performLongClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(target);
        // x and y are fractions of the view's size, so 0.5 and 0.98 mean the bottom centre.
        touch(view, view.getWidth() * x, view.getHeight() * y);
        tap(dialog.findViewById(R.id.btn_confirm));
        return text(cell);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void editedPresetsAndProgramsSurviveARestart() {
        View cct = tab(R.id.light_tab_cct, 1);
        // Each row-0 preset gets one arrow step. After the restart, CCT must read 3300K and
        // brightness 26%.
        edit(item(cct, R.id.rv_cct, 0, R.id.btn_item), R.id.seek_cct_right);
        edit(item(cct, R.id.rv_light, 0, R.id.btn_item), R.id.seek_cct_right);
        View hsi = tab(R.id.light_tab_hsl, 2);
        edit(item(hsi, R.id.rv_int, 0, R.id.view_color), R.id.seek_sat_left);
        View effect = tab(R.id.light_tab_effect, 3);
        String programHue = editByTouch(item(effect, R.id.rv_effect, 2, R.id.btn_effect_shi),
                R.id.color_picker, 0.5f, 0.98f);
        // A touch near the bottom centre of the ring gives hue 90, the same as the direct ring
        // touch on the HSI tab.
        assertEquals("90", programHue);
        String programCct = editByTouch(item(effect, R.id.rv_effect, 2, R.id.btn_effect_cct),
                R.id.skb_cct, 0.75f, 0.5f);
        // The program's CCT text must move away from its 4000K default; its exact value is
        // compared after the restart.
        assertFalse(programCct.equals("4000K"));
        edit(item(effect, R.id.rv_effect, 2, R.id.btn_effect_time), R.id.seek_cct_right);

        // a new start: a fresh main screen, and the preferences read again from their file
        controller.pause().stop().destroy();
        // Dropping the caches makes the preferences load again from storage, so only edits that
        // were saved can come back.
        LightsHost.dropPreferenceCaches();
        controller = LightsHost.connectedMain();
        FragmentMesh mesh = (FragmentMesh) fragment(0);
        // The new screen has no control device, so the wall light is picked again.
        mesh.refreshControlDevice(mesh.getDeviceList().get(2));

        cct = tab(R.id.light_tab_cct, 1);
        assertEquals("3300K", text(item(cct, R.id.rv_cct, 0, R.id.btn_item)));
        assertEquals("26%", text(item(cct, R.id.rv_light, 0, R.id.btn_item)));
        hsi = tab(R.id.light_tab_hsl, 2);
        // The edited HSI preset is checked by applying it: one left step on saturation must come
        // back as 99.
        tap(item(hsi, R.id.rv_int, 0, R.id.view_color));
        assertEquals(99, wall.saturation);
        effect = tab(R.id.light_tab_effect, 3);
        assertEquals(programHue, text(item(effect, R.id.rv_effect, 2, R.id.btn_effect_shi)));
        assertEquals(programCct, text(item(effect, R.id.rv_effect, 2, R.id.btn_effect_cct)));
        // One right-arrow step on the program's time cell must read "1.1" after the restart.
        assertEquals("1.1", text(item(effect, R.id.rv_effect, 2, R.id.btn_effect_time)));
    }
}
