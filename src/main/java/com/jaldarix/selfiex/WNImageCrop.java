/*
 * Lets the user pick a gallery image or take a camera photo, crops it to a 300 by 300 square, and
 * hands the resulting Bitmap to an OnCropListener. The constructor creates the crop directory and
 * its ".temp" subdirectory; setCropListener should be called before startCrop so that results and
 * errors can be reported. Activities are started through the Activity held in mContext, so results
 * reach that activity and are processed here only when passed to onActivityResult. A camera photo
 * goes through a second crop step, which reuses the PHOTO_FROM_GALLERY request code so both paths
 * end by decoding ".temp/crop.jpg". Every failure path reports a null bitmap with the text
 * "Invalid Format".
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class WNImageCrop extends Activity {

    /**
     * Holds the most recent decoded crop; it is set to null when decoding runs out of memory.
     */
    private Bitmap mCropBitmap;
    /**
     * Selects the branch in startCrop; any value other than PHOTO_FROM_GALLERY takes the camera
     * branch.
     */
    private int mMode = PHOTO_FROM_CAMERA;
    private String TAG = "WNImageCrop";
    /**
     * These defaults are replaced by the constructor, which sets mCropDir to cropDir and mTempDir
     * to cropDir plus "/.temp".
     */
    private String mCropDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".temp";
    private String mTempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".temp";
    /**
     * Set by the camera branch of startCrop and read back when the capture result arrives, so the
     * crop step knows which photo to open.
     */
    private String mFileName = null;
    private Uri mPhotoUri = null;

    /**
     * Used both as the mode for startCrop and as request codes for startActivityForResult.
     */
    static final int PHOTO_FROM_CAMERA = 1;
    static final int PHOTO_FROM_GALLERY = 2;

    public interface OnCropListener
    {
        public void onComplete(Bitmap bitmap, String err);
    }

    private OnCropListener onCropListener = null;

    private Context mContext;

    /**
     * mkdir creates only the last directory level, so the parent of cropDir must already exist;
     * the return value is ignored.
     */
    public WNImageCrop( Context context, int mode, String cropDir )
    {
        mContext = context;
        mMode = mode;
        mCropDir = cropDir;

        File cropDirFile = new File( mCropDir );
        if( !cropDirFile.exists() )
        {
            cropDirFile.mkdir();
        }

        mTempDir = cropDir + File.separator + ".temp";
        File tempDirFile = new File( mTempDir );
        if( !tempDirFile.exists() )
        {
            tempDirFile.mkdir();
        }
    }

    public void setCropListener( OnCropListener ocl )
    {
        this.onCropListener = ocl;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    public void startCrop()
    {
        // mMode == PHOTO_FROM_GALLERY 를 체크하여, 앨범에서 사진을 crop를 시작한다.
        if( this.mMode == PHOTO_FROM_GALLERY ) {
            try {
                File tempDir = new File(mTempDir);
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }

                // Any crop.jpg left over from an earlier run is deleted and recreated empty, so
                // the file decoded later comes only from this crop.
                final File file = new File(mTempDir + File.separator + "crop.jpg");
                if (file.exists()) {
                    file.delete();
                }

                // SDCard에 Crop될 파일 명을 가진 파일을 생성한다.
                file.createNewFile();

                // Crop의 결과를 생성된 Crop용 파일에 저장한다.
                Uri outputfileUri = Uri.fromFile(file);

                // ACTION_PICK이 실행되어 앨범에서 사진을 선택하도록 한다.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");

                // Crop한다는 값을 전달한다.
                intent.putExtra("crop", "true");

                // 출력 크기를 설정한다.
                intent.putExtra("outputX", 300);
                // Together with the 1:1 aspect extras this asks the picker for a square 300 by 300
                // pixel result.
                intent.putExtra("outputY", 300);

                // Crop 비율을 설정한다.
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // The cropped image is written to crop.jpg through this file Uri rather than being
                // returned in the result Intent.
                intent.putExtra("output", outputfileUri);

                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                ((Activity)mContext).startActivityForResult(intent, PHOTO_FROM_GALLERY);
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                if( this.onCropListener != null )
                {
                    this.onCropListener.onComplete( null, "Invalid Format" );
                }
            }
        }
        //카메라로 부터 사진 Crop
        else{
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
            // The pattern yields eight date digits, an underscore and six time digits, so photos
            // taken in different seconds get different names.
            mFileName = simpleDateFormat.format( new Date( System.currentTimeMillis() ) );
            mPhotoUri = Uri.fromFile( new File( mCropDir + File.separator + mFileName + ".jpg" ) );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, mPhotoUri );
            ((Activity)mContext).startActivityForResult( intent, PHOTO_FROM_CAMERA );
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );

        // A cancelled or failed activity is reported to the listener before any request code is
        // examined.
        if( resultCode != Activity.RESULT_OK )
        {
            if( this.onCropListener != null )
            {
                this.onCropListener.onComplete( null, "Invalid Format" );
            }
            return;
        }

        switch( requestCode )
        {
            case PHOTO_FROM_CAMERA:
            {
                // mPhotoUri is null if this object did not start the capture itself, for example
                // when startCrop was never called on it.
                if( mPhotoUri != null )
                {
                    final File tempFile = new File( mTempDir + File.separator + "crop.jpg" );
                    if( tempFile.exists() )
                    {
                        tempFile.delete();
                    }

                    try {
                        tempFile.createNewFile();
                        Uri outputfileUri = Uri.fromFile( tempFile );
                        // Sends the captured photo to a crop activity with the same square 300
                        // pixel settings used by the gallery path.
                        Intent i = new Intent( "com.android.camera.action.CROP" );
                        i.setDataAndType( mPhotoUri, "image/*" );
                        i.putExtra( "crop", "true" );
                        i.putExtra( "outputX", 300 );
                        i.putExtra( "outputY", 300 );
                        i.putExtra( "aspectX", 1 );
                        i.putExtra( "aspectY", 1 );
                        i.putExtra( "output", outputfileUri );
                        // The crop is started with request code PHOTO_FROM_GALLERY so its result
                        // falls into the decoding case below.
                        i.putExtra( "outputFormat", Bitmap.CompressFormat.JPEG.toString() );
                        ( (Activity)mContext ).startActivityForResult( i, PHOTO_FROM_GALLERY );
                    } catch( IOException e ) {
                        Log.d( TAG, e.getMessage() );
                        if( this.onCropListener != null )
                        {
                            this.onCropListener.onComplete( null, "Invalid Format" );
                        }
                    }
                }
                else{
                    if( this.onCropListener != null )
                    {
                        this.onCropListener.onComplete( null, "Invalid Format" );
                    }
                }
            }
            break;
            case PHOTO_FROM_GALLERY:
            {
                // Only the presence of a result Intent is checked; the bitmap itself is read from
                // crop.jpg rather than from the Intent's data.
                if( intent != null )
                {
                    String filePath = mTempDir + File.separator + "crop.jpg";
                    try{
                        // decodeFile returns null for a missing or unreadable file, and that null
                        // is passed to the listener with no error text.
                        mCropBitmap = BitmapFactory.decodeFile( filePath );
                    }catch( OutOfMemoryError e ) {
                        Log.d( TAG, e.getMessage() );
                        mCropBitmap = null;

                        if( this.onCropListener != null )
                        {
                            this.onCropListener.onComplete( null, "Invalid Format" );
                        }
                        return;
                    }

                    if( this.onCropListener != null )
                    {
                        this.onCropListener.onComplete( mCropBitmap, null );
                    }
                }
                else{
                    // A missing result Intent is treated as a failed crop.
                    if( this.onCropListener != null )
                    {
                        this.onCropListener.onComplete( null, "Invalid Format" );
                    }
                }
            }
            break;
        }
    }
}
