package com.priledex.googleplayinstallreferrerreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver as the manifest registers it for the install referrer broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void storesTheReferrerAndIgnoresAnEmptyOne() {
        Application app = RuntimeEnvironment.getApplication();
        broadcast(app, "utm_source=forum");
        broadcast(app, "");
        assertEquals("utm_source=forum", app.getSharedPreferences(InstallReferrerReceiver.PREFERENCES_FILENAME, 0)
                .getString(InstallReferrerReceiver.PREFERENCES_KEY, null));
    }

    private static void broadcast(Application app, String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra(InstallReferrerReceiver.INTENT_KEY, referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
