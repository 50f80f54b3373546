/*
 * The native init called from AIR. It stores the FRE context and application context in
 * DownloadTrackerExtension and saves a non-empty campaign URL as urltracking in the "isInitOnce"
 * preferences. It then reports whether the install has already been tracked: it returns FREObject
 * "1" when the isInitOnce flag is 1, and null otherwise. Ad2cAppDownloadTracker reads urltracking
 * as its base URL, so init must run before the tracker's thread builds the URL for the campaign to
 * apply.
 */
package com.mimeza.downloadtracker.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.mimeza.downloadtracker.DownloadTrackerExtension;

/** Native implementation of init() */
public class InitFunction implements FREFunction {
       public static final String TAG = "InitFunction";
       @Override
       public FREObject call(FREContext context, FREObject[] args) {
    	   // Save the context.
    	   DownloadTrackerExtension.extensionContext = context;
    	   
           // Get the application context.
           Context appContext = context.getActivity().getApplicationContext();
           DownloadTrackerExtension.appContext = appContext;
           
           String urlcampaign = DownloadTrackerExtension.urlCampaign;
           
           // Stays null unless the install is already tracked, so null means "not yet tracked".
           FREObject isInitOnce = null;
			Log.i(TAG, "in init");
			SharedPreferences preferences = appContext.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE);
	    	
			// A null or empty campaign keeps any urltracking saved earlier.
			if (urlcampaign != null && urlcampaign.length() > 0) {
				preferences.edit().putString("urltracking", urlcampaign).commit();
				Log.i(TAG, "written campaign's url to preferences: " + urlcampaign);
			}
			
			if (preferences.contains("isInitOnce") && preferences.getInt("isInitOnce", 0) == 1) {
				Log.i(TAG, "campaign has already be tracked.");
					try {
						// one tracked campaign cannot be tracked again!!!
						isInitOnce = FREObject.newObject("1");
					} catch (FREWrongThreadException e) {
						// If the object cannot be created, null is returned, which looks the same
						// as "not yet tracked".
						Log.v("AD2CTRACKER", "Native call init function failed to create FREObject with \"1\": "+ e.getMessage());
					}
				}
           return isInitOnce;
       }
}
