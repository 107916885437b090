/*
 * Builds a title-less dialog telling the user they are connecting to another member, with that
 * member's picture and name. The constructor does all the work: it inflates the layout, shows
 * either a fallback drawable or an asynchronously loaded rounded picture, fixes the picture's size
 * and fills in the message.
 */
package com.jaldarix.selfiex;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class VCProgressDialog extends Dialog {

    private ImageView mImgProfile;
    private TextView mTxtMsg;

    private int mPWidth;
    private int mPHeight;

    public VCProgressDialog(Context context, String mUserName, String mUserPic) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vc_progress_dialog);

        // Width and height get the same value, so the picture is always square.
        mPWidth = WNUtility.DPFromPixel(context, 72);
        mPHeight = WNUtility.DPFromPixel(context, 72);

        mImgProfile = (ImageView) findViewById(R.id.imgProfile);
        mTxtMsg = (TextView) findViewById(R.id.txtMsg);

        String img = mUserPic;
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(300))
                .showImageOnLoading(R.drawable.photo_round_frame)
                .cacheOnDisc(true)
                .build();
        // An empty string and the literal text "null" both mean there is no picture, so the
        // fallback drawable is shown and nothing is loaded.
        if (img.length() < 1 || img.equals("null")) {
            mImgProfile.setImageResource(R.drawable.empty350_m);
        } else {
            img = WNUtility.convertPicPath(img, 200);

            ImageLoader.getInstance().displayImage(img, mImgProfile, options);
        }
        mImgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));

        // The you_are_connecting resource is filled in with the member name through String.format.
        String msg = String.format(context.getResources().getString(R.string.you_are_connecting), mUserName);

        mTxtMsg.setText(msg);
    }
}
