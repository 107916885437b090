/*
 * Shared SQLite access layer for the app's local store. The constructor registers CREATE
 * statements for the profile, users, channels and messages tables, and a subclass's open() hands
 * them to the helper and assigns mDb. Every method that touches data goes through mDb, so open()
 * must run first. Profile data is a key/value table into which server JSON is flattened as
 * pname/pvalue rows. Channel and message rows are read back into Bundles or maps, with text values
 * unescaped through StringUtil.
 */
package com.jaldarix.selfiex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDbAdapter<T> {
    /**
     * Android's row-id column name; each schema below declares it as an autoincrement primary key.
     */
    public static final String	KEY_ROWID	= "_id";
    protected Context context;
    protected SQLiteDatabase mDb;
    /**
     * Maps table name to CREATE statement. Every statement uses "if not exists", so running them
     * against an existing database leaves the tables and their data untouched.
     */
    protected Map<String,String> schemes = new HashMap<String, String>();

    AbstractDbAdapter() {
        // pname is UNIQUE, so replace() on profile overwrites the earlier value for a name instead
        // of adding a row. pvalue has no declared type and keeps whatever SQLite type is stored.
        schemes.put("profile", "CREATE TABLE if not exists profile (_id integer PRIMARY KEY autoincrement, pname text, pvalue, UNIQUE(pname));");
        schemes.put("users", "CREATE TABLE if not exists users (_id integer PRIMARY KEY autoincrement, user_id integer, email text, " +
                    "first_name text, last_name text, photo text, cond_gift text, cond_do text, wanna_do text, " +
                    "birthday text, bloodtype text, gender text, tendency text, localcode text, country text, location text, city text, " +
                    "intro text, music text, movie text, sports text, education text, religion text, " +
                    "timeStamp integer, " +
                    "reg_date text, last_modify text, " +
                    "UNIQUE(user_id));"
        );
        schemes.put("channels", "CREATE TABLE if not exists channels (_id integer PRIMARY KEY autoincrement, chat_id integer, " +
                "timeStamp integer, title text, badge integer, chatters integer, b_hotline integer, xable integer, " +
                "last_msg text, reg_date text, last_modify text, last_modify2 text, b_popup integer, " +
                "user_mem_id integer, user_first_name text, user_last_name text, user_photo text, user_birthday text, user_language text, " +
                "master_mem_id integer, master_first_name text, master_last_name text, master_photo text, master_birthday text, master_language text, " +
                "background text, UNIQUE(chat_id));"
        );
        // Unlike the other tables, messages has no UNIQUE key, so repeated inserts of the same
        // msg_id create separate rows.
        schemes.put("messages", "CREATE TABLE if not exists messages (_id integer PRIMARY KEY autoincrement, " +
                "chat_id integer, msg_id integer, timeStamp integer, type text, contents text, image_list text, location text, reg_date text, " +
                "mem_id integer, first_name text, last_name text, photo text, birthday text);"
        );
    }

    /**
     * Looks the name up in sqlite_master. The name is spliced into the SQL text, so it must be a
     * plain table name without quotes.
     */
    public Boolean table_exists(String table) {
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='"+table+"' ";
        Cursor c = mDb.rawQuery(sql, null);
        Boolean b = c.getCount()>0;
        c.close();
        return b;
    }
    public abstract void close();

    public abstract T open() throws SQLException;

    /**
     * Returns the stored pvalue as text, or an empty string when no row has that pname. A row
     * whose pvalue is NULL yields the text "null" through String.valueOf.
     */
    public String getProfile(String key) {
        String value = "";

        Cursor c = mDb.query("profile", new String[]{String.valueOf("pvalue")}, "pname=?", new String[]{String.valueOf(key)}, null, null, null);
        if ((c != null) && c.moveToFirst()) {
            value = String.valueOf(c.getString(0));
        }
        c.close();

        return value;
    }

    /**
     * values must contain pname; because of UNIQUE(pname), replace deletes any row with that name
     * and inserts the new one.
     */
    public void setProfile(ContentValues values) {
        mDb.replace("profile", null, values);
    }

    /**
     * True when the profile row named user_id holds the given id. With no such row the stored
     * value counts as 0, so an id of 0 also matches an empty profile.
     */
    public Boolean checkProfile(int user_id) {
        int value = 0;

        Cursor c = mDb.query("profile", new String[]{String.valueOf("pvalue")}, "pname=?", new String[]{"user_id"}, null, null, null);
        if ((c != null) && c.moveToFirst()) {
            value = c.getInt(0);
        }
        c.close();

        return (user_id==value);
    }

    /**
     * Flattens a server JSON object into profile rows, one replace per key, with an optional name
     * prefix.
     */
    public void setProfile(JSONObject json, String prefix) throws JSONException {
        if (prefix==null) { prefix = ""; }
        ContentValues values = new ContentValues();
        // When the incoming user_id differs from the stored one, every registered table except
        // users is emptied before the new values are written, including profile itself.
        if (json.has("user_id") && ! this.checkProfile(json.getInt("user_id"))) {
            Iterator<String> tables = schemes.keySet().iterator();
            while (tables.hasNext()) {
                String table = tables.next();
                if ( ! table.equals("users")) {
                    mDb.delete(table, null, null);
                }
            }
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next().trim();
            // The response's code and msg fields are status, not profile data, and are never
            // stored.
            if (key.matches("^(code|msg)$")) { continue; }
            values.clear();

            if ("".equals(prefix)) {
                values.put("pname", key);
            } else {
                // Prefixed names are joined with a plus sign: prefix "fb" and key "name" give
                // pname "fb+name".
                values.put("pname", prefix +"+"+ key);
            }
            Object val = json.get(key);
            if (val instanceof Integer) {
                values.put("pvalue", (Integer)val);
            } else if (val instanceof Boolean) {
                // Booleans are stored as 1 or 0.
                values.put("pvalue", ((Boolean)val?1:0));
            } else if (val instanceof JSONObject) {
                // Nested objects are flattened with the same prefix, not with their key, so their
                // fields share the parent's namespace. The parent key itself is still written
                // below with only pname set.
                this.setProfile((JSONObject)val, prefix);
            } else {
                String tmp = val.toString();
                // image, access_key and email are stored exactly as given. All other text goes
                // through StringUtil.escape, which getProfile does not reverse.
                if (key.compareToIgnoreCase("image") == 0) {
                    values.put("pvalue", tmp);
                } else if (key.matches("(access_key|email)")) {
                    values.put("pvalue", tmp);
                } else {
                    values.put("pvalue", StringUtil.escape(tmp));
                }
            }
            mDb.replace("profile", null, values);
        }
    }

    /**
     * Copies the cursor's current row into the bundle. dataType is parallel to the columns and
     * needs at least getColumnCount() entries. Type names other than Integer, Float, Long, Double,
     * Boolean and Blob fall back to unescaped strings. The caller positions the cursor and closes
     * it.
     */
    public void fetch(Cursor c, Bundle v, String[] dataType) {
        if (c != null) {
            for (int x=0; x<c.getColumnCount(); x++) {
                if (dataType[x].equals("Integer")) {
                    v.putInt(c.getColumnName(x), c.getInt(x));
                } else if (dataType[x].equals("Float")) {
                    v.putFloat(c.getColumnName(x), c.getFloat(x));
                } else if (dataType[x].equals("Long")) {
                    v.putLong(c.getColumnName(x), c.getLong(x));
                } else if (dataType[x].equals("Double")) {
                    v.putDouble(c.getColumnName(x), c.getDouble(x));
                } else if (dataType[x].equals("Boolean")) {
                    // Only 1 counts as true; 2 or any other non-zero value becomes false.
                    v.putBoolean(c.getColumnName(x), (c.getInt(x)==1));
                } else if (dataType[x].equals("Blob")) {
                    v.putByteArray(c.getColumnName(x), c.getBlob(x));
                } else {
                    v.putString(c.getColumnName(x), StringUtil.unescape(c.getString(x)));
                }
            }
        }
    }

    /**
     * Reads one channel row into a Bundle, typing each value by its column name. last_msg_id from
     * messages is added only when the channel exists, so an unknown chat_id gives an empty bundle.
     */
    public Bundle getChannelInfor(String chat_id) {
        Bundle values = new Bundle();
        String[] elements;
        Cursor c = mDb.rawQuery("SELECT * FROM channels WHERE chat_id=?", new String[]{String.valueOf(chat_id)});
        if ((c != null) && c.moveToFirst()) {
            elements = c.getColumnNames();
            for (int x=0; x<c.getColumnCount(); x++) {
                // Ids and counts become ints, the three flags become booleans (1 is true),
                // timeStamp becomes a long, and everything else becomes an unescaped string.
                if (elements[x].matches("(_id|chat_id|user_mem_id|master_mem_id|chatters|badge)")) {
                    values.putInt(elements[x], c.getInt(x));
                } else if (elements[x].matches("(b_hotline|xable|b_popup)")) {
                    values.putBoolean(elements[x], (c.getInt(x)==1));
                } else if (elements[x].equals("timeStamp")) {
                    values.putLong(elements[x], c.getLong(x));
                } else {
                    values.putString(elements[x], StringUtil.unescape(c.getString(x)));
                }
            }
        }
        c.close();
        if (values.containsKey("_id")) {
            c = mDb.rawQuery("SELECT MAX(msg_id) last_id FROM messages WHERE chat_id=?", new String[]{String.valueOf(chat_id)});
            if (c != null) {
                // MAX() returns exactly one row even when the channel has no messages, so the
                // cursor is moved to it without a check.
                c.moveToFirst();
                values.putInt("last_msg_id", c.getInt(0));
            }
            c.close();
        }
        return values;
    }

    public Bundle getChannelInfor(int chat_id) { return this.getChannelInfor(""+chat_id); }

    /**
     * Arguments go straight to SQLiteDatabase.query. Values are keyed by column name only, so with
     * several rows each later row overwrites the earlier ones and the map ends up holding the last
     * row. No match gives an empty map.
     */
    public Map<String,String> select(String table, String[] columns, String where, String[] whereArgs, String groupBy, String having, String orderBy) {
        Map<String,String> m = new HashMap<String, String>();
        Cursor c = mDb.query(table, columns, where, whereArgs, groupBy, having, orderBy);
        if ((c != null) && c.moveToFirst()) {
            int count = c.getColumnCount();
            do {
                for (int x=0; x<count; x++) {
                    m.put(c.getColumnName(x), StringUtil.unescape(c.getString(x)));
                }
            } while (c.moveToNext());
        }
        c.close();
        return m;
    }

    /**
     * Runs raw SQL that returns no rows, logging it first under an empty tag.
     */
    public void query(String sql) {
        Log.i("", "query :: "+sql);
        mDb.execSQL(sql);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(String tbname, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(tbname, values, whereClause, whereArgs);
    }

    /**
     * For where clauses that have no ? placeholders.
     */
    public int update(String tbname, ContentValues values, String whereClause) {
        return mDb.update(tbname, values, whereClause, null);
    }

    /**
     * last_insert_rowid() belongs to the connection, not the table. Selecting it FROM tbname
     * returns one identical row per table row, so only the first is read. An empty table gives -1.
     */
    public int insert_id(String tbname) {
        int insert_id = -1;
        Cursor c = mDb.rawQuery("SELECT last_insert_rowid() FROM "+tbname, null);
        if ((c != null) && c.moveToFirst()) {
            insert_id = c.getInt(0);
        }
        c.close();
        return insert_id;
    }

}
