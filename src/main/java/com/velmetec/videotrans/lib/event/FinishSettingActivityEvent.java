package com.velmetec.videotrans.lib.event;

/**
 * Posted on EventBus when a settings screen stops with the screen off, so the settings screens
 * close.
 */
public class FinishSettingActivityEvent {

    private final boolean finish;

    public FinishSettingActivityEvent(boolean finish) {
        this.finish = finish;
    }

    public boolean isFinish() {
        return finish;
    }
}
