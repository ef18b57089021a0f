package com.dranoren.btcontroller.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the controller screen is created and stopped when it is destroyed. It keeps no
 * state and offers no binding.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
