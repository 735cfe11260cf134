/*
 * Receives install referrer broadcasts and saves the referrer extra in private shared preferences,
 * where other code can read it back using the same file and key names.
 */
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
        String referrer = intent.getStringExtra(INTENT_KEY);
        Log.d(InstallReferrerReceiver.class.getCanonicalName(), "Received referrer intent: " + referrer);
        // A null or empty referrer is ignored, so any value stored earlier is kept rather than
        // cleared.
        if (referrer != null && !"".equals(referrer)) {
            // A later referrer replaces the earlier one under the same key.
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so onReceive does not wait on I/O.
            sharedPreferences.edit().putString(PREFERENCES_KEY, referrer).apply();
        }
    }
}
