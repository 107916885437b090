/*
 * Shows one or more remote photos passed in the launching Intent and offers to save or share the
 * current bitmap. onCreate reads the URL list, the single URL and the selected index from extras.
 * showPhotos then fills a horizontal row with one cell per URL and gives each cell's ImageView to
 * its own WNImageDownloader. Taps open displayMenu, and onMenuClick acts on mBmp. showPhoto
 * downloads mImgUrl on a background thread, decodes it into mBmp and posts the outcome to the UI
 * thread, which closes the progress dialog and sets the clickable flag.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Most state lives in fields shared by UI callbacks and the download thread, so handlers act on
 * whatever mBmp and the flags were last set to.
 */
public class ImageViewer extends Activity {

	private Gallery mGalPhoto;
	private LinearLayout mLayPhoto;
	private HorizontalScrollView mScrPhoto;
	private GalleryAdapter  mGalAdapter;
	private final boolean USE_GALLERY = false;
	private final String LOG_TAG = "selfieswap";

	/**
	 * Image view filled by showPhoto; the tap listeners act on it only when it is clickable, which
	 * showPhoto turns on after a successful decode.
	 */
	private TouchImageView mImgPhoto;
	private ProgressDialog mProgDlg;
	private Context mContext;

	/**
	 * Decoded photo that the save and share actions write out; it is assigned on the download
	 * thread and read later on the UI thread.
	 */
	private Bitmap mBmp;
	/**
	 * Success flag written by the download thread and read in the posted UI runnable; showPhoto
	 * resets it to false before each download.
	 */
	private boolean mRet;

	private boolean EXT_PNG = false;	// jpeg file is output. instead of png.
	/**
	 * Single photo URL from the img_url extra; it also locates the selected index and is the
	 * source that showPhoto downloads.
	 */
	private String mImgUrl;
	/**
	 * Last started download thread, kept so it can be reached after start, for example to
	 * interrupt it.
	 */
	private Thread  mThread = null;
	/**
	 * Starts empty so the single-URL case can append to it; the whole list is replaced when
	 * img_list is present.
	 */
	private ArrayList<String> mListPhoto = new ArrayList<String>();
	/**
	 * Index into mListPhoto of the photo that showPhotos places and downloads first.
	 */
	private int mSelected = 0;

	// Handle tap on a photo
	public TouchImageView.OnTouchUpListener onTouchUp = new TouchImageView.OnTouchUpListener() {
        @Override
        public void onResult(int result) {
            // Only the finger-up result opens the menu, so other touch results reported by the
            // view are ignored.
            if (result == MotionEvent.ACTION_UP) {
            	if (mImgPhoto.isClickable()) {
            		displayMenu();
            	}
            }
        }
    };

    /**
     * Item taps open the menu directly, without the clickable check used for the single image.
     */
    public AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            displayMenu();
        }
    };

    public View.OnClickListener onClickImage = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            // Only the photo view reacts; clicks from any other view id fall through to the
            // default branch.
            case R.id.imgPhoto :
	            if (mImgPhoto.isClickable()) {
            		displayMenu();
            	}
                break;
            default :
                break;
            }
        }
    };

    /**
     * which is the position of the tapped entry in the list built by displayMenu. 0 saves mBmp in
     * the default folder, and 1 writes it to the share folder and opens a share chooser.
     */
    private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	String filePath, sMilli;
            long milli;
            boolean ret;
            // Storage state is read once per click and checked in each branch before any file is
            // written.
            String state = Environment.getExternalStorageState();

    		switch (which) {
    		case 0:
    			if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
                    // Returning here skips the dialog.dismiss call at the end of the method.
                    return;
                }
                milli = System.currentTimeMillis();
                sMilli = String.valueOf(milli);
    			// Dropping the first five digits keeps the fast-changing tail of the timestamp;
    			// for example 1234567890123 becomes 67890123.
    			sMilli = sMilli.substring(5, sMilli.length());

    			// The file name joins the yyMMdd date, an underscore and that tail, with .jpg
    			// unless EXT_PNG is set.
    			String fileName = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyMMdd");
    			if (EXT_PNG) {
    				fileName = fileName + "_" + sMilli + ".png";
    			} else {
    				fileName = fileName + "_" + sMilli + ".jpg";
    			}
    			filePath = WNUtility.getDefaultFolder() + File.separator + fileName;

    			Bitmap bm = mBmp;
    			if (EXT_PNG) {
    				ret = WNUtility.saveBitmapToPNG(filePath, bm, true);
    			} else {
    				ret = WNUtility.saveBitmapToJPG(filePath, bm, true);
    			}

    			if (ret) {
    				String msg = getString(R.string.global_save_done);
    				msg = msg + "\n" + filePath;
    				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

    				// Force rescanning the save folder.
    				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ WNUtility.SELFIESWAP_DIR + "/")));

    				String sMime = "image/jpeg";
    				if (EXT_PNG) {
    					sMime = "image/png";
    				}

    				// Passes the new path and its MIME type to MediaScannerNotifier and connects
    				// it, next to the folder-wide broadcast above.
    				MediaScannerNotifier scanner = new MediaScannerNotifier(mContext, filePath, sMime);
    				scanner.connect();
    			} else {
    				String msg = getString(R.string.global_occur_error);
    				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    			}
    			break;

    		case 1:
    			if (!Environment.MEDIA_MOUNTED.equals(state)) {
    				Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
    				return;
                }
    			// The share folder is created on demand; mkdir creates only the last directory
    			// level.
    			File dirShare = new File(WNUtility.SHARE_DIR);
    			if (!dirShare.exists()) {
    				dirShare.mkdir();
    			}

    			// A fixed file name means each share overwrites the previous share image.
    			String sFile = dirShare.toString() + File.separator;
    			if (EXT_PNG) {
        			sFile = sFile + "share.png";
        		} else {
        			sFile = sFile + "share.jpg";
        		}
    			ret = WNUtility.saveBitmapToJPG(sFile, mBmp, true);
    			if (ret) {
			        Intent intent = new Intent(Intent.ACTION_SEND);
			        Uri uri = Uri.fromFile(new File(sFile));
			        // The receiving app gets read permission on the file URI; nothing is sent when
			        // saving failed.
			        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        intent.setType("image/jpg");
			        intent.putExtra(Intent.EXTRA_STREAM, uri);
		           	startActivity(Intent.createChooser(intent, getString(R.string.global_share)));
    			}

                break;
            default:
                break;
            }
            dialog.dismiss();
        }
    };

    boolean mIsCancel = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

		// Obtain the shared Tracker instance.
		ApplicationController application = (ApplicationController) getApplication();
		// Records one screen view each time the activity is created.
		Tracker mTracker = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		mTracker.setScreenName("Image View");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;
        Intent intent = getIntent();
        if (intent.hasExtra("img_url")) {
            mImgUrl = intent.getStringExtra("img_url");
        }

        if (intent.hasExtra("img_list")) {
            mListPhoto = intent.getStringArrayListExtra("img_list");
        } else {	// Only one picture
        	// With no list, the single URL becomes a one-item list, so later code handles both
        	// cases the same way.
        	mListPhoto.add(mImgUrl);
        }

        // Selected or Index
        if (intent.hasExtra("selected")) {
            mSelected = intent.getIntExtra("selected", 0);
        } else {
        	// Without a selected extra the index is searched by URL; the last match wins and no
        	// match keeps 0. Example: list [a, b, a] with img_url a gives 2.
        	for (int i = 0; i < mListPhoto.size(); i++) {
        		if (mImgUrl.equals(mListPhoto.get(i))) {
        			mSelected = i;
        		}
        	}
        }

        mGalPhoto = (Gallery)findViewById(R.id.galPhoto);
        mScrPhoto = (HorizontalScrollView)findViewById(R.id.scrPhoto);
        mLayPhoto = (LinearLayout)findViewById(R.id.photo_layout);

        // Only the scroll row is used; the Gallery stays hidden.
        mGalPhoto.setVisibility(View.GONE);
        mScrPhoto.setVisibility(View.VISIBLE);
        mLayPhoto.setVisibility(View.VISIBLE);

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
            // Finishing here skips showPhotos, so no downloads start without external storage.
            this.finish();
        } else {
        	showPhotos();
        }
	}

	@Override
	public void onStart() {
	    super.onStart();
	  	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismissing the dialog on stop keeps it from staying open after the activity is no longer
		// visible.
		stopProgressbar();
  		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

    /**
     * Two entries: index 0 is the save label and index 1 the cancel label, and onMenuClick
     * receives that index.
     */
    private void displayMenu() {
        String[] dialog_list = {getString(R.string.global_save_photo), getString(R.string.global_cancel)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_list, onMenuClick);
        dialog.show();
    }

    /**
     * Builds one cell per URL and starts the selected cell's download before the others. The
     * selected cell is added first, earlier cells are inserted at their own index and later ones
     * appended, so the final order matches the list. Example: three URLs with mSelected 1 gives
     * [1], then [0, 1], then [0, 1, 2].
     */
    private void showPhotos() {
    	int cnt = mListPhoto.size();
    	// Clearing first lets a repeat call rebuild the row without duplicate cells.
    	mLayPhoto.removeAllViews();

    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// A negative index skips the head start, and the loop below then appends every position in
		// order.
		if (mSelected >= 0) {
			LinearLayout layPhoto = (LinearLayout)inflater.inflate(R.layout.image_viewer_cell, null);
			ImageView imgPhoto = (ImageView)layPhoto.findViewById(R.id.imgPhoto);
			// The tag stores the list position of the cell's image.
			imgPhoto.setTag(mSelected);

			mLayPhoto.addView(layPhoto);
        	// Each cell gets its own downloader caching to CACHE_DIR, and its listener makes the
        	// ImageView visible once the image arrives.
        	WNImageDownloader Downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
    		Downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
        		@Override
        		public void onComplete(Object view, String fileUrl, int width, int height) {
            		WNUtility.log("Image Downloaded : "+fileUrl);
            		((ImageView)view).setVisibility(View.VISIBLE);
        		}
    		});
    		Downloader.download(mListPhoto.get(mSelected), imgPhoto);
		}

		for (int i = 0; i < cnt; i++) {
			if ( i != mSelected) {
				LinearLayout layPhoto = (LinearLayout)inflater.inflate(R.layout.image_viewer_cell, null);
				ImageView imgPhoto = (ImageView)layPhoto.findViewById(R.id.imgPhoto);
				imgPhoto.setTag(i);

				if (i < mSelected) {
					// Because the loop runs upward, cells 0 to i-1 already sit before the selected
					// cell, so index i is the right slot.
					mLayPhoto.addView(layPhoto, i);
				} else {
					mLayPhoto.addView(layPhoto);
				}

            	WNImageDownloader Downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
        		Downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
            		@Override
            		public void onComplete(Object view, String fileUrl, int width, int height) {
                		WNUtility.log("Image Downloaded : "+fileUrl);
                		((ImageView)view).setVisibility(View.VISIBLE);
            		}
        		});
        		Downloader.download(mListPhoto.get(i), imgPhoto);
			}
		}
    }

    /**
     * Downloads mImgUrl to view.jpg (or view.png) in the share folder on a daemon thread, decodes
     * it into mBmp, and reports the result on the UI thread. That runnable also closes any open
     * progress dialog.
     */
    private void showPhoto() {
        mRet = false;
 		Thread thd = new Thread(new Runnable() {
            public void run() {
                HttpClient client = null;
                client = new DefaultHttpClient();
                final HttpGet getRequest = new HttpGet(mImgUrl);

                try {
                    HttpResponse response = client.execute(getRequest);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    // A non-200 reply is only logged; mRet stays false, so the UI shows the error
                    // toast.
                    if (statusCode != HttpStatus.SC_OK) {
                        android.util.Log.w("ImageDownloader", "Error " + statusCode +
                                " while retrieving bitmap from " + mImgUrl);
                    } else {

                    final HttpEntity entity = response.getEntity();
                    if (entity != null) {
                    	InputStream is = null;
                    	FileOutputStream fos = null;
                        try {
                            is = entity.getContent();
                            File fileImage;
                            String sFile;
                            File dirShare = new File(WNUtility.SHARE_DIR);
                			if (!dirShare.exists()) {
                				dirShare.mkdir();
                			}
                			sFile = dirShare.toString() + File.separator;
                            if (EXT_PNG) {
                            	sFile = sFile + "view.png";
                            } else {
                            	sFile = sFile + "view.jpg";
                            }

                            // Any previous view file is removed before writing, so an old copy is
                            // not decoded.
                            fileImage = new File(sFile);
                			if (fileImage.exists()) {
    		            		fileImage.delete();
    		            	}
                        	fos = new FileOutputStream(fileImage);

                    		// Copies in 10240-byte chunks and checks for interruption before each
                    		// write, so interrupting the thread stops the copy and marks it
                    		// cancelled.
                    		byte[] buffer = new byte[10240];
                    		long totalWritten = 0;
                    		int length;
                    		while ((length = is.read(buffer)) != -1) {
        				        if (Thread.interrupted()) {
        				            mRet = false;
        				            mIsCancel = true;
        				            break;
        				        }
                    			totalWritten += length;
                				fos.write(buffer, 0, length);
                			}
                			fos.flush();
                			fos.close();
							is.close();

                			// A cancelled copy is partial, so it is deleted instead of decoded.
                			if (mIsCancel) {
								// Delete downloaded file
		            			if (fileImage.exists()) {
		            				fileImage.delete();
		            			}
                			} else {
								BitmapFactory.Options option = new BitmapFactory.Options();
								// The limits are 786,432 pixels (768 times 1024) and 1024 pixels
								// on the longest side.
								int nMaxPicSize = 768 * 1024;
								int nMaxSide = 1024;

								// The bounds-only pass fills outWidth and outHeight without
								// allocating pixel memory.
								option.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(sFile, option);

								// Downsample large images
								if ((option.outHeight * option.outWidth) >= nMaxPicSize) {
									int max = (option.outHeight > option.outWidth)?option.outHeight:option.outWidth;
								    if (max > nMaxSide) {
								    	option.inSampleSize = max / nMaxSide;
								    } else {
								    	option.inSampleSize = nMaxSide / max;
								    }
								}

								option.inPurgeable = true;
								option.inDither = true;
								// The second pass must clear inJustDecodeBounds to decode real
								// pixels.
								option.inJustDecodeBounds = false;
								mBmp = BitmapFactory.decodeFile(fileImage.getAbsolutePath(), option);
								// mRet becomes true only on this path, so the UI shows mBmp only
								// after a completed copy and decode.
								mRet = true;
                			}
                        } catch (FileNotFoundException e) {
                        	WNUtility.log(e.toString());
                        } catch (SecurityException e) {
                        	WNUtility.log(e.toString());
                        } catch (IOException e) {
                        	WNUtility.log(e.toString());
                        } finally {
                        	if (fos != null) fos.close();
                            if (is != null) is.close();
                            entity.consumeContent();
                        }
                    }
                    }

				} catch (IOException e) {
                    getRequest.abort();
                    Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + mImgUrl, e);
                } catch (IllegalStateException e) {
                    getRequest.abort();
                    Log.w(LOG_TAG, "Incorrect URL: " + mImgUrl);
                } catch (Exception e) {
                    getRequest.abort();
                    Log.w(LOG_TAG, "Error while retrieving bitmap from " + mImgUrl, e);
                } finally {
                    if ((client instanceof AndroidHttpClient)) {
                        ((AndroidHttpClient) client).close();
                    }
                }

                // Views may only be touched on the UI thread, so the outcome is posted there
                // whether or not the download succeeded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	stopProgressbar();
    		        	if (mRet) {
    		        		// Enables the tap listeners only once a bitmap is on screen.
    		        		mImgPhoto.setClickable(true);
    		        		mImgPhoto.setImageBitmap(mBmp);
    		        	} else {
    		        		if (mIsCancel) {
    		        			Toast.makeText(getApplicationContext(), getString(R.string.global_cancel), Toast.LENGTH_SHORT).show();
    		        		} else {
    		        			Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
    		        		}
    		        	}
                    }
                });
            }
        });

 		mThread = thd;
 		// As a daemon thread it does not keep the process alive.
 		thd.setDaemon(true);
        thd.start();
    }

	/**
	 * Adapter that supplies cells for a Gallery and starts a download for each non-empty URL when
	 * its view is requested.
	 */
	private class GalleryAdapter extends ArrayAdapter<String> {
        ArrayList<String> listPhoto;

        public GalleryAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            listPhoto = items;
        }

        @Override
        public int getCount() {
        	return listPhoto.size();
        }

        public String getText(int position) {
        	return listPhoto.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and only a missing view is inflated.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.image_viewer_cell, null);
            }

            String url = listPhoto.get(position);
            if (url != null && url.length() > 0) {
            	ImageView imgPhoto = (ImageView)v.findViewById(R.id.imgPhoto);
            	ProgressBar prgPhoto = (ProgressBar)v.findViewById(R.id.prgPhoto);
            	// Here the tag holds the cell's ProgressBar rather than a list position.
            	imgPhoto.setTag(prgPhoto);

            	WNImageDownloader downloader = new WNImageDownloader(WNUtility.CACHE_DIR);
        		downloader.setDownloadListener(new WNImageDownloader.OnDownloadListener() {
            		@Override
            		public void onComplete(Object view, String fileUrl, int width, int height) {
                		WNUtility.log("Photo Download Completed - "+fileUrl);
                		((ImageView)view).setVisibility(View.VISIBLE);
            		}
        		});
        		downloader.download(url, imgPhoto);
            }

            return v;
        }
    }

    /**
     * Shows a cancellable spinner once; a second call while one is open does nothing.
     */
    public void startProgressbar() {
    	if (mProgDlg == null) {
    		mProgDlg = new ProgressDialog(this, R.style.MyTheme);
    		mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgDlg.setMessage(getString(R.string.global_wait));
    		mProgDlg.setCancelable(true);
        	mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
					finish();
				}
        	});
    		mProgDlg.show();
    	}
    }

    /**
     * Does nothing when no dialog is open, so both onStop and the download result can call it.
     */
    public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
    }
}
