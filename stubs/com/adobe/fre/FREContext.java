// Stand-in for the Adobe AIR runtime's Java API: only what this extension and its example call.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host, which hands the context the AIR app's activity. */
    public void setActivity(Activity activity) {
        // Adobe's FREContext has no such setter; the runtime supplies the activity.
        this.activity = activity;
    }
}
