/*
 * Defines the local database "Runner.db" with four tables whose columns are all TEXT: runners,
 * imgs, sendtags and positiontable. onCreate builds all four on a fresh install. onUpgrade runs
 * only the positiontable statement, so the other tables of an older database carry over unchanged.
 */
package com.landevo.android.rider.tool.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Sqlite extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "Runner.db";
    /**
     * Raising this number makes Android call onUpgrade on installs that hold a lower version,
     * which runs the positiontable CREATE again.
     */
    public static final int DATABASE_VERSION = 2;
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE runners (userId TEXT,accessToken TEXT )";
    private static final String SQL_IMG_CREATE_ENTRIES =
            "CREATE TABLE imgs (orderId TEXT,imgUrl TEXT )";
    private static final String SQL_POSITION =
            "CREATE TABLE positiontable (positionId TEXT,latitude TEXT,longitude TEXT )";
    private static final String SQL_SEND_TAG_CREATE_ENTRIES =
            "CREATE TABLE sendtags (orderId TEXT,myIndex TEXT )";


    public Sqlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements run in order, and a failure stops the remaining ones and is only logged, so
        // later tables can be missing after an error.
        try {
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(SQL_IMG_CREATE_ENTRIES);
            db.execSQL(SQL_SEND_TAG_CREATE_ENTRIES);
            db.execSQL(SQL_POSITION);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
        db.execSQL(SQL_POSITION);
    }

}
