/*
 * Shows the signed-in user's Facebook friends as a paged list with follow and unfollow buttons,
 * and handles the photo pick-and-crop results that lead on to SelfieWrite. onCreateView reads the
 * stored access key and opens a Facebook session; the session callback fetches the user's Facebook
 * id and token and only then calls readArticle, whose handler fills mArticle for ArticleAdapter.
 * Scrolling to the bottom asks for the next page until the server reports the end. The list,
 * follow and unfollow requests all share mRet, mErrMsg and mPostParam, and a single progress
 * dialog that is opened before each request and closed by its completion handler.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriends extends Fragment {

    private Activity		mContext;
    private WNHttpPost mHttpPost;
    private TextView mTxtAlert;
    private ListView mListFollowing;
    /**
     * Split from the comma-separated access key in onCreateView: the part before the first comma
     * is the member id, the part after it is the key; both are sent with every request.
     */
    private String mID, mAccessKey;
    private TextView mTxtTitle;
	private Button	mBtnBack;
    private ArticleAdapter mAdapter;
    private ArrayList <Article> mArticle;
    private String mErrMsg;
    /**
     * Size, in the unit WNUtility.DPFromPixel returns for 62, that getView forces on each profile
     * image.
     */
    private int mPWidth, mPHeight;
    /**
     * Read modes for readArticle; MODE_NONE is only the value before the first request.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    private int mReadMode = MODE_NONE;
    /**
     * Request codes matched in onActivityResult; CROP_FROM_CAMERA marks the result of the crop
     * step that the other two start.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;
    /**
     * Outcome flag shared by the list, follow and unfollow requests: each request clears it, and
     * its completion handler sets it before deciding on the UI thread whether to toast mErrMsg.
     */
    private boolean mRet = false;
    private	String		mFID = "";
    /**
     * One parameter map reused by every request; each request method clears it before filling it.
     */
    private HashMap <String, String> mPostParam = new HashMap <String, String>();
    private LinearLayout mLayTitle;
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    /**
     * Starts true, so scroll paging stays off until a list response sets it from b_end.
     */
    private boolean mIsEnd = true;
    private String mSNSID;
    private String mFBACCESSTOKEN;
    private SharedPreferences mPref = null;
    /**
     * Page number from the last list response; MODE_READ_MORE asks for this plus one.
     */
    private int mCurrentPage = 0;
    /**
     * Image URI that is handed to the crop activity as both input and output, then read back as a
     * file path when the crop returns.
     */
    private Uri mPhotoUri = null;

    /**
     * Sets up the screen in a fixed order: analytics hit, preferences, title bar, then the access
     * key check, the adapter over mArticle, and finally the Facebook login that starts the first
     * load. The adapter must exist before the login callback, because readArticle clears and fills
     * it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.facebookfriends, container, false);
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Facebook Friends List");
        t.send(new HitBuilders.AppViewBuilder().build());
        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.facebook_friends);
        mBtnBack = (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);
        String sKey = WNUtility.getAccessKey(getActivity());
        // Without a stored key the login screen is opened and the view comes back with no adapter
        // or listeners set, so no list request is made from this fragment.
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            return view;
        }
        // The key is expected to hold at least one comma; with none, aUI has one element and
        // reading aUI[1] throws.
        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mPWidth  = WNUtility.DPFromPixel(mContext, 62);
        mPHeight = WNUtility.DPFromPixel(mContext, 62);
        mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);
        mListFollowing = (ListView)view.findViewById(R.id.listFacebookfriends);
        mArticle = new ArrayList <Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.facebookfriends_cell, mArticle);
        mListFollowing.setAdapter(mAdapter);
        mListFollowing.setOnScrollListener(OnListScroll);
        // The dialog opened here stays up through the login and the first list response; that
        // response handler, a closed session or onStop closes it.
        startProgressbar();
        callFacebookLogin(mContext);
        return view;
    }

    /**
     * Reports the host activity's start to Google Analytics, paired with the stop report in
     * onStop.
     */
    public void onStart() 
    {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    /**
     * Closes any open progress dialog before reporting the stop, so a request still running does
     * not leave it on a hidden screen.
     */
    public void onStop() 
    {
        super.onStop();
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    /**
     * Opens or reuses the Facebook session, allowing the login UI to appear. The callback can run
     * more than once as the state changes; each time the session is open it saves the token and
     * asks the Graph API for the current user.
     */
    private void callFacebookLogin(Context context)
    {
        Session.openActiveSession((Activity)context, true, new Session.StatusCallback()
        {
            // callback when session changes state
            @Override
            public void call(final Session session, SessionState state, Exception exception)
            {
                // On an open session the token goes to the server-side update in WNUtility and to
                // preferences as fb_token, with fb_expire holding the expiry in epoch
                // milliseconds.
                if (session.isOpened())
                {
                    WNUtility.updateFBToken(mContext, session.getAccessToken());
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putString("fb_token", session.getAccessToken());
                    editor.putLong("fb_expire", session.getExpirationDate().getTime());
                    editor.commit();
                    // make request to the /me API
                    final Session s = Session.getActiveSession();
                    Request request = Request.newMeRequest(session,
                            new Request.GraphUserCallback(){
                                // callback after Graph API response with user object
                                @Override
                                public void onCompleted(GraphUser user, Response response)
                                {
                                    // The result is used only if the session captured before the
                                    // request is still the active one, so a response for a
                                    // replaced session is dropped; a null user also ends here
                                    // without a list request, leaving the dialog open.
                                    if (s == Session.getActiveSession()) {
                                        if (user != null) {
                                            WNUtility.log("user=" + user);
                                            mSNSID = user.getId();
                                            mFBACCESSTOKEN = s.getAccessToken();
                                            readArticle(MODE_READ);
                                        }
                                    }
                                }
                            });
                    Request.executeBatchAsync(request);
                }
                else
                {
                    WNUtility.log("error");
                    // Only a closed session ends the wait with an error toast; states that are
                    // neither open nor closed just log and keep the dialog showing.
                    if (state.isClosed())
                    {
                        stopProgressbar();
                        Toast.makeText(mContext, mContext.getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Drives a two-step pick-then-crop flow: a camera or gallery result starts the crop activity,
     * and the crop result opens SelfieWrite with the cropped file's path. Any result other than
     * RESULT_OK closes the dialog and stops here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences.Editor editor = mPref.edit();
        if (resultCode != Activity.RESULT_OK) {
            stopProgressbar();
            return;
        }

        switch(requestCode)
        {
            // The crop wrote into mPhotoUri, so its path is the finished image; the decoded bitmap
            // is only logged, and SelfieWrite gets the path.
            case CROP_FROM_CAMERA:
                String photo_path = mPhotoUri.getPath();
                Bitmap photo = BitmapFactory.decodeFile(photo_path);

                WNUtility.log("path : "+photo_path);
                WNUtility.log("photo : "+photo);

                Intent it = new Intent(mContext, SelfieWrite.class);
                it.putExtra("crop_path", photo_path);
                startActivity(it);
            break;
            case PHOTO_FROM_CAMERA:
            case PHOTO_FROM_GALLERY:
            {
                // A gallery pick is copied to a fresh file from WNUtility.createSaveCropFile, so
                // the crop writes into that copy and not the picked image. A camera result uses
                // mPhotoUri as already set before the camera was opened.
                if (requestCode == PHOTO_FROM_GALLERY) {
                    if (data != null) {
                        mPhotoUri = data.getData();
                        File original_file = getImageFile(mPhotoUri);
                        mPhotoUri = WNUtility.createSaveCropFile();
                        File cpoy_file = new File(mPhotoUri.getPath());
                        WNUtility.copyFile(original_file, cpoy_file);
                    }
                }

                // A null mPhotoUri here means a gallery result with no data or a camera result
                // with no target set; the user gets an invalid-image toast and no crop starts.
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Asks the system crop activity for a 300 by 300 output written back to
                    // mPhotoUri, so the CROP_FROM_CAMERA branch can read the same path.
                    Intent intent = new Intent("com.android.camera.action.CROP");

                    intent.setDataAndType(mPhotoUri, "image/*");
                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    // aspectX aspectY 비율(1:1)
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, CROP_FROM_CAMERA);
                }
            }
            break;
        }
    }

    /**
     * 이미지 파일 주소 얻기
     * @param uri
     * @return Imagefile 의 실제 주소에 해당하는 File
     */
    private File getImageFile(Uri uri) {
        // Reads the file path in the DATA column; sorting by DATE_MODIFIED descending means a null
        // URI, which becomes the whole external image collection, yields the most recently
        // modified image.
        String[] projection = {MediaStore.Images.Media.DATA };
        if(uri == null){
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        File file = null;
        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // With no cursor or no rows the method returns null; otherwise the first row's path
        // becomes the File.
        if (mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();
            String path = mCursor.getString(column_index);
            if (mCursor !=null ) {
                mCursor.close();
            }

            file = new File(path);
        }
        // Closes the cursor on the paths the block above did not close, such as a cursor with zero
        // rows.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return file;
    }

	/**
	 * Builds and sends one list request. MODE_READ asks for page 1 and empties the list first;
	 * MODE_READ_REFRESH asks for page 1 but keeps the rows, with new ones put at the top by the
	 * handler; MODE_READ_MORE asks for mCurrentPage + 1, so after page 2 it requests page 3. The
	 * Facebook id and token from the login callback go with each request.
	 */
	private boolean readArticle(int nMode)
	{
        mReadMode = nMode;
		String url = "https://api.backend.example/user/fb_friends_list";
		String sURL = url;
		// Only the list uses mHttpPost; follow and unfollow send on their own WNHttpPost.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		if(mReadMode == MODE_READ)
		{
			mPostParam.put("page", "1");
			if(!mAdapter.isEmpty())
			{
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
		else if(mReadMode == MODE_READ_REFRESH)
			mPostParam.put("page", "1");
		else if(mReadMode == MODE_READ_MORE)
			mPostParam.put("page", (mCurrentPage + 1) + "");
		mPostParam.put("sns_id", mSNSID);
		mPostParam.put("fb_access_token", mFBACCESSTOKEN);
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
		// Callers here ignore this value; it is whatever mRet holds when connect returns, and the
		// real outcome is set later by onReadArticleComplete.
		return mRet;
	}

    /**
     * Back closes this screen through the parent fragment, which must be a BaseContainerFragment
     * or the cast throws.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
					((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
            }
        }
    };
    
    /**
     * Turns a list response into rows and then updates the screen on the UI thread. A code of 0
     * with rows succeeds; 0 with an empty list also counts as success, so no toast is shown and
     * the empty-list alert appears when the adapter is empty. A non-zero code, a JSON error or a
     * failed request leave mRet false and lead to a toast.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        JSONArray jArr = json.getJSONArray("fb_friends_list");
                        int nCnt = jArr.length();
                        if (nCnt < 1) {
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i=0; i<nCnt; i++) {
                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                                String sID = jRUser.getString("mem_id");
                                // Text fields arrive URL-encoded and are decoded unless the server
                                // sent the literal text null; image and country turn that text
                                // into an empty string, while id, name and city keep it as is.
                                if(!sID.equals("null"))
                                    sID = URLDecoder.decode(sID);
                                String sName = jRUser.getString("name");
                                if(!sName.equals("null"))
                                    sName = URLDecoder.decode(sName);
                                String sImg = jRUser.getString("image");
                                if(!sImg.equals("null"))
                                    sImg = URLDecoder.decode(sImg);
                                else
                                    sImg = "";
                                String sCity = jRUser.getString("city");
                                if(!sCity.equals("null"))
                                    sCity = URLDecoder.decode(sCity);
                                String sCountry = jRUser.getString("country");
                                if(!sCountry.equals("null"))
                                    sCountry = URLDecoder.decode(sCountry);
                                else
                                    sCountry = "";
                                String sCheckSwapped = jRUser.getString("checkswapped");
                                boolean sCheckFollow = jRUser.getBoolean("checkfollow");
                                final Article item = new Article(sID, sName, sImg, sCity, sCountry, sCheckSwapped, sCheckFollow);
                                // Each row is added on the UI thread. A refresh inserts every row
                                // at index 0, so a page of A, B, C ends up as C, B, A above the
                                // existing rows; other modes append in server order.
                                if (mReadMode == MODE_READ_REFRESH) {
                                    // If the fragment has left its activity the handler stops
                                    // here, without updating the page number or closing the
                                    // dialog.
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {

                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {

                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            // Page and end flag are read only after rows, so an empty page leaves
                            // both unchanged; with page 2 and b_end false the next scroll asks for
                            // page 3.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    }
                    else
                    {
                        // A server error keeps mRet false and shows the server's decoded message.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch(JSONException e){
                    // A malformed response leaves mErrMsg null at this point, so the UI step falls
                    // back to the generic error text.
                    e.printStackTrace();
                }
            }else
            {
                mRet = false;
                mErrMsg = result;
            }
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    stopProgressbar();
                    // Clearing mIsLoading here lets the scroll listener request the next page once
                    // this response is handled, successful or not.
                    mIsLoading = false;
                    mAdapter.notifyDataSetChanged();
                    if (!mRet)
                    {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The empty-list alert is shown or hidden only on success, so a failed
                        // request leaves it in its previous state.
                        if (mAdapter.getCount() < 1)
                        {
                            mTxtAlert.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mTxtAlert.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    };

        /**
         * Both helpers open a fragment through the parent BaseContainerFragment, passing true as
         * the second argument; the tag form also passes a tag.
         */
        private void replaceSlideFragment(Fragment fragment){
            ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
        }

        private void replaceSlideFragmentTag(Fragment fragment, String tag){
            ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
        }

        /**
         * Adapter over the fragment's mArticle list: the constructor keeps the same list, so rows
         * added by the response handler appear after notifyDataSetChanged. Each row shows the
         * picture, name, country and, for anyone but the signed-in member, the swap and follow
         * buttons.
         */
        class ArticleAdapter extends BaseAdapter
        {
            Context mainContext;
            LayoutInflater Inflater;
            ArrayList<Article> arSrc;
            int layout;
            private final WNImageDownloader imageLoader = new WNImageDownloader();

            public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc){
                mainContext = context;
                Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                arSrc = aarSrc;
                layout = alayout;
            }

            public int getCount() {
                return arSrc.size();
            }

            public Object getItem(int position) {
                return mArticle.get(position);
            }

            public String getID(int position) {
                return arSrc.get(position).Id;
            }

            /**
             * Row ids are the positions, so they change when a refresh inserts rows at the top.
             */
            public long getItemId(int position) {
                return position;
            }

            /**
             * Reuses row views through ViewHolder. The position is stored in the tags of the
             * image, name and follow buttons, and every click handler reads its row from that tag,
             * so recycled views point at the row last bound to them.
             */
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                ViewHolder holder;
                if(convertView == null)
                {
                    convertView = Inflater.inflate(layout,parent,false);
                    holder = new ViewHolder();
                    holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
                    holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
                    holder.btnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
                    holder.btnSelfieswaprequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
                    holder.btnSelfieswaprequestaccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
                    holder.btnFollow = (Button)convertView.findViewById(R.id.btnFollow);
                    holder.btnFollowing = (Button)convertView.findViewById(R.id.btnFollowing);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                String img = arSrc.get(position).Image;
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(300))
                    .showImageOnLoading(R.drawable.photo_round_frame)
                    .cacheOnDisc(true)
                    .build();

                // An image URL that is missing, empty or the text null shows the local
                // placeholder; otherwise the image loader draws it rounded, with a placeholder
                // while loading and disk caching.
                if(holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img))
                {
                    if(img != null && !img.equals("null") && img.length() > 0)
                        ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
                    else  
                        holder.imgProfile.setImageResource(R.drawable.empty350_m);
                    // The image's tag ends up holding the position, which the profile click
                    // handler below reads back as an Integer.
                    holder.imgProfile.setTag(position);
                }
                holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
                holder.txtNick.setTag(position);
                holder.txtNick.setText(arSrc.get(position).Name);
                TextView txtCountry = (TextView)convertView.findViewById(R.id.txtCountry);
                txtCountry.setText(arSrc.get(position).Country);

                // The signed-in member's own row, matched by member id, hides all five action
                // buttons.
                if(mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id))
                {
                    holder.btnSelfieswaprequest.setVisibility(View.GONE);
                    holder.btnSelfieswaprequested.setVisibility(View.GONE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                    holder.btnFollow.setVisibility(View.GONE);
                    holder.btnFollowing.setVisibility(View.GONE);
                }
                else
                {
                    String checkswapped = arSrc.get(position).CheckSwapped;

                    // CheckSwapped selects one swap button: 0 shows request, 1 requested, 2
                    // accept. Any other value leaves the three swap buttons as the recycled view
                    // had them.
                    if(checkswapped.equals("0")) {
                        holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
                        holder.btnSelfieswaprequested.setVisibility(View.GONE);
                        holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                    }
                    else if(checkswapped.equals("1")) {
                        holder.btnSelfieswaprequest.setVisibility(View.GONE);
                        holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
                        holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                    }
                    else if(checkswapped.equals("2")) {
                        holder.btnSelfieswaprequest.setVisibility(View.GONE);
                        holder.btnSelfieswaprequested.setVisibility(View.GONE);
                        holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
                    }

                    if(arSrc.get(position).CheckFollow)
                    {
                        holder.btnFollow.setVisibility(View.GONE);
                        holder.btnFollowing.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.btnFollow.setVisibility(View.VISIBLE);
                        holder.btnFollowing.setVisibility(View.GONE);
                    }
                }

                holder.imgProfile.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the picture and the name open ProfileView for that row, passing its
                        // member id as fid and its name as nick.
                        int pos = (Integer) v.getTag();
                        Fragment profileviewfragment = new ProfileView();
                        Bundle profileviewbundle = new Bundle();
                        profileviewbundle.putString("fid", arSrc.get(pos).Id);
                        profileviewbundle.putString("nick", arSrc.get(pos).Name);
                        profileviewfragment.setArguments(profileviewbundle);
                        replaceSlideFragment(profileviewfragment);
                    }
                });

                holder.txtNick.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        Fragment profileviewfragment = new ProfileView();
                        Bundle profileviewbundle = new Bundle();
                        profileviewbundle.putString("fid", arSrc.get(pos).Id);
                        profileviewbundle.putString("nick", arSrc.get(pos).Name);
                        profileviewfragment.setArguments(profileviewbundle);
                        replaceSlideFragment(profileviewfragment);
                    }
                });

                // These are the same buttons held in the holder, captured so the click handlers
                // can switch the row's pair at once.
                final Button	Follow = (Button)convertView.findViewById(R.id.btnFollow);
                final Button	Following = (Button)convertView.findViewById(R.id.btnFollowing);
                holder.btnFollow.setTag(position);
                holder.btnFollow.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        int pos = (Integer)v.getTag();
                        String fid = arSrc.get(pos).Id;
                        startProgressbar();
                        addFollow(pos, fid);
                        arSrc.get(pos).CheckFollow = true;
                        // The buttons swap right away, before the server answers. On failure the
                        // completion listeners toast the error and switch the row back.
                        Follow.setVisibility(View.GONE);
                        Following.setVisibility(View.VISIBLE);
                    }
                });
                holder.btnFollowing.setTag(position);
                // Unfollow mirrors follow: the request goes out, the row is marked as not followed
                // and the buttons swap before the answer; onAddFollowingComplete sets it back on
                // failure.
                holder.btnFollowing.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        int pos = (Integer)v.getTag();
                        String fid = arSrc.get(pos).Id;
                        startProgressbar();
                        addFollowing(pos, fid);
                        arSrc.get(pos).CheckFollow = false;
                        Following.setVisibility(View.GONE);
                        Follow.setVisibility(View.VISIBLE);
                    }
                });
                return convertView;
            }
        }

        /**
         * One friend row as parsed from the list response; CheckFollow is changed in place by the
         * follow buttons and their failure handlers.
         */
        class Article
        {
            String Id;
            String Name;
            String Image;
            String City;
            String Country;
            String CheckSwapped;
            boolean CheckFollow;
            Article(String sID, String sName, String sImg, String sCity, String sCountry, String sCheckSwapped, boolean sCheckFollow){
                Id = sID;
                Name = sName;
                Image = sImg;
                City = sCity;
                Country = sCountry;
                CheckSwapped = sCheckSwapped;
                CheckFollow = sCheckFollow;
            }
        }

        /**
         * Views found once when a row view is created, then read back from the view's tag on
         * reuse.
         */
        static class ViewHolder{
            ImageView imgProfile;
            TextView txtNick;
            Button btnSelfieswaprequest;
            Button btnSelfieswaprequested;
            Button btnSelfieswaprequestaccept;
            Button btnFollow;
            Button btnFollowing;
        }

    /**
     * Position 0 does nothing; only a click on the position just past the last row, counting
     * headers, loads more. With no headers and 20 rows that is position 20.
     */
    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            int totalCnt = mListFollowing.getHeaderViewsCount() + mAdapter.getCount();

            if(position == 0)
            {
            }
            else if(position == totalCnt) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
        }
    };

	/**
	 * True from the moment scrolling starts a next-page request until its response is handled, so
	 * only one page request runs at a time.
	 */
	boolean			mIsLoading = false;
	/**
	 * Paging runs only when scrolling comes to rest, the server has not reported the end and the
	 * list has rows. With 20 rows, the last visible position reaching 19 starts a MODE_READ_MORE
	 * request.
	 */
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(mIsLoading)
				return;

			switch(scrollState){
		    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    	if(mIsEnd == true)
		    		return;
                int cnt = mAdapter.getCount();
                if(cnt > 0)
		    	if(mListFollowing.getLastVisiblePosition() >= cnt - 1)
				{
					mIsLoading = true;
					startProgressbar();
                    readArticle(MODE_READ_MORE);
				}
		    	break;
		    }
		}
	};

    /**
     * Row of the latest follow or unfollow request; it holds one slot, so a second click before
     * the first answer makes both failure handlers act on the later row.
     */
    private int mFollowPos = 0;
    /**
     * Sends on its own WNHttpPost, so the list handler on mHttpPost stays in place.
     */
    private boolean addFollow(int pos, String fid)
    {
        WNHttpPost httpPostFollow = new WNHttpPost(mContext);
        httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
        // The position is saved before connect so the failure handler knows which row to switch
        // back.
        mFollowPos = pos;
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        httpPostFollow.connect(mID, mAccessKey, "https://api.backend.example/follow/regist", mPostParam);
        return mRet;
    }

    /**
     * Reports the follow result: code 0 sets mRet, anything else shows the server message, the
     * request's failure text or the generic error. On failure the saved row is set back to not
     * followed, if it still exists, and redrawn.
     */
    WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {

        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mErrMsg = result;
            }
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        if (mFollowPos < mArticle.size()) {
                            mArticle.get(mFollowPos).CheckFollow = false;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Sends the unfollow request for one member on a new WNHttpPost, saving the row position and
     * resetting the shared flag and message first, just as addFollow does.
     */
    private boolean addFollowing(int pos, String fid)
    {
        WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
        httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
        mFollowPos = pos;
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        httpPostFollowing.connect(mID, mAccessKey, "https://api.backend.example/follow/unregist", mPostParam);
        return mRet;
    }

    /**
     * Keeps a single dialog: a second call while one is showing does nothing, so overlapping
     * requests share it and the first handler to finish closes it.
     */
    public void startProgressbar()
    {
        if (mProgDlg != null)
            return;
        mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
        mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgDlg.setMessage(getString(R.string.global_wait));
        mProgDlg.setCancelable(true);
        // Cancelling by the user interrupts mThread if it is set and alive, and drops the
        // reference so the next start can open a new dialog; the request itself still completes
        // and its handler runs.
        mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                if(mThread != null && mThread.isAlive())
                    mThread.interrupt();
                mProgDlg = null;
            }
        });
        mProgDlg.show();
    }

    /**
     * Reports the unfollow result the same way as the follow handler, but a failure sets the saved
     * row back to followed, if it still exists, and redraws it.
     */
    WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {

        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mErrMsg = result;
            }
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        if (mFollowPos < mArticle.size()) {
                            mArticle.get(mFollowPos).CheckFollow = true;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Calling it with no dialog open does nothing, so each completion handler and onStop can call
     * it without checking.
     */
    public void stopProgressbar()
    {
        if (mProgDlg != null)
        {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
}
