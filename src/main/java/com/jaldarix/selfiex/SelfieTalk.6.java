package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import java.util.ArrayList;

/**
 * Chat screen that lists talk articles. Rows are built by the inner ArticleAdapter from Article
 * objects; mID decides whether a row is drawn as the current user's own message or as another
 * user's.
 */
public class SelfieTalk extends Activity {
    private Context     mContext;						        // Application Context
    private String      mID;							        // ID of current user
    /**
     * Pixel size given to the sender icon in rows from other users, applied as
     * LinearLayout.LayoutParams on every bind.
     */
    private int         mIVHeight;						    // Height of icon images
    private int         mIVWidth;						        // Width of icon images
    private WNImageDownloader mImgDownloader;			    // Normal image loader
    private WNImageDownloaderRounded mImgDownloaderRounded;	// Rounded image loader for loading icons
    /**
     * Attached to every photo view and to the not-sent marker; it reads each view's tag to find
     * its photo URL or its row position.
     */
    private View.OnClickListener onImageClick;				// Click listener for images
    private View.OnLongClickListener onMessageLongClick;		// Long click listener for messages

    // For loading list
    class ArticleAdapter extends BaseAdapter {

        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;

        /**
         * alayout must contain every view id looked up in getView, for all cell types, since one
         * layout serves every row.
         */
        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = alayout;
            arSrc = aarSrc;
        }

        public int getCount() {
            return arSrc.size();
        }

        /**
         * Returns only the message text, not the Article. Callers that need the type, sender or
         * photos must read arSrc directly.
         */
        public String getItem(int position) {
            return arSrc.get(position).Msg;
        }

        /**
         * The id is the row position, so ids shift when articles are inserted or removed above a
         * row.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewholder;

            // Get today to format the time in article
            String sToday = WNUtility.getTodayWithLocalFormat(mContext);

            // Get type of current article
            String sType = arSrc.get(position).Type;

            // Get ID of the sender
            String sId = arSrc.get(position).ID;

            // A fresh view is built only when there is none to reuse. Listeners are attached here
            // once and then read the row position from view tags at click time, so they stay
            // correct after recycling.
            if (view == null) {
                // Passing the parent with attachToRoot false lets the inflated root use the list's
                // layout params while the list view adds the row itself.
                view = Inflater.inflate(layout, parent, false);

                // Create viewholder object for using findViewById() function less
                viewholder = new ViewHolder();

                //***********************************************************************//
                // ** Get items for each type and store them in the view holder object

                // Items for the case of normal message or photo
                viewholder.listPhoto = new ArrayList<ImageView>();
                viewholder.listMyPhoto = new ArrayList<ImageView>();

                // ******************** Message and photo items ******************** //
                viewholder.layMyMsg   = (RelativeLayout)view.findViewById(R.id.mymsg_layout);
                viewholder.txtMyMsg   = (TextView)view.findViewById(R.id.txtMyMsg);
                viewholder.txtMyMsg.setOnLongClickListener(onMessageLongClick);

                viewholder.layMsg   = (RelativeLayout)view.findViewById(R.id.msg_layout);
                viewholder.txtMsg   = (EmojiconTextView)view.findViewById(R.id.txtMsg);
                viewholder.txtMsg.setOnLongClickListener(onMessageLongClick);

                viewholder.layPhoto  = (LinearLayout)view.findViewById(R.id.photo_layout);
                viewholder.imgPhoto1   = (ImageView)view.findViewById(R.id.imgPhoto1);
                viewholder.imgPhoto1.setOnClickListener(onImageClick);
                // listPhoto keeps imgPhoto1 to imgPhoto5 in order. The photo loop below indexes
                // into it, so a photo article can show at most five images.
                viewholder.listPhoto.add(viewholder.imgPhoto1);

                viewholder.imgPhoto2   = (ImageView)view.findViewById(R.id.imgPhoto2);
                viewholder.imgPhoto2.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto2);

                viewholder.imgPhoto3   = (ImageView)view.findViewById(R.id.imgPhoto3);
                viewholder.imgPhoto3.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto3);

                viewholder.imgPhoto4   = (ImageView)view.findViewById(R.id.imgPhoto4);
                viewholder.imgPhoto4.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto4);

                viewholder.imgPhoto5   = (ImageView)view.findViewById(R.id.imgPhoto5);
                viewholder.imgPhoto5.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto5);

                viewholder.layLocation = (LinearLayout)view.findViewById(R.id.loc_layout);
                viewholder.txtLocation = (TextView)view.findViewById(R.id.txtLocation);
                viewholder.txtLocation.setOnClickListener(new View.OnClickListener() {
                    // nPos is the Integer tag written on this view in getView. Location must hold
                    // the address at index 0 and numeric latitude and longitude text at 1 and 2.
                    // Fewer entries throw IndexOutOfBoundsException, and non-numeric text throws
                    // NumberFormatException.
                    public void onClick(View v) {
                        // Just handle if the click is on the view location text
                        if (v.getId() == R.id.txtLocation) {
                            // Get the article with current position.
                            Integer nPos = (Integer) v.getTag();

                            // Obtain address and geographical coordinates of the location.
                            String address = arSrc.get(nPos).Location.get(0);
                            Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
                            Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));

                            // Open the map with this location
                            final Intent i = new Intent(mContext, Map.class);
                            i.putExtra("mode", "view");			// Activity mode
                            i.putExtra("address", address);		// Obtained address
                            i.putExtra("latitude", latit);		// Obtained latitude
                            i.putExtra("longitude", longit);	// Obtained longitude

                            startActivity(i);
                        }
                    }
                });

                // ******************** Items for messages of the current user ******************** //
                viewholder.layMyPhoto  = (LinearLayout)view.findViewById(R.id.myphoto_layout);
                viewholder.imgMyPhoto1   = (ImageView)view.findViewById(R.id.imgMyPhoto1);
                viewholder.imgMyPhoto1.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto1);

                viewholder.imgMyPhoto2   = (ImageView)view.findViewById(R.id.imgMyPhoto2);
                viewholder.imgMyPhoto2.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto2);

                viewholder.imgMyPhoto3   = (ImageView)view.findViewById(R.id.imgMyPhoto3);
                viewholder.imgMyPhoto3.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto3);

                viewholder.imgMyPhoto4   = (ImageView)view.findViewById(R.id.imgMyPhoto4);
                viewholder.imgMyPhoto4.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto4);

                viewholder.imgMyPhoto5   = (ImageView)view.findViewById(R.id.imgMyPhoto5);
                viewholder.imgMyPhoto5.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto5);

                viewholder.layMyLocation = (LinearLayout)view.findViewById(R.id.myloc_layout);
                viewholder.txtMyLocation = (TextView)view.findViewById(R.id.txtMyLocation);
                viewholder.txtMyLocation.setOnClickListener(new View.OnClickListener() {
                    // Same handling as the other user's location text, but for the current user's
                    // location rows.
                    public void onClick(View v) {
                        // Just handle if the click is on the view location text
                        if (v.getId() == R.id.txtMyLocation) {
                            // Get the article with current position.
                            Integer nPos = (Integer)v.getTag();

                            // Obtain address and geographical coordinates of the location.
                            String address = arSrc.get(nPos).Location.get(0);
                            Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
                            Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));

                            final Intent i = new Intent(mContext, Map.class);
                            i.putExtra("mode", "view");			// Activity mode
                            i.putExtra("address", address);		// Obtained address
                            i.putExtra("latitude", latit);		// Obtained latitude
                            i.putExtra("longitude", longit);	// Obtained longitude

                            startActivity(i);
                        }
                    }
                });

                // Icons for ** ALL CELL TYPES **
                viewholder.imgIcon    = (ImageView)view.findViewById(R.id.imgIcon);
                // The next views are used by all cell types. The icon, nickname and other-user
                // time only get values for rows from other users.
                viewholder.txtNick    = (TextView)view.findViewById(R.id.txtNick);
                viewholder.txtNoti    = (TextView)view.findViewById(R.id.txtNoti);
                viewholder.txtTime 	   = (TextView)view.findViewById(R.id.txtTime);
                viewholder.txtMyTime   = (TextView)view.findViewById(R.id.txtMyTime);
                viewholder.imgNotSent = (ImageView)view.findViewById(R.id.imgNotSent);
                viewholder.imgNotSent.setOnClickListener(onImageClick);
                //***********************************************************************//

                view.setTag(viewholder);
            }
            else {
                viewholder = (ViewHolder)view.getTag();
            }

            // Tags are rewritten on every bind because a recycled view may still carry the
            // position of the article it showed before.
            viewholder.txtMsg.setTag(Integer.valueOf(position));
            viewholder.txtMyMsg.setTag(Integer.valueOf(position));
            viewholder.txtLocation.setTag(Integer.valueOf(position));
            viewholder.txtMyLocation.setTag(Integer.valueOf(position));

            viewholder.imgIcon.setTag(Integer.valueOf(position));
            viewholder.imgNotSent.setTag(Integer.valueOf(position));

            // Items are visible are different for each cell type, both case by cases visible/gone
            if(sType.equals("0")) {
                // equals is called on the sender ID, so a null mID only makes this false. A null
                // sender ID throws.
                if (sId.equals(mID)) {
                    // Message sent by the current user
                    // - Layout for my message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.VISIBLE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Message sent by another user
                    // - No layout for my message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.VISIBLE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("1")) {
                if (sId.equals(mID)) {
                    // Photo sent by the current user
                    // - Layout for my photo message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.VISIBLE);
                    // All five own photo slots start hidden. The data step below shows only as
                    // many as the article has thumbnails.
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's photo message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Photo sent by another user
                    // - No layout for my photo message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's photo message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.VISIBLE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("2")) {
                if (sId.equals(mID)) {
                    // Location info sent by the current user
                    // - Layout for my location message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's location message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.VISIBLE);
                    viewholder.txtMyLocation.setVisibility(View.VISIBLE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Location info sent by another user
                    // - No layout for my location message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's location message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.VISIBLE);
                    viewholder.txtLocation.setVisibility(View.VISIBLE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("6")) {
                // Notice of a user leaving the talk
                viewholder.layMsg.setVisibility(View.GONE);
                viewholder.layMyMsg.setVisibility(View.GONE);
            }
            else {
                viewholder.layMsg.setVisibility(View.GONE);
                viewholder.layMyMsg.setVisibility(View.GONE);
            }

            // Place data in each appropriate cell depending on the cell type
            if (sType.equals("0")) {
                // Obtain text and its sender
                String sMsg = arSrc.get(position).Msg;

                String sTime =  arSrc.get(position).Time;
                // The date prefix is removed only when it is followed by a space. For example, if
                // sToday is "D", the time "D 13:45" shows as "13:45". A time containing "D"
                // without that space is left unchanged.
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    viewholder.txtMyMsg.setText(sMsg);
                    viewholder.txtMyTime.setText(sTime);

                    // An unsent own message shows imgNotSent. Its listener is set again here, and
                    // it finds the row through the position tag.
                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                        viewholder.imgNotSent.setOnClickListener(onImageClick);
                    }
                }
                else {
                    viewholder.txtMsg.setText(sMsg);
                    viewholder.txtTime.setText(sTime);

                    // Obtain and display URL of icon image
                    String sImg = arSrc.get(position).Img;
                    // Img is compared with the literal text "null", so a missing icon has to
                    // arrive as that string. A null reference here throws instead of falling back
                    // to the placeholder.
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloaderRounded.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("1")) {
                // Obtain URL of images
                ArrayList<String> aPhoto = arSrc.get(position).Thumb;

                String sTime = arSrc.get(position).Time;
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    // Thumb must have at most five entries, and Photo must have at least as many
                    // as Thumb. Otherwise get(idx) throws. Thumbnails are what is displayed, while
                    // the tag carries the matching Photo URL for the click listener.
                    for (int idx = 0; idx < aPhoto.size(); idx++) {
                        viewholder.listMyPhoto.get(idx).setVisibility(View.VISIBLE);

                        // Remove the background image from the ImageView
                        viewholder.listMyPhoto.get(idx).setBackgroundDrawable(null);
                        viewholder.listMyPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));

                        // Display images
                        mImgDownloader.download(aPhoto.get(idx), viewholder.listMyPhoto.get(idx));
                    }

                    viewholder.txtMyTime.setText(sTime);

                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // This follows the same rules as the own-photo loop, using the other user's
                    // five slots.
                    for (int idx = 0; idx < aPhoto.size(); idx++) {
                        viewholder.listPhoto.get(idx).setVisibility(View.VISIBLE);

                        // Remove the background image from the ImageView
                        viewholder.listPhoto.get(idx).setBackgroundDrawable(null);
                        viewholder.listPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));

                        // Display images
                        mImgDownloader.download(aPhoto.get(idx), viewholder.listPhoto.get(idx));
                    }

                    viewholder.txtTime.setText(sTime);

                    // Display icon image
                    String sImg = arSrc.get(position).Img;
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloader.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("2")) {
                // Obtain location names
                ArrayList<String> aLoc = arSrc.get(position).Location;

                String sTime = arSrc.get(position).Time;
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    // An empty Location list leaves the text from whatever article this recycled
                    // view showed before.
                    if (aLoc.size() > 0) viewholder.txtMyLocation.setText(aLoc.get(0));

                    viewholder.txtMyTime.setText(sTime);

                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aLoc.size() > 0) viewholder.txtLocation.setText(aLoc.get(0));

                    viewholder.txtTime.setText(sTime);

                    // Display icon image
                    String sImg = arSrc.get(position).Img;
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloaderRounded.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("6")) {
                String sNickTmp = arSrc.get(position).Nick;
                // The nickname is cut to its first 10 chars before it goes into the notice. For
                // example, "abcdefghijkl" becomes "abcdefghij".
                if (sNickTmp.length() > 10) sNickTmp = sNickTmp.substring(0, 10);

                // For the case a user left the talk
                viewholder.txtNoti.setText(String.format(getString(R.string.chat_noti_quit), sNickTmp));
            }

            return view;
        }
    }

    // Article object for displayed message
    class Article {
        // Type & Content of Article
        String Type;
        String MID;

        // For displaying message
        String ID;
        String Nick;
        String Img;
        String Msg;
        String Time;
        /**
         * Photo holds full image URLs, and Thumb holds the displayed thumbnails at the same
         * indexes. At most five of each are shown.
         */
        ArrayList<String> Photo;
        ArrayList<String> Thumb;
        /**
         * When present, this holds the address, the latitude text and the longitude text, in that
         * order.
         */
        ArrayList<String> Location;

        boolean isSent;

        /**
         * The raw ArrayList parameters are stored as given without copying or type checks. Later
         * changes by the caller show in the row, and non-String elements fail only when read.
         */
        Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLoc, String sTime, boolean bSent) {
            Type = sType;
            MID = sMID;
            ID = sID;
            Nick = sNick;
            Img = sImg;
            Msg = sMsg;
            Photo = aPhoto;
            Thumb = aThumb;
            Location = aLoc;
            Time = sTime;

            isSent = bSent;
        }
    }

}
