/*
 * Decodes an H.264 stream with an Android MediaCodec and renders the frames directly to a Surface.
 * The constructor creates the decoder and builds its input format. A caller then calls prepare
 * with a surface, calls startCodec, and feeds encoded frames through onFrame. onFrame queues each
 * frame into an input buffer, then releases every ready output buffer to the surface. pauseCodec
 * and stopCodec stop the codec, and stopCodec also releases it. An optional H264DecoderListener is
 * told when the codec reports a format change.
 */
package com.velmetec.videotrans.ui.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaCodec视频硬解码工具类
 */
public class MediaCodecUtil {
    public interface OnDecoderCallback {
        void onFrame(byte[] buf,
                     int offset,
                     int length);
    }
    public interface H264DecoderListener {

        void ondecode(byte[] buf, MediaCodec.BufferInfo bufferInfo);

        void onVideoFormat(MediaFormat outputFormat);
    }
    public final String Tag = "MediaCodecUtil";
    private H264DecoderListener h264DecoderListener;
    private MediaCodec mCodec;
    private SurfaceHolder holder;
    private MediaFormat mFormat;
    private int mWidth;
    private int mHeight;
    private OnDecoderCallback onDecodeCallback;

    private final String MIME_TYPE = "video/avc"; // H.264/AVC
    private final int TIME_INTERNAL = 5;

    private long mCount = 0;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Non-positive dimensions fall back to 1920x1080. The loop returns only once the decoder is
     * created; each IOException is logged and the attempt repeated.
     */
    public MediaCodecUtil(int w, int h, byte[] sps, byte[] pps, OnDecoderCallback onDecodeCallback) {
        LogUtils.e("MediaCodecUtil =====dbg=====,MediaCodecUtil():width=" + w + ",height=" + h);
        mWidth = w;
        mHeight = h;
        if (w <= 0) {
            mWidth = 1920;
        }
        if (h <= 0) {
            mHeight = 1080;
        }
        this.onDecodeCallback = onDecodeCallback;

        // 创建解码器
        while (true) {
            try {
                mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                MediaCodecInfo codecInfo = mCodec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);

                codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                mFormat = new MediaFormat();
                mFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
                mFormat.setInteger(MediaFormat.KEY_WIDTH, mWidth);
                mFormat.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
                // Input buffers are sized at one byte per pixel, so 1920x1080 gives 2,073,600
                // bytes.
                mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,  mWidth * mHeight);
                mFormat.setByteBuffer("", ByteBuffer.wrap(sps));
                mFormat.setByteBuffer("", ByteBuffer.wrap(pps));

                //实时优先级
                mFormat.setInteger(MediaFormat.KEY_PRIORITY, 0x00);
                // Returns without configuring, because configure needs a surface and happens in
                // prepare.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogUtils.d(Tag, "MediaCodecUtil dealloc!");
    }

    /**
     * 写数据给解码器，经过处理后渲染到surface上
     * @param data
     * @param offset
     * @param length
     */
    public void onFrame(byte[] data,
                        int offset,
                        int length) {
        // Draining follows each queued frame; a frame whose output is not ready within the short
        // dequeue timeout is rendered during a later call.
        if (putDataToInputBuffer(data, offset, length)) {
            renderOutputBuffer();
        }
    }

    /**
     * Stops without releasing, which leaves the codec unconfigured, so prepare must run again
     * before startCodec.
     */
    public void pauseCodec() {
        if (mCodec != null) {
            mCodec.stop();
        }
    }
    /**
     * Must follow construction and precede startCodec. With a null surface nothing is configured
     * and false is returned.
     */
    public boolean prepare(Surface surface) {
        if (surface != null) {
            mCodec.configure(mFormat,surface, null/* crypto */, 0);
            return true;
        }
        return false;
    }
    /**
     * Copies one encoded frame into a free codec input buffer and queues it, returning whether a
     * buffer was obtained.
     */
    boolean putDataToInputBuffer(byte[] data,
                                 int offset,
                                 int length) {
        startTime = System.nanoTime();
        {
            // Blocks until an input buffer is free.
            int index = mCodec.dequeueInputBuffer(-1);
            if (index >= 0) {
                ByteBuffer inputBuffer = mCodec.getInputBuffer(index);
                inputBuffer.clear();
                inputBuffer.put(data, offset, length);//解码数据

                // Presentation times are a frame counter times 5 rather than clock time: frame 0
                // gets 0 and frame 3 gets 15 microseconds.
                mCodec.queueInputBuffer(index, 0, length, mCount * TIME_INTERNAL, 0);
                mCount++;
                endTime = System.nanoTime();

                return true;
            }
            return false;
        }
    }

    long startTime, endTime;//解码耗时
    /**
     * Kept as a field so the do-while condition can read the last dequeue result.
     */
    int dequeueOutputBuffer;
    /**
     * Releases each output buffer that becomes ready within 10 microseconds, stopping at the first
     * negative code such as "try again later" or a format change.
     */
    void renderOutputBuffer() {

        do {
            {
                //timeoutUs = -1表示，无限等待outputBuffer变成可用再返回其下标值
                //timeoutUs = 0表示，直接返回最近的一个下标，当不存在可用的buffer时，则返回INFO_TRY_AGAIN_LATER
                //timeoutUs > 0 表示，则等待指定时间,时间到了的时候仍然没有可用的buffer时，则返回INFO_TRY_AGAIN_LATER
                //其中INFO_TRY_AGAIN_LATER的值等于-1
                dequeueOutputBuffer = mCodec.dequeueOutputBuffer(bufferInfo, 10);
                if (dequeueOutputBuffer >= 0) {
                    boolean doRender = true;
                    // Passing true sends the frame to the configured surface, so the decoded
                    // pixels are never copied into Java memory.
                    mCodec.releaseOutputBuffer(dequeueOutputBuffer, doRender);
                } else if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    LogUtils.e("============ MediaCodecUtil renderOutputBuffer()===mFormat:" + mFormat);
                    if (h264DecoderListener != null) {
                        // Passes the input format built in the constructor, not the codec's new
                        // output format.
                        h264DecoderListener.onVideoFormat(mFormat);
                    }
                }
            }
        } while (dequeueOutputBuffer >= 0);

    }


    /**
     * Requires a successful prepare first; after stopCodec mCodec is null and this does nothing.
     */
    public void startCodec() {
        if (mCodec != null) {
            mCodec.start();
        }
    }

    /**
     * Nulls mCodec even when stop or release throws, so later pauseCodec and startCodec calls skip
     * the codec.
     */
    public void stopCodec() {
        try {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        } catch (Exception e) {
            e.printStackTrace();
            mCodec = null;
        }
    }

    /**
     * Returns the input format built in the constructor.
     */
    public MediaFormat getMediaformat() {
        return mFormat;
    }

    public void setH264DecoderListener(H264DecoderListener h264DecoderListener) {
        this.h264DecoderListener = h264DecoderListener;
    }

}
