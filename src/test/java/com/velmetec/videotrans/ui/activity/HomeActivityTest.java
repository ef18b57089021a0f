/*
 * Robolectric tests of HomeActivity against the Device and DeviceOnWifi helpers. setUp starts
 * DeviceOnWifi, and tearDown closes the screen the way Back does and then stops Device. Each test
 * builds the screen with start, opens the menu with tapPicture and presses views with click,
 * reading private fields and methods by reflection where no view shows the state. GL and real
 * codecs do not run under Robolectric, so tests call the renderer's GL callbacks themselves and
 * register shadow AVC and AAC codecs. Where the device's side is checked, they capture System.out
 * and search the lines printed there.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static standin.device.DeviceOnWifi.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.oblezo.bluelight.LightsHost;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.gles.SurfaceRender;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.Util;
import com.velmetec.videotrans.ui.view.BaseLineView;
import com.velmetec.videotrans.ui.view.VerticalSeekBar;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.ArrayList;
import java.util.Collections;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The home screen's panels and favourites with the stand-in device at the Wi-Fi gateway. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Set by start and read by tearDown; a test that never calls start leaves it null, and
     * tearDown then skips the screen.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test begins with DeviceOnWifi started; tearDown's Device.stop ends it.
        DeviceOnWifi.startFree();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // leaves as Back does, closing the links to the device
            controller.get().finishAll();
            controller.pause().stop().destroy();
        }
        Device.stop();
    }

    private HomeActivity start() {
        // setup runs create, start and resume; the 100 ms idle lets work queued on the main looper
        // during start-up run before a test looks at the screen.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(100);
        return controller.get();
    }

    private static void idle(long ms) {
        // Advances Robolectric's paused main-looper clock and runs every message due in that span;
        // it does not sleep the real thread, which is why some tests add Thread.sleep for work on
        // other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    /** A tap on the picture shows (or hides) the menu, the favourites and the camera keys. */
    private static void tapPicture(HomeActivity home) {
        View picture = home.findViewById(R.id.cameraPreview_surfaceView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at (10, 10) with no move between them read as a tap, not a drag.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
            picture.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(10);
    }

    private static SurfaceRender renderer(HomeActivity home) throws Exception {
        // The renderer is a private field of HomeActivity, so tests read it by reflection;
        // renaming the field breaks every test that uses this.
        Field field = HomeActivity.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (SurfaceRender) field.get(home);
    }

    private static void click(View root, int id) {
        View view = root.findViewById(id);
        // performClick returns true only when a click listener ran, so this also checks the view
        // is wired; the 10 ms idle lets queued UI changes apply.
        assertTrue(view.performClick());
        idle(10);
    }

    @Test
    public void favouritesOpenTheirSectionAndSurviveARestart() throws Exception {
        HomeActivity home = start();
        View window = home.getWindow().getDecorView();
        tapPicture(home);
        // With no favourites yet, the bar shows its empty mark.
        assertEquals(View.VISIBLE, home.findViewById(R.id.root_favorite).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_fav_empty).getVisibility());
        click(window, R.id.favorite_grey);
        click(window, R.id.favorite_zebra);
        assertEquals(View.GONE, home.findViewById(R.id.iv_fav_empty).getVisibility());
        // Each favourite icon takes the tag of the box checked, in the order checked: grey then
        // zebra give "2" and "6", and the third slot stays GONE.
        assertEquals("2", home.findViewById(R.id.iv_fav_1).getTag());
        assertEquals("6", home.findViewById(R.id.iv_fav_2).getTag());
        assertEquals(View.GONE, home.findViewById(R.id.iv_fav_3).getVisibility());

        // the grey shortcut opens its section; its toggle sets the renderer and both panels
        View sub = home.findViewById(R.id.root_subSetting);
        click(window, R.id.iv_fav_1);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertNotNull(sub.findViewById(R.id.sub_setting_grey));
        click(sub, R.id.tg_grey);
        // Filter 1 is grey, and the same toggle in the main settings panel is checked too, so both
        // panels show one state.
        assertEquals(1, renderer(home).getNewFilter());
        assertTrue(((ToggleButton) home.findViewById(R.id.root_setting).findViewById(R.id.tg_grey)).isChecked());
        // A second tap on the same shortcut closes the section again.
        click(window, R.id.iv_fav_1);
        assertEquals(View.GONE, sub.getVisibility());

        // a sixth favourite is refused
        click(window, R.id.favorite_camera);
        click(window, R.id.favorite_rgb);
        click(window, R.id.favorite_sub_line);
        CheckBox sixth = home.findViewById(R.id.favorite_focus);
        sixth.performClick();
        idle(10);
        // The sixth box is unchecked again and a dialog fragment gives the limit message; the
        // newest fragment is taken as that dialog.
        assertFalse(sixth.isChecked());
        java.util.List<androidx.fragment.app.Fragment> shown = home.getSupportFragmentManager().getFragments();
        View dialog = shown.get(shown.size() - 1).getView();
        assertEquals(home.getString(R.string.fav_limited), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());

        // the guide-line shortcut opens the grid
        click(window, R.id.iv_fav_5);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertNotNull(sub.findViewById(R.id.rv_subLine));

        // After a destroy and a fresh start, the five checked boxes and their icon order come back
        // and the refused box stays off, so favourites outlive the activity.
        controller.pause().stop().destroy();
        home = start();
        tapPicture(home);
        assertTrue(((CheckBox) home.findViewById(R.id.favorite_grey)).isChecked());
        assertTrue(((CheckBox) home.findViewById(R.id.favorite_sub_line)).isChecked());
        assertFalse(((CheckBox) home.findViewById(R.id.favorite_focus)).isChecked());
        // Camera, RGB and guide lines follow grey and zebra as "1", "3" and "15", in the order
        // they were added.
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
        // Zebra is filter 8 and grey is filter 1; turning grey on unchecks zebra, so only one
        // filter is on.
        assertEquals(8, renderer.getNewFilter());
        click(panel, R.id.tg_grey);
        assertEquals(1, renderer.getNewFilter());
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_zebra)).isChecked());

        // GL doesn't run here: the test plays the GL thread, which reads back a black picture
        renderer.onSurfaceCreated(null, null);
        // The pixel count asserted below comes from the renderer's OFF_SCREEN size, not from this
        // 640 × 360 surface.
        renderer.onSurfaceChanged(null, 640, 360);
        idle(10);
        click(home.getWindow().getDecorView(), R.id.rb_bright);
        // Opening the brightness histogram clears the picture filter to 0 and unchecks grey.
        assertEquals(0, renderer.getNewFilter());
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_grey)).isChecked());
        LineChart chart = home.findViewById(R.id.line_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Lets 250 ms of main-looper time pass before drawing the frame that the chart then
        // reflects.
        idle(250);
        renderer.onDrawFrame(null);
        LineDataSet set = (LineDataSet) chart.getLineData().getDataSets().get(0);
        // The chart has 26 points. A black picture puts every pixel in point 0, asserted as the
        // off-screen pixel count times 10000 / 19000, and leaves the last point at 0.
        assertEquals(26, set.getValues().size());
        int pixels = SurfaceRender.OFF_SCREEN_WIDTH * SurfaceRender.OFF_SCREEN_HEIGHT;
        assertEquals(pixels * 10000f / 19000f, set.getValues().get(0).getY(), 0.01f);
        assertEquals(0f, set.getValues().get(25).getY(), 0f);

        // a drag moves the chart with the finger; a double tap doubles its size
        float x = chart.getX();
        float y = chart.getY();
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 40, 60, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 40, 60, 0));
        // Down at (10, 10) and up at (40, 60) move the chart by the finger's travel: 30 right and
        // 50 down.
        assertEquals(x + 30, chart.getX(), 0f);
        assertEquals(y + 50, chart.getY(), 0f);
        // Two taps 100 ms apart at the same spot form a double tap; after 300 ms of looper time
        // the chart's scale is 2.
        for (int i = 0; i < 2; i++) {
            chart.dispatchTouchEvent(MotionEvent.obtain(t + 300 + i * 100, t + 300 + i * 100, MotionEvent.ACTION_DOWN, 40, 60, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t + 300 + i * 100, t + 350 + i * 100, MotionEvent.ACTION_UP, 40, 60, 0));
        }
        idle(300);
        assertEquals(2f, chart.getScaleX(), 0f);
    }

    @Test
    public void soundPopUpSetsThePhoneVolumeAndTheDeviceMute() throws Exception {
        HomeActivity home = start();
        tapPicture(home);
        click(home.getWindow().getDecorView(), R.id.rb_voice);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // Laying the popup's content out by hand gives the seek bar a size, so the touch below
        // lands on it.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());

        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        VerticalSeekBar bar = content.findViewById(R.id.seek_vol);
        // The bar's range and position mirror the STREAM_MUSIC maximum and current volume.
        assertEquals(max, bar.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        // On this vertical bar the top edge, y = 0, is the maximum, so a single down there sets
        // the phone volume to max.
        MotionEvent top = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0);
        bar.dispatchTouchEvent(top);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the device keeps the mute it was sent and says so
        ImageView mute = content.findViewById(R.id.iv_mute);
        assertFalse(mute.isSelected());
        mute.performClick();
        // The mark turns selected some time after the click, so the test waits for it instead of
        // checking at once.
        await(mute::isSelected);
    }

    /**
     * Registers an AVC codec in MediaCodecList, for code that looks decoders up by format, and in
     * ShadowMediaCodec with 1 << 20 = 1,048,576-byte input and output buffers; the callback
     * decides what each queued input does.
     */
    private static void addAvcDecoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 180);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, codec));
    }

    /** HDMI out and in switch the no-HDMI view (2 s without video relinks), the Wi-Fi level shows, five phones give the busy dialog, Back ends all. */
    @Test
    public void theScreenFollowsHdmiTheWifiLevelAndABusyDevice() throws Exception {
        Device.setPhones(5);
        LibVideo.getInstance().startSocket(Util.getIpAddress(RuntimeEnvironment.getApplication())); // as the splash does
        await(() -> LibVideo.getInstance().isServerConnect());
        HomeActivity home = start();
        View noHdmi = home.findViewById(R.id.root_no_hdmi);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_busy) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The device log goes to System.out, so it is captured here and printed back in finally
        // whatever the outcome.
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true)); // the device's log
        try {
            Device.setHdmi(false);
            await(() -> noHdmi.getVisibility() == View.VISIBLE);
            await(() -> log.toString().contains("9300 <- hello")); // 2 s without video: the app links again
        } finally {
            System.setOut(console);
            System.out.print(log);
        }
        Device.setHdmi(true);
        await(() -> noHdmi.getVisibility() == View.GONE);
        assertEquals("-55", ((TextView) home.findViewById(R.id.tv_wifi_level)).getText().toString());
        home.onBackPressed(); // closes every screen and the link
        assertTrue(home.isFinishing());
        // Back also drops the video link, which is seen only after a while, hence the wait.
        await(() -> !LibVideo.getInstance().isServerConnect());
    }

    /**
     * Losing the network shows its dialog (once, though the screen registered again); mobile data
     * leaves it; Wi-Fi back reconnects the video link and closes it; a stopped screen hears no more.
     */
    @Test
    public void aLostNetworkShowsItsDialogUntilTheLinkIsBack() throws Exception {
        HomeActivity home = start();
        await(() -> LibVideo.getInstance().isServerConnect());
        // A pause and resume registers the network receiver again, so a second registration would
        // show up as a second toast below.
        controller.pause().resume();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Toasts are counted before and after, so any shown at start-up don't affect the check.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.tip_network_error), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        // Mobile data is a connected network but not Wi-Fi; the dialog must stay up through it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 140; i++) { // 7 s: Wi-Fi's relink would close the dialog after 6.1 s
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(dialog.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !dialog.isShowing());
        assertTrue(LibVideo.getInstance().isServerConnect());

        // After stop the receiver no longer reacts: the same broadcast shows no toast. The restart
        // brings the screen back for tearDown.
        controller.pause().stop();
        toasts = ShadowToast.shownToastCount();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(toasts, ShadowToast.shownToastCount());
        controller.restart().start().resume();
    }

    /** A packet of SPS, PPS and IDR with no SEI between: the new decoder starts with it, and the sound starts. */
    @Test
    public void aKeyFrameRightAfterThePpsStartsTheDecoderAndTheSound() throws Exception {
        List<Integer> fed = new CopyOnWriteArrayList<>(); // the type of each input's first unit
        addAvcDecoder((in, out) -> {
            // Byte 4 of the input is the header after the 00 00 00 01 start code; its low five
            // bits are the H.264 unit type, 7 for SPS.
            fed.add(in.get(in.position() + 4) & 0x1F);
            // Marking the whole input as read lets the shadow codec treat it as consumed.
            in.position(in.limit());
        });
        Device.setHdmi(false); // the device sends nothing: the test hands over the library's packet
        HomeActivity home = start();
        renderer(home).onSurfaceCreated(null, null);
        idle(10);
        byte[] packet;
        try (InputStream in = getClass().getResourceAsStream("/com/velmetec/videotrans/ui/decode/test_pattern.h264")) {
            // Only the first 1626 bytes are kept, and they are handed to onFrame in a single call.
            packet = Arrays.copyOf(in.readAllBytes(), 1626);
        }
        // onFrame is private, so it is called by reflection with the array, offset and length.
        Method onFrame = HomeActivity.class.getDeclaredMethod("onFrame", byte[].class, int.class, int.class);
        onFrame.setAccessible(true);
        onFrame.invoke(home, packet, 0, packet.length);
        await(() -> !fed.isEmpty());
        // The first input the decoder sees begins with type 7, the SPS, so nothing ahead of the
        // key frame was dropped.
        assertEquals(7, (int) fed.get(0));
        Field sound = HomeActivity.class.getDeclaredField("isPlayingSound");
        sound.setAccessible(true);
        assertTrue((Boolean) sound.get(home));
    }

    @Test
    public void recordingWritesTheReceivedPictureFromAKeyFrame() throws Exception {
        // This decoder consumes input and outputs nothing. The AAC encoder copies its input to its
        // output unchanged, so the recorded sound bytes are the raw samples it was given.
        addAvcDecoder((in, out) -> in.position(in.limit()));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        HomeActivity home = start();
        // GL doesn't run here: the test plays the GL thread, which hands the decoder its surface
        renderer(home).onSurfaceCreated(null, null);
        Field decoder = HomeActivity.class.getDeclaredField("mVideoDecode");
        decoder.setAccessible(true);
        // The field is set only some time after onSurfaceCreated, so the test waits for it; a
        // reflection error fails the test.
        await(() -> {
            try {
                return decoder.get(home) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        tapPicture(home);
        View record = home.findViewById(R.id.rb_take_video);
        click(home.getWindow().getDecorView(), R.id.rb_take_video);
        assertEquals(View.VISIBLE, home.findViewById(R.id.root_record).getVisibility());
        // 60 × (50 ms of looper time plus 50 ms of real sleep) gives about 3 s of recording on
        // both clocks.
        for (int i = 0; i < 60; i++) {
            idle(50);
            Thread.sleep(50);
        }
        // A second press stops recording: the tag goes back to "0" and the record bar hides.
        record.performClick();
        idle(10);
        assertEquals("0", record.getTag());
        assertEquals(View.GONE, home.findViewById(R.id.root_record).getVisibility());

        // Exactly one file means the recording was written to the muxer folder.
        File[] files = new File(Environment.getExternalStorageDirectory(), "muxer").listFiles();
        assertEquals(1, files.length);
        // Robolectric's MediaMuxer writes the samples one after the other: the first is the key frame
        byte[] written = Files.readAllBytes(files[0].toPath());
        assertTrue(written.length > 1000);
        // the first video sample is the key frame (the sound's samples come between)
        int at = 0;
        // Scans to the first 00 00 00 01 start code; type 5 after it is an IDR slice, so recording
        // began at a key frame.
        while (!(written[at] == 0 && written[at + 1] == 0 && written[at + 2] == 0 && written[at + 3] == 1)) {
            at++;
        }
        assertEquals(5, written[at + 4] & 0x1F);
        // the sound is written too: a stretch of the device's tone, left and right alike
        boolean tone = false;
        // Slides a 400-byte window over the file, looking for 100 four-byte frames whose first two
        // bytes equal their last two and whose second byte is nonzero somewhere, so silence
        // doesn't count.
        for (int i = 0; !tone && i + 400 <= written.length; i++) {
            boolean alike = true;
            boolean heard = false;
            for (int f = i; alike && f < i + 400; f += 4) {
                alike = written[f] == written[f + 2] && written[f + 1] == written[f + 3];
                heard |= written[f + 1] != 0;
            }
            tone = alike && heard;
        }
        assertTrue(tone);
    }

    /**
     * Robolectric's legacy graphics decode no file descriptor, which the media store's insertImage
     * hands ImageDecoder on this SDK; the phone decodes the file, so here it is read as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Sends the create-from-descriptor call to the stream path, reading the descriptor's file
         * through an 8192-byte buffer.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        }
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void photoSavesTheRenderedPictureAndNoHdmiRefusesPhotoAndRecording() throws Exception {
        HomeActivity home = start();
        View window = home.getWindow().getDecorView();
        SurfaceRender renderer = renderer(home);
        tapPicture(home);
        click(window, R.id.rb_take_pic);
        // GL doesn't run here: the test plays the GL thread, which reads the picture back
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        // One drawn frame after the photo press makes the renderer read the picture back, and a
        // JPEG appears in the folder.
        renderer.onDrawFrame(null);
        idle(10);
        File[] files = new File(Environment.getExternalStorageDirectory(), "muxer").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg") && files[0].length() > 0);
        assertEquals(home.getString(R.string.take_photo_success), LightsHost.lastToast());
        // The photo is also inserted into the media store's external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(home.getContentResolver()).getInsertStatements().get(0).getUri());

        // the menu's file list shows it as a thumbnail, in three columns upright and six lying
        click(window, R.id.rb_file);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), list.getComponent().getClassName());
        // The intent the menu started is reused to build the file list directly, first in the
        // default upright configuration.
        ActivityController<FileListActivity> upright = Robolectric.buildActivity(FileListActivity.class, list).setup();
        FileListActivity files1 = upright.get();
        RecyclerView grid = files1.findViewById(R.id.rv_file);
        // Three columns upright; after +land the same list uses six.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        ImageView thumb = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_thumb);
        // Glide keeps its request on the ImageView under its own tag id; the request's model is
        // the photo file, so the thumbnail is loaded from it.
        Object glide = thumb.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(files[0], ReflectionHelpers.getField(glide, "model"));
        // Screens built after this call are in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<FileListActivity> lying = Robolectric.buildActivity(FileListActivity.class, list).setup();
        assertEquals(6, ((GridLayoutManager) ((RecyclerView) lying.get().findViewById(R.id.rv_file)).getLayoutManager()).getSpanCount());
        upright.pause().stop().destroy();
        lying.pause().stop().destroy();

        // Without HDMI neither press produces a file: the folder still holds only the photo, and
        // the record key stays off with its bar hidden.
        Device.setHdmi(false);
        await(() -> home.findViewById(R.id.root_no_hdmi).getVisibility() == View.VISIBLE);
        click(window, R.id.rb_take_pic);
        renderer.onDrawFrame(null);
        click(window, R.id.rb_take_video);
        assertEquals(1, files[0].getParentFile().listFiles().length);
        assertEquals("0", home.findViewById(R.id.rb_take_video).getTag());
        assertEquals(View.GONE, home.findViewById(R.id.root_record).getVisibility());
    }

    @Test
    public void recordingBlinksCountsAndEndsWhenTheScreenStops() throws Exception {
        HomeActivity home = start();
        tapPicture(home);
        click(home.getWindow().getDecorView(), R.id.rb_take_video);
        View dot = home.findViewById(R.id.iv_record_state);
        TextView time = home.findViewById(R.id.tv_record_time);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // After one second of looper time the dot has blinked off and the counter reads 00:00:02;
        // another second turns it back on at 00:00:03.
        idle(1000);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals("00:00:02", time.getText().toString());
        idle(1000);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("00:00:03", time.getText().toString());

        // Stopping the screen ends the recording and releases the muxer; the restart brings the
        // screen back for tearDown.
        controller.pause().stop();
        assertEquals("0", home.findViewById(R.id.rb_take_video).getTag());
        assertEquals(View.GONE, home.findViewById(R.id.root_record).getVisibility());
        assertNull(home.mp4Muxer);
        controller.restart().start().resume();
    }

    @Test
    public void lutChosenFromTheMenuLoadsIntoTheRendererOrIsRefused() throws Exception {
        HomeActivity home = start();
        SurfaceRender renderer = renderer(home);
        File good = new File(Environment.getExternalStorageDirectory(), "good.cube");
        // A 2 × 2 × 2 cube: a header, then eight lines of three values taken from i's bits; for
        // example, i = 6 gives "0 1.0 1".
        StringBuilder cube = new StringBuilder("# test\nTITLE \"t\"\nLUT_3D_SIZE 2\n");
        for (int i = 0; i < 8; i++) {
            cube.append(i & 1).append(' ').append(i >> 1 & 1).append(".0 ").append(i >> 2).append('\n');
        }
        Files.write(good.toPath(), cube.toString().getBytes());
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.cube");
        // A lone triplet with no size line, which the screen answers with the fail message.
        Files.write(bad.toPath(), "0 0 0\n".getBytes());
        tapPicture(home);
        View lut = home.findViewById(R.id.rb_lut);
        File[] chosen = {good, bad};
        int[] told = {R.string.load_lut_success, R.string.load_lut_fail};
        for (int i = 0; i < chosen.length; i++) {
            click(home.getWindow().getDecorView(), R.id.rb_lut);
            assertTrue(lut.isSelected());
            Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Answers the chooser as if the user had picked the file, passing a file URI.
            shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen[i])));
            String text = home.getString(told[i]);
            await(() -> text.equals(LightsHost.lastToast()));
            // A good table sets the renderer's pre-filter to PRE_FILTER_LUT and selects the
            // button; a refused table leaves both off.
            int mode = i == 0 ? SurfaceRender.PRE_FILTER_LUT : 0;
            assertEquals(mode, (int) ReflectionHelpers.getField(renderer, "preFilterMode"));
            assertEquals(i == 0, lut.isSelected());
            if (i == 0) { // off
                // Pressing the selected LUT button turns the table off again before the bad file
                // is tried.
                click(home.getWindow().getDecorView(), R.id.rb_lut);
                assertEquals(0, (int) ReflectionHelpers.getField(renderer, "preFilterMode"));
            }
        }
    }

    @Test
    public void guideLineGridSetsTheLinesOverThePicture() throws Exception {
        HomeActivity home = start();
        SurfaceRender renderer = renderer(home);
        tapPicture(home);
        click(home.getWindow().getDecorView(), R.id.rb_line);
        RecyclerView grid = home.findViewById(R.id.rv_subLine);
        BaseLineView lines = home.findViewById(R.id.view_sub_line);
        BaseLineView.BASE_LINE_TYPE[] types = BaseLineView.BASE_LINE_TYPE.values();
        // Cells are clicked from last to first, so the final check reads the first type; layout is
        // redone before each click so a holder exists for that position.
        for (int i = types.length - 1; i >= 0; i--) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 900, 900);
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(types[i], ReflectionHelpers.getField(lines, "currentType"));
        }
        assertEquals(View.VISIBLE, lines.getVisibility());

        // GL doesn't run here: the test plays the GL thread, which places a 16:9 picture in a wide view
        renderer.onSurfaceChanged(null, 1000, 360);
        renderer.updateFrameSize(320, 180);
        // The guide-line view takes its size and offset from this call.
        home.onFrameAvailable(null);
        assertEquals(640, (int) ReflectionHelpers.getField(lines, "viewWidth"));
        assertEquals(360, (int) ReflectionHelpers.getField(lines, "viewHeight"));
        assertEquals(180, (int) ReflectionHelpers.getField(lines, "viewOffsetX"));
    }

    @Test
    public void settingsPictureAidsSetTheRenderer() throws Exception {
        HomeActivity home = start();
        SurfaceRender renderer = renderer(home);
        View panel = home.findViewById(R.id.root_setting);
        click(home.getWindow().getDecorView(), R.id.rb_setting);
        // a filter's colour counts only while that filter is on; one filter at a time
        click(panel, R.id.tv_rgb_r);
        // R is already remembered as index 1 while the colour filter is off. Once the RGB toggle
        // is on, B sets index 2 and the filter becomes FILTER_SINGLE_COLOR.
        assertEquals(1, renderer.getSingleColorIndex());
        click(panel, R.id.tg_rgb);
        click(panel, R.id.tv_rgb_b);
        assertEquals(SurfaceRender.FILTER_SINGLE_COLOR, renderer.getNewFilter());
        assertEquals(2, renderer.getSingleColorIndex());
        // For focus, W is colour 3 and a rate of 100 gives a threshold of 0.5; turning focus on
        // unchecks the RGB toggle.
        click(panel, R.id.tg_focus);
        click(panel, R.id.tv_focus_w);
        ((SeekBar) panel.findViewById(R.id.seek_focus_rate)).setProgress(100);
        assertEquals(SurfaceRender.FILTER_FOCUS, renderer.getNewFilter());
        assertEquals(3, renderer.getFocusColorIndex());
        assertEquals(0.5f, renderer.getThreshold(), 0.001f);
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_rgb)).isChecked());
        click(panel, R.id.tg_pseudo_color);
        assertEquals(SurfaceRender.FILTER_PSEUDO_COLOR, renderer.getNewFilter());
        // Zebra at rate 0 gives exposure 1.5; a second zebra press leaves FILTER_NONE.
        click(panel, R.id.tg_zebra);
        ((SeekBar) panel.findViewById(R.id.seek_zebra_rate)).setProgress(0);
        assertEquals(SurfaceRender.FILTER_ZEBRA, renderer.getNewFilter());
        assertEquals(1.5f, renderer.getExposure(), 0.001f);
        assertFalse(((ToggleButton) panel.findViewById(R.id.tg_pseudo_color)).isChecked());
        click(panel, R.id.tg_zebra);
        assertEquals(SurfaceRender.FILTER_NONE, renderer.getNewFilter());

        // marks: a size or ratio counts only while its mark is on
        click(panel, R.id.tg_center_mark);
        assertTrue(renderer.isNeedDrawCross());
        // Before the safe mark is on, picking 85 leaves the index at 0; once it is on, the same
        // pick sets 4.
        click(panel, R.id.tv_safe_mark_85);
        assertEquals(0, renderer.getSafeMarkIndex());
        click(panel, R.id.tg_safe_mark);
        click(panel, R.id.tv_safe_mark_85);
        assertTrue(renderer.isNeedDrawSafeRect());
        assertEquals(4, renderer.getSafeMarkIndex());
        click(panel, R.id.tg_ratio_mark);
        click(panel, R.id.tv_ratio_mark_4_3);
        assertTrue(renderer.isNeedDrawShadow());
        assertEquals(6, renderer.getRatioMarkIndex());
        ((SeekBar) panel.findViewById(R.id.seek_scale)).setProgress(2);
        // The 4:3 ratio is index 6, and scale progress 2 is index 2.
        assertEquals(2, renderer.getPreviewScaleIndex());
        // Full range sets the renderer's open range; the other colour button clears it.
        click(panel, R.id.rb_color_full);
        assertTrue(renderer.isOpenRange());
        click(panel, R.id.rb_color_cideo);
        assertFalse(renderer.isOpenRange());
        View lines = home.findViewById(R.id.view_sub_line);
        // This toggle shows and hides the same lines view that the grid sets.
        click(panel, R.id.tg_sub_line);
        assertEquals(View.VISIBLE, lines.getVisibility());
        click(panel, R.id.tg_sub_line);
        assertEquals(View.GONE, lines.getVisibility());
    }

    @Test
    public void cameraKeysSendTheirActionsAndZoomRepeatsWhileHeld() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The device log is captured from the start so the test can wait for the logo request made
        // at start-up.
        System.setOut(new PrintStream(log, true));
        try {
            HomeActivity home = start();
            await(() -> log.toString().contains("<- GET_CAMERA_LOGO"));
            tapPicture(home);
            assertEquals(View.VISIBLE, home.findViewById(R.id.root_camera).getVisibility());
            int[] keys = {R.id.btn_camera_take_pic, R.id.btn_camera_take_video, R.id.btn_camera_focus_up,
                    R.id.btn_camera_focus_down, R.id.btn_camera_preview};
            for (int key : keys) {
                // Each click sends one command, in this order, as the list from received below
                // shows; the video key also stays selected.
                click(home.getWindow().getDecorView(), key);
            }
            assertTrue(home.findViewById(R.id.btn_camera_take_video).isSelected());
            await(() -> log.toString().contains("<- CAMERA_PREVIEW"));
            assertEquals(Arrays.asList("CAMERA_ACTION PHOTO", "CAMERA_ACTION RECORD", "CAMERA_ACTION ZOOM_IN",
                    "CAMERA_ACTION ZOOM_OUT", "CAMERA_PREVIEW"), received(log));

            View zoom = home.findViewById(R.id.btn_camera_focus_down);
            // Holding zoom-out repeats its command: the test waits for at least four repeats
            // beyond the five clicked commands, then releases.
            zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            await(() -> received(log).size() >= 9);
            zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            // After release, half a second on both clocks lets any repeat already sent arrive.
            // Every entry after the first five must be ZOOM_OUT, and a further half second must
            // add nothing.
            idle(500);
            Thread.sleep(500);
            List<String> sent = received(log);
            assertEquals(Collections.nCopies(sent.size() - 5, "CAMERA_ACTION ZOOM_OUT"), sent.subList(5, sent.size()));
            idle(500);
            Thread.sleep(500);
            assertEquals(sent, received(log));
        } finally {
            System.setOut(console);
            System.out.print(log);
        }
    }

    /** The camera commands the device logged, in order (those of a tap on the picture left out). */
    private static List<String> received(ByteArrayOutputStream log) {
        // Keeps lines containing "9100 <- CAMERA_", drops those with FOCUS_, and returns the text
        // after "<- ", such as "CAMERA_ACTION ZOOM_OUT".
        List<String> sent = new ArrayList<>();
        for (String line : log.toString().split("\n")) {
            if (line.contains("9100 <- CAMERA_") && !line.contains("FOCUS_")) {
                sent.add(line.substring(line.indexOf("<- ") + 3).trim());
            }
        }
        return sent;
    }
}
