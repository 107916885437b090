/*
 * Static UI and network shortcuts: a dialog built from resource ids, POST calls that block or
 * report a user without using the response, and short toasts.
 */
package com.jaldarix.selfiex.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.jaldarix.selfiex.WNHttpPost;

import java.util.HashMap;

public class CommonHelper {

    /**
     * listeners maps string resource ids (the button labels) to click handlers. Buttons follow the
     * HashMap's iteration order, not insertion order: the first key becomes neutral, the second
     * positive, and any later keys negative, each replacing the previous negative button.
     */
    public static void Confirm(Context context, int msg, int title, HashMap<Integer,DialogInterface.OnClickListener> listeners) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        int n = 0;
        for (int i : listeners.keySet()) {
            if (n == 0) {
                dlg.setNeutralButton(context.getString(i), listeners.get(i));
            } else if (n == 1) {
                dlg.setPositiveButton(context.getString(i), listeners.get(i));
            } else {
                dlg.setNegativeButton(context.getString(i), listeners.get(i));
            }
            n++;
        }
        dlg.setTitle(context.getString(title));
        // msg is a string resource id passed directly to setMessage.
        dlg.setMessage(msg);
        dlg.show();
    }

    /**
     * Posts param, together with the caller's id and access key, to the blocking endpoint. The
     * completion listener is set after connect and ignores the result.
     */
    public static void blocking(Context context, String mID, String mAccessKey, HashMap<String, String> param) {
        WNHttpPost api = new WNHttpPost(context);
        api.connect(mID, mAccessKey, "https://api.chatservice.example/blocking/regist", param);
        api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
            @Override
            public void onResult(boolean bSuccess, String result) {
            }
        });
    }

    /**
     * Same pattern as blocking, sent to the user report endpoint.
     */
    public static void reporting(Context context, String mID, String mAccessKey, HashMap<String, String> param) {
        WNHttpPost api = new WNHttpPost(context);
        api.connect(mID, mAccessKey, "https://api.chatservice.example/user/report", param);
        api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
            @Override
            public void onResult(boolean bSuccess, String result) {
            }
        });
    }

    /**
     * Simple toast
     *
     * @param context
     *            : Context from the activity which you want to show toast
     * @param msg
     *            : String resource of the message to display on Toast
     */
    public static void Tic(Context context, int msg) {
        Toast.makeText(context.getApplicationContext(),
                context.getString(msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Variant that takes the message text directly instead of a resource id.
     */
    public static void Tic(Context context, String msg){
        Toast.makeText(context.getApplicationContext(),
                msg, Toast.LENGTH_SHORT).show();
    }
}
