/*
 * The AIR native extension entry point, which holds static state shared with the tracker
 * functions. createContext stores its context type string as urlCampaign. InitFunction later fills
 * appContext and extensionContext. dispose clears those two contexts but leaves urlCampaign as it
 * is.
 */
package com.mimeza.downloadtracker;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/** Extension object that track download cover the default&third-part-app-stores*/
public class DownloadTrackerExtension implements FREExtension {
    public static final String TAG = "DownloadTrackerExtension";
    public static Context appContext;
    public static String urlCampaign = "";
    public static FREContext extensionContext;
    
	@Override
	public FREContext createContext(String contextType) {
		    Log.d(TAG, "Extension createContext: "+contextType);
		    Log.d(TAG, "Application context is: "+appContext);
		    // InitFunction saves this string as the tracking base URL, but only when it is
		    // non-empty.
		    urlCampaign = contextType;
		    return new DownloadTrackerExtensionContext();
	}

	@Override
	public void dispose() {
        Log.d(TAG, "Extension disposed.");
        appContext = null;
        extensionContext = null;
	}

	@Override
	public void initialize() {
        Log.d(TAG, "Extension initialized.");
	}

}
