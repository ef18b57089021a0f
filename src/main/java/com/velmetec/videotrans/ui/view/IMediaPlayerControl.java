/*
 * Playback and screen controls: start, pause, playing state, system UI, orientation and other
 * toggles.
 */
package com.velmetec.videotrans.ui.view;

public interface IMediaPlayerControl {
    void start();

    void pause();

    boolean isPlaying();

    void toggleSystemUI(boolean hide);

    void toggleOrientation();

    void doubleTap();

    void toggleStick();

    void openRemoteControl();
}
