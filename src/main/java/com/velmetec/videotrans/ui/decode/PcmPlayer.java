/*
 * Plays 16-bit PCM audio by streaming byte chunks into one AudioTrack that the constructor builds
 * in stream mode. Each addPcmData call starts playback and queues one chunk. pause and flush act
 * on that same track. stop releases it, so it must be the last call on an instance. setVolume
 * works differently: it changes the device's music stream volume, not the track's own volume.
 */
package com.velmetec.videotrans.ui.decode;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class PcmPlayer {

    public static final String Tag = "PcmPlayer";
    final private int Sample_Rate;
    private int channel;

    AudioTrack audioPlayer;
    byte[] recBuffer = null;
    int[] recDataLen = new int[1];

    int minBufferSize = 0;

    boolean isMute = false;
    public PcmPlayer(int sampleRate, int channel){
        this.Sample_Rate = sampleRate;
        this.channel = channel;

        audioPlayer = null;

        // The minimum size depends on the sample rate, the channel config passed in and 16-bit
        // encoding. The track gets twice that, so if this returned 3840 the track buffer would be
        // 7680 bytes.
        minBufferSize = AudioTrack.getMinBufferSize(Sample_Rate, channel, AudioFormat.ENCODING_PCM_16BIT);
        recBuffer = new byte[minBufferSize*2];
        recDataLen[0] = recBuffer.length;

        Log.d(Tag, "minBufferSIze length:"+minBufferSize);
        // Both branches build the same media/movie attributes and 16-bit stereo format. API 23 and
        // later use AudioTrack.Builder; older versions use the constructor, whose last argument is
        // the session id.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(Sample_Rate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();
            audioPlayer = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(minBufferSize * 2)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } else {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(Sample_Rate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();
            audioPlayer = new AudioTrack(attributes, format, minBufferSize * 2, AudioTrack.MODE_STREAM, 0);
        }
    }

    /**
     * play() runs before every write; on a track that is already playing it has no further effect,
     * and after pause() it resumes playback. From API 23 the write is non-blocking and returns as
     * soon as it has copied what fits in the track buffer. Older versions block until every byte
     * is queued.
     */
    public void addPcmData(byte[] recBuffer,int offsetInBytes,int sizeInBytes){
        audioPlayer.play();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            audioPlayer.write(recBuffer,offsetInBytes,sizeInBytes,AudioTrack.WRITE_NON_BLOCKING);
        }else{
            audioPlayer.write(recBuffer,offsetInBytes,sizeInBytes);
        }



    }

    public void setMute(boolean enable) {
        this.isMute = enable;
    }

    //设置音量
    public void setVolume(Context context, int process) {
        // Without a context there is no AudioManager to reach, so the call does nothing.
        if(context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stream is raised one step first, so the logged current value is the raised level.
        // setStreamVolume then replaces it with the percentage-based level.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  //获取当前值
        // The track's media usage plays on the music stream. process is a percentage of its
        // maximum, truncated. For example, max 15 and process 50 give 7.
        int volNum = (int)(maxVolume * (process / 100.f));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volNum, AudioManager.FLAG_PLAY_SOUND);
        Log.d(Tag, "current=" + currentVolume + "maxVolume=" + maxVolume + "  volNum=" + volNum);
    }

    /**
     * The track is stopped, its queued data discarded, then its native resources released. The
     * field is not cleared, so addPcmData must not be called after this.
     */
    public void stop(){
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.flush();
            audioPlayer.release();
        }
    }

    public void flush(){
        if(audioPlayer != null)
            audioPlayer.flush();
    }

    /**
     * Pausing is skipped unless the track is playing; the next addPcmData resumes it through
     * play().
     */
    public void pause() {
        if(audioPlayer == null)
            return;
        if(audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioPlayer.pause();
    }
}
