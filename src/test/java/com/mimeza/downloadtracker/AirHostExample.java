/*
 * Plays the AIR host by hand. It creates the extension and a context whose type is the campaign
 * URL, attaches a Robolectric activity, calls init and prints the answer. When a tracker URL is
 * given, it stores that URL as the check URL and simulates an install, by broadcast or through the
 * third-party entry. It then waits up to about 10 seconds (100 polls of 100 ms) for isInitOnce to
 * reach 1 and calls init again, which answers 1 once the install is tracked. The context and the
 * extension are disposed at the end.
 */
package com.mimeza.downloadtracker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the AIR runtime's part, which can't run here: loads the extension and calls init().
 * mvn -q test -Dtest=AirHostExample -Dcampaign=URL [-Dtracker=URL (-Dreferrer=REFERRER | -Dstore=thirdparty)]
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
    @Test
    public void run() throws Exception {
        // Sending Robolectric's log to stdout shows the tracker's own log lines in the run's
        // output.
        ShadowLog.stream = System.out;
        FREExtension extension = new DownloadTrackerExtension();
        extension.initialize();
        // Without -Dcampaign the context type is empty, which keeps whatever postback URL is
        // already saved.
        FREContext context = extension.createContext(System.getProperty("campaign", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(activity);
        FREFunction init = context.getFunctions().get("init");
        print(init.call(context, new FREObject[0]));

        String tracker = System.getProperty("tracker");
        if (tracker != null) {
            SharedPreferences preferences = activity.getSharedPreferences("isInitOnce", 0);
            // Only the check URL is set here; the postback URL is the campaign that the first init
            // saved.
            preferences.edit().putString("urlcheck", tracker).commit();
            // Robolectric's device has no android_id, which a real one has.
            Settings.Secure.putString(activity.getContentResolver(), "android_id", "example-device");
            Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", System.getProperty("referrer"));
            if ("thirdparty".equals(System.getProperty("store"))) {
                new Ad2cAppDownloadTracker().thirdPartyAppStoresNotifyInstall(activity, intent, true);
            } else {
                activity.sendBroadcast(intent);
                // Runs the queued receiver now instead of leaving the broadcast pending.
                shadowOf(getMainLooper()).idle();
            }
            for (int i = 0; i < 100 && preferences.getInt("isInitOnce", 0) != 1; i++) {
                Thread.sleep(100);
            }
            print(init.call(context, new FREObject[0]));
        }
        context.dispose();
        extension.dispose();
    }

    private static void print(FREObject answer) {
        // A null answer, as init gives before tracking, prints as null instead of failing on
        // getAsString.
        System.out.println("init() answered: " + (answer == null ? null : answer.getAsString()));
    }
}
