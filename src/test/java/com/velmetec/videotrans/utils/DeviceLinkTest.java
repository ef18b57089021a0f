/*
 * Runs LibVideo's link to the device that DeviceOnWifi starts before each test and stops
 * afterwards, collecting what the listener receives: video units, sound bytes and HDMI changes.
 * One test checks the order of the first video units and the HDMI callbacks as Device.setHdmi
 * toggles. The other starts the link twice and counts the threads that deliver sound. LibVideo is
 * a singleton, so each test clears its listener and closes the socket before ending.
 */
package com.velmetec.videotrans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.device.DeviceOnWifi.await;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.Device;
import standin.device.DeviceOnWifi;

/** The app's links to the stand-in device at the shadowed Wi-Fi gateway (127.0.0.2 when free). */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DeviceOnWifi.startFree();
    }

    @After
    public void tearDown() {
        Device.stop();
    }

    @Test
    public void videoLinkHandsOnKeyFrameFirstThenFramesSoundAndHdmiChanges() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        AtomicInteger sound = new AtomicInteger();
        List<String> hdmi = new CopyOnWriteArrayList<>();
        LibVideo video = LibVideo.getInstance();
        video.setListener(new LibVideo.VideoListener() {
            @Override
            public void getVideoData(byte[] bytes, int what, int size) {
                // Only the first size bytes hold the unit, and copying them keeps the stored frame
                // intact if the array is written again.
                frames.add(Arrays.copyOf(bytes, size));
            }

            @Override
            public void getVoiceData(byte[] bytes) {
                sound.addAndGet(bytes.length);
            }

            @Override
            public void hdmiOut() {
                hdmi.add("out");
            }

            @Override
            public void hdmiIn() {
                hdmi.add("in");
            }
        });
        video.initVideoData();
        video.startSocket(Util.getIpAddress(context));
        // The wait needs a connection, at least three video units and some sound before any order
        // is checked.
        await(() -> video.isServerConnect() && frames.size() >= 3 && sound.get() > 0);
        assertEquals(1, video.getConnectDeviceCount());
        // the key frame's unit first (it holds the IDR), then P slices
        assertEquals(7, frames.get(0)[4] & 0x1F);
        // ISO-8859-1 maps each byte to one char, so the search finds a start code followed by
        // header byte 0x65, an IDR slice.
        assertTrue(new String(frames.get(0), StandardCharsets.ISO_8859_1).contains("\0\0\0\1\u0065"));
        // The next unit has type 1, a slice that is not IDR.
        assertEquals(1, frames.get(1)[4] & 0x1F);

        Device.setHdmi(false);
        // Both the callback and LibVideo's own HDMI flag must change before the opposite state is
        // set.
        await(() -> hdmi.contains("out") && !video.isHDMIConnect());
        Device.setHdmi(true);
        await(() -> hdmi.contains("in") && video.isHDMIConnect());
        // The listener is cleared first so that no callback reaches this test's lists while the
        // socket closes.
        video.setListener(null);
        video.closeSocket(0);
        assertFalse(video.isServerConnect());
    }

    @Test
    public void aSecondStartKeepsOneSoundLoop() throws Exception {
        // A concurrent set is used because sound arrives on LibVideo's threads, not the test
        // thread.
        Set<Thread> soundThreads = ConcurrentHashMap.newKeySet();
        AtomicInteger sound = new AtomicInteger();
        LibVideo video = LibVideo.getInstance();
        video.setListener(new LibVideo.VideoListener() {
            @Override
            public void getVideoData(byte[] bytes, int what, int size) {
            }

            @Override
            public void getVoiceData(byte[] bytes) {
                soundThreads.add(Thread.currentThread());
                sound.addAndGet(bytes.length);
            }

            @Override
            public void hdmiOut() {
            }

            @Override
            public void hdmiIn() {
            }
        });
        // the splash, opened once more from the start screen, starts the link again
        for (int i = 0; i < 2; i++) {
            video.initVideoData();
            video.startSocket(Util.getIpAddress(context));
        }
        // Collecting a second of sound gives a duplicate loop time to deliver at least once.
        await(() -> sound.get() > 48000 * 4); // a second of sound
        video.setListener(null);
        video.closeSocket(0);
        // A single delivering thread shows the second start did not add a second sound loop.
        assertEquals(1, soundThreads.size());
    }
}
