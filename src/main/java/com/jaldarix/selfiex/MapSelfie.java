/*
 * Shows a map for one address together with a grid of photos that the server lists for that
 * address, loaded one page at a time. onCreateView reads the stored access key and sends the user
 * to Login if there is none. It then reads the address and coordinates from the arguments, builds
 * the grid, requests the first page, prepares the map and registers for location updates.
 * readArticle sends each request, and onReadArticleComplete parses the reply and posts every list
 * change to the UI thread. The fragment also serves as the map's LocationSource, passing device
 * fixes to the map unless a fixed address was given.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both LocationSource and LocationListener, so fixes from LocationManager arrive in
 * onLocationChanged and are passed on to the map through mLocListener, which the map hands over in
 * activate.
 */
public class MapSelfie extends Fragment implements LocationSource, LocationListener {
	/**
	 * Of these modes, only MAP_MODE_SELECT is tested in this class; it decides whether the
	 * fragment becomes the map's location source and how the camera is first placed.
	 */
	static final int MAP_MODE_VIEW_ADDRESS = 0;
	static final int MAP_MODE_VIEW_AXIS = 1;
	static final int MAP_MODE_SELECT= 2;

	private static final String TAG = MapSelfie.class.toString();

	private Drawable mCurrentMarker;
	private int mMapMode = MAP_MODE_SELECT;
	private Drawable mMarker;
	static View v;
    /**
     * Static so it outlives one fragment instance; onCreateView detaches it from any old parent
     * before reuse and onDestroyView sets it back to null.
     */
    private static View view;
	public Criteria mCriteria;

	private ProgressBar mProgressbar;
	private TextView mTxtTitle;
	private LinearLayout mLayTitle;
	private Button mBtnBack;

	private GridView mGrdArticle;
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;

	private int mLCDWidth;
	private int mLCDHeight;
	private int mPWidth;
    private int mPHeight;
    /**
     * Set in onCreateView to a third of the screen width on both sides, so grid thumbnails are
     * square; for example, a 1080 px wide screen gives 360 x 360 cells.
     */
    private int mIVWidth;
    private int mIVHeight;
    private String mErrMsg;
    private WNHttpPost mHttpPost;

	private String mName;
	private String mID;
	private String mDistance;

    /**
     * Read modes for readArticle: MODE_READ reloads page 1 into an emptied list, MODE_READ_REFRESH
     * fetches page 1 and inserts at the top, and MODE_READ_MORE appends the next page.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    private int mReadMode = MODE_NONE;
    /**
     * True while a scroll-triggered page load is in flight, so an idle scroll cannot start a
     * second one; the completion runnable clears it.
     */
    boolean mIsLoading = false;
    /**
     * Starts true, so no paging happens until a reply sets b_end to false.
     */
    private boolean mIsEnd = true;

    /**
     * A value of exactly 0.0 in either coordinate is treated as "no location given" in
     * onCreateView.
     */
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private String mAddress = "";
    private String mAddrCity = "";
    private String mAddrCountry = "";
    private String mAddrCountryCode = "";
    private String mAdminArea = "";
	private GoogleMap mMap = null;
	private LocationManager mLocManager;
	private OnLocationChangedListener mLocListener = null;
	private GoogleMap.InfoWindowAdapter mInfoAdapter;

	private Activity mContext = null;
	private boolean mRet = false;
	private String mAccessKey = null;
	private int mCurrentPage = 0;
	/**
	 * Shared by every request and cleared at the start of each readArticle call, so no parameter
	 * carries over from an earlier page.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private SharedPreferences mPref = null;
	private double mMyLatit = 0;
	private double mMyLongit = 0;
	/**
	 * When true, device location fixes no longer move the camera, which keeps it on the address
	 * passed in.
	 */
	private boolean mBlockMyLocation = false;
	private boolean mProfile = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is static and can come back still
        // attached to an earlier container. A view can have only one parent, so it is detached
        // here before being inflated again or returned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.mapselfie, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        /* Get tracker. */
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);

        /* Set screen name. */
        t.setScreenName("Map Selfie");

        /* Send a screen view. */
        t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
        // The key holds the user id and the access key separated by a comma; for example "42,abc"
        // gives mID "42" and mAccessKey "abc".
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            getActivity().startActivity(login);
            // Returning here skips all view wiring, so the grid, title and map stay unset for this
            // view.
            return view;
        }

        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];

		// SET DISPLAY SIZE
		DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    mLCDWidth = dm.widthPixels / 3;
	    mLCDHeight = dm.heightPixels;
	    mPWidth = WNUtility.DPFromPixel(mContext, 125);
	    mPHeight = WNUtility.DPFromPixel(mContext, 125);
	    mIVWidth = dm.widthPixels / 3;
	    mIVHeight = dm.widthPixels / 3;

		// The three arguments are used only when all of them are present. Otherwise the address
		// stays empty and both coordinates stay 0.0, which later selects the device-location
		// branch.
		Bundle bundle = getArguments();
		if (bundle.getString("address") != null && bundle.getString("latitude") != null && bundle.getString("longitude") != null) {
			mAddress = bundle.getString("address");
			// Coordinates arrive as strings and are parsed here; text that is not numeric makes
			// parseDouble throw.
			mLatitude =  Double.parseDouble(bundle.getString("latitude"));
			mLongitude =  Double.parseDouble(bundle.getString("longitude"));
			mMapMode = MAP_MODE_SELECT;
		}

        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(mAddress);

        mBtnBack = (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
	    mBtnBack.setOnClickListener(onButtonClick);

        // PROGRESS BAR
        mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);

	    // GRID VIEW
	    mArticle = new ArrayList<Article>();
	    mAdapter = new ArticleAdapter(getActivity(), R.layout.profileview_list_cell, mArticle);
	    mGrdArticle = (GridView)view.findViewById(R.id.grdNews);
	    mGrdArticle.setAdapter(mAdapter);
	    mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnScrollListener(OnGridScroll);
	    // The first page is requested as soon as the adapter is attached, before the map is
	    // prepared, so results can arrive while the map is still being set up.
	    readArticle(MODE_READ);
		
		setUpMap();

	    // MAP
		Location l=null;
        mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (mLocManager != null) {
            // The network provider is preferred over GPS. Updates are requested with a minimum gap
            // of 2000 ms and 10 m, and the last known fix from the same provider sets the first
            // camera position.
            boolean isGPS = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean is3G = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_LOW);
	    	criteria.setAltitudeRequired(false);
	    	criteria.setBearingRequired(false);
	    	criteria.setSpeedRequired(false);
	    	criteria.setCostAllowed(true);

            if (is3G) {
                l = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 10.0f, this );
            } else if (isGPS) {
                l = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0f, this );
            } else {
                // When neither provider is on, no updates are registered and l stays null, so the
                // device-location branch below leaves the camera where it is.
                String msg = getString(R.string.err_gps_off);
                Toast tmsg = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
                tmsg.show();
            }
        }

		if (mMapMode == MAP_MODE_SELECT) {
			// With given coordinates, the map is cleared, a pin is placed and the camera is moved
			// to zoom 17. mBlockMyLocation then stops later device fixes from pulling the camera
			// away.
			if (mLatitude != 0.0 && mLongitude != 0.0) {
				LatLng pos = new LatLng(mLatitude, mLongitude);
				if (mMap != null) {
					mMap.clear();
					mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_pin_over)));
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
				}
				mBlockMyLocation = true;  
			} else {
				// With no given coordinates, the camera starts on the last known fix, and later
				// fixes move it because mBlockMyLocation is false.
				if (l != null && mMap != null) {
					double latit = l.getLatitude();
		 			double longit = l.getLongitude();
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latit, longit), 17));
				}
				mBlockMyLocation = false;
			}
		}
		return view;
	}
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the fragment registered under the map id, so the layout's map fragment is not
        // left registered when the view is inflated again.
        Fragment f = getFragmentManager().findFragmentById(R.id.map);
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }
        // Clearing the static view makes the next onCreateView inflate a fresh layout instead of
        // reusing this one.
        view = null;
    }
	@Override
	public void onResume() {
		super.onResume();
		// getMap can return null when the map is not ready at creation, so setup is tried again on
		// every resume until it succeeds.
		if (mMap == null) {
			setUpMap();
		}
        if (mLocManager != null) {
            // Registration is done again because onPause removes it. The provider order matches
            // onCreateView, and a repeated request with the same listener replaces the earlier
            // one.
            if (mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 10.0f, this );
            else if (mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0f, this );
            if (mMap != null)
                mMap.setMyLocationEnabled(true);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // This stops the provider updates that were registered in onCreateView and onResume.
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The wait dialog is dismissed on stop so it does not stay up after the fragment leaves
        // the screen.
        stopProgressbar();

        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }


    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                // Back navigation depends on the parent fragment being a BaseContainerFragment;
                // the cast fails for any other parent.
                case R.id.btnBack: {
                    ((BaseContainerFragment) getParentFragment()).popFragment();
                    break;
                }
            }

        }
    };
    /**
     * One grid entry: member id, display name, image URL, photo id and a kind code, where "2"
     * shows the video-play overlay.
     */
    class Article {
        String Id, Name, Photo, Pid, Kind;

        Article(String sId,
                String sName,
                String sPhoto,
                String sPid,
                String sKind) {
            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Pid = sPid;
            Kind = sKind;
        }
    }

    /**
     * The list passed in is mArticle itself, so changes to mArticle followed by
     * notifyDataSetChanged are what update the grid.
     */
    class ArticleAdapter extends BaseAdapter {

        Context mainContext;
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            mainContext = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        public int getCount() {
            return arSrc.size();
        }

        /**
         * Reads mArticle directly; this gives the same result as arSrc because both refer to one
         * list.
         */
        public Object getItem(int position) {
            return mArticle.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }

        public String getName(int pos) {
            return arSrc.get(pos).Name;
        }

        public String getPid(int pos) {
            return arSrc.get(pos).Pid;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.videoplay = (ImageView) convertView.findViewById(R.id.gallery_videoplay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String sPic = arSrc.get(position).Photo;
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_frame).cacheOnDisc(true).build();
            // The image view's tag holds the URL it last showed, so a recycled cell that already
            // shows the same URL is not loaded again.
            if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
                // An empty string or the literal "null" shows the default picture instead of
                // starting a download.
                if (sPic.length() < 1 || sPic.equals("null")) {
                    holder.img.setImageResource(R.drawable.selfie350);
                } else {
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                }
                holder.img.setTag(sPic);
            }

            // Kind "2" shows the play icon. Any other kind hides it with INVISIBLE, so the cell
            // layout stays the same.
            if (arSrc.get(position).Kind.equals("2")) {
                holder.videoplay.setVisibility(View.VISIBLE);
            } else {
                holder.videoplay.setVisibility(View.INVISIBLE);
            }

            // Layout params are set on every bind, so recycled cells always keep the square size.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mIVWidth, mIVHeight);
            holder.img.setLayoutParams(lp);

            return convertView;
        }
    }
    /**
     * The stored state is not read anywhere else. The constant matches AbsListView's idle value of
     * 0, so the switch below can compare against it.
     */
    private int mScrollState = SCROLL_STATE_IDLE;
    private static final int SCROLL_STATE_IDLE = 0;

    private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            mScrollState = scrollState;

            // The next page loads only when scrolling stops, no load is running, more pages remain
            // and the last item is visible. For example, with 30 items the load starts once
            // position 29 is on screen.
            if (!mIsLoading) {

                switch (scrollState) {

                    case SCROLL_STATE_IDLE:
                        if (!mIsEnd) {
                            int cnt = mAdapter.getCount();
                            if (cnt > 0 && mGrdArticle.getLastVisiblePosition() >= (cnt - 1)) {
                                // Set before the request so that further idle events are ignored
                                // until the completion runnable resets it.
                                mIsLoading = true;
                                readArticle(MODE_READ_MORE);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    /**
     * Every change to mArticle is posted to the UI thread, and the adapter is notified after each
     * one. Work stops early if the fragment is no longer attached.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        // The clear is posted before any add from this reply is posted, and the UI
                        // thread runs them in order, so the new page replaces whatever is shown.
                        if (mReadMode == MODE_READ && !mAdapter.isEmpty()) {

                            if (getActivity() == null)
                                return;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mArticle.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                        // photo_list arrives as a string and is parsed into its own array.
                        JSONArray jArr = new JSONArray(json.getString("photo_list"));
                        int nCnt = jArr.length();
                        // An empty list counts as success. mCurrentPage and mIsEnd stay unchanged,
                        // so paging state is not moved.
                        if (nCnt < 1) {
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i = 0; i < nCnt; i++) {
                                final String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
                                String sName = jArr.getJSONObject(i).getString("name");
                                // A literal "null" from the server becomes an empty name; any
                                // other value is URL-decoded.
                                if (!sName.equals("null"))
                                    sName = URLDecoder.decode(sName);
                                else
                                    sName = "";
                                String sPhoto = jArr.getJSONObject(i).getString("image");
                                // The image path is URL-decoded and passed through
                                // WNUtility.convertPicPath with 200; a literal "null" becomes
                                // empty, which the adapter shows as the default picture.
                                if (!sPhoto.equals("null"))
                                    sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
                                else
                                    sPhoto = "";
                                final String sPid = String.valueOf(jArr.getJSONObject(i).getInt("photo_id"));
                                final String sKind = String.valueOf(jArr.getJSONObject(i).getInt("kind"));
                                final Article item = new Article(sId, sName, sPhoto, sPid, sKind);

                                // Refresh inserts each item at index 0 one at a time, so a page of
                                // A, B, C ends up at the top as C, B, A.
                                if (mReadMode == MODE_READ_REFRESH) {

                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                                } else {

                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }

                            }

                            // The page number stored here is what MODE_READ_MORE increments; for
                            // example, page 2 makes the next request ask for "3".
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    } else {
                        // For a non-zero code, mRet stays false from readArticle, so the server's
                        // decoded message is shown as a toast.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // After a parse error, mRet keeps whatever value it had reached. If it is
                    // still false and no message was set, the toast falls back to the generic
                    // error string.
                    e.printStackTrace();
                }
            } else {
                // On transport failure, the result string is used as the message to show.
                mRet = false;
                mErrMsg = result;
            }
            // This final runnable runs after every reply that reaches this point. It resets the
            // loading flag, removes the wait dialog and the paging progress bar, and shows any
            // error.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    if (mReadMode == MODE_READ_MORE)
                        mProgressbar.setVisibility(View.GONE);
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // A position equal to the item count is handled as a load-more tap; any other position
            // opens the photo's list with main_mode "9" and the member and photo ids.
            if (position == mAdapter.getCount()) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            } else {
                Fragment SubMainListfragment = new SubMainList();
                Bundle SubMainListbundle = new Bundle();
                SubMainListbundle.putString("main_mode", "9");
                SubMainListbundle.putString("fid", mAdapter.getId(position));
                SubMainListbundle.putString("pid", mAdapter.getPid(position));
                SubMainListfragment.setArguments(SubMainListbundle);
                replaceSlideFragment(SubMainListfragment);
            }

        }
    };

    /**
     * Prepares the parameters for nMode and sends the request for the address. The result is
     * delivered to onReadArticleComplete, which reads mReadMode to know how to merge the items.
     */
    private boolean readArticle(int nMode) {
        mReadMode = nMode;

        WNHttpPost httpPost = new WNHttpPost(mContext);
        httpPost.setOnLoadCompleteListener(onReadArticleComplete);
        // mRet and mErrMsg are reset for each request so the completion callback starts from
        // "failed, no message" until it proves otherwise.
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // A full read empties the visible list right away and asks for page 1.
        if (mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
            if (!mAdapter.isEmpty()) {
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else if (mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        } else if (mReadMode == MODE_READ_MORE) {
            // The progress bar shown here is hidden by the completion runnable, which checks for
            // MODE_READ_MORE.
            mProgressbar.setVisibility(View.VISIBLE);
            // When mIsEnd is true, no page parameter is sent at all.
            if (!mIsEnd)
                mPostParam.put("page", "" + (mCurrentPage + 1));
        } else {
            mPostParam.put("page", "1");
        }
        // The address is the query key, so every page is about the same place shown in the title.
        mPostParam.put("address", mAddress);

        httpPost.connect(mID, mAccessKey, "https://api.app.example/photo/location_photo_list", mPostParam);

        // Returns mRet as it stands when connect returns; the real outcome is reported through
        // onReadArticleComplete.
        return mRet;
    }
	static class ViewHolder {
		ImageView img;
		ImageView videoplay;
	}

    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
    }
    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
	/**
	 * Gets the map from the child fragment declared in the layout and configures it only if it is
	 * available; otherwise mMap stays null and onResume tries again.
	 */
	private void setUpMap() {
		if (mMap == null) {
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
			mMap = fragment.getMap();
		}
		if(mMap != null) {
			mMap.getUiSettings().setCompassEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(true);
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.setMyLocationEnabled(true);
			// The fragment becomes the location source only in select mode, so the device fix
			// reaches the map only through onLocationChanged.
			if (mMapMode == MAP_MODE_SELECT)
				mMap.setLocationSource(this);
			// Both methods return null, so the map uses its default info window for markers.
			mInfoAdapter = new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			};
			mMap.setInfoWindowAdapter(mInfoAdapter);
			// Any tap on the map opens the Map activity in view mode with the stored address and
			// coordinates, sliding in from the right.
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
					// Coordinates go to Map as doubles, not as the strings this fragment
					// receives.
					Intent intent = new Intent(mContext, Map.class);
					intent.putExtra("mode", "view");
					intent.putExtra("address", mAddress);
					intent.putExtra("latitude", mLatitude);
					intent.putExtra("longitude", mLongitude);
					startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
			});
		}
	}

	/**
	 * Shows at most one wait dialog at a time, because a new one is created only while mProgDlg is
	 * null.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			 mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 mProgDlg.setMessage(getString(R.string.global_wait));
			 mProgDlg.setCancelable(true);
			 mProgDlg.setOnCancelListener(new ProgressDialog.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts mThread if it is running and forgets the dialog, so
					// the next startProgressbar can create a new one.
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					mProgDlg = null;
				}
             });
			 mProgDlg.show();
		}
	}
	
	/**
	 * Safe to call when no dialog is showing, which lets onStop and the completion runnable call
	 * it every time.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * The map calls this after setLocationSource; the listener is kept until deactivate, and fixes
	 * are passed on only while it is held.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mLocListener = listener;
	}

	@Override
	public void deactivate() {
		mLocListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each accepted fix updates the map's own location marker and recenters the camera at zoom
		// 17. Nothing happens while a given address blocks it or before the map has activated the
		// source.
		if (!mBlockMyLocation) {
			if (mLocListener != null) {
				mLocListener.onLocationChanged(location);
				LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
			}
		}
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
