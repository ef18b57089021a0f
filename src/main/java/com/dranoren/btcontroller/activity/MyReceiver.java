/*
 * Listens for broadcasts and, when the system locale changes, writes a language code into the
 * static BTControlActivity.language field. Any other action is only logged.
 */
package com.dranoren.btcontroller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

public class MyReceiver extends BroadcastReceiver {
    public final static String TAG = "BLE_Receiver";

    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive[]  action = " + intent.getAction());
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            BTControlActivity.language = getLanguage(context);
            Log.i(TAG, "Language Change");
        }
    }

    /**
     * 0：汉语，1：其他语言
     * @param context
     * @return
     */
    public int getLanguage(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The code is 0 when the locale's language ends with "zh" and 1 otherwise. For example,
        // "zh" yields 0 and "en" yields 1.
        if (language.endsWith("zh"))
            return 0;
        return 1;
    }
}
