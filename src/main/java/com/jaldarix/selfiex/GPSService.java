/*
 * Gets one location fix, stores it, and then looks up its address. getLocation uses a last known
 * fix if one exists; otherwise it registers this object for updates. The first update stores the
 * fix, unregisters and starts the reverse geocode. The fix and the address parts are written as
 * strings to the shared preferences file, and isLocationAvailable turns true once a fix is stored.
 */
package com.jaldarix.selfiex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads the device location and keeps it in the prefs the way Login does: latit/longit, and
 * city/country/localcode from a reverse geocode.
 */
public class GPSService implements LocationListener {
	private Context mContext;
	private LocationManager mLocManager;
	private SharedPreferences mPref;
	private double mLatitude;
	private double mLongitude;

	public boolean isLocationAvailable = false;

	public GPSService(Context context) {
		mContext = context;
		mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPref = context.getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the last known fix (GPS first, then network). Without one, waits for the next fix
	 * of the provider Login would use.
	 */
	public void getLocation() {
		// Location calls throw SecurityException without the permission. The exception is only
		// logged, and isLocationAvailable stays false.
		try {
			Location location = null;
			if (mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (location != null) {
				setLocation(location);
			} else {
				// Prefers GPS when it is enabled and falls back to network. When neither is
				// enabled, nothing is requested and no fix arrives.
				String provider = LocationManager.GPS_PROVIDER;
				if (!mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					provider = LocationManager.NETWORK_PROVIDER;
				}
				if (mLocManager.isProviderEnabled(provider)) {
					// Asks for updates at least 400 ms and 1 m apart. onLocationChanged removes
					// the listener after the first update, so only that one is used.
					mLocManager.requestLocationUpdates(provider, 400, 1, this);
				}
			}
		} catch (SecurityException e) {
			WNUtility.log(e.getMessage());
		}
	}

	private void setLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		isLocationAvailable = true;

		// Doubles are stored in their string form, so 37.5 becomes "37.5".
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString("latit", "" + mLatitude);
		editor.putString("longit", "" + mLongitude);
		editor.commit();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** Starts the reverse geocode of the current fix; its reply writes city, localcode and country. */
	public void getLocationAddress() {
		// Without a stored fix there are no coordinates to send.
		if (!isLocationAvailable) {
			return;
		}
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onGeocodeComplete);
		httpPost.connect(null, null, "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + mLatitude + "," + mLongitude + "&sensor=false&language=en_US", new HashMap<String, String>());
	}

	public void closeGPS() {
		try {
			mLocManager.removeUpdates(this);
		} catch (SecurityException e) {
			WNUtility.log(e.getMessage());
		}
	}

	WNHttpPost.OnLoadCompleted onGeocodeComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (!bSuccess) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				if (!json.getString("status").equalsIgnoreCase("OK")) {
					return;
				}
				String city = "";
				String country = "";
				String localcode = "";
				// Only the first result is read. An empty results array throws a JSONException,
				// which is logged and leaves the prefs unchanged.
				JSONArray components = json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
				for (int i = 0; i < components.length(); i++) {
					JSONArray types = components.getJSONObject(i).getJSONArray("types");
					for (int j = 0; j < types.length(); j++) {
						// A locality component gives city from long_name. A country component
						// gives country from long_name and localcode from short_name. Parts that
						// are not found stay empty and still overwrite older values below.
						if (types.get(j).toString().equalsIgnoreCase("locality")) {
							city = components.getJSONObject(i).getString("long_name");
						} else if (types.get(j).toString().equalsIgnoreCase("country")) {
							country = components.getJSONObject(i).getString("long_name");
							localcode = components.getJSONObject(i).getString("short_name");
						}
					}
				}
				SharedPreferences.Editor editor = mPref.edit();
				editor.putString("city", city);
				editor.putString("localcode", localcode);
				editor.putString("country", country);
				editor.commit();
			} catch (JSONException e) {
				WNUtility.log(e.getMessage());
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		// The fix is stored before closeGPS and getLocationAddress, because the geocode needs
		// isLocationAvailable and the coordinates.
		setLocation(location);
		closeGPS();
		getLocationAddress();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
