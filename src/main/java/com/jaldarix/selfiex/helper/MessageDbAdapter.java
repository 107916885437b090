/*
 * Stores chat messages in a local SQLite table, one row per message, matched by chat_id and
 * msg_id. open must be called before any other method, and it creates the table through
 * DatabaseHelper when the table is absent. insert(JSONObject) turns server JSON into ContentValues
 * and passes each message to insert(ContentValues). That method escapes string values, then
 * updates the row with the same chat and message id or inserts a new one.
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

public class MessageDbAdapter extends AbstractDbAdapter<MessageDbAdapter> {
	private static final String TAG = "MessageDbAdapter";
	public static final String SQLITE_TABLE = "messages";

	/**
	 * Used both as the query projection and as the set of keys whose string values insert escapes.
	 */
	private static final String[] columns={"_id", "chat_id", "msg_id", "timeStamp", "type", "contents", "image_list", "location", "reg_date",
            "mem_id", "first_name", "last_name", "photo", "birthday"};

	private DatabaseHelper mDbHelper;

	public MessageDbAdapter(Context context) {
		this.context = context;
	}

	@Override
	public MessageDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(context, null, schemes);
		mDb = mDbHelper.getWritableDatabase();
		if (mDb != null && !table_exists(SQLITE_TABLE)) mDbHelper.onCreate(mDb);
		return this;
	}

	@Override
	public void close() {
		if (mDbHelper != null) {
			mDb.close();
			mDbHelper.close();
		}
	}

    public void clear(int chat_id){
        mDb.delete(SQLITE_TABLE, "chat_id=" + String.valueOf(chat_id), null);
    }

    public void leave(int chat_id){
        this.clear(chat_id);
        mDb.delete("channels", "chat_id=" + String.valueOf(chat_id), null);
    }

    public Cursor fetchAllMessage(String chat_id) {
		Cursor cursor = this.mDb.query(SQLITE_TABLE, columns, "chat_id=?", new String[]{ chat_id }, null, null, "msg_id ASC");
		// Moved to the first row so callers can read it directly; with no messages there is no
		// current row.
		if (cursor!=null) cursor.moveToFirst();
		return cursor;
	}

    public Cursor fetchAllMessage(int chat_id) {
        return this.fetchAllMessage(""+chat_id);
    }

	public int getLastMessageId(int chat_id){
        int last_message_id=-1;
		// IFNULL makes an empty chat yield 0, so -1 is returned only when the query gives no row
		// at all.
		Cursor c= this.mDb.rawQuery("SELECT IFNULL(MAX(msg_id),0) msg_id FROM messages WHERE chat_id=" + String.valueOf(chat_id), null);
		if (c!=null && c.moveToFirst()) last_message_id=c.getInt(0);

        c.close();
        return last_message_id;
    }

    /**
     * Escapes, in place, each String value whose key is in columns; keys outside columns are
     * written unescaped.
     */
    public Boolean insert(ContentValues values) {
        for (Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> item = it.next();

            for(int x=0;x<columns.length;x++) {
                if (item.getKey().equals(columns[x])) {
                    if (item.getValue() instanceof String)
                        item.setValue(String.format("%s", StringUtil.escape(item.getValue().toString())));
                    break;
                }
            }
        }

        // For chat 5, message 12, the row matching chat_id=5 AND msg_id=12 is updated if present.
        // Without msg_id the row is always inserted.
        if (values.containsKey("msg_id")) {
            String where=String.format("chat_id=%d AND msg_id=%d", values.getAsInteger("chat_id"), values.getAsInteger("msg_id"));

            Cursor c = this.mDb.rawQuery("SELECT _id FROM messages WHERE " + where, null);
            if (c != null && c.getCount() > 0) {
                c.close();
                int x=this.mDb.update(SQLITE_TABLE, values, where, null);

                return x > 0;
            }
            else c.close();
        }
        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1.
        long x=mDb.insertOrThrow(SQLITE_TABLE, null, values);

        return x > 0;
    }

    public void deleteMessage(int id){
        mDb.delete(SQLITE_TABLE, "_id=" + String.valueOf(id), null);
    }

    public Boolean insert(JSONObject jObject) throws JSONException {
        // Returns false when msg_list is absent or empty, and true once every message has been
        // passed to insert.
        if (!jObject.has("msg_list")) return false;

        Boolean res=false;

        int chat_id;
        // chat_id is read from the top level, or from the nested summary object when it is missing
        // there.
        if (jObject.has("chat_id")) chat_id=jObject.getInt("chat_id");
        else {
            JSONObject summary=jObject.getJSONObject("summary");
            chat_id=summary.getInt("chat_id");
        }

        JSONArray msg_list = jObject.getJSONArray("msg_list");
        if (msg_list != null && msg_list.length() > 0) {
            // One ContentValues is cleared for each message, so optional fields from the previous
            // message never carry over.
            ContentValues values = new ContentValues();
            for (int x = 0; x < msg_list.length(); x++) {
                values.clear();
                JSONObject data = msg_list.getJSONObject(x);

                values.put("chat_id", chat_id);
                values.put("msg_id", data.getInt("msg_id"));
                values.put("type", data.getString("type"));
                if (data.has("contents")) values.put("contents", data.getString("contents"));
                values.put("reg_date", data.getString("reg_date"));
                // reg_date is kept as text and is also converted to epoch milliseconds for
                // timeStamp.
                values.put("timeStamp", DateUtil.GMT2UnixTimeMillis(data.getString("reg_date")));
                JSONObject user = data.getJSONObject("user");
                values.put("mem_id", user.getInt("mem_id"));
                values.put("first_name", user.getString("first_name"));
                values.put("last_name", user.getString("last_name"));
                values.put("birthday", user.getString("birthday"));
                // The user's image field is stored in the photo column.
                values.put("photo", user.getString("image"));
                if (data.has("image_list")) values.put("image_list", data.getString("image_list"));
                if (data.has("location")) values.put("location", data.getString("location"));

                this.insert(values);
            }
            res=true;
        }

        return res;
    }

}
