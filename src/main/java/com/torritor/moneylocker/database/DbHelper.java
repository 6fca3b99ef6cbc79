/*
 * Opens moneylocker.db and creates both tables the first time the database is used. onUpgrade is
 * empty, so raising DB_VERSION alone changes no table.
 */
package com.torritor.moneylocker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：TRADE holds the payment arrivals the push receivers record, NOTICE the announcements
 * fetched for each merchant.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Changing DB_NAME opens a new, empty database file; rows in the old file stay there.
     */
    private static final String DB_NAME = "moneylocker.db";
    private static final int DB_VERSION = 1;
    public static final String TRADE_TABLE = "TRADE";
    public static final String NOTICE_TABLE = "NOTICE";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // trade_time is "yyyy-MM-dd HH:mm:ss" local time, trade_money in cents.
        db.execSQL("CREATE TABLE " + TRADE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "trade_time TEXT, trade_code TEXT, trade_money INTEGER)");
        // serverId is the notice's id on the server; a notice fetched twice is stored once.
        db.execSQL("CREATE TABLE " + NOTICE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mch_id TEXT, title TEXT, content TEXT, publisher TEXT, publish_time TEXT, create_time TEXT, "
                + "serverId INTEGER, UNIQUE (mch_id, serverId) ON CONFLICT IGNORE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
