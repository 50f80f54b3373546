/*
 * Gives the AIR app a freshly built map holding a single native function, init, and on dispose
 * clears the extension's static context field so the disposed context is no longer reached through
 * it.
 */
package com.mimeza.downloadtracker;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.mimeza.downloadtracker.functions.InitFunction;

/** Context that offers the extension's native functions to the AIR app */
public class DownloadTrackerExtensionContext extends FREContext {
    public static final String TAG = "DownloadTrackerExtensionContext";

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("init", new InitFunction());
		return functions;
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Context disposed.");
		DownloadTrackerExtension.extensionContext = null;
	}
}
