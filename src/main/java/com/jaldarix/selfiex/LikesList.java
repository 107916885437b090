/*
 * Shows the users who liked one photo as a paged list fetched from a server, with follow, unfollow
 * and selfie swap actions on each row. onCreateView reads the "pid" argument and the stored access
 * key, binds ArticleAdapter to m_Article and starts the first read. readArticle posts a page
 * request whose reply, handled by onReadArticleComplete, adds Article objects to the list on the
 * UI thread. OnListScroll asks for the next page when the last row is visible. m_ret, m_ErrMsg and
 * m_PostParam are shared by every request, so each sender resets them before it sends and its
 * callback reads them. Swap taps go through SelfieswapCheck, then a dialog, then a camera
 * activity.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class LikesList extends Fragment
{
	/**
	 * The single waiting dialog, or null when none is shown; startProgressbar only builds one
	 * while this is null, and stopProgressbar and the cancel listener set it back to null.
	 */
	private ProgressDialog m_ProgDlg = null;
	/**
	 * Carries only list requests; follow, unfollow and swap-check requests each create their own
	 * WNHttpPost.
	 */
	private WNHttpPost m_Http;
	private Activity m_Context;

	private SwipeRefreshLayout m_PullRefreshScrollView;
	private ArticleAdapter m_Adapter;
	private ArrayList<Article> m_Article;
	
	/**
	 * Fixed pixel size given to every row's profile image; both come from WNUtility.DPFromPixel
	 * for 62 in onCreateView.
	 */
	private int m_PWidth;
	private int m_PHeight;

	private ListView m_ListFollowing;
	private TextView m_TxtAlert;
	private ProgressBar m_ProgressbarProfile;

    private LinearLayout m_LayTitle;
    private TextView m_Title;
    private Button m_BtnBack;

	/**
	 * m_ID and m_AccessKey are the two comma-separated parts of the stored key and are sent with
	 * every request; m_ID also marks the signed-in user's own row.
	 */
	private String m_ID;
	private String m_AccessKey;
    private String m_FID = "";
	/**
	 * Sent as "photo_id" on every list request; stays "" when the arguments have no "pid".
	 */
	private String m_PID = "";
	
	private String m_ErrMsg;

	/**
	 * m_ReadMode is set by readArticle and chooses the page parameter, whether the list is
	 * cleared, where new rows are inserted and which spinner the reply stops.
	 */
	private final int MODE_NONE       = 99;						// 모드 - 안함
	private final int MODE_READ       = 0;						// 모드 - 읽기
	private final int MODE_READ_REFRESH = 1;					// 모드 - 새로고침
	private final int MODE_READ_MORE  = 2;						// 모드 - 더보기
	private int m_ReadMode            = MODE_NONE;				// 읽기모드

	/**
	 * Request codes checked in onActivityResult; each camera code leads to a crop request whose
	 * own code picks the activity that receives the cropped file.
	 */
	private final int SELFIESWAP_FROM_CAMERA   = 10;			// 인수인계 찍는 카메라
	private final int PHOTO_FROM_CAMERA   = 11;					// 사진(휴대폰) - 셀카
	private final int PHOTO_FROM_GALLERY  = 12;					// 사진(휴대폰) - 갤러리
	private final int CROP_FROM_CAMERA    = 13;					// 사진(휴대폰) - 크롭

	private final int SELFIESWAP_CROP_FROM_CAMERA    = 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA   = 15;		// 인수인계 찍는 카메라
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA    = 16;

	/**
	 * Each request sets this to false before sending, and its callback sets it to true only on a
	 * reply with code 0.
	 */
	private boolean m_ret            	 = false;				// 읽기 성공 여부

	/**
	 * Set from the tapped row before SelfieswapCheck runs, then read by the check reply, the swap
	 * activities and the crop results.
	 */
	private String m_SFID                = "";					// 셀피스왑 대상 fid
	private String m_SFNAME              = "";
	private int m_Pos;											// 현재 포지션

	/**
	 * Caches one row's views in the row's tag, so a recycled row is not searched again for them.
	 */
	static class ViewHolder
	{
		ImageView imgProfile;
		TextView txtNick;
		Button btnSelfieswaprequest;
		Button btnSelfieswaprequested;
		Button btnSelfieswaprequestaccept;
		Button btnFollow;
		Button btnFollowing;
	}

	/**
	 * One user from the "likes_list" reply. CheckSwapped holds "0", "1" or "2" and picks which
	 * swap button the row shows; CheckFollow picks Follow or Following.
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

		Article(String sID, String sName, String sImg, String sCity, String sCountry, String sCheckSwapped, boolean sCheckFollow)
		{
			Id = sID;
			Name = sName;
			Image = sImg;
			City = sCity;
			Country = sCountry;
			CheckSwapped = sCheckSwapped;
			CheckFollow = sCheckFollow;
		}
	}
	
	// 좋아요 사용자 List
	class ArticleAdapter extends BaseAdapter
	{
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		int layout = 0;
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		
		/**
		 * arSrc is the list instance given here; onCreateView passes m_Article, so the adapter and
		 * the fragment share one list.
		 */
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc)
		{
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() 
		{
			return arSrc.size();
		}

		public String getID(int position)
		{
			return arSrc.get(position).Id;
		}
		
		/**
		 * Reads m_Article rather than arSrc; the two refer to the same list, so this agrees with
		 * getCount.
		 */
		public Object getItem(int position)
		{
			return m_Article.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Reuses convertView when one is given, then rebinds image, name, country, button
		 * visibility and click listeners for the row at position. Listeners are attached again on
		 * each bind and read the position from the view's tag when clicked, so a recycled row acts
		 * on the row it now shows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = Inflater.inflate(layout, parent, false);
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
				holder = (ViewHolder)convertView.getTag();
			}
			
			String img = arSrc.get(position).Image;

			// Rounded display with radius 300, a frame drawable while loading, and disk caching
			// for downloaded profile images.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(300))
					.showImageOnLoading(R.drawable.photo_round_frame)
					.cacheOnDisc(true).build();
			
			if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img))
			{
				// An image is downloaded only for a non-empty URL that is not the literal text
				// "null"; otherwise the empty-profile drawable is shown.
				if (img != null && !img.equals("null") && img.length() > 0)
				{
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				}
                else
                {
                    holder.imgProfile.setImageResource(R.drawable.empty350_m);
                }
				// This Integer position is what the image click listener reads back to find its
				// row.
				holder.imgProfile.setTag(Integer.valueOf(position));
			}

			// Forces the fixed size on every bind, because a recycled row may come from any
			// earlier layout pass.
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(
					m_PWidth,
					m_PHeight));
			holder.txtNick.setTag(Integer.valueOf(position));
			holder.txtNick.setText((CharSequence) arSrc.get(position).Name);

			TextView txtCountry = (TextView)convertView.findViewById(R.id.txtCountry);
			txtCountry.setText(arSrc.get(position).Country);

            // The signed-in user's own row hides all five buttons, so nobody can follow or swap
            // with themselves.
            if (m_ID != null && m_ID.length() > 0 && m_ID.equals(arSrc.get(position).Id))
			{
				holder.btnSelfieswaprequest.setVisibility(View.GONE);
				holder.btnSelfieswaprequested.setVisibility(View.GONE);
				holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);

                holder.btnFollow.setVisibility(View.GONE);
                holder.btnFollowing.setVisibility(View.GONE);
            }
			else
			{
				// "0" shows the request button, "1" the requested button and "2" the accept
				// button. Any other value changes none of them, so a recycled row keeps its
				// previous state.
				String checkswapped = arSrc.get(position).CheckSwapped;
				if (checkswapped.equals("0"))
				{
					holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				}
				else if (checkswapped.equals("1"))
				{
					holder.btnSelfieswaprequest.setVisibility(View.GONE);
					holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				}
				else if (checkswapped.equals("2"))
				{
					holder.btnSelfieswaprequest.setVisibility(View.GONE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
				}

				// Only CheckFollow decides which of the two follow buttons shows, so the
				// optimistic flips made on click persist across rebinds.
				if (arSrc.get(position).CheckFollow)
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

			Button swapRequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
			Button swapRequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
			Button swapRequestAccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
			// The request and accept buttons both start the same server check; the check reply,
			// not the button, chooses what happens next.
			holder.btnSelfieswaprequest.setTag(Integer.valueOf(position));
			holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					m_SFID = arSrc.get(pos).Id;
					m_SFNAME = arSrc.get(pos).Name;
					m_Pos = pos;

					SelfieswapCheck();
				}
			});
			holder.btnSelfieswaprequestaccept.setTag(Integer.valueOf(position));
			holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					m_SFID = arSrc.get(pos).Id;
					m_SFNAME = arSrc.get(pos).Name;
					m_Pos = pos;

					SelfieswapCheck();
				}
			});

            // Opens ProfileView in the parent container with the row's id as "fid" and name as
            // "nick".
            holder.imgProfile.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    int pos = (Integer)v.getTag();

                    Fragment profileviewfragment = new ProfileView();
                    Bundle profileviewbundle = new Bundle();
                    profileviewbundle.putString("fid", arSrc.get(pos).Id);
                    profileviewbundle.putString("nick", arSrc.get(pos).Name);
                    profileviewfragment.setArguments(profileviewbundle);

                    replaceSlideFragment(profileviewfragment);
                }
            });

            holder.txtNick.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();

                    Fragment profileviewfragment = new ProfileView();
                    Bundle profileviewbundle = new Bundle();
                    profileviewbundle.putString("fid", arSrc.get(pos).Id);
                    profileviewbundle.putString("nick", arSrc.get(pos).Name);
                    profileviewfragment.setArguments(profileviewbundle);

                    replaceSlideFragment(profileviewfragment);
				}
			});

			// Looked up in this row's own view and captured by the listeners below, so each click
			// toggles the buttons of the row that was tapped.
			Button Follow = (Button)convertView.findViewById(R.id.btnFollow);
			Button Following = (Button)convertView.findViewById(R.id.btnFollowing);
			holder.btnFollow.setTag(Integer.valueOf(position));
			holder.btnFollow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;

					// The buttons are swapped without waiting for the reply. A failed request
					// shows a toast and switches them back. The Article's CheckFollow is
					// updated too, so a later rebind shows the current value.
					arSrc.get(pos).CheckFollow = true;
					// addFollow records pos in m_FollowPos, which onAddFollowComplete uses to undo
					// the change if the request fails.
					startProgressbar();
					addFollow(pos, fid);

					Follow.setVisibility(View.GONE);
					Following.setVisibility(View.VISIBLE);
				}
			});
			holder.btnFollowing.setTag(Integer.valueOf(position));
			holder.btnFollowing.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;

					// Mirror of the follow click: CheckFollow is cleared first, and
					// onAddFollowingComplete sets it back to true on failure.
					arSrc.get(pos).CheckFollow = false;
					startProgressbar();
					addFollowing(pos, fid);

					Following.setVisibility(View.GONE);
					Follow.setVisibility(View.VISIBLE);
				}
			});

			return convertView;
		}
	}

    private int m_CurrentPage = 0;
	private boolean m_IsLoading = false;
	private boolean m_IsEnd = true;
	
	private Thread m_thd = null;

	private SharedPreferences m_Pref = null;

	private Uri m_PhotoUri = null;

	// 클릭 리스너
	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack:
					((BaseContainerFragment)getParentFragment()).popFragment();
					break;
			}
		}
	};

	/**
	 * Parses a list reply. Code 0 with a non-empty "likes_list" builds one Article per entry's
	 * "user" object, URL-decoding each field unless it is the text "null". Name, image and country
	 * become "" for "null", while id and city keep it. Code 0 with an empty array still counts as
	 * success but leaves page and end flag unchanged. A non-zero code takes the decoded "msg". A
	 * JSONException leaves m_ret false even if some rows were already queued.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				JSONObject json;
				try
				{
					json = new JSONObject(result);

					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						JSONArray jArr = json.getJSONArray("likes_list");
						final int nCnt = jArr.length();

						if (nCnt < 1)
						{
							m_ret = true;
							m_ErrMsg = m_Context.getResources().getString(R.string.err_no_list);
						}
						else
						{
							JSONObject jRUser;
							for (int i = 0; i < nCnt; i++)
							{
								jRUser = jArr.getJSONObject(i).getJSONObject("user");
								String sID = jRUser.getString("mem_id");
								if (!sID.equals("null"))
									sID = URLDecoder.decode(sID);
								String sName = jRUser.getString("name");
								if (!sName.equals("null"))
									sName = URLDecoder.decode(sName);
								else
									sName = "";
								String sImg = jRUser.getString("image");
								if (!sImg.equals("null"))
									sImg = URLDecoder.decode(sImg);
								else
									sImg = "";
								String sCity = jRUser.getString("city");
								if (!sCity.equals("null"))
									sCity = URLDecoder.decode(sCity);
								String sCountry = jRUser.getString("country");
								if (!sCountry.equals("null"))
									sCountry = URLDecoder.decode(sCountry);
								else
									sCountry = "";
								String sCheckSwapped = jRUser.getString("checkswapped");
								boolean sCheckFollow = jRUser.getBoolean("checkfollow");

								final Article item = new Article(sID, sName, sImg, sCity, sCountry, sCheckSwapped, sCheckFollow);

								// On refresh each row is inserted at index 0, so a reply of A, B,
								// C ends up as C, B, A above the existing rows; other modes append
								// in reply order.
								if (m_ReadMode == MODE_READ_REFRESH)
								{
									if (getActivity() == null)
										return;
									
									// Rows are added through the UI thread, so the adapter's list
									// is only changed on that thread.
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run() {
											m_Article.add(0, item);
											m_Adapter.notifyDataSetChanged();
										}
									});
								}
								else
								{
									if (getActivity() == null)
										return;
									
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run() {
											m_Article.add(item);
											m_Adapter.notifyDataSetChanged();
										}
									});
								}
							}
							
							// The next MODE_READ_MORE asks for this page plus one; b_end true
							// stops OnListScroll from asking again.
							m_CurrentPage = json.getInt("page");
							m_IsEnd = json.getBoolean("b_end");
							m_ret = true;
						}
					}
					else
					{
						m_ErrMsg = URLDecoder.decode(json.getString("msg"));
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				m_ret = false;
				m_ErrMsg = result;
			}
			
			// With no activity attached, no UI work is done and the method ends here.
			if (getActivity() == null)
				return;
			
			getActivity().runOnUiThread(new Runnable()
			{
		        @Override
		        public void run()
		        {
		        	// Clearing m_IsLoading lets OnListScroll ask for another page.
		        	m_IsLoading = false;
					stopProgressbar();
		        	m_Adapter.notifyDataSetChanged();
		        	
		    		// Only the spinner that matches the read mode is stopped: the footer bar for
		    		// more, the swipe indicator for a full read.
		    		if (m_ReadMode == MODE_READ_MORE)
		    		{
		    			m_ProgressbarProfile.setVisibility(View.GONE);
					}
					
		    		if (m_ReadMode == MODE_READ)
		    		{
		    			m_PullRefreshScrollView.setRefreshing(false);
					}
		    		
					// Failures show a toast, using a generic message when none was set; a success
					// shows the empty-list alert only when the adapter has no rows.
					if (m_ret == false)
					{
						if (m_ErrMsg == null)
							m_ErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), m_ErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Empty...
						if (m_Adapter.getCount() < 1)
							m_TxtAlert.setVisibility(View.VISIBLE);
						else
							m_TxtAlert.setVisibility(View.GONE);
					}
		        }
		    });
		}
	};

    /**
     * The "fid" and "pid" arguments are read first; without a stored access key, Login is started
     * and the bare view is returned with no list, listeners or HTTP client set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.likeslist, container, false);

        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Likes List2");
        t.send(new HitBuilders.AppViewBuilder().build());
		
		Bundle bundle = getArguments();
		if (bundle.getString("fid") != null)
			m_FID = bundle.getString("fid");
		if (bundle.getString("pid") != null)
			m_PID = bundle.getString("pid");

		String sKey = WNUtility.getAccessKey(getActivity());
		if (sKey == null)
		{
			Intent login = new Intent(getActivity(), Login.class);
			startActivity(login);
			return view;
		}
		
		// The key is expected as "id,key"; a value with no comma has no second element.
		String[] aUI = sKey.split(",");
		m_ID = aUI[0];
		m_AccessKey = aUI[1];

		m_Context = getActivity();
		m_Http = new WNHttpPost(getActivity());

		m_Pref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
		
        ////////////////		
		m_LayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        m_LayTitle.setVisibility(View.VISIBLE);

		m_Title = (TextView) view.findViewById(R.id.title);
		m_Title.setText(R.string.profile_likes);

		m_BtnBack = (Button) view.findViewById(R.id.btnBack);
        m_BtnBack.setVisibility(View.VISIBLE);
		m_BtnBack.setOnClickListener(onButtonClick);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width and height both come from the same conversion of 62, so profile images are square.
		m_PWidth = WNUtility.DPFromPixel(m_Context, 62);
		m_PHeight = WNUtility.DPFromPixel(m_Context, 62);
        
		///////////////////
		m_TxtAlert = (TextView) view.findViewById(R.id.txtAlert);
		m_ListFollowing = (ListView) view.findViewById(R.id.listLikes);
		m_ProgressbarProfile = (ProgressBar) view.findViewById(R.id.progressbar);
		m_ProgressbarProfile.setVisibility(View.GONE);
		
		// The list and adapter are created before the first read, since readArticle and every
		// reply touch m_Adapter.
		m_Article = new ArrayList<Article>();
		m_Adapter = new ArticleAdapter(getActivity(), R.layout.likeslist_cell, m_Article);
		m_ListFollowing.setAdapter(m_Adapter);
		m_ListFollowing.setOnScrollListener(OnListScroll);
		
		m_PullRefreshScrollView = (SwipeRefreshLayout)view.findViewById(R.id.main_scroll);
		// Swipe runs a full read, which clears the list and starts again from page 1.
		m_PullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				readArticle(MODE_READ);
			}
		});
		
		// The first read also shows the waiting dialog, which the reply dismisses.
		startProgressbar();
		readArticle(MODE_READ);

        return view;
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Dismissing here keeps the waiting dialog from outliving the visible fragment.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		
		// When the "b_selfieswap_update" preference is true, the list is reloaded from page 1 and
		// the flag is written back as false, so each set of the flag triggers one reload. m_Pref
		// is null until onCreateView has passed the access-key check.
		if (m_Pref != null && m_Pref.getBoolean("b_selfieswap_update", false))
		{
			startProgressbar();
			readArticle(MODE_READ);

			SharedPreferences.Editor editor = m_Pref.edit();
			editor.putBoolean("b_selfieswap_update", false);
			editor.commit();
		}
	}

	/**
	 * Any result other than RESULT_OK only dismisses the dialog. The camera cases need m_PhotoUri
	 * to be set already and send that file to the system crop action, which writes a 1:1, 300 by
	 * 300 image back to the same URI. The crop cases then hand the file's path to the activity for
	 * that flow.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		SharedPreferences.Editor editor = m_Pref.edit();
		File original_file;
		File cpoy_file;

		if (resultCode != Activity.RESULT_OK) 
		{
			stopProgressbar();
			return;
		}

		switch(requestCode)
		{
			case SELFIESWAP_FROM_CAMERA: 		// 즉석 촬영 사진으로 크롭 동작 실행
			{
				if (m_PhotoUri == null)
				{
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(m_PhotoUri, "image/*");
				intent.putExtra("output", m_PhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);
				break;
			}
			case SELFIESWAPACCEPT_FROM_CAMERA: 		// 즉석 촬영 사진으로 크롭 동작 실행
			{
				if (m_PhotoUri == null)
				{
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(m_PhotoUri, "image/*");
				intent.putExtra("output", m_PhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, SELFIESWAPACCEPT_CROP_FROM_CAMERA);
				break;
			}
			case PHOTO_FROM_CAMERA: 		// 즉석 촬영 사진으로 크롭 동작 실행
			{
				if (m_PhotoUri == null)
				{
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(m_PhotoUri, "image/*");
				intent.putExtra("output", m_PhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, CROP_FROM_CAMERA);
				break;
			}
			// A gallery pick is resolved to a file path and copied to a new crop file; m_PhotoUri
			// then points at the copy, so the crop overwrites the copy and not the picked image.
			case PHOTO_FROM_GALLERY:		// 갤러리 사진을 복사한 뒤 크롭 동작 실행
			{
				if (data != null)
				{
					m_PhotoUri = data.getData();
					original_file = getImageFile(m_PhotoUri);

					m_PhotoUri = WNUtility.createSaveCropFile();
					cpoy_file = new File(m_PhotoUri.getPath());

					WNUtility.copyFile(original_file, cpoy_file);
				}

				if (m_PhotoUri == null)
				{
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(m_PhotoUri, "image/*");
				intent.putExtra("output", m_PhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, CROP_FROM_CAMERA);

				break;
			}
			// The decoded bitmap is only logged; SelfieWrite receives the file path.
			case CROP_FROM_CAMERA:{
				String sphoto_path = m_PhotoUri.getPath();
				Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);

				WNUtility.log("path : " + sphoto_path);
				WNUtility.log("photo : " + sphoto);

				Intent itm = new Intent(m_Context, SelfieWrite.class);
				itm.putExtra("crop_path", sphoto_path);

				startActivity(itm);

				break;
			}
			// A swap request goes to SwapRequest with the target's fid and "swap_order" "1"; the
			// accept case below uses SwapAccept and "2".
			case SELFIESWAP_CROP_FROM_CAMERA:{
				String photo_path = m_PhotoUri.getPath();
				Bitmap photo = BitmapFactory.decodeFile(photo_path);

				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);

				Intent it = new Intent(m_Context, SwapRequest.class);
				it.putExtra("crop_path", photo_path);
				it.putExtra("fid", m_SFID);
				it.putExtra("swap_order", "1");

				startActivity(it);

				break;
			}
			case SELFIESWAPACCEPT_CROP_FROM_CAMERA:{
				String photo_path = m_PhotoUri.getPath();
				Bitmap photo = BitmapFactory.decodeFile(photo_path);

				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);

				Intent it = new Intent(m_Context, SwapAccept.class);
				it.putExtra("crop_path", photo_path);
				it.putExtra("fid", m_SFID);
				it.putExtra("swap_order", "2");

				startActivity(it);

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Queries the MediaStore DATA column for uri. A null uri falls back to all external images
	 * sorted by date modified descending, so the newest image is used. Returns null when the query
	 * gives no cursor or no rows; otherwise it returns the first row's path.
	 */
	private File getImageFile(Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri == null)
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor == null || mCursor.getCount() < 1)
		{
			if (mCursor != null)
				mCursor.close();
			return null;
		}

		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();

		String path = mCursor.getString(column_index);

		if (mCursor != null)
		{
			mCursor.close();
			mCursor = null;
		}

		return new File(path);
	}

	// 좋아요 목록 읽기
	private boolean readArticle(int nMode)
	{
		m_ReadMode = nMode;

		String sURL = "https://api.backend.example/likes/like_list";

		// Only list requests use m_Http; follow and unfollow send on their own WNHttpPost.
		m_Http.setOnLoadCompleteListener(onReadArticleComplete);
		
		// The shared parameter map is cleared because follow and swap requests fill the same map.
		m_ret = false;
		m_ErrMsg = null;
 		m_PostParam.clear();
		
		if (m_ReadMode == MODE_READ)
		{
			m_PostParam.put("page", "1");
			if (!m_Adapter.isEmpty())
			{
				m_Article.clear();
				m_Adapter.notifyDataSetChanged();
			}
		}
		else if (m_ReadMode == MODE_READ_REFRESH)
		{
			m_PostParam.put("page", "1");
		}
		else if (m_ReadMode == MODE_READ_MORE)
		{
			m_ProgressbarProfile.setVisibility(View.VISIBLE);
			m_PostParam.put("page", "" + (m_CurrentPage + 1));
        }

        m_PostParam.put("photo_id", m_PID);

		m_Http.connect(m_ID, m_AccessKey, sURL, m_PostParam);
		
		return m_ret;
	}
	
	// 로딩 시작
	public void startProgressbar()
	{
		if (m_ProgDlg == null)
		{
			m_ProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			m_ProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgDlg.setMessage(getString(R.string.global_wait));
			m_ProgDlg.setCancelable(true);
			m_ProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (m_thd != null && m_thd.isAlive())
						m_thd.interrupt();
					m_ProgDlg = null;
				}
			});
			m_ProgDlg.show();
		}
	}
	
	// 리스트 스크롤 이벤트
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (m_IsLoading == true)
				return;
			
			switch (scrollState)
			{
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
	
				case SCROLL_STATE_IDLE:
					if (m_IsEnd == false)
					{
						int cnt = m_Adapter.getCount();
						if (cnt > 0 && m_ListFollowing.getLastVisiblePosition() >= cnt - 1)
						{
							m_IsLoading = true;
							readArticle(MODE_READ_MORE);
						}
					}
				break;

				case SCROLL_STATE_FLING:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Do nothing
		}
	};

	/**
	 * Row index of the most recent follow or unfollow request; a second tap before the reply
	 * replaces it.
	 */
	private int m_FollowPos = 0;
	//////
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				JSONObject json;
				try
				{
					json = new JSONObject(result);
					
					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						m_ret = true;
					}
					else
					{
						m_ErrMsg = URLDecoder.decode(json.getString("msg"));
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				m_ErrMsg = result;
			}
			
			if (getActivity() == null)
				return;
			
			getActivity().runOnUiThread(new Runnable()
			{
		        @Override
		        public void run()
		        {
					stopProgressbar();

					if (!m_ret)
					{
						if (m_FollowPos < m_Article.size())
							m_Article.get(m_FollowPos).CheckFollow = false;
						m_Adapter.notifyDataSetChanged();
						if (m_ErrMsg == null)
							m_ErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), m_ErrMsg, Toast.LENGTH_SHORT).show();
					}
		        }
		    });
		}
	};
	
	/**
	 * One map reused by every request type; each sender clears it before filling it.
	 */
	private HashMap<String, String> m_PostParam = new HashMap<String, String>();

	// follow 걸기
	private boolean addFollow(int pos, String fid)
	{
		WNHttpPost httpPostFollow = new WNHttpPost(m_Context);
		httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
		m_FollowPos = pos;
		
		m_ret = false;
		m_ErrMsg = null;
		m_PostParam.clear();
		m_PostParam.put("mem_id", fid);

		httpPostFollow.connect(m_ID, m_AccessKey, "https://api.backend.example/follow/regist", m_PostParam);
		
		return m_ret;
	}
	
	/**
	 * On failure the row's CheckFollow goes back to true, undoing the unfollow click.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				JSONObject json;
				try
				{
					json = new JSONObject(result);

					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						m_ret = true;
					}
					else
					{
						m_ErrMsg = URLDecoder.decode(json.getString("msg"));
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				m_ErrMsg = result;
			}

			if (getActivity() == null)
				return;

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();

					if (!m_ret) {
						if (m_FollowPos < m_Article.size())
							m_Article.get(m_FollowPos).CheckFollow = true;
						m_Adapter.notifyDataSetChanged();
						if (m_ErrMsg == null)
							m_ErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), m_ErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	// 팔로잉 취소
	private boolean addFollowing(int pos, String fid)
	{
		WNHttpPost httpPostFollowing = new WNHttpPost(m_Context);
		httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
		m_FollowPos = pos;
		
		m_ret = false;
		m_ErrMsg = null;
		m_PostParam.clear();
		m_PostParam.put("mem_id", fid);
		
		httpPostFollowing.connect(m_ID, m_AccessKey, "https://api.backend.example/follow/unregist", m_PostParam);
		
		return m_ret;
	}
	
	// 셀피스왑 신청 - 준비 완료
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean success, String result)
		{
			String selfieswapCheckSelfie = "N";
			String selfieswapCheckPayment = "N";
			String selfieswapCheck = "0";

			if (success)
			{
				JSONObject json;
				try
				{
					json = new JSONObject(result);

					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						if(json.has("swapped_check")){
							selfieswapCheckSelfie = json.getString("is_selfie");
							selfieswapCheckPayment = json.getString("is_payment");
							selfieswapCheck = json.getString("swapped_check");
						}

						m_ret = true;
					}
					else
					{
						m_ErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				m_ErrMsg = result;
			}

			final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
			final String bSelfieswapCheckPayment = selfieswapCheckPayment;
			final String bSelfieswapCheck = selfieswapCheck;

			if (getActivity() == null)
				return;
			
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!m_ret)
					{
						if (m_ErrMsg == null)
							m_ErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), m_ErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The "is_selfie" value is checked first, then "is_payment". A selfie
						// value other than "Y" or "N" leads to no dialog at all.
						if(bSelfieswapCheckSelfie.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_selfie);
							showSelfieswapNoSelfieAlert(msg, false);
						}
						else if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_payment);
							showSelfieswapNoPaymentAlert(msg, false);
						}
						else if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y")) {
							if(bSelfieswapCheck.equals("1")) {

							}
							else if(bSelfieswapCheck.equals("0")) {
								boolean bUpdateSwapmessage = m_Pref.getBoolean("b_swapmessagedontshow_update", false);
								if (bUpdateSwapmessage) {
									SelfieswapStart();
								} else {
									String msg = getString(R.string.selfieswap_request_alert);
									showSelfieswapAlert(msg, false);
								}
							}
							else if(bSelfieswapCheck.equals("2")) {
								// m_SFNAME is the name of the row whose swap button was tapped, set just
								// before SelfieswapCheck was called.
								String msg = String.format(getString(R.string.selfieswap_request_accept_alert), m_SFNAME);
								showSelfieswapAcceptAlert(msg, false);
							}
						}
					}
				}
			});
		}
	};
	
	// Selfie Swap 준비
	private boolean SelfieswapCheck()
	{
		m_ret = false;
		m_ErrMsg = null;
		// A separate WNHttpPost is used here, so this check does not replace the listener on the
		// m_Http used by list requests.
		WNHttpPost httpPosts = new WNHttpPost(m_Context);
		httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);

		m_PostParam.clear();
		m_PostParam.put("mem_id", m_SFID);

		httpPosts.connect(m_ID, m_AccessKey, "https://api.backend.example/swapped/swapped_check", m_PostParam);

		return m_ret;
	}

	// Selfie Swap 준비 알림 - 셀피 없음
	private void showSelfieswapNoSelfieAlert(String message, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);

		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(m_Context, BottomCamera.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		});
		builder.create().show();
	}

	// Selfie Swap 준비 알림 - 결제 없음
	private void showSelfieswapNoPaymentAlert(String message, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(m_Context, PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
		builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(m_Context, VipPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
		builder.create().show();
	}

	// Selfie Swap 시작
	private void SelfieswapStart() {
		Intent intent = new Intent(m_Context, SwapCamera.class);
		intent.putExtra("fid", m_SFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	// Selfie Swap 안내
	private void showSelfieswapAlert(String message, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SelfieswapStart();
						if (exit) {
							getActivity().finish();
						}
					}
				});
		builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences.Editor editor = m_Pref.edit();
						editor.putBoolean("b_swapmessagedontshow_update", true);
						editor.commit();

						SelfieswapStart();
						if (exit) {
							getActivity().finish();
						}
					}
				});

		builder.create().show();
	}

	// Selfie Swap accept 시작
	private void SelfieswapAcceptStart() {
		Intent intent = new Intent(m_Context, SwapCamera.class);
		intent.putExtra("fid", m_SFID);
		intent.putExtra("swap_order", "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	// Selfie Swap accept 안내
	private void showSelfieswapAcceptAlert(String message, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SelfieswapAcceptStart();
						if (exit) {
							getActivity().finish();
						}
					}
				});
		builder.create().show();
	}

	// 로딩 멈춤
	public void stopProgressbar()
	{
		if (m_ProgDlg != null)
		{
			m_ProgDlg.dismiss();
			m_ProgDlg = null;
		}
	}

	// Replace Slide Fragment
	private void replaceSlideFragment(Fragment fragment) {
		BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
		parentFragment.replaceSlideFragment(fragment, true);
	}

	// Replace Slide Fragment with Tag
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
		parentFragment.replaceSlideFragmentTag(fragment, true, tag);
	}
}
