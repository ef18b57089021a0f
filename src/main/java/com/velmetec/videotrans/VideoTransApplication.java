package com.velmetec.videotrans;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.oblezo.bluelight.BlueLightApplication;
import com.oblezo.commom.receiver.NetStateChangeReceiver;

/**
 * The app's Application: sets up utilcodex, listens for connectivity changes for the screens'
 * NetStateChangeObservers, and runs the light product's start-up.
 */
public class VideoTransApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        NetStateChangeReceiver.registerReceiver(this);
        new BlueLightApplication().onCreate(this);
    }
}
