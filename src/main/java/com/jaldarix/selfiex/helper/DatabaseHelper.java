/*
 * SQLiteOpenHelper for the app's single database file. Table schemes from the constructors are
 * registered into one static map shared by every instance. onCreate and onUpgrade therefore act on
 * all tables registered so far in the process, not just those given to the current instance.
 */
package com.jaldarix.selfiex.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "selfieswap.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Keyed by table name; the first registration wins and addScheme ignores later schemes for the
     * same name.
     */
    private static final Map< String, String> schemes = new HashMap< String, String>();

    /**
     * Registers no schemes, so onCreate on this instance runs only what other instances have
     * added.
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, String table, String scheme) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        this.addScheme(table, scheme);
    }
    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, Map<String,String> tableMap) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        Iterator<String> tables = tableMap.keySet().iterator();
        while (tables.hasNext()) {
            String table = tables.next();
            this.addScheme(table, tableMap.get(table));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String scheme : schemes.values()) {
            Log.i(DATABASE_NAME, "onCreate :: "+scheme);
            db.execSQL(scheme);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Iterator<String> tables = schemes.keySet().iterator();
        while (tables.hasNext()) {
            String table = tables.next();
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public void addScheme(String table, String scheme) {
        if ( ! schemes.containsKey(table)) {
            schemes.put(table, scheme);
        }
    }

}
