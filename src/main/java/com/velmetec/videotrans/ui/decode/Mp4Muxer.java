/*
 * Sets a fixed call order. startMuxer runs first; then the video thread calls writeH264Data, the
 * audio thread calls addMuxerPcmData, and the encoder's thread calls back into addAudioTrack and
 * writeAudio. stop comes last. Muxer state is guarded by this object's lock, and mStopped ends
 * every path. SPS and PPS bytes feed SpsSize, which turns them into the track format, and
 * startIfReady starts the muxer once every expected track exists.
 */
package com.velmetec.videotrans.ui.decode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the received H.264 stream, and the live sound as AAC, into an MP4 file.
 * <p>
 * writeH264Data takes Annex-B data with 4-byte start codes: a single SPS or PPS, or a whole
 * frame. The video track is added once an SPS and a PPS are known, taken from the decoder's
 * csd-0 / csd-1 or from the data; the first frame written is a key frame. With live sound the
 * PCM goes through AACEncoder and the muxer starts once the encoder tells its format. Frames and
 * sound before the start are dropped. Timestamps are System.nanoTime() / 1000, as AACEncoder's.
 */
public class Mp4Muxer {
    private static final String TAG = "Mp4Muxer";
    private static final String MIME_TYPE = "video/avc";

    private final String mPath;
    private final MediaCodecUtil mDecoder;
    private final int mAudioSampleRate;
    private final int mVideoFrameRate;
    private final boolean mHasAudio;

    private MediaMuxer mMuxer;
    private AACEncoder mAacEncoder;
    private byte[] mSps;
    private byte[] mPps;
    /**
     * The value -1 means not added yet; MediaMuxer.addTrack returns an index of 0 or more.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    /**
     * MediaMuxer takes tracks only before start and samples only after it, so this flag gates
     * both.
     */
    private boolean mStarted;
    /**
     * Stays true once set, so the non-key frames after the first key frame get written.
     */
    private boolean mGotKeyFrame;
    /**
     * Set when the file could not be opened or when stop runs; each write path checks it first and
     * returns.
     */
    private boolean mStopped;
    /**
     * Reused for each video sample; writeH264Data holds the lock, so only one call fills it at a
     * time.
     */
    private final MediaCodec.BufferInfo mVideoInfo = new MediaCodec.BufferInfo();

    public Mp4Muxer(String path, MediaCodecUtil decoder, int audioSampleRate, int videoFrameRate, boolean hasLiveAudio) {
        mPath = path;
        mDecoder = decoder;
        mAudioSampleRate = audioSampleRate;
        mVideoFrameRate = videoFrameRate;
        mHasAudio = hasLiveAudio;
    }

    public synchronized void startMuxer() {
        try {
            mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            LogUtils.e(TAG, "startMuxer: " + e);
            mStopped = true;
            return;
        }
        // When the decoder already knows its csd-0 and csd-1, the video track can be added on the
        // first frame instead of waiting for SPS and PPS in the stream.
        if (mDecoder != null && mDecoder.getMediaformat() != null) {
            mSps = csd(mDecoder.getMediaformat(), "csd-0");
            mPps = csd(mDecoder.getMediaformat(), "csd-1");
        }
        if (mHasAudio) {
            mAacEncoder = new AACEncoder(mAudioSampleRate);
            // The encoder's own thread calls these, so the audio track and audio samples go
            // through synchronized methods.
            mAacEncoder.setAudioEnncoderListener(new AACEncoder.AudioEnncoderListener() {
                @Override
                public void getAudioBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
                    writeAudio(outputBuffer, bufferInfo);
                }

                @Override
                public void onAudioFormat(MediaFormat outputFormat) {
                    addAudioTrack(outputFormat);
                }
            });
            try {
                mAacEncoder.prepare();
            } catch (IOException e) {
                // The recording goes on without sound.
                LogUtils.e(TAG, "startMuxer, no AAC encoder: " + e);
                // With no encoder, startIfReady no longer waits for an audio track, and
                // addMuxerPcmData drops the PCM.
                mAacEncoder = null;
            }
        }
    }

    private static byte[] csd(MediaFormat format, String key) {
        if (!format.containsKey(key) || format.getByteBuffer(key) == null) {
            return null;
        }
        // duplicate gives a separate position over the same bytes, so rewind and get leave the
        // format's own buffer as it was.
        ByteBuffer buffer = format.getByteBuffer(key).duplicate();
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /**
     * 16-bit PCM of the live sound, from the audio thread.
     */
    public void addMuxerPcmData(byte[] pcm) {
        // This method takes no lock; it reads the field once and hands the PCM straight to the
        // encoder, so it never waits on video writes.
        AACEncoder encoder = mAacEncoder;
        if (encoder != null && !mStopped) {
            encoder.encodeData(pcm);
        }
    }

    public synchronized void writeH264Data(byte[] buf, int offset, int length) {
        // Byte offset+4 is the NAL header after the 4-byte start code, so at least 5 bytes are
        // needed.
        if (mStopped || mMuxer == null || length <= 4) {
            return;
        }
        // The low 5 bits of the header give the type. For example, 0x67 gives 7 (SPS), 0x68 gives
        // 8 (PPS) and 0x65 gives 5 (IDR).
        int type = buf[offset + 4] & 0x1F;
        if (type == 7 || type == 8) {
            // The NAL is copied with its start code, and that copy later becomes csd-0 or csd-1. A
            // newer one replaces the stored one only until the track has been added.
            byte[] nal = new byte[length];
            System.arraycopy(buf, offset, nal, 0, length);
            if (type == 7) {
                mSps = nal;
            } else {
                mPps = nal;
            }
            return;
        }
        // Retried on every frame until both parameter sets are known and SpsSize can read the SPS.
        if (mVideoTrack < 0) {
            addVideoTrack();
        }
        if (!mStarted) {
            return;
        }
        boolean keyFrame = hasNal(buf, offset, length, 5);
        // Frames before the first IDR are dropped, since playback could not decode them.
        if (!mGotKeyFrame && !keyFrame) {
            return;
        }
        mGotKeyFrame = true;
        // The time is nanoTime in microseconds, the same clock AACEncoder uses, so audio and video
        // line up.
        mVideoInfo.set(0, length, System.nanoTime() / 1000, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        // slice makes the frame start at position 0, which matches BufferInfo's offset of 0.
        mMuxer.writeSampleData(mVideoTrack, ByteBuffer.wrap(buf, offset, length).slice(), mVideoInfo);
    }

    /**
     * True when a NAL unit of this type starts anywhere in the data.
     */
    private static boolean hasNal(byte[] buf, int offset, int length, int type) {
        // This matches 00 00 01 followed by the header, which also finds the tail of a 00 00 00 01
        // start code. For example, 00 00 00 01 65 matches at i = offset + 1.
        for (int i = offset; i + 4 < offset + length; i++) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (buf[i + 3] & 0x1F) == type) {
                return true;
            }
        }
        return false;
    }

    private void addVideoTrack() {
        if (mSps == null || mPps == null) {
            return;
        }
        // An unreadable SPS is dropped, so the track waits for a new SPS from the stream.
        int[] size = SpsSize.read(mSps);
        if (size == null) {
            LogUtils.e(TAG, "addVideoTrack: unreadable SPS");
            mSps = null;
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, size[0], size[1]);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(mSps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(mPps));
        // The frame rate is left out when it is not positive.
        if (mVideoFrameRate > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoFrameRate);
        }
        mVideoTrack = mMuxer.addTrack(format);
        startIfReady();
    }

    private synchronized void addAudioTrack(MediaFormat format) {
        // Once the muxer has started it cannot take a new track, so a late audio format is
        // ignored.
        if (mStopped || mAudioTrack >= 0 || mStarted) {
            return;
        }
        mAudioTrack = mMuxer.addTrack(format);
        startIfReady();
    }

    private void startIfReady() {
        // If the encoder never reports its format, the muxer never starts, and video keeps being
        // dropped.
        if (mVideoTrack >= 0 && (mAacEncoder == null || mAudioTrack >= 0)) {
            mMuxer.start();
            mStarted = true;
        }
    }

    private synchronized void writeAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Codec-config buffers are skipped because the AAC setup already travels in the track
        // format from onAudioFormat.
        if (mStopped || !mStarted || mAudioTrack < 0 || info.size <= 0
                || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        // Restricts the buffer to the [offset, offset + size) range that the encoder reported.
        data.position(info.offset);
        data.limit(info.offset + info.size);
        mMuxer.writeSampleData(mAudioTrack, data, info);
    }

    /**
     * Ends the file. A recording that never got its key frame leaves no playable file.
     */
    public void stop() {
        AACEncoder encoder = mAacEncoder;
        if (encoder != null) {
            encoder.stop();
            // Wakes the encoder's thread, which waits for PCM, so that it sees the stop and ends.
            encoder.encodeData(new byte[0]);
        }
        synchronized (this) {
            // A second stop returns here and does nothing.
            if (mStopped) {
                return;
            }
            mStopped = true;
            if (mMuxer == null) {
                return;
            }
            try {
                // MediaMuxer.stop is only valid after start; a muxer that never started is only
                // released.
                if (mStarted) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "stop: " + e);
            }
            mMuxer.release();
            // With mMuxer null and mStopped set, any later write returns early.
            mMuxer = null;
        }
    }

    /**
     * Reads the picture size from an SPS (with or without its start code).
     */
    static class SpsSize {
        /**
         * rbsp holds the SPS payload with emulation bytes removed; bit is the read cursor into it,
         * advanced by every u call.
         */
        private final byte[] rbsp;
        private int bit;

        private SpsSize(byte[] rbsp) {
            this.rbsp = rbsp;
        }

        /**
         * Starts reading after the start code and the NAL header byte. With 00 00 00 01 67 …, the
         * match is at index 1, so reading starts at 5, the profile byte. If no start code is
         * found, it starts at 1, skipping the header byte.
         */
        static int[] read(byte[] sps) {
            int start = 0;
            while (start + 3 < sps.length && !(sps[start] == 0 && sps[start + 1] == 0 && sps[start + 2] == 1)) {
                start++;
            }
            start = start + 3 < sps.length ? start + 4 : 1;
            // The RBSP drops the 03 of each 00 00 03.
            byte[] rbsp = new byte[sps.length];
            int n = 0;
            int zeros = 0;
            for (int i = start; i < sps.length; i++) {
                // For example, 00 00 03 01 becomes 00 00 01, and counting restarts after the
                // dropped 03.
                if (zeros >= 2 && sps[i] == 3) {
                    zeros = 0;
                    continue;
                }
                zeros = sps[i] == 0 ? zeros + 1 : 0;
                rbsp[n++] = sps[i];
            }
            try {
                // A truncated SPS makes the bit reader run past the array, and that case is
                // reported as null.
                return new SpsSize(rbsp).size();
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Reads bits MSB first. For example, with rbsp[0] = 0xA0 (1010 0000), u(3) returns binary
         * 101, which is 5.
         */
        private int u(int bits) {
            int v = 0;
            for (int i = 0; i < bits; i++) {
                v = (v << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            return v;
        }

        /**
         * Exp-Golomb: count the leading zeros, then read that many more bits. For 00111, zeros = 2
         * and u(2) = 3, so the result is 3 + 3 = 6.
         */
        private int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                zeros++;
            }
            return (1 << zeros) - 1 + u(zeros);
        }

        private int se() {
            int v = ue();
            // Maps 1 to 1, 2 to -1, 3 to 2 and 4 to -2.
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }

        private int[] size() {
            int profile = u(8);
            u(16); // constraint flags, level
            ue(); // seq_parameter_set_id
            int chromaFormat = 1;
            boolean separatePlanes = false;
            // Only these profile ids carry the chroma format, bit depths and scaling-matrix
            // fields, which are read or skipped to reach the size fields.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                chromaFormat = ue();
                if (chromaFormat == 3) {
                    separatePlanes = u(1) == 1;
                }
                ue(); // bit depth luma
                ue(); // bit depth chroma
                u(1); // qpprime_y_zero_transform_bypass
                if (u(1) == 1) {
                    // There are 8 or 12 list flags; lists 0 to 5 are 4x4 (16 values) and the rest
                    // are 8x8 (64 values).
                    for (int i = 0; i < (chromaFormat == 3 ? 12 : 8); i++) {
                        if (u(1) == 1) {
                            skipScalingList(i < 6 ? 16 : 64);
                        }
                    }
                }
            }
            ue(); // log2_max_frame_num
            int pocType = ue();
            if (pocType == 0) {
                ue();
            } else if (pocType == 1) {
                u(1);
                se();
                se();
                int cycle = ue();
                for (int i = 0; i < cycle; i++) {
                    se();
                }
            }
            ue(); // max_num_ref_frames
            u(1); // gaps_in_frame_num_allowed
            int widthMbs = ue() + 1;
            int heightMapUnits = ue() + 1;
            int frameMbsOnly = u(1);
            if (frameMbsOnly == 0) {
                u(1);
            }
            u(1); // direct_8x8_inference
            int width = widthMbs * 16;
            // When frameMbsOnly is 0, each map unit is a field pair, so the height doubles. For
            // 1080p: 120 macroblocks give 1920, and 68 units give 1088.
            int height = (2 - frameMbsOnly) * heightMapUnits * 16;
            if (u(1) == 1) {
                int left = ue(), right = ue(), top = ue(), bottom = ue();
                int array = separatePlanes ? 0 : chromaFormat;
                // Crop units depend on chroma format. For 4:2:0 (1), cropY is 2, so a bottom crop
                // of 4 turns 1088 into 1080.
                int cropX = array == 0 ? 1 : (array == 3 ? 1 : 2);
                int cropY = (array == 0 ? 1 : (array == 1 ? 2 : 1)) * (2 - frameMbsOnly);
                width -= cropX * (left + right);
                height -= cropY * (top + bottom);
            }
            // A size of zero or less counts as unreadable.
            return width > 0 && height > 0 ? new int[]{width, height} : null;
        }

        private void skipScalingList(int count) {
            int last = 8, next = 8;
            for (int j = 0; j < count; j++) {
                if (next != 0) {
                    // Once next becomes 0, no more deltas are read, and the remaining entries
                    // reuse last.
                    next = (last + se() + 256) % 256;
                }
                last = next == 0 ? last : next;
            }
        }
    }
}
