/*
 * Lets a signed-in user write a timeline post, question, comment, reply or admin message and
 * submit it to a web API. onCreate reads the intent extras and the stored access key to set the
 * write mode, the target identifiers and whether the attachment bar is shown. Photo, map and link
 * pickers then fill the attachment fields through onActivityResult. The confirm button picks a
 * sender by mode: timeline and question posts go out as multipart uploads through sendFile, and
 * comments and replies as plain form posts through connect. Each sender registers its completion
 * listener first. That listener turns the JSON code into the shared mRet and mErrMsg fields, then
 * on the UI thread closes the spinner and either shows an error or sets a refresh flag in shared
 * preferences and finishes.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWrite extends Activity {

	private WNHttpPost mHttpPost;
	private Activity mContext;

    /**
     * Write modes chosen in onCreate from the "mode" extra; their values 11 to 15 do not overlap
     * the request codes 1 to 8 or the recipient types below.
     */
    static final int WRITE_MODE_TIMELINE = 11;
    static final int WRITE_MODE_QUESTION = 12;
	static final int WRITE_MODE_COMMENT = 13;
	static final int WRITE_MODE_REPLY = 14;
	static final int WRITE_MODE_ADMIN_MSG = 15;
	
	// 작성모드
	private int mWriteMode = WRITE_MODE_TIMELINE;
	// 최대 글자제한
	private final int MAX_BODY_LEN = 300;
	
	// popup 메뉴 표시 요청코드
	private final int MODE_MAIN_MENU = 1;
	// 카메라 요청코드
	private final int MODE_FROM_CAMERA = 2;
	// 갤러리 요청코드
	private final int MODE_FROM_GALLERY = 3;
	/**
	 * Request code for the CommonThumbView picker, whose result carries a "cnt" count and URI
	 * strings under "photo0", "photo1" and so on.
	 */
	private final int MODE_FROM_THUMB_VIEW = 4;
	// 맵 호출
	private final int MODE_CALL_MAP = 5;
	// 링크호출
	private final int MODE_CALL_LINK = 6;
	// 태그입력 요청코드
	private final int MODE_INPUT_TAG = 7;
	// 수신자 선택
	private final int MODE_SELECT_MEMBER = 8;

	// 받는사람 설정 - 없음
	private final int MEMBER_TYPE_NONE = 99;
	// 받는사람 설정 - 모든사람
	private final int MEMBER_TYPE_ALL = 31;
	// 받는사람 설정 - 그룹
	private final int MEMBER_TYPE_GROUP = 32;
	// 받는 사람 설정 - 멤버
	private final int MEMBER_TYPE_MEMBER = 33;
	// 선택된 받는 사람 종류
	private int mMemberType = MEMBER_TYPE_NONE;
	
	/**
	 * Read only by the progress dialog's cancel listener, which interrupts it if it is still
	 * alive.
	 */
	private Thread mThread = null;
	/**
	 * Result of the last request: each sender resets mRet and mErrMsg, its completion listener
	 * writes them, and the UI-thread runnable reads them; a null mErrMsg on failure falls back to
	 * a generic error string.
	 */
	private boolean mRet = false;
	private String mErrMsg;

	// 게시글 작성자 FID
	private String mFID = null;
	// 작성자 ID
	private String mID;
	// API 키
	private String mAccessKey = null;
	// 자유 댓글 식별자
	private String mNID = null;
	// 댓글 식별자
	private String mRID = null;
	// 전송할 위도
	private Double mLatit = 0.0;
	// 전송할 경도
	private Double mLongit = 0.0;
	// 위치
	private String mAddress = null;
	// 링크
	private String mLink = null;
	// 태그정보
	private ArrayList<String> mTagList = new ArrayList<String>();
	private int mTagCnt = 0;
	
	// 갤러리 헤더
	private View mHeader = null;
	// 갤러리 풋터
	private View mFooter = null;
	// 비동기 작업 파라미터 목록
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Maps multipart form keys to local file paths; only writeTimeline and writeQuestion fill it,
	 * while the comment and reply senders never touch it.
	 */
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	// progress
	private ProgressDialog mProgDlg = null;

	// 선택된 포스팅 아이디
	private String mSelectedPostId = null;
	private int mSelectedPostIdx = -1;

	/**
	 * Holds the refresh flags update_timeline, update_photo, update_news_list and update_news,
	 * which are written after a successful post.
	 */
	private SharedPreferences mPref = null;
    private int mCurrentPage = 0;

    // 내게 보내기 여부
	private boolean mIsMe=false;

	// 사진 파일명
	private String mFileName=null;
	// 사진 URI
	private Uri mPhotoUri=null;
	// 업로드 전송할 이미지 full path
	private String mFullImgPath=null;
	// 전송할 바이너리 파일
	private File mFileAttach=null;
	// 수신자 아이디
	private String mReceiver=null;
	
	/**
	 * Pixel size of each gallery thumbnail view, computed in onCreate and read by
	 * ImageAdapter.getView.
	 */
	private int mIVWidth;
	private int mIVHeight;
	// 멤버 선택 스트링
	private String mMemberString = "";
	
	private LinearLayout mLayGallery;
	private LinearLayout mLayTitle;
	private LinearLayout mLayAttach;
	private LinearLayout mLayMap;
	private LinearLayout mLayLink;
	
	private Button mBtnConfirm;
	private TextView mTxtTitle;
	private EditText mEdtBody;
	private TextView mTxtCount;
	private Gallery mGalPhoto;
	private ImageAdapter mAdapterImg;
	private ImageView mImgMap;
	private ImageView mImgLink;
	private TextView mTxtAddress;
	private TextView mTxtLink;
	private ImageView mImgPhoto;
	private Button mBtnMapCancel;
	private Button mBtnLinkCancel;
	private TextView mTxtPhotoCount;
	
	// 선택된 포스트의 글
	private String mPostContent="";

	/**
	 * Parallel lists: mListPhoto holds the file paths to upload and mListThumb the matching
	 * bitmaps shown in the gallery, so every add and remove must touch both at the same index.
	 */
	private ArrayList<String> mListPhoto;
	private ArrayList<Bitmap> mListThumb;
	
	/**
	 * Binds views and listeners first, then sets the mode from the extras; when no access key is
	 * stored it starts Login and leaves mID, mAccessKey and the mode at their defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_write);
		mContext = this;
		
		mHttpPost = new WNHttpPost(this);
		
		// 작성모드( 자유게시판, 질문, 자유게시판댓글, 질문답변 )
		Intent intent = getIntent();
        // A missing "me" extra leaves mIsMe false, which hides the attachment bar and makes
        // writeTimeline send only mem_id and contents.
        if(intent.hasExtra("me")) {
        	// true : 내게 쓰기, false : 타게시물에 쓰기
        	mIsMe = intent.getBooleanExtra("me", false); 
        }
        
		mLayGallery = (LinearLayout)findViewById(R.id.gallery_layout);
		mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.global_write));
		mBtnConfirm = (Button)findViewById(R.id.btnConfirm);
		mBtnConfirm.setText(getString(R.string.global_confirm));
		mBtnConfirm.setVisibility(View.GONE);
		mBtnConfirm.setOnClickListener(onButtonClick);
		mEdtBody = (EditText)findViewById(R.id.edtWrite);
		mEdtBody.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Confirm is shown only when the trimmed body is non-empty, but the counter uses
				// the untrimmed length; for three spaces the button stays hidden while the counter
				// reads 297.
				if(s.length() < 1) {
					mBtnConfirm.setVisibility(View.GONE);
				} else {
				
					String body = mEdtBody.getText().toString().trim();
					if(body.length() < 1) {
						mBtnConfirm.setVisibility(View.GONE);
					} else {
						mBtnConfirm.setVisibility(View.VISIBLE);
					}
				}
				// Remaining characters, from the raw length: with 12 characters typed the label
				// reads 288.
				mTxtCount.setText("" + (MAX_BODY_LEN-s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mLayMap = (LinearLayout)findViewById(R.id.map_layout);
		mTxtAddress = (TextView)findViewById(R.id.txtAddress);
		mTxtAddress.setOnClickListener(onButtonClick);
		mBtnMapCancel = (Button)findViewById(R.id.btnMapCancel);
		mBtnMapCancel.setOnClickListener(onButtonClick);
		
		mLayLink = (LinearLayout)findViewById(R.id.link_layout);
		mTxtLink = (TextView)findViewById(R.id.txtLink);
		mTxtLink.setOnClickListener(onButtonClick);
		mBtnLinkCancel = (Button)findViewById(R.id.btnLinkCancel);
		mBtnLinkCancel.setOnClickListener(onButtonClick);
		
		// 썸네일 사이즈 결정
		mIVWidth = WNUtility.PixelFromDP(mContext, 200);
		// Keeps a 428:240 aspect ratio using integer division; a width of 300 px gives 72000 / 428
		// = 168 px of height.
		mIVHeight = (mIVWidth * 240) / 428;
		// 이미지 목록
		mListPhoto = new ArrayList<String>();
		// 썸네일 목록
		mListThumb = new ArrayList<Bitmap>();
		// The adapter keeps a reference to mListThumb itself, so later adds and removes on that
		// list appear after notifyDataSetChanged.
		mAdapterImg = new ImageAdapter(mContext, mListThumb);
		mGalPhoto = (Gallery)findViewById(R.id.galPhoto);
		mGalPhoto.setAdapter(mAdapterImg); 
		mGalPhoto.setOnItemClickListener(OnImageSelected);
		
		mTxtPhotoCount = (TextView)findViewById(R.id.txtPhotoCount);
		mLayAttach = (LinearLayout)findViewById(R.id.attach_layout);
		if(mIsMe) {
			mLayAttach.setVisibility(View.VISIBLE);
		} else {
			mLayAttach.setVisibility(View.GONE);
		}
		mImgPhoto = (ImageView)findViewById(R.id.imgCamera);
		mImgPhoto.setOnClickListener(onButtonClick);
		mImgMap = (ImageView)findViewById(R.id.imgMap);
		mImgMap.setOnClickListener(onButtonClick);
		mImgLink = (ImageView)findViewById(R.id.imgLink);
		mImgLink.setOnClickListener(onButtonClick);
		mTxtCount = (TextView)findViewById(R.id.txtCount);
		
		mPref = getSharedPreferences("com.jaldarix.selfiex", 0);

		String accessKeyInfo = WNUtility.getAccessKey(this);
    	if(accessKeyInfo == null) {
    		// 키정보가 없다면 로그인으로 보낸다.
    		Intent login = new Intent(this, Login.class);
            startActivity(login);
    	} else {
        	// 작성자ID와 액세스 키 가져옴.
        	String[] infoArray = accessKeyInfo.split(",");
        	mID = infoArray[0];
        	mAccessKey = infoArray[1];
        	
        	String strMode;
        	// Unknown mode strings fall through to timeline mode. Comment and reply modes hide
        	// attachments and take their parent identifier from "nid" or "rid", while question and
        	// admin-message modes always show attachments.
        	if(intent.hasExtra("mode")) {
        		strMode = intent.getStringExtra("mode");
        		if(strMode.equals("question")) {
        			mWriteMode = WRITE_MODE_QUESTION;
        			mLayAttach.setVisibility(View.VISIBLE);
        		} else if(strMode.equals("comment")) {
        			mWriteMode = WRITE_MODE_COMMENT;
        			mNID = intent.getStringExtra("nid");
        			mLayAttach.setVisibility(View.GONE);
        		} else if(strMode.equals("reply")) {
        			mWriteMode = WRITE_MODE_REPLY;
        			mRID = intent.getStringExtra("rid");
        			mLayAttach.setVisibility(View.GONE);
        		} else if(strMode.equals("admin_message")) {
        			mWriteMode = WRITE_MODE_ADMIN_MSG;
        			mLayAttach.setVisibility(View.VISIBLE);
        			if(intent.hasExtra("receiver")) {
        				mReceiver = intent.getStringExtra("receiver");
        			}
        		} else {
        			// Same setup as the no-mode branch below: optional fid, attachment visibility
        			// by mIsMe, and an optional receiver.
        			mWriteMode = WRITE_MODE_TIMELINE;
        			// 해당 사용자에게 쓰기 일 때,
            		if(intent.hasExtra("fid")) {
            			mFID = intent.getStringExtra("fid");
            		}
        			if(mIsMe) {
        				mLayAttach.setVisibility(View.VISIBLE);
        			} else {
        				mLayAttach.setVisibility(View.GONE);
        			}
                    if(intent.hasExtra("receiver")) {
                    	mReceiver = intent.getStringExtra("receiver");
                    }
        		}
        	} else {
    			mWriteMode = WRITE_MODE_TIMELINE;
        		if(intent.hasExtra("fid")) {
        			mFID = intent.getStringExtra("fid");
        		}
    			if(mIsMe) {
    				mLayAttach.setVisibility(View.VISIBLE);
    			} else {
    				mLayAttach.setVisibility(View.GONE);
    			}
                if(intent.hasExtra("receiver")) {
                	mReceiver = intent.getStringExtra("receiver");
                }
        	}
    		
    	}
        
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the spinner when the activity stops, so it is not left on a window that is no
		// longer shown.
		stopProgressbar();
	}

	/**
	 * Builds a multipart request for timeline and admin-message posts. The returned value is
	 * whatever mRet holds when sendFile returns, since only onWriteTimelineComplete sets it to
	 * true; the caller ignores it.
	 */
	private boolean writeTimeline(String url) {
		mHttpPost.setOnLoadFileCompleteListener(onWriteTimelineComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();
		// true : 내게 쓰기, false : 타게시물에 쓰기
		if(mIsMe) {
			if(mLink != null) {
				// 연결된 링크가 있을 경우에만 전달한다.
				mPostParam.put("link", mLink);
			}
			if(mAddress != null) {
				mPostParam.put("address", mAddress);
			}
			// Zero counts as no location, so a coordinate of exactly 0.0 is never sent; the map
			// cancel button and the map result also use 0.0 for the cleared state.
			if(mLatit != null && mLatit != 0) {
				mPostParam.put("latit", String.valueOf(mLatit));
			}
			if(mLongit != null && mLongit != 0) {
				mPostParam.put("longit", String.valueOf(mLongit));
			}
			mPostParam.put("contents", mEdtBody.getText().toString().trim());
			int cnt = mListPhoto.size();
			// Only the first path is sent, under the key "photo", even if more than one was added.
			if(cnt > 0) {
				// 사진은 업로드 1개로 변경
				mFileParam.put("photo", mListPhoto.get(0));
			}
		} else {
			// 다른사람에게 보내기
			if(mFID != null && mFID.length() > 0) {
				mPostParam.put("mem_id", mFID);
			}
			mPostParam.put("contents", mEdtBody.getText().toString().trim());
		}
		// 완료가 되면 리스너가 호출된다.
		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		
		return mRet;
	}

	/**
	 * Builds a multipart question request with link, address, coordinates, contents, numbered tags
	 * and numbered photos; onWriteQuestionComplete handles the result.
	 */
	private boolean writeQuestion(String url) {
		mHttpPost.setOnLoadFileCompleteListener(onWriteQuestionComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();
		
		// 연결된 링크가 있을 경우에만 전달한다.
		if(mLink != null) {
			mPostParam.put("link", mLink);
		}
		if(mAddress != null) {
			// The address key here is "addr", unlike "address" in writeTimeline.
			mPostParam.put("addr", mAddress);
		}
		// Only null is checked here, and both fields start at 0.0, so latit and longit are sent as
		// "0.0" even when no location was picked.
		if(mLatit != null) {
			mPostParam.put("latit", String.valueOf(mLatit));
		}
		if(mLongit != null) {
			mPostParam.put("longit", String.valueOf(mLongit));
		}
		mPostParam.put("contents", mEdtBody.getText().toString().trim());

		// Keys are 1-based: a list of two tags is sent as tag1 and tag2.
		int tagCnt = mTagList.size();
		String tagKey;
		for(int tagIdx = 0 ; tagIdx < tagCnt ; tagIdx++) {
			// 태그는 인덱스 1부터 들어감.
			tagKey = "tag" + (tagIdx+1);
			mPostParam.put(tagKey, mTagList.get(tagIdx));
		}
		
		int cnt = mListPhoto.size();
		String pic;
		// 사진은 인덱스 1부터 들어감.
		for(int idx = 0 ; idx < cnt ; idx++) {
			// Every photo path is sent, unlike the timeline sender; three photos go out as pic1,
			// pic2 and pic3.
			pic = "pic"+(idx+1);
			mFileParam.put(pic, mListPhoto.get(idx));
		}
		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		
		return mRet;
	}
	
	/**
	 * Tapping a thumbnail asks whether to delete it; position indexes both parallel photo lists.
	 */
	public AdapterView.OnItemClickListener OnImageSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
         	showDeleteConfirm(getString(R.string.global_delete_question), position, false);
        }
     };
	
	/**
	 * Shows one cancelable spinner at a time; a call while one is already open does nothing.
	 */
	public void startProgressbar() {
		if(mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			// Cancelling clears mProgDlg and interrupts mThread if it is alive; nothing here stops
			// the request already handed to mHttpPost, and its listener still runs afterwards.
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    	if(mThread != null && mThread.isAlive()) {
				        mThread.interrupt();
			    	}
		            mProgDlg = null;
			    }
			});
			mProgDlg.show();
		}
	}
	
	/**
	 * Does nothing when no spinner is open, so both the listeners and onStop can call it.
	 */
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Dispatches picker results by request code and updates the attachment fields and their views.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    String filePath;
    	// Any cancelled picker returns early; the main-menu code skips this return but is still
    	// ignored below unless its result is RESULT_OK.
    	if(requestCode != MODE_MAIN_MENU && resultCode == Activity.RESULT_CANCELED) {
    		return;
    	}
    	if (resultCode == RESULT_OK) {
	        // 넘어온 데이터 처리 
    		switch(requestCode) {
    		case MODE_MAIN_MENU:
    			// A b_logout flag in the menu result opens Login; this activity is not finished
    			// here.
    			if(data.getBooleanExtra("b_logout", false)) {
	            	Intent intent = new Intent(mContext, Login.class);
	                startActivity(intent);
    			}
    			break;
	    	case MODE_FROM_CAMERA:
	    		// On devices WNUtility does not report as camera-compatible, the photo arrives as
	    		// a bitmap in the "data" extra and is saved to the media store to get a URI.
	    		// Otherwise mPhotoUri was already set in displayPhotoMenu before the camera
	    		// launched.
	    		if(!WNUtility.isCameraCompatible()) {
                	Bitmap bm = (Bitmap) data.getExtras().get("data");
                	String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                	mPhotoUri = Uri.parse(imagePath);
                }
	    		if ( mPhotoUri == null ) {
	    			Toast to = Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT);
	    			to.show();
	    			return;
	    		}
	    		// Uses the path part of the URI as the file path; a URI without a path clears the
	    		// attachment and returns without a message.
	    		filePath = mPhotoUri.getPath();
	    		if(filePath == null) {
					mFileAttach=null;
					mPhotoUri=null;
					return;
	    		}
                // The resized file's path, not the camera original, is what gets stored for
                // upload.
                mFileAttach = WNUtility.changePicSize(filePath,null);
                if ( mFileAttach == null ) {
	    			Toast to = Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_LONG);
	    			to.show();
                		
                } else {

					mListPhoto.add(mFileAttach.getAbsolutePath());
					// 작게하여 디코딩함.
					BitmapFactory.Options option = new BitmapFactory.Options();
					// An inSampleSize of 4 decodes at a quarter of each dimension, one sixteenth
					// of the pixels, before a further resize to 100 for the thumbnail.
					option.inSampleSize = 4;
					Bitmap bmp = BitmapFactory.decodeFile(mFileAttach.getAbsolutePath(), option);
					bmp = WNUtility.resizeBitmapImage(bmp, 100);
					mListThumb.add(bmp);
					mAdapterImg.notifyDataSetChanged();
					mLayGallery.setVisibility(View.VISIBLE);
					mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
					// Counter shown against a maximum of one photo; with one photo it reads "1/1".
					mTxtPhotoCount.setText(mGalPhoto.getCount() + "/1");
					selectGallery();
                	
                }
	    		break;
	    	case MODE_FROM_GALLERY:
	    		// The gallery URI must end in a numeric media ID, because ContentUris.parseId
	    		// below reads that ID to fetch the micro thumbnail.
	    		mPhotoUri = data.getData();
	    		
	    		filePath = WNUtility.getRealImagePathFromURI(this, mPhotoUri);
	    		if ( filePath == null ) {
	    			Toast to = Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT);
	    			to.show();
                	return;
                }	    		
                
	    		mFileAttach = WNUtility.changePicSize(filePath,null);
	    		if(mFileAttach != null) {

					// Stores the original path from the media store, while the camera and
					// thumb-view branches store the resized file's path.
					mListPhoto.add(filePath);
	
					Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), 
									ContentUris.parseId(mPhotoUri), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					mListThumb.add(bmp);
					mAdapterImg.notifyDataSetChanged();
					mLayGallery.setVisibility(View.VISIBLE);
					mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
					mTxtPhotoCount.setText(mGalPhoto.getCount() + "/1");
					selectGallery();
				}
	    		break;
	    	case MODE_FROM_THUMB_VIEW:
	    		int cnt = data.getIntExtra("cnt", 0);
	    		// 갯수가 1개 이상일 경우
	    		if(cnt > 0) {
	    			int total = mGalPhoto.getCount();
	    			// 기존 사진 + 선택된 사진이 최대 갯수를 넘지 않으면 처리
	    			if((total+cnt)<=1) {
		    			// Extras run from photo0 to photo(cnt-1) and are read only when existing
		    			// plus new photos are at most 1. An empty gallery with cnt 1 proceeds;
		    			// with one photo already present the whole result is dropped without a
		    			// message.
		    			for(int idx = 0; idx < cnt; idx++) {
							Uri uri = Uri.parse(data.getStringExtra("photo" + idx));
							if(uri == null) {
								// 파일이 없을 경우 skip
							} else {
								// A URI that cannot be resolved or resized is skipped with
								// continue, so fewer than cnt photos may be added.
								File resized = WNUtility.changePicSize(WNUtility.getRealImagePathFromURI(this, uri),null);
								if(resized == null) {
									continue;
								}
								filePath = resized.getAbsolutePath();
		    					mListPhoto.add(filePath);
		    					// 작게하여 디코딩함.
		    					BitmapFactory.Options option = new BitmapFactory.Options();
		    					option.inSampleSize = 4;
		    					Bitmap bmp = BitmapFactory.decodeFile(filePath, option);
		    					bmp = WNUtility.resizeBitmapImage(bmp, 100);
		    					mListThumb.add(bmp);
		    					mAdapterImg.notifyDataSetChanged();
		    					mLayGallery.setVisibility(View.VISIBLE);
		    					mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
		    					mTxtPhotoCount.setText(mGalPhoto.getCount() + "/1");
		    					selectGallery();
								
							}
		    			}
	    			}
	    		}
	    		break;
	    	case MODE_CALL_MAP:
	    		// Clears the old location before reading the new one, so extras missing from the
	    		// result leave the address null and the coordinates at 0.0.
	    		mAddress = null;
	    		mLatit = 0.0;
	    		mLongit = 0.0;
	    		mAddress = data.getStringExtra("address");
	    		mLatit = data.getDoubleExtra("latitude", 0.0);
	    		mLongit = data.getDoubleExtra("longitude", 0.0);
	    		// The map row is revealed only when an address and two non-zero coordinates came
	    		// back.
	    		if(mAddress != null && mLatit != 0.0 
	    				 && mLongit != 0.0) {
	    			mImgMap.setBackgroundResource(R.drawable.write_map_over);
	    			mTxtAddress.setText(mAddress);
	    			mLayMap.setVisibility(View.VISIBLE);
	    		}
	    		break;
	    	case MODE_CALL_LINK:
	    		mLink = null;
	    		// A null link leaves the link row as it was; a non-null link replaces the shown
	    		// text.
	    		mLink = data.getStringExtra("link");
	    		if(mLink != null) {
	    			mImgLink.setBackgroundResource(R.drawable.write_link_over);
	    			mTxtLink.setText(mLink);
	    			mLayLink.setVisibility(View.VISIBLE);
	    		}
	    		break;
    		}
        }
	}
	
	/**
	 * Looks up the media image ID behind a thumbnail URI by reading the IMAGE_ID column of the
	 * first row and parsing it as a long. Returns null when the cursor is null, empty or lacks
	 * that column, and closes the cursor on each path.
	 */
	private Long getImageIdFromUri(Uri uri) {
		Long ret = null;
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(mContext.getContentResolver(), 
						uri, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		if(cursor != null && cursor.moveToFirst()) {
			int cnt = cursor.getColumnCount();
			for(int idx = 0 ; idx < cnt ; idx++) {
				if(cursor.getColumnName(idx).equals(MediaStore.Images.Thumbnails.IMAGE_ID)) {
					ret = Long.parseLong(cursor.getString(idx));
					break;
				}
			}
			cursor.close();
		} else {
			if(cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Offers two choices: index 0 takes a picture with the camera, and index 1 opens
	 * CommonThumbView to pick stored images. Both require mounted external storage and show a
	 * toast instead when it is absent.
	 */
	private void displayPhotoMenu() {

    	String[] dialog_list = {
        		getString(R.string.global_take_picture),
                getString(R.string.global_select_picture)
        };
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(CommonWrite.this)
                .setTitle(getString(R.string.global_menu_title));
        
        dialog.setItems(dialog_list , new DialogInterface.OnClickListener() {
         	public void onClick(DialogInterface dialog, int which) {
			String state;
			Intent intent = null;
         		
         		switch(which) {
         		case 0:
         			state = Environment.getExternalStorageState();
					// 외부 메모리 상태 검사
					if(Environment.MEDIA_MOUNTED.equals(state) == false) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.err_no_sdcard), 
								Toast.LENGTH_SHORT).show();
						break;
					}
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					// The incompatible branch expects the bitmap back in the "data" extra. The
					// other branch saves mPhotoUri first so onActivityResult knows where the
					// camera wrote the file.
					if(!WNUtility.isCameraCompatible()) {
	                	intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
	                } else {
	    	            // Names the file by the current time in the yyyyMMdd_HHmmss pattern plus
	    	            // .jpg inside WNUtility.SELFIESWAP_DIR, so two shots in the same second
	    	            // would get the same name.
	    	            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    	            mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));
	    	            mPhotoUri = Uri.fromFile(new File(WNUtility.SELFIESWAP_DIR, mFileName + ".jpg"));
	    	            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
	                }

					startActivityForResult(intent, MODE_FROM_CAMERA);
         			break;
         		case 1:
         			state = Environment.getExternalStorageState();
					// 외부 메모리 상태 검사
					if(Environment.MEDIA_MOUNTED.equals(state) == false) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.err_no_sdcard), 
								Toast.LENGTH_SHORT).show();
						break;
					}
         			// 다른 이미지 선택화면
					intent = new Intent(mContext, CommonThumbView.class);
					// Passes the current photo count; the result handler separately drops any
					// result that would take the total above one photo.
					intent.putExtra("photo_cnt", mGalPhoto.getCount());
		            startActivityForResult(intent, MODE_FROM_THUMB_VIEW);
         			break;
         		}
         		
         		dialog.dismiss();
         	}
        });
              
        dialog.show();
		
	}
	
	/**
	 * Asks before removing the photo at pos. The button labelled OK is registered as negative and
	 * does the removal, and the one labelled cancel is registered as positive and only closes the
	 * dialog. With exit true, either choice also finishes the activity.
	 */
	private void showDeleteConfirm(String message, final int pos, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						
						// Removes from both lists at the same index to keep paths and thumbnails
						// aligned; the gallery count then sets the row visibility and the camera
						// icon.
						mListPhoto.remove(pos);
						mListThumb.remove(pos);
						mAdapterImg.notifyDataSetChanged();
						
						if(mGalPhoto.getCount() < 1) {
							mLayGallery.setVisibility(View.GONE);
					        mImgPhoto.setBackgroundResource(R.drawable.write_comera);
						} else {
							mLayGallery.setVisibility(View.VISIBLE);
					        mImgPhoto.setBackgroundResource(R.drawable.write_comera_over);
						}
						mTxtPhotoCount.setText(mGalPhoto.getCount() + "/1");
						selectGallery();
						if(exit) {
							finish();
						}
					}
				});
		builder.setPositiveButton(getString(R.string.global_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						if(exit) {
							finish();
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Link editor prefilled with the current mLink, up to 3 lines and capped at 500 characters by
	 * the filter. OK with trimmed empty text shows a toast and keeps the old link; any other text
	 * is stored and displayed. With exit true, both buttons finish the activity.
	 */
	private String inputLink(final boolean exit) {
    	String sLink = null;

    	LayoutInflater factory = getLayoutInflater();
        final View layout = factory.inflate(R.layout.dialog_editor, null, false);
    	// 기존 정보를 다시 입력
        EditText edtLink = (EditText)layout.findViewById(R.id.edtInput);
        if(null != mLink) {
        	edtLink.setText(mLink);
        }
        edtLink.setMaxLines(3);
        edtLink.setSingleLine(false);
        edtLink.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
    	
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setView(layout);
        dlg.setNeutralButton(getString(R.string.global_ok),
        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText edtLink = (EditText)layout.findViewById(R.id.edtInput);
				String link = edtLink.getText().toString().trim();
				if(link.length() < 1) {
					Toast to = Toast.makeText(getApplicationContext(), getString(R.string.err_no_link), Toast.LENGTH_SHORT);
					to.show();
				} else {
					// 임시저장
					mLink = link;
					mImgLink.setBackgroundResource(R.drawable.write_link_over);
					mLayLink.setVisibility(View.VISIBLE);
					mTxtLink.setText(link);
				}
				dialog.dismiss();
				if(exit) {
					finish();
				}
			}
        });
        dlg.setNegativeButton(getString(R.string.global_cancel),
        new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(exit) {
					finish();
				}
			}
        });
        dlg.show();
    	return sLink;
	}
	
	/**
	 * Completion handler for writeTimeline. A transport success with JSON code 0 sets mRet; any
	 * other code stores the URL-decoded msg. A JSON parse error leaves mRet false and mErrMsg
	 * null, which shows the generic error, and a transport failure uses result itself as the
	 * message.
	 */
	WNHttpPost.OnLoadFileCompleted onWriteTimelineComplete =  new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			// 실제 처리는 여기서 한다.
			if( bSuccess == true )
			{
				// 결과 파싱
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			// UI work is posted with runOnUiThread, so this callback does not have to arrive on
			// the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences.Editor editor = mPref.edit();
						// 왠종류든 글만 올라가면 그냥 전체 데이터를 갱신한다.
						editor.putBoolean("update_timeline", true);
						// 사진도 있을 경우 사진 탭에도 적용한다.
						if(mListPhoto.size()>0) {
							// update_timeline is set on every success; update_photo is set only
							// when at least one photo was attached.
							editor.putBoolean("update_photo", true);
						}
						editor.commit();
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Parses results exactly like onWriteTimelineComplete; on success it sets only
	 * update_news_list before finishing.
	 */
	WNHttpPost.OnLoadFileCompleted onWriteQuestionComplete =  new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			// 실제 처리는 여기서 한다.
			if( bSuccess == true )
			{
				// 결과 파싱
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_news_list", true);
						editor.commit();
						finish();
					}
				}
			});
		}
	};
	
	/**
	 * Sends a comment on mNID as a plain form post through connect, with onCommonDoingComplete
	 * handling the result. Concatenating with "" turns a null mNID into the text "null".
	 */
	private void writeComment() {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("news_id", mNID+"");
		String body = mEdtBody.getText().toString().trim();
		mPostParam.put("contents", body);
		mHttpPost.connect(mID, mAccessKey, "https://api.sample.example/reply/regist", mPostParam);
	}
	
	/**
	 * Same as writeComment but keyed by reply_id from mRID, and it posts to the same endpoint.
	 */
	private void writeReply() {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("reply_id", mRID+"");
		String body = mEdtBody.getText().toString().trim();
		mPostParam.put("contents", body);
		mHttpPost.connect(mID, mAccessKey, "https://api.sample.example/reply/regist", mPostParam);
	}
	
	/**
	 * Centres the selection: 1 photo selects index 0, 2 or 3 photos select index 1, and 4 or more
	 * select index 2; an empty gallery is left alone.
	 */
	private void selectGallery() {
		int cnt = mGalPhoto.getCount();
		// 사진이 갤러리에 추가되면 중앙위치한 사진이 선택되도록 한다.
		if(cnt >= 1) {
			if(cnt > 3) {
				mGalPhoto.setSelection(2);
			} else if(cnt > 1) {
				mGalPhoto.setSelection(1);
			} else {
				mGalPhoto.setSelection(0);
			}
		}
	}
	
	/**
	 * Shared click handler for the confirm, map, link and camera controls, dispatched by view ID.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			String body;
			switch( v.getId() )
			{
				case R.id.btnConfirm:
					
					body = mEdtBody.getText().toString().trim();
					// Whitespace-only text does nothing, matching the TextWatcher that hides this
					// button. Otherwise the spinner opens before the sender runs, so the
					// completion listener can close it. Admin messages reuse the timeline sender
					// and endpoint.
					if(body.length()<1) {
						
					} else {
						startProgressbar();
						switch(mWriteMode) {
						case WRITE_MODE_TIMELINE:
						case WRITE_MODE_ADMIN_MSG:
							writeTimeline("https://api.sample.example/timeline/regist");
							break;
						case WRITE_MODE_QUESTION:
							writeQuestion("https://api.sample.example/user/question/regist");
							break;
						case WRITE_MODE_COMMENT:
							writeComment();
							break;
						case WRITE_MODE_REPLY:
							writeReply();
							break;
						}
						// Hides the soft keyboard right after the request is handed off.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEdtBody.getWindowToken(), 0);
					}
					break;
				case R.id.txtAddress:
				case R.id.imgMap:
					// The map picker needs a network connection; without one it shows a toast and
					// is not opened. The current address and coordinates go along in the extras.
					if(!WNUtility.isConnected(mContext)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT).show();
						break;
					}
					
					Intent intent = new Intent(mContext, Map.class);
					intent.putExtra("address", mAddress);
					intent.putExtra("latitude", mLatit);
					intent.putExtra("longitude", mLongit);
					startActivityForResult(intent, MODE_CALL_MAP);
					
					break;
				case R.id.btnMapCancel:
					// Resets location to its starting state, a null address and 0.0 coordinates,
					// which writeTimeline treats as no location.
					mAddress = null;
					mLatit = 0.0;
					mLongit = 0.0;
					mImgMap.setBackgroundResource(R.drawable.write_map);
					mTxtAddress.setText("");
					mLayMap.setVisibility(View.GONE);
					break;
				case R.id.btnLinkCancel:
					// Clearing mLink drops the link from the next request, since both senders add
					// it only when non-null.
					mLink = null;
					mImgLink.setBackgroundResource(R.drawable.write_link);
					mTxtLink.setText("");
	    			mLayLink.setVisibility(View.GONE);
	        		break;
				case R.id.imgCamera:
					displayPhotoMenu();
					break;
			}
		}
	};
    
    /**
     * Post menu: index 0 copies mPostContent to the clipboard, and index 1 shares it as plain text
     * through a chooser.
     */
    private DialogInterface.OnClickListener onPostMenuClick = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		Intent intent;
    		switch( which )
    		{
    			case 0:
    				ClipboardManager cboard = (ClipboardManager)getSystemService( CLIPBOARD_SERVICE );
    				cboard.setText( mPostContent );
    				Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
    				break;
    			case 1:
    				intent = new Intent( Intent.ACTION_SEND );
    				intent.setType( "text/plain" );
    				intent.putExtra( Intent.EXTRA_TEXT, mPostContent );
    				startActivity( Intent.createChooser( intent, getString(R.string.global_share) ) );
    				break;
    		}
    		dialog.dismiss();
    	}
    };
	
	/**
	 * Gallery adapter over the thumbnail bitmaps. Its own mContext and mListPhoto shadow the outer
	 * fields, and here mListPhoto holds bitmaps, not paths.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Bitmap> mListPhoto;

		public ImageAdapter(Context context, ArrayList<Bitmap> listPhoto) {
			mContext = context;
			mListPhoto = listPhoto;
		}

		@Override
		public int getCount() {
			return mListPhoto.size();
		}

		public Bitmap getPhotoPath(int pos) {
			return mListPhoto.get(pos);
		}
		
		@Override
		public Object getItem(int position) {
			return mListPhoto.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the ID, so IDs shift when an earlier photo is removed.
			return position;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ImageView imgView;
			// Reuses convertView when one is given; only newly created views get the fixed
			// thumbnail size and center-crop scaling.
			if (convertView == null) {
				imgView = new ImageView(mContext);
				imgView.setMaxWidth(mIVWidth);
				imgView.setMaxHeight(mIVHeight);
				imgView.setLayoutParams(new Gallery.LayoutParams(mIVWidth, mIVHeight));
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imgView = (ImageView) convertView;
			}
			
			imgView.setImageBitmap(mListPhoto.get(pos));
			
			return imgView;
		}
	}
	
	/**
	 * Completion handler for comments and replies. Parsing matches the multipart handlers, but
	 * errors show a long toast, and success shows a completion toast, sets update_news and
	 * finishes.
	 */
	WNHttpPost.OnLoadCompleted onCommonDoingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// 실제 처리는 여기서 한다.
			if(bSuccess) {
				// 성공
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// 실패처리
				mRet = false;
				mErrMsg = result;
			}
			// UI는 메인 쓰레드실행해야함.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("update_news", true);
						editor.commit();
						
						finish();
					}
				}
			});
		}
	};
}
