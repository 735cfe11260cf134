/*
 * Holds process-wide state for the support chat: the server base URL, a Retrofit client built
 * lazily from it, and a single self-rescheduling polling loop on the main looper. initialize
 * stores the URL and drops any cached client, so the next api() call builds a client for the new
 * URL. It then sends the device details on the io scheduler. startPolling cancels any earlier loop
 * before it starts its own, and endPolling stops the loop only for the fragment that started it.
 * HelpfishService reaches the server through api(), so initialize has to run before any service
 * work, because the builder needs sBaseUrl.
 */
package ata.helpfish;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.remote.model.UserDetails;
import ata.helpfish.ui.HelpfishFragment;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.schedulers.Schedulers;

/**
 * Entry point of the support chat. The game calls initialize once before it opens
 * HelpfishActivity; the help screen polls the server while it is resumed.
 */
public final class Helpfish {
    private static final String TAG = Helpfish.class.getSimpleName();

    /**
     * Delay between ticket fetches; the test advances the main looper by exactly this amount to
     * run the loop once more.
     */
    static final long POLLING_INTERVAL_MS = 30000;

    private static String sBaseUrl;
    private static HelpfishApi sApi;

    /**
     * Owner of the running loop, compared by identity in endPolling, so a call from any other
     * fragment leaves the current loop running.
     */
    private static Fragment sPollingFragment;
    private static Handler sPollingHandler;
    private static Runnable sPollingTask;

    private Helpfish() {}

    /**
     * Points the chat at the server (a setting: the base URL ends with "/") and sends the
     * device details of the given user.
     */
    public static void initialize(Context context, String baseUrl, long userId) {
        // Same monitor as the static synchronized api(), so a concurrent api() call either sees
        // the old URL and client, or rebuilds with the new URL after sApi is cleared.
        synchronized (Helpfish.class) {
            sBaseUrl = baseUrl;
            sApi = null;
        }
        String appVersion;
        // A missing package only leaves the version out of the details as null; initialize still
        // goes on.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
        // The request runs on an io thread and initialize returns at once; a failure is only
        // logged.
        api().sendDetails(userId, new UserDetails(Build.MODEL, Build.VERSION.RELEASE, appVersion))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "Details sent"),
                        error -> Log.e(TAG, "Details not sent", error));
    }

    public static Fragment fragmentInstance() {
        return new HelpfishFragment();
    }

    /**
     * Fetches the tickets at once, then every POLLING_INTERVAL_MS until endPolling.
     */
    public static void startPolling(Fragment fragment) {
        // Cancelling first keeps at most one task posted at a time.
        stopPolling();
        // The task keeps the application context, not the fragment's; requireContext throws if the
        // fragment is not attached.
        Context context = fragment.requireContext().getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                HelpfishService.fetchTickets(context);
                // Each run posts itself again, so fetching continues until removeCallbacks;
                // fetchTickets only starts a service, so the main thread does no network work.
                handler.postDelayed(this, POLLING_INTERVAL_MS);
            }
        };
        sPollingFragment = fragment;
        sPollingHandler = handler;
        sPollingTask = task;
        // The first fetch happens synchronously, inside startPolling.
        task.run();
    }

    public static void endPolling(Fragment fragment) {
        if (fragment == sPollingFragment) {
            stopPolling();
        }
    }

    private static void stopPolling() {
        if (sPollingHandler != null) {
            // Removing the task drops its pending run; the fields are cleared afterwards, so a
            // later endPolling matches no fragment.
            sPollingHandler.removeCallbacks(sPollingTask);
        }
        sPollingFragment = null;
        sPollingHandler = null;
        sPollingTask = null;
    }

    static synchronized HelpfishApi api() {
        if (sApi == null) {
            sApi = new Retrofit.Builder()
                    .baseUrl(sBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(HelpfishApi.class);
        }
        return sApi;
    }
}
