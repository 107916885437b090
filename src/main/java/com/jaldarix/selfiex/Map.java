/*
 * Shows a Google map in one of three modes picked from the launching intent. It can mark passed
 * coordinates, mark a place found by geocoding a passed address, or let the user pick a place by
 * tapping or searching and return it to the caller. Without a stored access key it starts the
 * login screen and finishes instead. Network or GPS location updates reach the map through this
 * class's LocationSource and LocationListener roles. A tap also sends a web geocode request, whose
 * callback fills the city and country fields that exitMap returns with RESULT_OK.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends FragmentActivity implements LocationSource, LocationListener
{
	/**
	 * MAP_MODE_VIEW_ADDRESS geocodes a passed address, MAP_MODE_VIEW_AXIS marks passed
	 * coordinates, and MAP_MODE_SELECT lets the user choose a place and return it.
	 */
	final static int MAP_MODE_VIEW_ADDRESS = 0;
	final static int MAP_MODE_VIEW_AXIS = 1;
	final static int MAP_MODE_SELECT = 2;
	
	final private static String TAG = Map.class.toString();
	
	private LocationManager mLocManager;
	private TextView mTxtTitle;
	private LinearLayout mLayTitle;
	private EditText mEdtSearch;
	private LinearLayout mLaySearch;
	private RelativeLayout mLayButton;
	private Button mBtnOk;
	private Button mBtnCancel;
	private Button mBtnSearch;
	
	/**
	 * Select is the default; onCreate overwrites it from the intent extras.
	 */
	private int mMapMode = MAP_MODE_SELECT;
	/**
	 * A zero in either coordinate counts as "no coordinate" in onCreate, so a point exactly on the
	 * equator or prime meridian is treated as unset.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	private String mAddress = "";
	private String mAddrCity = "";
	private String mAddrCountry = "";
	private String mAddrCountryCode = "";
	private String mAdminArea = "";
	public Criteria mCriteria;
	private GoogleMap mMap = null;
	private OnLocationChangedListener mLocListener = null;
	private Activity mContext = null;
	private boolean mRet = false;
	private String mErrMsg;
	private String mAccessKey = null;
	private String mID;
	/**
	 * One map reused for every geocode request; the tap handler clears it before each connect.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private String mName;
	private SharedPreferences mPref = null;
	private String mDistance;
	private double mMyLatit = 0;
	private double mMyLongit = 0;
	/**
	 * When true, location updates no longer recenter the camera, so a fixed marker stays in view;
	 * only onCreate sets it.
	 */
	private boolean mBlockMyLocation = false;
	private GoogleMap.InfoWindowAdapter mInfoAdapter;
	/**
	 * When true, selected addresses keep the fixed prefix that is otherwise stripped in the tap
	 * handler and in getCoordiate.
	 */
	private boolean mProfile = false;
	private WNHttpPost mHttpPost;
	private Drawable mMarker;
	private Drawable mCurrentMarker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

		// 구글애널리틱스 스크린명 전송
		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("MapView");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		
		// The stored key is expected as "id,key": the first part becomes mID and the second
		// mAccessKey, both sent with each geocode request.
		String sKey = WNUtility.getAccessKey(this);
		
		// Without a stored key only the login screen is started and this screen is finished; none
		// of the views, the map or location updates are set up.
		if (sKey == null)
		{
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else
		{
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			Intent intent = getIntent();
			// Extra "mode" equal to "view" gives a view mode, and any other value gives select;
			// without the extra, select mode is used and "manual_locating" may set mProfile.
			if (intent.hasExtra("mode"))
			{
				if (intent.getStringExtra("mode").equals("view"))
				{
					mAddress = intent.getStringExtra("address");
					mLatitude = intent.getDoubleExtra("latitude", 0);
					mLongitude = intent.getDoubleExtra("longitude", 0);
					mName = intent.getStringExtra("name");
					// Example: latitude 37.5 with longitude 0 counts as missing coordinates, so
					// the address is geocoded instead of marked directly.
					if (mLatitude == 0 || mLongitude == 0) mMapMode = MAP_MODE_VIEW_ADDRESS;
					else mMapMode = MAP_MODE_VIEW_AXIS;
				}
				else
				{
					mAddress = intent.getStringExtra("address");
					mLatitude = intent.getDoubleExtra("latitude", 0);
					mLongitude = intent.getDoubleExtra("longitude", 0);
					mMapMode = MAP_MODE_SELECT;
				}
			}
			else
			{
				// mProfile is true only when this extra is exactly "profile".
				if (intent.hasExtra("manual_locating")) mProfile = intent.getStringExtra("manual_locating").equals("profile"); 
				if (intent.hasExtra("address")) mAddress = intent.getStringExtra("address");
				mLatitude = intent.getDoubleExtra("latitude", 0);
				mLongitude = intent.getDoubleExtra("longitude", 0);
				mMapMode = MAP_MODE_SELECT;
			}

			// 앱 이름 표시
			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);

			mTxtTitle = (TextView) findViewById(R.id.title);
			mTxtTitle.setText(getString(R.string.map_title));

			mLaySearch = (LinearLayout) findViewById(R.id.search_layout);
			mLayButton = (RelativeLayout) findViewById(R.id.button_layout);

			mBtnOk = (Button) findViewById(R.id.btnOk);
			mBtnOk.setOnClickListener(OnButtonClick);
			mBtnCancel = (Button) findViewById(R.id.btnCancel);
			mBtnCancel.setOnClickListener(OnButtonClick);
			mBtnSearch = (Button) findViewById(R.id.btnSearch);
			mBtnSearch.setOnClickListener(OnButtonClick);
			mEdtSearch = (EditText) findViewById(R.id.edtSearch);

			// View modes hide the search field and the OK/Cancel buttons, so the user cannot
			// change or return a location.
			if (mMapMode != MAP_MODE_SELECT)
			{ // 주소 선택 모드일 경우만 권한 있음
				mLaySearch.setVisibility(View.GONE);
				mLayButton.setVisibility(View.GONE);
			}

			// The map must be set up here, because the marker and camera steps below skip their
			// work while mMap is null.
			setUpMap();

			mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Location location = null;
			if (mLocManager != null)
			{
				// The network provider is preferred; GPS is used only when network location is
				// off.
				boolean isGPS = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean is3G = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				Criteria criteria = new Criteria();
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setSpeedRequired(false);
				criteria.setCostAllowed(true);

				// 3G 지원이 되면 빠른 속도로 갱신
				if (is3G)
				{
					location = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					// Updates arrive at most every 2000 ms and only after a move of at least 10 m.
					mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
				}
				// 3G 지원이 방식이 2G 방식만 가능할 경우
				else
				{
					if (isGPS)
					{
						location = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						
						mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
					}
					else
					{
						// With both providers off, there are no updates and no last location, so
						// select mode stays at the map's default view.
						String msg = getString(R.string.err_gps_off);
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}
				}
			}

			if (mMapMode == MAP_MODE_SELECT)
			{
				// Passed coordinates get a pin at zoom 17, and mBlockMyLocation stops later
				// updates from moving the camera away from it.
				if (mLatitude != 0 && mLongitude != 0)
				{
					LatLng pos = new LatLng(mLatitude, mLongitude);
					if (mMap != null)
					{
						mMap.clear();
						mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
					}
					mBlockMyLocation = true;
				}
				else
				{
					// Without passed coordinates, the camera starts at the last known device
					// location and keeps following updates.
					if (location != null && mMap != null)
					{
						double latit = location.getLatitude();
						double longit = location.getLongitude();
	
						LatLng pos = new LatLng(latit, longit);
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
					}
					mBlockMyLocation = false;
				}
			}
			else if (mMapMode == MAP_MODE_VIEW_AXIS)
			{
				LatLng pos = new LatLng(mLatitude, mLongitude);
				if (mMap != null)
				{
					mMap.clear();
					mMap.addMarker(new MarkerOptions().position(pos).title(mName).snippet(mAddress).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
				}
				mBlockMyLocation = true;
			}
			else if (mMapMode == MAP_MODE_VIEW_ADDRESS)
			{
				// The address is geocoded into a pin at zoom 15; a failed lookup leaves the map
				// without a marker.
				if (mAddress != null) getCoordiate(mAddress);
			}

		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Retries map setup, because getMap may have returned null during onCreate.
		if (mMap == null) setUpMap();
        if (mLocManager != null) {
			// Registers again because onPause removes all updates, using the same
			// network-before-GPS order as onCreate.
			if (mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
			else if (mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
			if (mMap != null) mMap.setMyLocationEnabled(true);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops location updates while the screen is not in the foreground.
		if (mLocManager != null) mLocManager.removeUpdates(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// 전역정보 수집 시작
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Dismisses any open progress dialog before the activity stops being visible.
		stopProgressbar();

		// 전역정보 수신 끝
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onStop();

		finish();
	}

	protected void exitMap()
	{
		// The launching intent is reused as the result data, so the caller gets back its own
		// extras plus the selected address fields and coordinates.
		Intent intent = getIntent(); // 현재 Activity를 호출한 Intent를 가져온다.
		intent = intent.putExtra("address", mAddress);
		// 시,군,구
		intent = intent.putExtra("address_city", mAddrCity);
		// 국가
		intent = intent.putExtra("address_country", mAddrCountry);
		intent = intent.putExtra("address_countrycode", mAddrCountryCode);
		intent = intent.putExtra("address_adminarea", mAdminArea); // 주,도
		intent = intent.putExtra("latitude", mLatitude);
		intent = intent.putExtra("longitude", mLongitude);
		setResult(RESULT_OK, intent); // resultCode는 RESULT_OK로 지정

		finish();
	}
	
	private void setUpMap()
	{
		if (mMap == null)
		{
			SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
			// getMap can return null; every later use of mMap checks for that.
			mMap = fragment.getMap();
		}

		if (mMap != null)
		{
			mMap.getUiSettings().setCompassEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(true);
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.setMyLocationEnabled(true);

			mMap.setOnMapClickListener(OnMapClick);
			
			// Only select mode makes this class the location source, so activate, and therefore
			// camera following in onLocationChanged, happens only in that mode.
			if (mMapMode == MAP_MODE_SELECT) mMap.setLocationSource(this);

			// Both methods return null, so the map draws its default info window with the marker's
			// title and snippet.
			mInfoAdapter = new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker m) {
					return null;
				}
				
				@Override
				public View getInfoContents(Marker m) {
					return null;
				}
			};
			mMap.setInfoWindowAdapter(mInfoAdapter);
		}
	}

	/**
	 * Handles a tap in select mode: it moves the single pin, resolves the address, and shows the
	 * OK button.
	 */
	GoogleMap.OnMapClickListener OnMapClick = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng pos) {
        	if (mMap != null) {
        		// Clearing first keeps at most one marker on the map.
        		mMap.clear();
				mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
				mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
				// The platform geocoder gives the address line right away; it is "" if no address
				// was found.
				mAddress = getAddress(pos.latitude, pos.longitude);
				// These are reset so that a previous tap's city or country cannot be returned for
				// this point; only onListenGeocodeComplete fills them again.
				mAddrCity = "";
				mAddrCountry = "";
				mAddrCountryCode = "";
				mAdminArea = "";
				
				Locale locale = getResources().getConfiguration().locale;
				// Languages other than these five fall back to US English; for example, a French
				// device sends language=en_US in the request.
				if(!(locale.equals(Locale.UK) || locale.equals(Locale.US) || locale.equals(Locale.KOREA) || locale.equals(Locale.JAPAN) || locale.equals(Locale.CHINA))) locale = Locale.US; 
				
				Geocoder geocoder = new Geocoder(Map.this.getBaseContext(), locale);
				mHttpPost.setOnLoadCompleteListener(onListenGeocodeComplete);
				mPostParam.clear();
				// The JSON reply is handled by onListenGeocodeComplete, which was set as the
				// listener just before.
				mHttpPost.connect(mID, mAccessKey, "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + pos.latitude + "," + pos.longitude + "&sensor=false&language=" + locale, mPostParam);
				
				// Removes the fixed prefix followed by a space wherever it appears, unless the
				// screen was opened for the profile.
				if (!mProfile) mAddress = mAddress.replace("대한민국 ", "");
				mLatitude = pos.latitude;
				mLongitude = pos.longitude;
				
				mEdtSearch.setHint(mAddress);
				// OK becomes visible only after a point has been picked.
				mBtnOk.setVisibility(View.VISIBLE);
        	}
        }
    };
    
    /**
     * Parses the web geocode reply and takes the city and country from the first result's address
     * components.
     */
    WNHttpPost.OnLoadCompleted onListenGeocodeComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				try
				{
					JSONObject jResult = new JSONObject(result);
					String sStatus = jResult.getString("status");
					// Only a status of "OK" is parsed; any other status reads an error message
					// from the "msg" field.
					if (sStatus.equalsIgnoreCase("OK"))
					{
						JSONArray jArrayRes = jResult.getJSONArray("results");
						// Only the first, best-matching result is used; the other results are
						// ignored.
						JSONObject json = jArrayRes.getJSONObject(0);
						JSONArray jAddrArray = json.getJSONArray("address_components");
						for (int i = 0; i < jAddrArray.length(); i++)
						{
							JSONObject jAddress = jAddrArray.getJSONObject(i);
							String name = jAddress.getString("long_name");
							String sShortname = jAddress.getString("short_name");
							JSONArray jType = jAddress.getJSONArray("types");
							// Only the first type of each component is checked: "locality" gives
							// the city, and "country" gives both the full name and the short code.
							String Type = jType.getString(0);

							if (!TextUtils.isEmpty(name) || !name.equals(null) || name.length() > 0 || name != "")
							{
								if (Type.equalsIgnoreCase("locality"))
								{
									mAddrCity = name;
								}
								else if (Type.equalsIgnoreCase("country"))
								{
									mAddrCountry = name;
									mAddrCountryCode = sShortname;
								}
							}
						}
						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(jResult.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					// A malformed reply, or a non-OK reply without "msg", is only logged, and the
					// city and country fields stay empty.
					e.printStackTrace();
				}

			}
		}
	};
	
	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnOk:
	               // An empty address means the last tap or search found nothing, so OK is refused
	               // and the screen stays open.
	               if (mAddress.length() < 1) {
	            	   Toast.makeText(getApplicationContext(), getString(R.string.map_address_invalid), Toast.LENGTH_SHORT).show();
	               }
	               else exitMap();
            	  break;
                case R.id.btnCancel:
                	finish();
                	break;
                case R.id.btnSearch:
                 	// The trimmed text is taken and the field is emptied; blank input is ignored.
                 	String sSearch = mEdtSearch.getText().toString().trim();
             		mEdtSearch.setText("");
             		if (sSearch.length() > 0)
             		{
             			// getCoordiate clears the previous selection before looking up, so a
             			// failed search also leaves nothing for OK to return.
             			boolean bRet = getCoordiate(sSearch);
             			if (!bRet)
             			{
             				Toast.makeText(Map.this, getString(R.string.err_no_map_name), Toast.LENGTH_SHORT).show();
             			}
             		}
                	break;
                default:
                    break;
            }
        }
    };

	public void startProgressbar()
	{
		// Creates at most one dialog; a second call while one is showing does nothing.
		if (mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling interrupts mThread if it is running and drops the dialog, so the
					// next start creates a new one.
					if (mThread != null)
					{
						if (mThread.isAlive()) mThread.interrupt();
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar()
	{
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * 위도와 경도를 가지고 주소를 생성해주는 함수
	 * 
	 * @param Latitude 위도
	 * @param Longitude 경도
	 * @return 주소 문자열
	 * */
	private String getAddress(double Latitude, double Longitude) {

		// Stays "" when the lookup returns no address or throws IOException.
		String sAddr = "";
		Geocoder geocoder = new Geocoder(this);
		List<Address> address;

		try {
			// 위도와 경도를 이용해서 주소를 생성
			address = geocoder.getFromLocation(Latitude, Longitude, 1);

			// 에러가 안났으면 주소가 있음
			if (address.size() > 0) {
				// 첫번째에 위치한 주소를 문자열 형태의 주소로 변환
				sAddr = address.get(0).getAddressLine(0).toString();
				WNUtility.log("주소 : " + sAddr);
			}
			else {
				// 주소생성 실패시
				WNUtility.log("주소 변환 에러");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sAddr;
	}
	
	private boolean getCoordiate(String sAddr)
	{
		boolean ret = false;
		// Reset before the lookup, so a failed search leaves 0, 0 and "" rather than the previous
		// place.
		mLatitude = 0;
		mLongitude = 0;
		mAddress = "";
		
		Geocoder geocoder = new Geocoder(this);
		List<Address> address;
		
		try {
			address = geocoder.getFromLocationName(sAddr, 1);

			// 에러가 안났으면 주소가 있음
			if (address.size() > 0) {
				mLatitude = address.get(0).getLatitude();
				mLongitude = address.get(0).getLongitude();
				mAddress = address.get(0).getAddressLine(0).toString();
				
				if (!mProfile) mAddress = mAddress.replace("대한민국 ", "");
				
				mEdtSearch.setHint(mAddress);
				
				LatLng pos = new LatLng(mLatitude, mLongitude);
				if (mMap != null) {
					mMap.clear();
					mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
					// Search results use zoom 15, wider than the zoom 17 used for taps and passed
					// coordinates.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
				}
				
				ret = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Called by the map once this class is its location source; the listener draws the
		// my-location dot.
		mLocListener = listener;

	}

	@Override
	public void deactivate() {
		mLocListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Forwards each fix to the map and recenters at zoom 17, but only after activate and while
		// no fixed marker blocks following.
		if (!mBlockMyLocation && mLocListener != null) {
			mLocListener.onLocationChanged(location);
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
        }
	}

	/**
	 * Provider changes are ignored here; onResume checks which providers are enabled again.
	 */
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
