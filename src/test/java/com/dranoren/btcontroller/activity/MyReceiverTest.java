/*
 * Robolectric test that a locale-change broadcast reaches the one manifest receiver for it, and
 * that the receiver sets BTControlActivity.language to 1 for French and 0 for Chinese.
 */
package com.dranoren.btcontroller.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    /** Delivers the system's broadcast to the receivers the manifest names for it. */
    private void localeChanged(String language) throws Exception {
        // Qualifiers change the configuration's locale before the broadcast is delivered.
        RuntimeEnvironment.setQualifiers(language);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_LOCALE_CHANGED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must be declared; it is created through its no-arg constructor and
        // called directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    @Test
    public void aLanguageChangeSetsTheControllersLanguage() throws Exception {
        localeChanged("fr");
        assertEquals(1, BTControlActivity.language);
        localeChanged("zh");
        assertEquals(0, BTControlActivity.language);
    }
}
