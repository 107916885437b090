/*
 * Channel list storage on top of the shared adapter. open() creates the helper and the tables,
 * insert(JSONObject) flattens each entry of a server ch_list into column values, and
 * insert(ContentValues) escapes text and upserts by chat_id. Reads split rows by the b_hotline
 * flag and order them newest timeStamp first. Callers open before use and close afterwards.
 */
package com.jaldarix.selfiex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsDbAdapter extends AbstractDbAdapter<ChannelsDbAdapter> {

    public static final String SQLITE_TABLE	= "channels";
    protected static final String TAG = "ChannelsDbAdapter";
    protected DatabaseHelper mDbHelper;
    /**
     * Projection for fetchAllChannels, and also the set of keys whose text values
     * insert(ContentValues) escapes.
     */
    private static final String[] columns = new String[]{
            "_id", "chat_id", "timeStamp", "title", "badge", "chatters",
            "b_hotline", "xable", "last_msg", "reg_date", "last_modify", "last_modify2", "b_popup",
            "user_mem_id", "user_first_name", "user_last_name", "user_photo", "user_birthday", "user_language",
            "master_mem_id", "master_first_name", "master_last_name", "master_photo", "master_birthday", "master_language",
            "background"
    };

    public ChannelsDbAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ChannelsDbAdapter open() throws SQLException {
        // The helper receives every table scheme from the base class, not only channels.
        mDbHelper = new DatabaseHelper(context, null, schemes);
        mDb = mDbHelper.getWritableDatabase();
        // getWritableDatabase skips onCreate for an existing database file, so the tables are
        // created here when channels is missing.
        if ( ! table_exists(SQLITE_TABLE)) mDbHelper.onCreate(mDb);
        return this;
    }

    @Override
    public void close(){
        // Before open() there is no helper, so nothing is closed.
        if (mDbHelper!=null) {
            mDb.close();
            mDbHelper.close();
        }
    }


    public int clear() {
        return mDb.delete(SQLITE_TABLE, null, null);
    }

    /**
     * Counts hotline channels (b_hotline=1) when isHotline is true, otherwise regular ones
     * (b_hotline=0).
     */
    public int count(Boolean isHotline) {
        int numrows = 0;
        String type = "0";
        if (isHotline) { type = "1"; }
        Cursor c = mDb.rawQuery("SELECT COUNT(*) AS numrows FROM "+SQLITE_TABLE+" WHERE b_hotline="+type, null);
        if ((c != null) && c.moveToFirst()) {
            numrows = c.getInt(0);
            c.close();
        }
        return numrows;
    }


    /**
     * Returns a cursor already moved to its first row, holding only the listed columns; the caller
     * closes it.
     */
    public Cursor fetchAllChannels(Boolean isHotline) {
        Cursor cursor = null;

        String[] sectionArgs = new String[]{"0"};
        if (isHotline) sectionArgs[0] = "1";

        cursor = mDb.query(SQLITE_TABLE, columns, "b_hotline=" + sectionArgs[0], null, null, null, "timeStamp DESC");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Upserts one channel by chat_id. Returns the new row id after an insert, but the count of
     * updated rows after an update.
     */
    public long insert(ContentValues values){
        // 큰따옴표 처리
        for (Iterator<Map.Entry<String,Object>> entries = values.valueSet().iterator(); entries.hasNext();) {
            Map.Entry<String, Object> item = entries.next();
            for (int x = 0; x < columns.length; x++) {
                if (item.getKey().equals(columns[x])) {
                    // The escaped text replaces the entry's value inside values itself, so the
                    // caller's object changes too.
                    if (item.getValue() instanceof String) {
                        item.setValue(String.format("%s", StringUtil.escape(item.getValue().toString())));
                    }
                    break;
                }
            }
        }

        long rowId;

        String[] whereArgs = {values.getAsString("chat_id")};
        boolean exists = false;
        // Without a chat_id no lookup runs and the row is always inserted.
        if (whereArgs[0] != null) {
            Cursor c = mDb.rawQuery("SELECT _id FROM "+SQLITE_TABLE+" WHERE chat_id=?", whereArgs);
            if (c != null) {
                exists = c.getCount()>0;
                c.close();
            }
        }
        if (exists) {
            // chat_id serves as the match key, and b_popup is dropped. An update therefore keeps
            // the stored popup flag, and only new rows take the incoming value.
            values.remove("chat_id");
            if (values.containsKey("b_popup")) values.remove("b_popup");
            rowId = mDb.update(SQLITE_TABLE, values, "chat_id=?", whereArgs);
        } else {
            // insertOrThrow raises an SQLException if a constraint such as UNIQUE(chat_id) fails.
            rowId = mDb.insertOrThrow(SQLITE_TABLE, null, values);
        }

        return rowId;
    }

    /**
     * Returns false when ch_list is absent or empty; otherwise upserts each entry and returns
     * true.
     */
    public Boolean insert(JSONObject json) throws JSONException {
        if (!json.has("ch_list")) return false;

        ContentValues values = new ContentValues();
        JSONArray ch_list = json.getJSONArray("ch_list");
        if (ch_list==null || ch_list.length()==0) return false;
        // Fields copied from a nested member object. For key "user" they become user_mem_id,
        // user_first_name, user_last_name, user_birthday, user_photo (from image) and
        // user_language, matching the table's user_ and master_ columns. Missing fields become
        // empty strings.
        String[] map = new String[]{"mem_id", "first_name", "last_name", "birthday", "image", "language"};
        for (int i=0; i<ch_list.length(); i++) {
            values.clear();
            JSONObject item = ch_list.getJSONObject(i);
            values = new ContentValues();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String tmp, key = keys.next().trim();
                Object val = item.get(key);
                // Only Integer values are stored as numbers; longs, doubles and other values fall
                // through to their string form.
                if (val instanceof Integer){ values.put(key, (Integer)val); continue; }
                if (val instanceof Boolean){ values.put(key, ((Boolean)val?1:0)); continue; }
                if (val instanceof JSONObject) {
                    JSONObject jo = (JSONObject) val;
                    int x;
                    for (x=0; x<map.length; x++) {
                        if (jo.opt(map[x]) instanceof Integer) {
                            values.put(key+"_"+map[x], (Integer)jo.get(map[x]));
                        } else {
                            if (jo.has(map[x])) {
                                tmp = jo.getString(map[x]);
                            } else {
                                tmp = "";
                            }
                            if (map[x].compareToIgnoreCase("image")==0) {
                                values.put(key+"_photo", tmp);
                            } else {
                                values.put(key+"_"+map[x], tmp);
                            }
                        }
                    }
                    continue;
                }
                tmp = val.toString();
                if (key.compareToIgnoreCase("image")==0){
                    values.put(key, tmp);
                } else {
                    values.put(key, tmp);
                }
                // last_modify also sets timeStamp in milliseconds. DateUtil returns 1 when parsing
                // fails, and reg_date is tried instead in that case.
                if (key.compareToIgnoreCase("last_modify")==0) {
                    Long ltime = DateUtil.GMT2UnixTimeMillis(tmp);
                    if ((ltime==1) && (item.has("reg_date"))) {
                        ltime = DateUtil.GMT2UnixTimeMillis(item.getString("reg_date"));
                    }
                    values.put("timeStamp", ltime);
                }
            }
            // Every entry resets background to empty and asks for a popup, but the popup flag
            // survives only on newly inserted rows.
            values.put("background", "");
            values.put("b_popup", 1);
            this.insert(values);
        }
        return true;
    }

}
