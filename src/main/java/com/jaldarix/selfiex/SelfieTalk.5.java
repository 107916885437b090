package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieTalk extends Activity{


    private boolean USE_SOCKET_ENCRYPT = false; // SOCKET ENCRYPT AES

    private Context mContext;
    private SharedPreferences mPref;
    private String mID; // user id
    private String mAccessKey; // user access key
    private ListView mListArticle;
    private ArticleAdapter mAdapter;
    private String mCID; // chat id
    private String mLatestMID; // latest message id
    private String mSentMsgID; // message id of sent message
    private String mSentNick; // nick of sent message
    private boolean mDBRet;

    private boolean chkGpsService() { // check gps provider
        boolean res = false;
        String gs = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.w("chkGpsService", "get GPs Service");
        if (gs.indexOf("gps", 0) < 0) {
            Log.w("chkGpsService", "status: off");
            AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
            gsDialog.setTitle(getString(R.string.global_notify));
            gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
            gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
            });

            gsDialog.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            gsDialog.create().show();
        } else {

            Log.w("chkGpsService", "status: on");

            res = true;
        }

        return res;
    }

    WNHttpPost.OnLoadFileCompleted onSendExchangeActionComplete;

    private void sendExchangeAction(int nAct, boolean useGPS, String txtMsg, ArrayList<String> aPhoto) {
        WNHttpPost http = new WNHttpPost(mContext);

        http.setOnLoadFileCompleteListener(onSendExchangeActionComplete);

        HashMap<String, String> paramArray = new HashMap<String, String>();
        paramArray.clear();

        HashMap<String, String> fileArray = new HashMap<String, String>();
        fileArray.clear();

        paramArray.put("chat_id", mCID);

    }

    private HashMap<String, String> getChatInfo(String key) {
        HashMap<String, String> res = WNUtility.getChatInfo(mContext, key);

        return res;
    }

    class Article {
        String Type;
        String MID; // message id
        String ID; // user id
        String Nick; // user name
        String Img; // user image path
        String Msg; // user message
        ArrayList<String> Photo; // photo paths
        ArrayList<String> Thumb; // thumb paths
        ArrayList<String> Location;// location info
        String Time;
        boolean isSent; //message sent flag

        Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLoc, String sTime, boolean bSent) {
            this.Type = sType;
            this.MID = sMID;
            this.ID = sID;
            this.Nick = sNick;
            this.Img = sImg;
            this.Msg = sMsg;
            this.Photo = aPhoto;
            this.Thumb = aThumb;
            this.Location = aLoc;
            this.Time = sTime;
            this.isSent = bSent;
        }
    }

    class ArticleAdapter extends BaseAdapter {

        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;
        Context mainContext;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            mainContext = context;

            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            arSrc = aarSrc;

            layout = alayout;

        }

        public String getID(int i) {
            return arSrc.get(i).ID;
        }

        public String getType(int i) {
            return arSrc.get(i).Type;
        }

        public String getMId(int i) { return arSrc.get(i).MID; }

        public void setMId(int i, String mid) { arSrc.get(i).MID = mid; }


        public ArrayList<String> getPhotoUrl(int i) {
            return arSrc.get(i).Photo;
        }

        public ArrayList<String> getThumbUrl(int i) {
            return arSrc.get(i).Thumb;
        }

        public ArrayList<String> getLocation(int i) {
            return arSrc.get(i).Location;
        }

        public String getMsg(int i) { return arSrc.get(i).Msg; }

        public int getCount() {
            return arSrc.size();
        }

        public String getItem(int position) {
            return arSrc.get(position).MID;
        }

        public long getItemId(int position) {
            return position;
        }

        public String getNick(int i) {
            return arSrc.get(i).Nick;
        }

        public String getProfile(int i) {
            return arSrc.get(i).Img;
        }


        public String getTime(int i){ return arSrc.get(i).Time; }

        public void setSentFlag( int i, boolean bSent){ arSrc.get(i).isSent = bSent; }

    }

    static class ViewHolder {
        RelativeLayout layMyMsg;
        TextView txtMyMsg;
        LinearLayout layMyPhoto;
        ImageView imgMyPhoto1;
        ImageView imgMyPhoto2;
        ImageView imgMyPhoto3;
        ImageView imgMyPhoto4;
        ImageView imgMyPhoto5;
        ArrayList<ImageView> listMyPhoto;
        LinearLayout layMyLocation;
        TextView txtMyLocation;

        RelativeLayout layMsg;
        EmojiconTextView txtMsg;
        LinearLayout layPhoto;
        ImageView imgPhoto1;
        ImageView imgPhoto2;
        ImageView imgPhoto3;
        ImageView imgPhoto4;
        ImageView imgPhoto5;
        ArrayList<ImageView> listPhoto;
        LinearLayout layLocation;
        TextView txtLocation;
        ImageView imgIcon;
        TextView txtNick;
        TextView txtNoti;
        TextView txtTime;


        TextView txtMyTime;
        ImageView imgNotSent;

        ViewHolder() {
            this.layMyMsg = null;
            this.txtMyMsg = null;
            this.layMyPhoto = null;
            this.imgMyPhoto1 = null;
            this.imgMyPhoto2 = null;
            this.imgMyPhoto3 = null;
            this.imgMyPhoto4 = null;
            this.imgMyPhoto5 = null;
            this.layMyLocation = null;
            this.txtMyLocation = null;

            this.layMsg = null;
            this.txtMsg = null;
            this.layPhoto = null;
            this.imgPhoto1 = null;
            this.imgPhoto2 = null;
            this.imgPhoto3 = null;
            this.imgPhoto4 = null;
            this.imgPhoto5 = null;
            this.layLocation = null;
            this.txtLocation = null;
            this.imgIcon = null;
            this.txtNick = null;
            this.txtNoti = null;
            this.txtTime = null;

            this.txtMyTime = null;
            this.imgNotSent = null;

        }

    }

    class SocketThread extends Thread {
        private String mMessage;
        private boolean mRet = false;
        private String mErrMsg = null;
        private int mListIdx;
        private Socket mSocket = null;

        public SocketThread( String message, int rowIndex){ mMessage = message; mListIdx = rowIndex; }

        public void run() {
            JSONObject json = null;
            try{ // request
                json = new JSONObject();
                json.put("id", URLEncoder.encode(mID, "UTF-8"));
                json.put("access_key", URLEncoder.encode(mAccessKey, "UTF-8"));
                json.put("chat_id", URLEncoder.encode(mCID, "UTF-8"));
                json.put("msg", URLEncoder.encode(mMessage, "UTF-8"));
            }
            catch ( JSONException e) {
                e.printStackTrace();
                json = null;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                json = null;
            }


            String strBuf = "";
            byte[] bBuf = null;
            if(json!=null) {
                strBuf = json.toString();

                if (USE_SOCKET_ENCRYPT) {
                    try {
                        bBuf = WNUtility.encryptAES(strBuf);
                    } catch (Exception e) { WNUtility.log(e.toString()); }
                }
                else {
                    bBuf = strBuf.getBytes();
                }
            }

            BufferedWriter bw = null;
            BufferedOutputStream bos = null;
            InputStream inFromServer = null;

            try {
                if(mSocket==null) {
                    if(USE_SOCKET_ENCRYPT) mSocket = new Socket("talk-server.example", 33662);
                    else mSocket = new Socket("talk-server.example", 33661);
                }
                if (mSocket.isClosed()) {
                    InetSocketAddress sockaddr;
                    if ( USE_SOCKET_ENCRYPT) sockaddr = new InetSocketAddress("talk-server.example", 33662);
                    else sockaddr = new InetSocketAddress("talk-server.example", 33661);

                    // This method will block no more than timeout ms. If the timeout occurs, SocketTimeoutException is thrown.
                    mSocket.setSoTimeout(10000);
                    mSocket.connect(sockaddr, 5000);
                }

                if ( USE_SOCKET_ENCRYPT)bos = new BufferedOutputStream(mSocket.getOutputStream());
                else bw = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));



                if(USE_SOCKET_ENCRYPT) {
                    // two-byte big-endian length prefix before the encrypted payload
                    byte[] bSize = new byte[2];
                    bSize[0] = (byte) ((bBuf.length & 0xFF00) >> 8);
                    bSize[1] = (byte) (bBuf.length & 0xFF);

                    bos.write(bSize);
                    bos.write(bBuf);
                    bos.flush();
                }
                else {
                    bw.write(strBuf);
                    bw.newLine();
                    bw.flush();
                }


                inFromServer = mSocket.getInputStream();
                byte[] buffer = new byte[500];
                inFromServer.read(buffer);
                String szResult = new String(buffer);

                try {
                    json = new JSONObject( szResult );
                    if(json.getInt("code")==0){

                        mSentMsgID = json.getString( "msg_id" );
                        int idx = Integer.valueOf(mSentMsgID);
                        int lastIdx = Integer.valueOf(getLatestMsgID());

                        if( idx  > lastIdx) mLatestMID = (idx) + "";

                        mSentNick = json.getString( "nick" );

                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putBoolean("update_last_msg",true);
                        editor.commit();

                        mRet = true;
                    }
                    else mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            } catch (SocketException se) {
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mSocket = null;
                }
                WNUtility.log(se.toString());
            } catch (IOException e) {
                WNUtility.log(e.toString());
            } catch (Exception  e1) {
                WNUtility.log(e1.toString());
            } finally {
                try {
                    if(USE_SOCKET_ENCRYPT) {
                        if (bos != null) {
                            bos.close();
                        }
                    }
                    else {
                        if (bw != null) {
                            bw.close();
                        }
                    }

                    if (inFromServer != null) {
                        inFromServer.close();
                    }

                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = null;

                } catch (IOException e) { }
            }

            if ( !mRet ) {

                mAdapter.setSentFlag(mListIdx, false);
                final View selectedItem=mAdapter.getView(mListIdx, null, mListArticle);
                ImageView img = (ImageView)selectedItem.findViewById(R.id.imgNotSent);
                img.setVisibility(View.VISIBLE);

                runOnUiThread(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

                if(mErrMsg==null) mErrMsg = getString(R.string.global_occur_error);
                WNUtility.log(mErrMsg );
            }
            else {

                mAdapter.setMId(mListIdx, mSentMsgID);

                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
                if (mSentNick == null || mSentNick.equals("null") )mSentNick =  mAdapter.getNick(mListIdx);

                if(!WNUtility.insertChatMsg(mContext, mAdapter.getType(mListIdx), mSentMsgID, mID, mSentNick, mAdapter.getProfile(mListIdx), mMessage, mAdapter.getPhotoUrl(mListIdx), mAdapter.getThumbUrl(mListIdx), mAdapter.getLocation(mListIdx), mAdapter.getTime(mListIdx), mCID)) mDBRet = false;
            }
        }
    }

}
