/*
 * Sends one request over a TCP socket on a worker thread and reports the reply to a listener. The
 * parameter map is URL-encoded into a JSON object and passed through WNUtility.encryptAES. The
 * result is framed as a two-byte API number, a two-byte length and the payload. The reply is read
 * as a three-byte length header followed by that many bytes, and the socket is closed in finally.
 * run() calls the listener with either the reply text or an error message, so
 * setOnLoadCompleteListener must be called before start().
 */
package com.jaldarix.selfiex;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WNSocket extends Thread {
	private Context mContext;
	private int mApiNo;
	private OnLoadCompleted onCompleteListener = null;
	private HashMap<String, String> mParam;
	private boolean mIsEncrypt;
	/**
	 * Set to true only after the whole reply body has been read, and it decides which listener
	 * branch runs.
	 */
	private boolean mRet = false;
	/**
	 * Holds the message of the caught exception; if it is still null at the end, the localized
	 * generic error string is sent instead.
	 */
	private String mErrMsg = null;
	
	private Socket mSocket= null;

	public WNSocket(Context context, int apiNo, HashMap<String, String> param, boolean isEncrypt) {
		super();
		mContext = context;
		mApiNo = apiNo;
		mParam = param;
		mIsEncrypt = isEncrypt;
	}	 
	public interface OnLoadCompleted
	{
		void onResult(boolean bSuccess, String result);
	}
	
	public void setOnLoadCompleteListener(OnLoadCompleted listener)
	{
		onCompleteListener = listener;
	}	 
	@SuppressWarnings("null")
	public void run(){	
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		BufferedReader br = null;
		boolean isBRused = false;
		String result = "";
		try {
			JSONObject jobjParam = new JSONObject();
			
			Iterator<String> iter = mParam.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				// Each value is URL-encoded as UTF-8 before it goes into the JSON, so the server
				// sees percent-encoded text; a null value makes encode throw, which ends in the
				// generic Exception handler.
				jobjParam.put(key, URLEncoder.encode(mParam.get(key), "UTF-8"));
			}
			
			byte[] buf = null;
			if(jobjParam != null) {
				buf = WNUtility.encryptAES(jobjParam.toString());
			}
			
			//connect socket
			if(mSocket == null) {
				if(mIsEncrypt) {
					mSocket = new Socket();
				} else {
					mSocket = new Socket();
				}
			}
			
			// Connects only when the socket is not already connected, with a 5 s connect timeout
			// and a 10 s limit on each read.
			if(mSocket.isClosed() || !mSocket.isConnected()) {
				InetSocketAddress socketAddr = null;
				
				if(mIsEncrypt) {
					socketAddr = new InetSocketAddress("server.example",33662);
				} else {
					socketAddr = new InetSocketAddress("server.example",33661);
				}
				
				mSocket.setSoTimeout(10000);
				mSocket.connect(socketAddr,5000);
			}
			
			//send the api number and data to server
			output = new BufferedOutputStream(mSocket.getOutputStream());
			//write api number
			byte[] apiNo = new byte[2];
			// Big-endian, two bytes: API 258 becomes 0x01, 0x02, and bits above 16 are dropped.
			apiNo[0] = (byte) ((mApiNo & 0xFF00) >> 8);
			apiNo[1] = (byte) (mApiNo & 0xFF);
			output.write(apiNo);
			//write data length
			byte[] dataLength = new byte[2];
			// The length field holds at most 65535, so the encrypted payload must stay below 65536
			// bytes for the header to match it.
			dataLength[0] = (byte) ((buf.length & 0xFF00) >> 8);
			dataLength[1] = (byte) (buf.length & 0xFF);
			output.write(dataLength);
			//write data
			output.write(buf);
			output.flush();
			
			byte[] data = null;
			
			//get data from server
			input = new BufferedInputStream(mSocket.getInputStream());
			byte[] header = new byte[3];
			int read = 0;
			//get datalength
			int headerRead = 0;
			// read may return fewer bytes than asked, so it loops until all three are in; -1 means
			// the server closed early and becomes an IOException.
			while(headerRead < header.length) {
				read = input.read(header, headerRead, header.length - headerRead);
				if(read == -1) {
					throw new IOException();
				}
				headerRead += read;
			}
			
			// Three-byte big-endian size, e.g. 0x00, 0x01, 0x00 gives 256, with a maximum of
			// 16777215.
			int dataSize = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + ((header[2] & 0xFF)); 
			data = new byte[dataSize];
			//read data
			int totalRead = 0;	
			while(totalRead < dataSize) {
				read = input.read(data, totalRead, dataSize - totalRead);
				if(read == -1) {
					throw new IOException();
				}

				totalRead += read;
			}
			
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<data.length; i++) {
				// Each byte is cast directly to a char, so one byte becomes one character and
				// multi-byte UTF-8 sequences come out as separate characters.
				sb.append((char)data[i]);
			}
			
			result = sb.toString();
			
			mRet = true;
		} catch (SocketTimeoutException e) {
			WNUtility.log(e.getMessage());
		} catch (SocketException e) {			
			if(mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e1) {
					mErrMsg = e1.getMessage();
				}
				mSocket = null;
			}
			WNUtility.log(e.toString());
		} catch (JSONException e) {
			mErrMsg = e.getMessage();
		} catch (UnsupportedEncodingException e) {
			mErrMsg = e.getMessage();
		} catch (IOException e) {
			mErrMsg = e.getMessage();
			WNUtility.log(e.toString());
		} catch(Exception e) {
			mErrMsg = e.getMessage();
			WNUtility.log(e.toString());
		} finally {			
			try {		
				if(output != null) {
					output.close();
				}
				if(isBRused) {
					br.close();	
				}				
				if(input != null) {
					input.close();				
				}
				if(mSocket != null) {
					mSocket.close();
				}
				
				// Cleared so that a later run would build and connect a new socket.
				mSocket = null;
			} catch (IOException e) {}						
		}
		
		// The listener is called on this worker thread, not the UI thread.
		if(mRet) {
			WNUtility.log("socket return : success");
			onCompleteListener.onResult(true, result);
		} else {
			if(mErrMsg == null) {
				mErrMsg = mContext.getString(R.string.global_occur_error);
			}
			onCompleteListener.onResult(false, mErrMsg);
		}
	}	
}
