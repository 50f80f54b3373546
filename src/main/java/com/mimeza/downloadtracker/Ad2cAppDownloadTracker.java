/*
 * A broadcast receiver that reports an app install to a tracking URL, at most once per successful
 * report. onReceive chooses the referrer: the Play Store "referrer" extra, or an appstore=
 * parameter for a third-party store. It then starts a background thread that first probes a check
 * URL and, only on HTTP 200, builds the tracking URL from the referrer, package name, device id,
 * hashed Android id, network type and operator, and requests it. The "isInitOnce" preferences file
 * holds the urlcheck and urltracking URLs and the isInitOnce flag. Once the tracking request
 * returns 200 the flag becomes 1, and every later call skips the network work.
 */
package com.mimeza.downloadtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class Ad2cAppDownloadTracker extends BroadcastReceiver {
	

	/**
	 * Built on the worker thread: the urltracking preference or defaultposturl, with the query
	 * parameters appended.
	 */
	private String postBackUrl;

	/**
	 * Shared by the probe request and the tracking request; each one reassigns it.
	 */
	private HttpURLConnection connection;

	private Thread backGroundProcess;

	/**
	 * Reassigned on each onReceive and read by the worker thread.
	 */
	private SharedPreferences preferences;
	/**
	 * Used when no urltracking preference has been saved; parameters are appended to it with "&".
	 */
	private String defaultposturl="https://tracker.example/maven/sites/development/ad2ctracker/dl_android.php?ad2cid=104/NAME_OF_APPSTORE_TO_BE_SET@ad2c@";
	private String appstore3rdParty="NAME_OF_APPSTORE_TO_BE_SET";
	/**
	 * Starts true, so a system broadcast reads the Play referrer; only
	 * thirdPartyAppStoresNotifyInstall changes it, and the value then stays on this instance.
	 */
	private boolean isGooglePlaystore = true;
	
	/** URL parameter keys */
	private static final String URL_PARAM_NETWORK_TYPE = "&networktype=";
	private static final String URL_PARAM_OPERATOR = "&operator=";
	
	/**
	 * Sets the store flag, then runs the same path as a received broadcast; passing false returns
	 * to the Play referrer path.
	 */
	public void thirdPartyAppStoresNotifyInstall(Context context, Intent intent, boolean isThirdPartyAppStore)
	{
		isGooglePlaystore = !isThirdPartyAppStore;
		onReceive(context, intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
			Log.v("AD2CTRACKER","Inside Ad2cAppDownloadTracker.onReceive");
			// Starts empty, so a missing extra still yields a URL, e.g.
			// "...@ad2c@&&packagename=...".
			String referrer = "";
			if(isGooglePlaystore)
			{
				try {
					referrer = intent.getStringExtra("referrer");
					if (referrer == null) {
						referrer = "";
						Log.e("AD2CTRACKER", "Error: Unable to get Referrer from GooglePlayStore - NULL");
					}
				} catch (Exception e) {
					Log.e("AD2CTRACKER", "Error: Unable to get Referrer from GooglePlayStore");
				}
				Log.v("AD2CTRACKER", "Referrer Found - " + referrer);
			}
			else
			{
				// For third-party installs the referrer becomes
				// "appstore=NAME_OF_APPSTORE_TO_BE_SET".
				referrer = "appstore="+appstore3rdParty;
			}
		
		// Copied into a final local so the anonymous Runnable can capture it.
		final String ref = referrer;
		preferences = context.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE);
		// A missing flag reads as 0, meaning not yet tracked; each call made before the flag
		// reaches 1 starts its own thread.
		if (preferences.getInt("isInitOnce", 0) != 1) {
			backGroundProcess = new Thread(new Runnable() {
				public void run() {
					try {

						// Probe URL taken from the urlcheck preference; a non-200 status or any
						// exception ends the run without tracking.
						URL serverUrl = new URL(preferences.getString("urlcheck", "http://203.0.113.10"));
						connection = (HttpURLConnection) serverUrl
								.openConnection();
						connection.setRequestMethod("GET");
						connection.setConnectTimeout(10 * 1000);
						connection.connect();
						Log.v("AD2CTRACKER",
								"connection.getResponseCode()"
										+ connection.getResponseCode());
						// On failure the flag stays unset, so the next call retries.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							Log.e("AD2CTRACKER","Error: Server not reachable");
							connection.disconnect();
						}
						else {
							connection.disconnect();
							// The urltracking value is the one written by InitFunction from the
							// campaign URL.
							postBackUrl = preferences.getString("urltracking",defaultposturl);
							
							String imei = IMEI(context);
							String odin = ODIN(context);
							String packagename = context.getApplicationContext().getPackageName();
							String networktype = getNetworkType(context);
							// URL-encoded because operator names may hold spaces, e.g. "My Net"
							// becomes "My+Net".
							String operator = URLEncoder.encode(getOperatorName(context), "UTF-8");
							// Example: Play referrer "utm_source=x" gives
							// "...@ad2c@&utm_source=x&packagename=com.a&imei=0&odin=<40
							// hex>&networktype=WIFI&operator=My+Net".
							postBackUrl += "&"+ref+"&packagename="+packagename +"&imei="+ imei + "&odin="+odin+URL_PARAM_NETWORK_TYPE+networktype+URL_PARAM_OPERATOR+operator;
							
							try {
								// Code to execute Confirm Download Install
								// function
								Log.v("AD2CTRACKER","Execute the ConfirmDownloadInstall URL => " + postBackUrl);
								URL url = new URL(postBackUrl);
								connection = (HttpURLConnection) url
										.openConnection();
								connection.setRequestMethod("GET");
								connection.setConnectTimeout(10 * 1000);
								connection.connect();
								Log.v("AD2CTRACKER",
										"connection.getResponseCode()"
												+ connection.getResponseCode());
								// Only a 200 reply sets the flag; commit writes it before
								// returning, so both this receiver and InitFunction then see the
								// install as tracked.
								if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
									Log.v("AD2CTRACKER", "now the response is succeed.");
									preferences = context.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE);
									preferences.edit().putInt("isInitOnce", 1).commit();

								}
							} catch (Exception e) {
								Log.e("AD2CTRACKER","Error: Unable to Execute Confirm Download Install on "+ postBackUrl);
								e.printStackTrace();
							} finally {
								connection.disconnect();
							}
						}
					} catch (Exception e) {
						Log.e("AD2CTRACKER","Error: Server not reachable");
						e.printStackTrace();
					}
				}
			});
			backGroundProcess.start();
		}

	}

	/**
	 * Returns the telephony device id, or "0" when it is null or any exception is thrown, such as
	 * a missing phone-state permission.
	 */
	private String IMEI(Context context) {
		String imei = "0";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			if (imei == null) {
				imei = "0";
				Log.e("AD2CTRACKER", "Error: Unable to Generate IMEI/Device Id - null");
			}
		}
		catch (Exception e) {
			imei = "0";
			Log.e("AD2CTRACKER", "Error: Unable to Generate IMEI/Device Id");
			e.printStackTrace();
		}
		Log.v("AD2CTRACKER", "IMEI/Device Id = " + imei);

		return imei;
	}

	/**
	 * Returns the SHA-1 of the Android id as 40 lowercase hex characters, or "0" if hashing fails;
	 * a still-null Android id throws inside the try and also gives "0".
	 */
	private String ODIN(Context context) {
		String ODIN_SSH = "0";
		// Getting Android ID
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = Settings.System.getString(context
					.getApplicationContext().getContentResolver(),
					"ANDROID_ID");
		}
		Log.v("AD2CTRACKER", "Android Id = " + androidId);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] byteData = md.digest(androidId.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two with
				// any leading zero: byte 0x0a gives 266, then "10a", then "0a".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			ODIN_SSH = sb.toString();
		} catch (Exception e) {
			Log.e("AD2CTRACKER",
					"Error: Unable to Generate ODIN_SSH");
			e.printStackTrace();
		}

		return ODIN_SSH;
	}
	
	private static String getOperatorName(Context context){
		TelephonyManager telephonyManager=(TelephonyManager)context .getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}
	
	/**
	 * Maps the active network to WIFI, 2G, 3G or LTE. It returns UNKNOWN when there is no network,
	 * the network is disconnected, or the type or mobile subtype is not listed.
	 */
	private static String getNetworkType(Context context){
		String network_type = "UNKNOWN";
		ConnectivityManager conMan = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if ((info != null) && (info.isConnectedOrConnecting())){
			if (info.getType() == ConnectivityManager.TYPE_WIFI){
				network_type = "WIFI";
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE){
				int net_subtypeID = info.getSubtype();
				if (net_subtypeID == TelephonyManager.NETWORK_TYPE_CDMA
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_EDGE
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_GPRS
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_IDEN
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_1xRTT
						){
					network_type = "2G";
				}
				else if (net_subtypeID == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_EVDO_B
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_EHRPD
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_HSDPA
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_HSPA
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_HSPAP
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_UMTS
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_HSPAP
						|| net_subtypeID == TelephonyManager.NETWORK_TYPE_HSUPA){
					network_type = "3G";
				}
				else if (net_subtypeID == TelephonyManager.NETWORK_TYPE_LTE){
					network_type = "LTE";
				}
			}
		}
		else{
			network_type = "UNKNOWN";
		}
		return network_type;
	}

}
