/*
 * Drives the install tracker end to end under Robolectric against a local TrackerServer. Setup
 * points the saved check and postback URLs at that server. Each test then broadcasts a Play
 * install referrer or calls the third-party entry, and reads the query the server recorded in its
 * postbacks queue. The isInitOnce preference file holds both URLs and the isInitOnce flag. The
 * flag becomes 1 once an install is tracked and then blocks any further postback, so a failure
 * shows as an empty queue and a flag left at 0.
 */
package com.mimeza.downloadtracker;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class Ad2cAppDownloadTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("isInitOnce", 0);
    private TrackerServer tracker;

    @Before
    public void startTracker() throws Exception {
        // Port 0 lets the system choose a free port, and address() reports the port actually
        // bound, so test runs never collide on a fixed port.
        tracker = new TrackerServer(0);
        // Both URLs go to the local server. The postback path ends in dl_android.php, the only
        // path whose query the server records, and its ad2cid=9 begins every expected query.
        preferences.edit().putString("urlcheck", tracker.address())
                .putString("urltracking", tracker.address() + "/dl_android.php?ad2cid=9").commit();
        // The operator name set next appears as operator=TestOp in the expected query, and
        // android_id is fixed as well so the device fields repeat from run to run.
        Settings.Secure.putString(context.getContentResolver(), "android_id", "abc123");
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TestOp");
    }

    @After
    public void stopTracker() {
        tracker.stop();
    }

    private void broadcastReferrer(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Robolectric queues the broadcast on the main looper; idling the looper runs the receiver
        // before this helper returns.
        shadowOf(getMainLooper()).idle();
    }

    private void awaitTracked() throws InterruptedException {
        // The flag is only set once a postback succeeds and may lag the server's receipt of it, so
        // this polls up to 100 times at 50 ms, about 5 seconds, before asserting.
        for (int i = 0; i < 100 && preferences.getInt("isInitOnce", 0) != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, preferences.getInt("isInitOnce", 0));
    }

    private void setNetwork(int type, int subtype, NetworkInfo.State state) {
        shadowOf(context.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, subtype, true, state));
    }

    @Test
    public void playReferrerIsReportedOnce() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        broadcastReferrer("utm_source=play");
        // Expected order: the postback URL's own query, then the referrer, then package, device,
        // network type and operator, joined with &.
        assertEquals("ad2cid=9&utm_source=play&packagename=air.com.amertaindahotsuka.gosweatgoion&imei=0"
                + "&odin=6367c48dd193d56ea7b0baad25b19455e529f5ee&networktype=WIFI&operator=TestOp",
                tracker.postbacks.poll(10, SECONDS));
        awaitTracked();

        // With the flag now 1, a repeated referrer must send nothing, and a 1 second poll
        // returning null shows that.
        broadcastReferrer("utm_source=play");
        assertNull(tracker.postbacks.poll(1, SECONDS));
    }

    @Test
    public void thirdPartyStoreIsReported() throws Exception {
        // Called with an empty intent, the query carries the appstore placeholder where the Play
        // case carries the referrer.
        new Ad2cAppDownloadTracker().thirdPartyAppStoresNotifyInstall(context, new Intent(), true);
        assertTrue(tracker.postbacks.poll(10, SECONDS).startsWith("ad2cid=9&appstore=NAME_OF_APPSTORE_TO_BE_SET&packagename="));
        awaitTracked();
    }

    @Test
    public void failedCheckOrPostbackLeavesTheInstallUntracked() throws Exception {
        // The server answers 404 for /down, so the check fails and no postback is made.
        preferences.edit().putString("urlcheck", tracker.address() + "/down").commit();
        broadcastReferrer("utm_source=play");
        assertNull(tracker.postbacks.poll(1, SECONDS));
        assertEquals(0, preferences.getInt("isInitOnce", 0));

        // Now the check passes, but missing.php does not end in dl_android.php, so the postback
        // gets a 404 and is not recorded. The sleep gives the background request time to finish
        // before the flag is read.
        preferences.edit().putString("urlcheck", tracker.address())
                .putString("urltracking", tracker.address() + "/missing.php?ad2cid=9").commit();
        broadcastReferrer("utm_source=play");
        Thread.sleep(1000);
        assertEquals(0, preferences.getInt("isInitOnce", 0));
    }

    @Test
    public void defaultPostbackUsesHttps() throws Exception {
        // Without a saved urltracking the tracker falls back to its own default URL, which the
        // local server never receives, so only the logged URL is checked for https.
        preferences.edit().remove("urltracking").commit();
        broadcastReferrer("r");
        Thread.sleep(1000);
        assertTrue(ShadowLog.getLogsForTag("AD2CTRACKER").stream().anyMatch(l -> l.msg.contains("URL => https://")));
    }

    @Test
    public void networkTypes() throws Exception {
        int mobile = ConnectivityManager.TYPE_MOBILE;
        // Each row gives the connection type, mobile subtype, state and expected networktype
        // label; a disconnected LTE network reports UNKNOWN rather than LTE.
        Object[][] cases = {
            {ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED, "WIFI"},
            {mobile, TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.State.CONNECTED, "2G"},
            {mobile, TelephonyManager.NETWORK_TYPE_HSPA, NetworkInfo.State.CONNECTED, "3G"},
            {mobile, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED, "LTE"},
            {mobile, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.DISCONNECTED, "UNKNOWN"},
        };
        for (Object[] c : cases) {
            // Resetting the flag lets each case post again, since a tracked install sends nothing
            // more.
            preferences.edit().putInt("isInitOnce", 0).commit();
            setNetwork((int) c[0], (int) c[1], (NetworkInfo.State) c[2]);
            broadcastReferrer("r");
            String query = tracker.postbacks.poll(10, SECONDS);
            // The trailing & makes the match cover the whole label rather than a prefix of a
            // longer value; the query itself is the failure message.
            assertTrue(query, query.contains("&networktype=" + c[3] + "&"));
            awaitTracked();
        }
    }
}
