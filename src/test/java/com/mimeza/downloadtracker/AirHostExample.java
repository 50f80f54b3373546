package com.mimeza.downloadtracker;

import android.app.Activity;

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
 * mvn -q test -Dtest=AirHostExample -Dcampaign=URL
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        FREExtension extension = new DownloadTrackerExtension();
        extension.initialize();
        FREContext context = extension.createContext(System.getProperty("campaign", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(activity);
        FREFunction init = context.getFunctions().get("init");
        print(init.call(context, new FREObject[0]));

        context.dispose();
        extension.dispose();
    }

    private static void print(FREObject answer) {
        System.out.println("init() answered: " + (answer == null ? null : answer.getAsString()));
    }
}
