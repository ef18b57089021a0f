/*
 * Robolectric tests of the controller screen linked to the slider from SliderStandin. Each test
 * clears saved preferences, installs the slider, opens the screen with its name and address, and
 * waits a second for the link. It then drives keys, the mode carousel and the settings panel.
 * Results are checked in the frames the slider recorded, counted from a mark taken before the
 * actions, in toasts and views, and in values saved through SPUtils. press holds a key for a
 * second so a move frame and its release frame both arrive. The After method destroys any screen
 * still open.
 */
package com.dranoren.btcontroller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.dranoren.btcontroller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.slider.SliderPeripheral;
import standin.slider.SliderStandin;

@RunWith(RobolectricTestRunner.class)
public class BTControlActivityTest {
    /**
     * Powers the slider on and off; slider records the frames sent and the A, B and run state.
     */
    private SliderStandin standin;
    private SliderPeripheral slider;
    private ActivityController<BTControlActivity> controller;
    /**
     * The screen under test; one test replaces it with a screen opened on another device.
     */
    private BTControlActivity activity;

    @Before
    public void openControllerOnTheSlider() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved settings persist across tests, so they are cleared before the screen reads them.
        SPUtils.getInstance().clear();
        standin = SliderStandin.install(app);
        slider = standin.slider();
        Intent intent = new Intent(app, BTControlActivity.class)
                .putExtra(BTControlActivity.EXTRAS_DEVICE_NAME, SliderPeripheral.NAME)
                .putExtra(BTControlActivity.EXTRAS_DEVICE_ADDRESS, SliderStandin.ADDRESS);
        // setup runs create, start and resume, so the screen starts connecting to the address at
        // once.
        controller = Robolectric.buildActivity(BTControlActivity.class, intent).setup();
        activity = controller.get();
        // One second lets the link and service discovery finish; the screen's first frame, "MOVE
        // x=0 y=0", is already recorded when a test begins.
        idle(1000);
    }

    @After
    public void leave() {
        // Screens a test has already destroyed are skipped so their lifecycle isn't run a second
        // time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper for this long, in steps of the given size (see SliderStandin). */
    private void idle(long ms, long step) {
        // Runs full steps and a shorter last one, so idle(2500, 1000) advances 1000, 1000 then 500
        // ms and never runs past the length; large steps keep the long battery waits cheap.
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
        }
    }

    /**
     * The usual 50 ms step, fine enough for the half-second delays the screen uses.
     */
    private void idle(long ms) {
        idle(ms, 50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void touch(int id, int action) {
        // Down and up are dispatched straight to the view at (0, 0), with the current uptime as
        // both down and event time, so touch listeners see a hold begin and end.
        long now = SystemClock.uptimeMillis();
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** Holds a key down for a second, then lets it go. */
    private void press(int id) {
        touch(id, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(id, MotionEvent.ACTION_UP);
        idle(500);
    }

    private List<String> framesSince(int mark) {
        // Frames recorded before the mark are dropped, so the list holds only what was sent after
        // it.
        List<String> frames = slider.getFrames();
        return frames.subList(mark, frames.size());
    }

    private String toast() {
        // The latest toast only; earlier ones can't be seen through this helper.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Free slide: A a step to the right, B a step to the left, each confirmed with OK. */
    private void setPointsAB() {
        // Opens settings, arms point A, moves right for a second and confirms; the 600 ms waits
        // let each SET frame reach the slider before the next step.
        click(R.id.ib_setting);
        click(R.id.setting_ll_holder_a);
        press(R.id.ib_right);
        click(R.id.bt_ok);
        idle(600);
        click(R.id.setting_ll_holder_b);
        press(R.id.ib_left);
        click(R.id.bt_ok);
        idle(600);
    }

    @Test
    public void linkUpShowsItAndLinkLostClearsTheSettings() {
        // The link-up toast and solid icon show once connected, and the only frame so far is the
        // zeroing move.
        assertEquals(activity.getString(R.string.bt_connect_success), toast());
        assertEquals(View.VISIBLE, visibility(R.id.iv_bt_icon));
        assertEquals(View.GONE, visibility(R.id.iv_bt_icon_anim));
        assertEquals(Arrays.asList("MOVE x=0 y=0"), slider.getFrames());

        setPointsAB();
        assertTrue(slider.isASet() && slider.isBSet());
        // Losing power drops the link; 100 ms is enough for the failure toast and the swap to the
        // animated icon.
        standin.powerOff();
        idle(100);
        assertEquals(activity.getString(R.string.bt_connect_failure), toast());
        assertEquals(View.GONE, visibility(R.id.iv_bt_icon));
        assertEquals(View.VISIBLE, visibility(R.id.iv_bt_icon_anim));

        // Even with a work time saved, start asks for settings again, since the A and B set before
        // the loss no longer count.
        SPUtils.getInstance().put(BTControlActivity.SLIDE_WORK_TIME_MIN, 1);
        click(R.id.ib_start);
        assertEquals(activity.getString(R.string.please_setting_params), toast());
    }

    @Test
    public void aDeviceWithoutTheSlidersServiceShowsTheFailure() {
        // Ends the screen linked to the slider so a second one can open on another device.
        controller.pause().stop().destroy();
        // An address other than the slider's, whose GATT connection is answered by the interceptor
        // below.
        String address = "C8:FD:19:4A:3B:02";
        BluetoothDevice device = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        // a device with a battery service only
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            // Posted to the main looper, so the service and the connection arrive on a later
            // looper turn, after the screen's connect call has returned.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(address);
        }));
        // Only the address extra is passed; this screen opens without a name.
        controller = Robolectric.buildActivity(BTControlActivity.class, new Intent(RuntimeEnvironment.getApplication(), BTControlActivity.class)
                .putExtra(BTControlActivity.EXTRAS_DEVICE_ADDRESS, address)).setup();
        activity = controller.get();
        idle(1000);
        // showedToast searches every toast shown, so later toasts cannot hide the failure.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.bt_services_discovered_failure)));
    }

    @Test
    public void arrowsMoveWhileHeldAtTheSlidersSpeeds() {
        // Frames counted before the presses, so the first zeroing move stays out of the
        // comparison.
        int mark = slider.getFrames().size();
        press(R.id.ib_up);
        press(R.id.ib_down);
        press(R.id.ib_left);
        press(R.id.ib_right);
        // Each press sends a move while held and a zero move on release; up and down move 352 on
        // y, left and right 88 on x, with up and left negative.
        assertEquals(Arrays.asList("MOVE x=0 y=-352", "MOVE x=0 y=0", "MOVE x=0 y=352", "MOVE x=0 y=0",
                "MOVE x=-88 y=0", "MOVE x=0 y=0", "MOVE x=88 y=0", "MOVE x=0 y=0"), framesSince(mark));

        // Two clicks on the horizontal speed bar and one on the vertical one raise the shown
        // speeds to 90 and 353, and the horizontal bar's progress of 2 is saved.
        click(R.id.seek_h);
        click(R.id.seek_h);
        click(R.id.seek_v);
        assertEquals("90", text(R.id.tv_seek_h));
        assertEquals("353", text(R.id.tv_seek_v));
        assertEquals(2, SPUtils.getInstance().getInt(BTControlActivity.DISCRETE_SLIDER_PROGRESS_H));

        // The rotate key turns the key pad by 45 degrees, after which every key moves both axes at
        // the new speeds: up gives x=-90 y=-353, and right gives x=90 y=-353.
        click(R.id.bt_controller_rotate);
        assertEquals(45f, activity.findViewById(R.id.rl_controller_rotate).getRotation(), 0f);
        mark = slider.getFrames().size();
        press(R.id.ib_up);
        press(R.id.ib_down);
        press(R.id.ib_left);
        press(R.id.ib_right);
        assertEquals(Arrays.asList("MOVE x=-90 y=-353", "MOVE x=0 y=0", "MOVE x=90 y=353", "MOVE x=0 y=0",
                "MOVE x=-90 y=353", "MOVE x=0 y=0", "MOVE x=90 y=-353", "MOVE x=0 y=0"), framesSince(mark));
    }

    /** Robolectric's SoundPool, keeping the last pool that loaded a sound so a test can see what it played. */
    @Implements(SoundPool.class)
    public static class ShadowLoadingSoundPool extends ShadowSoundPool {
        /**
         * Static so the test can reach the pool the screen created; Robolectric makes a new shadow
         * for each pool.
         */
        static ShadowSoundPool loaded;

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            // Keeps this shadow on each load, so the last pool that loaded a sound is the one
            // checked.
            loaded = this;
            return super.load(context, resId, priority);
        }
    }

    @Test
    @Config(shadows = ShadowLoadingSoundPool.class)
    public void cameraTakesAPhotoWithTheShutterSound() {
        int mark = slider.getFrames().size();
        // One camera tap sends a single PHOTO frame within 500 ms and plays the raw camera sound.
        click(R.id.ib_camera);
        idle(500);
        assertEquals(Arrays.asList("PHOTO"), framesSince(mark));
        assertTrue(ShadowLoadingSoundPool.loaded.wasResourcePlayed(R.raw.camera));
    }

    @Test
    public void carouselPicksTheModeWhoseSettingsShow() {
        // Values for two modes are saved before the pages change; the third page shows 2s because
        // nothing is saved for it.
        SPUtils.getInstance().put(BTControlActivity.PAN_INTERVAL, 5);
        SPUtils.getInstance().put(BTControlActivity.SLIDE_INTERVAL, 3);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Changing pages only updates the shown interval and sends no frame, so the slider still
        // holds just the first move.
        pager.setCurrentItem(0);
        assertEquals("5s", text(R.id.setting_params_bottom_tv));
        pager.setCurrentItem(2);
        assertEquals("2s", text(R.id.setting_params_bottom_tv));
        pager.setCurrentItem(1);
        assertEquals("3s", text(R.id.setting_params_bottom_tv));
        assertEquals(slider.getFrames().size(), 1);
    }

    @Test
    public void settingWheelsSaveEachValueForTheMode() {
        // Each wheel click steps its value by one from 0 and saves it at once under the slide
        // mode's keys.
        click(R.id.ib_setting);
        assertEquals(View.VISIBLE, visibility(R.id.layout_setting));
        SPUtils sp = SPUtils.getInstance();
        click(R.id.setting_params_lv1);
        click(R.id.setting_params_lv2);
        assertEquals(1, sp.getInt(BTControlActivity.SLIDE_WORK_TIME_MIN));
        assertEquals(1, sp.getInt(BTControlActivity.SLIDE_WORK_TIME_S));

        // The mode list moves on to the next parameter: the top line shows the work time as
        // "1m1s", the units become seconds, and the second wheel hides because an interval needs
        // only one.
        click(R.id.setting_mode_list);
        assertEquals("1m1s", text(R.id.setting_params_top_tv));
        assertEquals("s", text(R.id.setting_params_units1));
        assertEquals(View.INVISIBLE, visibility(R.id.setting_params_layout2));
        // The interval goes from 2, the value a start sends when nothing is saved, to 3.
        click(R.id.setting_params_lv1);
        assertEquals(3, sp.getInt(BTControlActivity.SLIDE_INTERVAL));

        click(R.id.setting_mode_list);
        assertEquals("3s", text(R.id.setting_params_top_tv));
        // Repeat toggles: one click turns it on as 1, and the next sets it back to 0.
        click(R.id.setting_params_lv1);
        assertEquals(1, sp.getInt(BTControlActivity.SLIDE_REPEAT));
        click(R.id.setting_params_lv1);
        assertEquals(0, sp.getInt(BTControlActivity.SLIDE_REPEAT));

        // Only the slide mode's keys are written; the pan and target keys stay absent.
        assertFalse(sp.contains(BTControlActivity.PAN_WORK_TIME_MIN));
        assertFalse(sp.contains(BTControlActivity.TARGET_INTERVAL));
    }

    @Test
    public void pointsAAndBAreSetWithTheArrowsAndOk() {
        click(R.id.ib_setting);
        int mark = slider.getFrames().size();
        // Arming A shows the start prompt, a highlight and red text, and labels the key OK;
        // tapping A again only asks for OK.
        click(R.id.setting_ll_holder_a);
        assertEquals(activity.getString(R.string.please_setting_holder_a_start), toast());
        assertEquals(View.VISIBLE, visibility(R.id.setting_text_holder_a_bg));
        assertEquals(activity.getColor(R.color.common_color_red), ((TextView) activity.findViewById(R.id.setting_text_holder_a)).getCurrentTextColor());
        assertEquals("OK", ((Button) activity.findViewById(R.id.bt_ok)).getText().toString());
        click(R.id.setting_ll_holder_a);
        assertEquals(activity.getString(R.string.please_click_ok), toast());
        // Up is pressed too but moves nothing in free slide, leaving a lone zero move before the
        // right move.
        press(R.id.ib_up);
        press(R.id.ib_right);
        // OK confirms A: the stop prompt shows at once, the text turns white, and SET_A reaches
        // the slider within 600 ms.
        click(R.id.bt_ok);
        assertEquals(activity.getString(R.string.please_setting_holder_a_stop), toast());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.setting_text_holder_a)).getCurrentTextColor());
        idle(600);
        assertTrue(slider.isASet());

        click(R.id.setting_ll_holder_b);
        press(R.id.ib_left);
        click(R.id.bt_ok);
        assertEquals(activity.getString(R.string.please_setting_holder_b_stop), toast());
        idle(600);
        assertTrue(slider.isBSet());
        // up and down do nothing in free slide
        assertEquals(Arrays.asList("MOVE x=0 y=0", "MOVE x=88 y=0", "MOVE x=0 y=0", "SET_A",
                "MOVE x=0 y=0", "MOVE x=-88 y=0", "MOVE x=0 y=0", "SET_B"), framesSince(mark));
    }

    @Test
    public void startRunsTheCountdownAndStopStopsTheSlider() {
        setPointsAB();
        // With no work time saved, start refuses and asks for one.
        click(R.id.ib_start);
        assertEquals(activity.getString(R.string.please_setting_worktime), toast());

        // Five seconds saved gives "0m5s"; interval 2 and repeat 0 are what the screen sends when
        // nothing else is saved.
        SPUtils.getInstance().put(BTControlActivity.SLIDE_WORK_TIME_S, 5);
        int mark = slider.getFrames().size();
        click(R.id.ib_start);
        idle(600);
        assertEquals(Arrays.asList("START slide 0m5s interval=2 repeat=0"), framesSince(mark));
        assertTrue(slider.isRunning());
        // A running slide swaps the settings panel for the active panel named FREE SLIDE and shows
        // the stop key.
        assertEquals(View.VISIBLE, visibility(R.id.layout_active_mode));
        assertEquals(View.GONE, visibility(R.id.layout_setting));
        assertEquals("FREE SLIDE", text(R.id.active_mode_tv_name));
        assertEquals(View.VISIBLE, visibility(R.id.ib_stop));
        // Two more seconds show 0m2s on the panel and one photo.
        idle(2000);
        assertEquals("0m2s", text(R.id.active_mode_tv_worktime));
        assertEquals(activity.getString(R.string.photos) + 1, text(R.id.active_mode_tv_photos));

        // Stop sends STOP, ends the run and brings back the start key.
        click(R.id.ib_stop);
        idle(600);
        assertEquals("STOP", slider.getFrames().get(slider.getFrames().size() - 1));
        assertFalse(slider.isRunning());
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
        assertEquals(View.VISIBLE, visibility(R.id.ib_start));

        // a stop within 500 ms of the start still follows the start
        mark = slider.getFrames().size();
        // Start and stop in the same looper turn: both frames still arrive, with the start first.
        click(R.id.ib_start);
        click(R.id.ib_stop);
        idle(600);
        assertEquals(Arrays.asList("START slide 0m5s interval=2 repeat=0", "STOP"), framesSince(mark));

        // an interval of 0 takes no photos, and the run ends by itself
        SPUtils.getInstance().put(BTControlActivity.SLIDE_INTERVAL, 0);
        // With interval 0 the photo count stays 0; after 1500 ms the panel reads 0m1s, and within
        // five more seconds the 5 s run ends by itself.
        click(R.id.ib_start);
        idle(1500);
        assertEquals("0m1s", text(R.id.active_mode_tv_worktime));
        assertEquals(activity.getString(R.string.photos) + 0, text(R.id.active_mode_tv_photos));
        idle(5000);
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
        assertFalse(slider.isRunning());

        // auto pan needs its own angle pair: the slide's pair starts no run there
        SPUtils.getInstance().put(BTControlActivity.PAN_WORK_TIME_S, 5);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        mark = slider.getFrames().size();
        // On the pan page, the A and B points set for the slide don't count: start asks for angles
        // A and B, opens no panel and sends nothing.
        click(R.id.ib_start);
        idle(1500);
        assertEquals(activity.getString(R.string.please_setting_angle_ab), toast());
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
        assertEquals(0, framesSince(mark).size());
    }

    @Test
    public void batteryAndRunStateComeFromTheSlider() {
        setPointsAB();
        // One minute with repeat 1, which the START frame sends as "1m0s" and repeat=200.
        SPUtils.getInstance().put(BTControlActivity.SLIDE_WORK_TIME_MIN, 1);
        SPUtils.getInstance().put(BTControlActivity.SLIDE_REPEAT, 1);
        click(R.id.ib_start);
        idle(1600);
        assertEquals("START slide 1m0s interval=2 repeat=200", slider.getFrames().get(slider.getFrames().size() - 1));
        ImageView battery = activity.findViewById(R.id.iv_battery);
        // The battery icon starts at level 4.
        assertEquals(R.mipmap.battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Steps of 1000 ms keep the 11-minute wait to 660 looper steps; by then the icon shows
        // level 2 and the run is still going.
        idle(Duration.ofMinutes(11).toMillis(), 1000);
        assertEquals(R.mipmap.battery_2, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(R.id.layout_active_mode));

        // the battery goes flat, the slider ends the run and says so
        idle(Duration.ofMinutes(10).toMillis(), 1000);
        // After ten more minutes the slider has ended the run itself: the icon shows level 0, the
        // active panel closes and the start key returns.
        assertFalse(slider.isRunning());
        assertEquals(R.mipmap.battery_0, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
        assertEquals(View.VISIBLE, visibility(R.id.ib_start));
        // Two more seconds confirm that the panel stays closed.
        idle(2000);
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
    }

    @Test
    public void backClosesThePanelsThenLeavesAndStopsTheSlider() {
        // Back first closes the settings panel, after which the arrows move the slider again.
        click(R.id.ib_setting);
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.layout_setting));
        int mark = slider.getFrames().size();
        press(R.id.ib_up);
        assertEquals(Arrays.asList("MOVE x=0 y=-352", "MOVE x=0 y=0"), framesSince(mark));

        setPointsAB();
        SPUtils.getInstance().put(BTControlActivity.SLIDE_WORK_TIME_MIN, 1);
        click(R.id.ib_start);
        idle(1600);
        assertTrue(slider.isRunning());
        // With a run going, the first back closes the active panel and the second finishes the
        // screen; destroying it sends STOP.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.layout_active_mode));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("STOP", slider.getFrames().get(slider.getFrames().size() - 1));
        assertFalse(slider.isRunning());
        // the countdown ends with the screen
        String worktime = text(R.id.active_mode_tv_worktime);
        // Once the screen is gone, the countdown text stays the same for two more seconds.
        idle(2000);
        assertEquals(worktime, text(R.id.active_mode_tv_worktime));
    }
}
