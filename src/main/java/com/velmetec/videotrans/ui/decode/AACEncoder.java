/*
 * Encodes raw 16-bit PCM into AAC LC with an Android MediaCodec encoder. Callers run prepare once
 * to configure and start the codec and a background EncodeThread, then pass PCM chunks to
 * encodeData, which only queues them. The thread takes each chunk in order, feeds it to the codec
 * and drains every ready output buffer to the AudioEnncoderListener, reporting the output format
 * when the codec announces it. stop clears the shared isRunning flag, then stops and releases the
 * codec.
 */
package com.velmetec.videotrans.ui.decode;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * AAC硬编码器
 */
public class AACEncoder {
    private MediaCodec mAudioCodec;
    private String TAG = getClass().getSimpleName();
    public int AUDIO_CHANNELS = 2; //默认双声道
    public int AUDIO_SAMPLE_RATE ;//默认48000
    public int AUDIO_BITRATE = 128 * 1000;
    /**
     * Set in the constructor and passed to the codec as its maximum input size.
     */
    public int AUDIO_PCM_SIZE ;
    /**
     * Null until the codec reports INFO_OUTPUT_FORMAT_CHANGED during a drain, so
     * getAudioMediaFormat returns null before that.
     */
    MediaFormat outputFormat;

    private AudioEnncoderListener audioEnncoderListener;
    /**
     * AAC编码器回调
     *
     */
    public interface AudioEnncoderListener {
        void getAudioBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo mBufferInfo);

        void onAudioFormat(MediaFormat outputFormat);
    }
    public void setAudioEnncoderListener(AudioEnncoderListener listener) {
        audioEnncoderListener = listener;
    }
    public MediaFormat getAudioMediaFormat() {
        return outputFormat;
    }
    public AACEncoder(int sampleRate) {
        AUDIO_SAMPLE_RATE = sampleRate;
        if (sampleRate <= 0) {//采样率无效时，默认使用48000
            AUDIO_SAMPLE_RATE = 48000;
        }
        // At 48000 Hz: 48000/50 = 960, then 960*2*4 = 7680 bytes. Integer division drops any
        // remainder first, so 44100 Hz gives 882*8 = 7056.
        AUDIO_PCM_SIZE = AUDIO_SAMPLE_RATE/50 *2 * 4;//输入缓冲大小 = 采样率/50 * 2 * 4
    }

    /**
     * Must run before stop or any encoding, because it creates mAudioCodec, which _encodeData and
     * stop use. It sets isRunning before starting the thread so the thread's loop does not exit at
     * once.
     */
    public void prepare() throws IOException {
        MediaFormat mFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
        mFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);//AAC LC
        mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);//采样率

        mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNELS);//音轨数
        mFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);//位宽
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);//比特率
        mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_PCM_SIZE);//输入缓冲大小

        mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC); //创建AAC编码器
        mAudioCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);//配置编码器
        mAudioCodec.start();//开启编码器
        isRunning = true;
        new EncodeThread().start();
    }

    /**
     * API 21 and later use the per-index getter, while older releases index the whole buffer
     * array.
     */
    private ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mAudioCodec.getInputBuffer(index);
        }

        return mAudioCodec.getInputBuffers()[index];
    }

    private ByteBuffer getOutputBuffer(int index) {
        // Returns null once stopped, which is why the drain loop checks isRunning before each
        // dequeue.
        if (!isRunning) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mAudioCodec.getOutputBuffer(index);
        }
        return mAudioCodec.getOutputBuffers()[index];
    }

    /**
     * Set true by prepare and false by stop; the encode thread and _encodeData check it before
     * each codec step.
     */
    boolean isRunning = false;
    /**
     * Unbounded, so put in encodeData does not wait for space, and the single EncodeThread encodes
     * chunks in arrival order.
     */
    private BlockingQueue<byte[]> audioDataQueue = new LinkedBlockingDeque<>();

    class EncodeThread extends Thread {
        @Override
        public void run() {
            while (isRunning) {
                try {
                    byte[] pcmData = audioDataQueue.take();//阻塞式的移除队列头（拿不到就等待）
                    // stop may have run while take was waiting, and returning here keeps the
                    // thread away from a stopped codec.
                    if (!isRunning) {
                        return;
                    }
                    _encodeData(pcmData);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Only enqueues the array reference, so the caller must not overwrite the array until the
     * encode thread has consumed it.
     */
    public void encodeData(byte[] data) {
        try {
            audioDataQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    /**
     * Queues one PCM chunk into the codec and then drains whatever encoded output is ready,
     * handing each buffer to the listener.
     */
    private void _encodeData(byte[] pcmData) {
        if (!isRunning) {
            // Reached only if stop ran between the thread's isRunning check and this call.
            mAudioCodec.signalEndOfInputStream();//表示编码结束
            return;
        }

        try {
            LogUtils.e("AACEncoder =====dbg=====,writePcmData():pcmData.length=" + pcmData.length);
            int inputIndex = mAudioCodec.dequeueInputBuffer(-1);//获取可用的inputBuffer -1代表一直等待，0表示不需要等待
            // Timestamps come from the monotonic clock converted to microseconds, not from the
            // number of samples encoded.
            long timeUs = System.nanoTime()/1000;
            // If no input buffer is obtained the chunk is dropped, but ready output is still
            // drained below.
            if (inputIndex >= 0 && isRunning) {
                ByteBuffer inputBuffer = getInputBuffer(inputIndex);
                inputBuffer.clear();//清空缓存
                inputBuffer.put(pcmData);//put需要编码的数据

                // A chunk longer than the input buffer makes put throw BufferOverflowException,
                // which the catch below logs.
                mAudioCodec.queueInputBuffer(inputIndex, 0, pcmData.length, timeUs, 0);//送入编码器
            }

            MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo(); //接收输出缓冲的信息
            int outputIndex;
            // Drains until the codec returns a negative code. "Try again later" and a format
            // change both end the loop, so output that is not ready yet is collected after the
            // next chunk.
            do {
                if (!isRunning) {
                    return;
                }
                outputIndex = mAudioCodec.dequeueOutputBuffer(mBufferInfo, 0);
                if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = getOutputBuffer(outputIndex);
                    LogUtils.e("AACEncoder =====dbg=====,writePcmData():编码后的aac=" + outputBuffer);
                    if (audioEnncoderListener != null) {
                        // The listener must finish with the buffer before returning, because it is
                        // released to the codec right after.
                        audioEnncoderListener.getAudioBuffer(outputBuffer, mBufferInfo);
                    }
                    mAudioCodec.releaseOutputBuffer(outputIndex, false);
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    //输出格式变化
                    outputFormat = mAudioCodec.getOutputFormat();
                    Log.e(TAG, "readOutputData: " + mAudioCodec.getOutputFormat() + ",audioEnncoderListener=" + audioEnncoderListener + ",outputFormat=" + outputFormat);
                    // The listener gets the format fetched again from the codec, which is the same
                    // object state stored in outputFormat.
                    if (audioEnncoderListener != null) {
                        audioEnncoderListener.onAudioFormat(mAudioCodec.getOutputFormat());
                    }

                }
            } while (outputIndex >= 0 && isRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * isRunning is cleared first so the encode thread stops touching the codec. That thread may
     * stay blocked in take until one more chunk is queued.
     */
    public void stop() {
        isRunning = false;
        try {
            mAudioCodec.stop();
            mAudioCodec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
