package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class SelfieTalk extends Activity {

    String mRequestCID;

    private Context mContext;

    private String mCID;

    private int mCurrentAttach; // request code of the last handled activity result

    private int mExchangeMode;

    private String mFID;

    private Uri mPhotoUri;

    private HashMap<String, String> mPostParam;

    private boolean mRet;

    private String mErrMsg;

    int mReadMode;

    private ArticleAdapter mAdapter;

    private boolean mIsDownloadingOldMsg;

    boolean mIsNeedCrop;

    private String mID;

    private String mAccessKey;

    private SharedPreferences mPref;

    private String rcvType;

    private String rcvNick;

    private String rcvMsg;

    private TextView mTxtNewMsg;

    WNHttpPost.OnLoadCompleted onReadOneMessageComplete;


    private void showConfirm(final String message, final boolean bExit) {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        // The negative button carries the OK label and deletes the chat and its stored messages.
        // The positive button carries Cancel. Both close the activity when bExit is true.
        builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                WNUtility.deleteChat(mContext, mCID);
                startProgressbar(0);
                emptyMsgFromDB(12);

                if (bExit) {
                    finish();
                }
            }
        });
        builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (bExit) {
                    finish();
                }
            }
        });

        builder.create().show();
    }

    private DialogInterface.OnClickListener onMenuClick;

    /**
     * The order of the items fixes the index passed to onMenuClick: 0 is resend and 1 is delete.
     */
    private void displayMenu() {
        String[] dialog_list = new String[] {
        getString(R.string.chat_resend_msg),
                getString(R.string.global_delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_list, onMenuClick);

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File filePhoto;
        
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and mCurrentAttach keeps the request code of the
        // last one. Cancelled pickers leave every field as it was.
        if (resultCode == RESULT_OK) {
            mCurrentAttach = requestCode;

            String[] colums = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA };

            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

            String sFile = null;
            String sPhoto;

            switch (requestCode) {
                // Getting File from Album and Sending it to Server
                case 21:
                    mPhotoUri = data.getData();
                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                   
                    sPhoto = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                    filePhoto = WNUtility.changePicSize(sPhoto, null);
                    if (filePhoto != null) {
                        startProgressbar();
                        sendMsgWithPhoto(filePhoto);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Taking Photo with Camera and Sending it to Server
                case 20:
                    
                    // When isCameraCompatible is false, the bitmap in the "data" extra is inserted
                    // into MediaStore and the returned content Uri is used. Otherwise the earlier
                    // value of mPhotoUri is used.
                    if (!WNUtility.isCameraCompatible()) {
                        Bitmap bm = (Bitmap) data.getExtras().get("data");

                        // --- getting image uri with insert image ---
                        String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                        mPhotoUri = Uri.parse(sImg);
                    }
                    
                    if (mPhotoUri != null) {
                        sFile = mPhotoUri.getPath();
                    	filePhoto = WNUtility.changePicSize(sFile, null);
                        startProgressbar();
                        sendMsgWithPhoto(filePhoto);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Get Geo Location and Send
                case 40:
                    if (resultCode == Activity.RESULT_OK) {
                        String address = data.getStringExtra("address");
                        // Latitude and longitude fall back to 0.0 when the extra is missing and
                        // are sent as decimal strings.
                        String m_latit = data.getDoubleExtra("latitude", 0.0) + "";
                        String m_longit = data.getDoubleExtra("longitude", 0.0) + "";

                        startProgressbar();
                        sendMyLocation(address, m_latit, m_longit);
                    }
                    break;

                // Taking Photo with Camera, cropped when needed
                case 30:

                    if (!WNUtility.isCameraCompatible()) {
                        Bitmap bm = (Bitmap) data.getExtras().get("data");

                        // --- getting image uri with insert image ---
                        String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                        mPhotoUri = Uri.parse(sImg);
                    }

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With mIsNeedCrop, the photo goes to a 350x350 square crop that returns the
                    // bitmap in the "data" extra. Camera photos come back as 33 and album photos
                    // as 32.
                    if (mIsNeedCrop) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mPhotoUri, "image/*");

                        intent.putExtra("outputX", 350);
                        intent.putExtra("outputY", 350);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, 33);
                    } else {
                        String sPhoto1 = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                        if (sPhoto1 != null) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                // Picking Photo from Album, cropped when needed
                case 31:

                    mPhotoUri = data.getData();

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mIsNeedCrop) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mPhotoUri, "image/*");

                        intent.putExtra("outputX", 350);
                        intent.putExtra("outputY", 350);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, 32);
                    } else {
                        String sPhoto1 = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                        if (sPhoto1 != null) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case 32:

                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // 32 and 33 both save the returned bitmap to the same fixed file, so each
                        // crop replaces the previous one. A partly written file is removed when
                        // saving fails.
                        String sCropFile = "/data/data/com.jaldarix.selfiex/crop.jpg";
                        Bitmap imgCrop = (Bitmap) extras.getParcelable("data");

                        if (WNUtility.saveCropFile(sCropFile, imgCrop)) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();

                            File file = new File(sCropFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    break;

                case 33:

                    // remove the captured original once it has been cropped
                    File captureFile = new File(mPhotoUri.getPath());
                    if (captureFile.exists()) {
                        captureFile.delete();
                    }

                    Bundle extras1 = data.getExtras();
                    if (extras1 != null) {
                        String sCropFile = "/data/data/com.jaldarix.selfiex/crop.jpg";
                        Bitmap imgCrop = (Bitmap) extras1.getParcelable("data");

                        if (WNUtility.saveCropFile(sCropFile, imgCrop)) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
                            File file = new File(sCropFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    break;

                case 44:
                    if (mPhotoUri != null) {
                        sFile = mPhotoUri.getPath();
                        filePhoto = WNUtility.changePicSize(sFile, null);
                        sendExchangeAction(mExchangeMode, false, filePhoto.getAbsolutePath(), null);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // crop the picture for a swap request
                case 50:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mPhotoUri, "image/*");
                    // The crop result is written back to mPhotoUri, so cases 53, 54 and 56 read
                    // the cropped image from mPhotoUri's path. mPhotoUri must not change between
                    // the crop request and its result.
                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, 54);

                    break;

                // album: copy the picked image into the crop file, then crop it
                case 52:

                    // The picked image is copied into a fresh crop file and mPhotoUri is switched
                    // to it. The crop in case 51 writes its output back to that Uri, so it
                    // overwrites the copy and leaves the album original alone.
                    if (data != null) {
                        mPhotoUri = data.getData();
                        File original_file = getImageFile(mPhotoUri);
                        mPhotoUri = WNUtility.createSaveCropFile();
                        File cpoy_file = new File(mPhotoUri.getPath());
                        WNUtility.copyFile(original_file, cpoy_file);
                    }
                    // falls through

                // crop the picture for writing a selfie
                case 51:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent1 = new Intent("com.android.camera.action.CROP");
                    intent1.setDataAndType(mPhotoUri, "image/*");
                    intent1.putExtra("output", mPhotoUri);
                    intent1.putExtra("outputX", 300);
                    intent1.putExtra("outputY", 300);
                    intent1.putExtra("crop", "true");
                    intent1.putExtra("aspectX", 1);
                    intent1.putExtra("aspectY", 1);

                    startActivityForResult(intent1, 53);

                    break;

                // cropped picture: open the selfie editor
                case 53:
                    // Relies on mPhotoUri still pointing at the crop output written by case 51 or
                    // 52.
                    String sphoto_path = mPhotoUri.getPath();
                    Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);

                    WNUtility.log("path : " + sphoto_path);
                    WNUtility.log("photo : " + sphoto);

                    Intent itm = new Intent(mContext, SelfieWrite.class);
                    itm.putExtra("crop_path", sphoto_path);
                    startActivity(itm);

                    break;

                // cropped picture: open the swap request
                case 54:
                    String photo_path = mPhotoUri.getPath();
                    Bitmap photo = BitmapFactory.decodeFile(photo_path);

                    WNUtility.log("path : " + photo_path);
                    WNUtility.log("photo : " + photo);

                    Intent it = new Intent(mContext, SwapRequest.class);
                    it.putExtra("crop_path", photo_path);
                    it.putExtra("fid", mFID);

                    // "1" marks the requesting side of a swap; case 56 sends "2" for the accepting
                    // side.
                    it.putExtra("swap_order", "1");

                    startActivity(it);

                    break;

                // crop the picture for accepting a swap
                case 55:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent ints1 = new Intent("com.android.camera.action.CROP");
                    ints1.setDataAndType(mPhotoUri, "image/*");
                    ints1.putExtra("output", mPhotoUri);
                    ints1.putExtra("outputX", 300);
                    ints1.putExtra("outputY", 300);
                    ints1.putExtra("crop", "true");
                    ints1.putExtra("aspectX", 1);
                    ints1.putExtra("aspectY", 1);

                    startActivityForResult(ints1, 56);

                    break;

                // cropped picture: open the swap accept screen
                case 56:
                    String photo_paths = mPhotoUri.getPath();
                    Bitmap photos = BitmapFactory.decodeFile(photo_paths);

                    WNUtility.log("path : " + photo_paths);
                    WNUtility.log("photo : " + photos);

                    Intent its = new Intent(mContext, SwapAccept.class);
                    its.putExtra("crop_path", photo_paths);
                    its.putExtra("fid", mFID);
                    its.putExtra("swap_order", "2");

                    startActivity(its);

                    break;

            } // End Switch-case
        } // End RESULT_OK
    }

    private File getImageFile(Uri uri) {

        File mPhotoFile = null;

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor mCursor = null;

        // A null uri queries the whole external image collection, newest modified first, so the
        // first row is the most recently changed image.
        if (uri == null)
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        // Returns null when the query fails or finds no row.
        if (mCursor == null || mCursor.getCount() < 1)
            return null;

        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);

        if (mCursor != null)
            mCursor.close();

        return mPhotoFile = new File(path);
    }

    /**
     * Re-encodes the image at sFile into WNUtility.SHARE_DIR under the same file name. Returns
     * that file, or null when the source is empty, the target cannot be created, or encoding
     * fails.
     */
    private File changePicSize(String sFile, int mode) {

        File photo = null;
        File newPhoto = null;
        File fileRet = null;
        OutputStream os = null;
        String fileName;
        
        try {
            photo = new File(sFile);
    
            // File.length is 0 for a missing file, so this also rejects paths that do not exist.
            if (photo.length() < 1) {
                return null;
            }
    
            // The output name is the part after the last slash, so a path without a slash is
            // rejected.
            int idx = sFile.lastIndexOf("/");
            if (idx == -1) {
                return null;
            }
    
            fileName = sFile.substring(idx + 1, sFile.length());
    
            // Modes 22 and 23 add a "_bg" suffix before the extension, so "a.jpg" becomes
            // "a_bg.jpg". The name must contain a dot.
            if (mode == 22 || mode == 23) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_bg." + fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            }
    
            newPhoto = new File(WNUtility.SHARE_DIR + "/" + fileName);
    
            // An existing file is removed first because createNewFile returns false when the file
            // already exists.
            if (newPhoto.exists()) {
                newPhoto.delete();
            }
    
            if (!newPhoto.createNewFile()) {
                return null;
            }
            os = new FileOutputStream(newPhoto);
    
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            Bitmap bmp = null;
    
            // check photo's size
            // if photo is 100k or smaller, re-encode it without scaling
            if (photo.length() <= 1024 * 100) {
                bmp = BitmapFactory.decodeFile(sFile, bfo);
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                    fileRet = newPhoto;
                }
    
                return fileRet;
            }
    
            int nMaxPicSize = 1024 * 768; // max resolution
            // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and
            // returns no bitmap.
            bfo.inJustDecodeBounds = true;
    
            // Only decode the image bounds (without allocating the bitmap)
            BitmapFactory.decodeFile(sFile, bfo);
    
            // Bounds only, 1024*768 = 786432 pixels or more triggers subsampling. A 4000x3000
            // photo gives maxSize 4000 and inSampleSize 4000/1024 = 3 by integer division, so it
            // decodes at about 1333x1000. In the else branch maxSize is at most 1024 while the
            // area is at least 786432, so maxSize is at least 887 and 1024/maxSize is always 1.
            if (bfo.outHeight * bfo.outWidth >= nMaxPicSize) { // When this image has at least 1024 * 768 pixels
                int maxSize = bfo.outHeight > bfo.outWidth ? bfo.outHeight : bfo.outWidth;
                if (maxSize > 1024) {
                    bfo.inSampleSize = (int) (maxSize / 1024);
                } else {
                    bfo.inSampleSize = (int) 1024 / maxSize;
                }
            }
    
            // Must be reset before the real decode, or decodeFile returns null and compress below
            // would fail.
            bfo.inJustDecodeBounds = false;
            bfo.inPurgeable = true;
            bfo.inDither = true;
    
            bmp = BitmapFactory.decodeFile(sFile, bfo);
    
            bmp = WNUtility.resizeBitmapImage(bmp, 1024);
    
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                fileRet = newPhoto;
            } // end if
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return fileRet;
    }


    public String getChatID() {
        return mCID;
    }

    public void callChatRoom(String sCID, String sMID) {
        readMessage(sCID, 2); // mode 2 reads on from the latest message
    }

    private boolean readOneMessage(String mid) {
        WNHttpPost httpPost = new WNHttpPost(this);
        httpPost.setOnLoadCompleteListener(onReadOneMessageComplete);
        // mRet and mErrMsg are cleared before the request and are set in the completion listener.
        mRet = false;
        mErrMsg = null;

        HashMap<String, String> mPostParam = new HashMap<String, String>();
        mPostParam.clear();
        mPostParam.put("chat_id", mCID);
        mPostParam.put("msg_id", mid);

        httpPost.connect(mID, mAccessKey, "https://api.chat-service.example/chat/recv", mPostParam);

        return mRet;
    }

    private void displayNewMsgView() {
        if (rcvType != null && rcvNick != null && rcvMsg != null) {
            // Only types "0", "1" and "2" are shown. Type "1" shows the picture label instead of
            // the message text.
            if (!(rcvType.equals("0") || rcvType.equals("1") || rcvType.equals("2")))
                return;

            String sNick = rcvNick;
            if (sNick.length() > 5) {
                sNick.subSequence(0, 5);
            }

            if (rcvType.equals("1")) {
                rcvMsg = getString(R.string.global_picture);
            }

            mTxtNewMsg.setText(rcvNick + " : " + rcvMsg);
            mTxtNewMsg.setVisibility(View.VISIBLE);

            // Cleared after display so the same notice is not shown again.
            rcvType = null;
            rcvNick = null;
            rcvMsg = null;
        }
    }

    WNHttpPost.OnLoadCompleted onReadMessageCompleted;

    private boolean readMessage(String sReqCID, int nMode) {
        WNUtility.log("readMessage()");
        boolean result = true;

        // While a download is running, no second request is sent. A "b_msg_update" flag is stored
        // in the preferences instead.
        if (mIsDownloadingOldMsg == true) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("b_msg_update", true);
            editor.commit();
        } else {
            mIsDownloadingOldMsg = true;
            mRequestCID = sReqCID;

            mRet = false;
            mErrMsg = null;
            mReadMode = nMode;

            WNHttpPost httpPost = new WNHttpPost(this);
            httpPost.setOnLoadCompleteListener(onReadMessageCompleted);

            HashMap<String, String> mPostParam = new HashMap<String, String>();
            mPostParam.clear();
            mPostParam.put("chat_id", mCID);

            // Mode 1 reads from start_id "0". Other modes read from start_id "0" when the list is
            // empty, and otherwise from the latest shown message id.
            if (nMode == 1) {
                mPostParam.put("start_id", "0");
            } else {
                Integer cnt = mAdapter.getCount();
                if (cnt.intValue() < 1) {
                    mPostParam.put("start_id", "0");
                } else {
                    String sLastID = getLatestMsgID();
                    mPostParam.put("start_id", sLastID);
                }
            }

            httpPost.connect(mID, mAccessKey, "https://api.chat-service.example/chat/recv", mPostParam);

            // Returns mRet as it stands when connect returns. mRet was reset to false above.
            result = mRet;
        }

        return result;
    }

}
