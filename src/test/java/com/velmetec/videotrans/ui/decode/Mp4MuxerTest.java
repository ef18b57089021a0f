package com.velmetec.videotrans.ui.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceOnWifi;

@RunWith(RobolectricTestRunner.class)
public class Mp4MuxerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The NAL units of the test stream (160x90, key frame every 5 frames), each with its 4-byte start code. */
    private static List<byte[]> nals() throws Exception {
        byte[] data;
        try (InputStream in = Mp4MuxerTest.class.getResourceAsStream("test_pattern.h264")) {
            data = in.readAllBytes();
        }
        List<byte[]> nals = new ArrayList<>();
        int start = 0;
        for (int i = 4; i <= data.length; i++) {
            if (i == data.length || (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0 && data[i + 3] == 1)) {
                byte[] nal = new byte[i - start];
                System.arraycopy(data, start, nal, 0, nal.length);
                nals.add(nal);
                start = i;
            }
        }
        return nals;
    }

    /**
     * Robolectric's MediaMuxer writes each sample's bytes to the file as they come, so the file
     * shows which samples the muxer took and in what order.
     */
    @Test
    public void recordingStartsAtAKeyFrameAndKeepsTheSound() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, o) -> o.put(in)));
        File out = new File(folder.getRoot(), "rec.mp4");
        Mp4Muxer muxer = new Mp4Muxer(out.getPath(), null, 48000, 10, true);
        muxer.startMuxer();
        byte[] pcm = new byte[1920];
        muxer.addMuxerPcmData(pcm);
        // the encoder's thread hands over the sound's format
        DeviceOnWifi.await(() -> (int) ReflectionHelpers.getField(muxer, "mAudioTrack") >= 0);

        List<byte[]> nals = nals();
        // a P frame from before the recording's first parameter sets is not written
        byte[] lateFrame = nals.get(nals.size() - 1);
        muxer.writeH264Data(lateFrame, 0, lateFrame.length);
        int videoBytes = 0;
        for (byte[] nal : nals) {
            muxer.writeH264Data(nal, 0, nal.length);
            int type = nal[4] & 0x1F;
            if (type == 1 || type == 5) {
                videoBytes += nal.length;
            }
        }
        for (int i = 0; i < 5; i++) {
            muxer.addMuxerPcmData(pcm);
        }
        int video = videoBytes;
        DeviceOnWifi.await(() -> out.length() >= video + 5 * pcm.length);
        muxer.stop();

        byte[] written = Files.readAllBytes(out.toPath());
        byte[] keyFrame = nals.get(2);
        assertEquals(5, keyFrame[4] & 0x1F);
        byte[] head = new byte[keyFrame.length];
        System.arraycopy(written, 0, head, 0, head.length);
        assertArrayEquals(keyFrame, head);
        int soundBytes = written.length - videoBytes;
        // the encoder hands on each block one call late, so the block from before the start may follow
        assertTrue(soundBytes == 5 * pcm.length || soundBytes == 6 * pcm.length);
    }
}
