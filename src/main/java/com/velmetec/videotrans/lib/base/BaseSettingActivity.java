/*
 * Ties each settings screen's EventBus subscription to its lifetime: it subscribes in onCreate and
 * unsubscribes in onDestroy, so subclasses only declare their handlers.
 */
package com.velmetec.videotrans.lib.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * A settings screen: its EventBus subscribers (FinishSettingActivityEvent) are registered while
 * it lives.
 */
public abstract class BaseSettingActivity<T extends BasePresenter> extends BaseActivity<T> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a second registration of the same object, so registration is skipped
        // when this screen is already subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
