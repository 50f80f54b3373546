/*
 * Checks the extension through its init function, called the way the AIR host would call it. Init
 * stores a non-empty campaign as the saved postback URL and answers null until the isInitOnce flag
 * is 1, after which it answers the string 1. An empty campaign leaves a saved URL untouched, and
 * disposing the extension clears its static app and extension context fields.
 */
package com.mimeza.downloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerExtensionTest {
    private final DownloadTrackerExtension extension = new DownloadTrackerExtension();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences preferences = activity.getSharedPreferences("isInitOnce", 0);

    private FREObject init(String campaign) {
        // Each call builds a new context whose type carries the campaign to init.
        FREContext context = extension.createContext(campaign);
        context.setActivity(activity);
        return context.getFunctions().get("init").call(context, new FREObject[0]);
    }

    @Test
    public void initSavesTheCampaignAndAnswersNullUntilTracked() {
        assertNull(init("http://campaign.test/dl_android.php?ad2cid=7"));
        assertEquals("http://campaign.test/dl_android.php?ad2cid=7", preferences.getString("urltracking", null));

        // Setting the flag directly gives the state a finished tracking run leaves behind.
        preferences.edit().putInt("isInitOnce", 1).commit();
        assertEquals("1", init("http://campaign.test/dl_android.php?ad2cid=7").getAsString());
    }

    @Test
    public void emptyCampaignKeepsTheSavedUrl() {
        preferences.edit().putString("urltracking", "http://saved.test/").commit();
        init("");
        assertEquals("http://saved.test/", preferences.getString("urltracking", null));
    }

    @Test
    public void disposeLetsGoOfTheContexts() {
        init("http://campaign.test/");
        // Only the extension is disposed here, yet both static fields must end up null.
        extension.dispose();
        assertNull(DownloadTrackerExtension.appContext);
        assertNull(DownloadTrackerExtension.extensionContext);
    }
}
