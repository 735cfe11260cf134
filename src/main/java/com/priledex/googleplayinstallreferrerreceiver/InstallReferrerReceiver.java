package com.priledex.googleplayinstallreferrerreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public static final String INTENT_KEY = "referrer";
    public static final String PREFERENCES_FILENAME = "install_referrer";
    public static final String PREFERENCES_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d(InstallReferrerReceiver.class.getCanonicalName(), "Received referrer intent: " + referrer);
        // Null or empty referrers are ignored, so a stored value is never overwritten with
        // nothing.
        if (referrer != null && !"".equals(referrer)) {
            // Mode 0 is MODE_PRIVATE. A later referrer replaces the earlier one under the same
            // key.
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, 0);
            sharedPreferences.edit().putString("referrer", referrer).apply();
        }
    }
}
