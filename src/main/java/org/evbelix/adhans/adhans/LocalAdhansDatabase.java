/*
 * Stores downloaded adhans in a SQLite table named sounds, one row per adhan, with its id as
 * primary key and the same fields that Adhan holds. The helper creates the table on first use at
 * schema version 1. open() must run before insertAdhan, getAdhanList, containsAdhan or
 * removeAdhan, since they all use the db handle it sets.
 */
package org.evbelix.adhans.adhans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class LocalAdhansDatabase extends SQLiteOpenHelper {

    private static String DB_NAME = "database";

    private SQLiteDatabase db;

    public LocalAdhansDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table sounds(_id integer primary key, en_title text not null, fr_title text not null," +
                "ar_title text not null,path text not null, is_fajr integer not null," +
                "muadhin text not null,country text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void open() {
        if (db == null)
            db = getWritableDatabase();
    }

    @Override
    public void close() {
        // Closes only the handle from open(), and forgets it so that open() gets a new one; calling
        // this before open() throws.
        db.close();
        db = null;
    }

    public boolean insertAdhan(Adhan adhan) {
        ContentValues values = new ContentValues();
        values.put("_id", adhan.getId());
        values.put("en_title", adhan.getEnTitle());
        values.put("fr_title", adhan.getFrTitle());
        values.put("ar_title", adhan.getArTitle());
        values.put("path", adhan.getPath());
        // ContentValues stores the boolean so that SQLite keeps it as 1 or 0, which getAdhanList
        // reads back as non-zero for true.
        values.put("is_fajr", adhan.isFajr());
        values.put("country", adhan.getCountry());
        values.put("muadhin", adhan.getMuadhin());

        // A duplicate id breaks the primary key; insert then returns -1 rather than throwing, so
        // the method reports false.
        return db.insert("sounds", null, values) != -1;
    }

    public ArrayList<Adhan> getAdhanList() {
        ArrayList<Adhan> list = new ArrayList<>();

        // A null column list returns the columns in table order, and the indexes below rely on it:
        // 0 id, 1 to 3 the English, French and Arabic titles, 4 path, 5 fajr flag, 6 muadhin, 7
        // country.
        Cursor cursor = db.query("sounds", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            boolean isFajr = (cursor.getInt(5) != 0);

            list.add(new Adhan((int) cursor.getLong(0), cursor.getString(3), cursor.getString(2), cursor.getString(1), cursor.getString(6), cursor.getString(7), cursor.getString(4), isFajr));
        }

        cursor.close();

        return list;
    }

    public boolean containsAdhan(int id) {
        Cursor cursor = db.query("sounds", new String[]{"_id"}, "_id=" + id, null, null, null, null);
        boolean contains;

        if (cursor.moveToFirst()) {
            contains = true;
        } else
            contains = false;

        cursor.close();

        return contains;
    }

    /**
     * True when at least one row with that id was deleted; an unknown id gives false.
     */
    public boolean removeAdhan(int id) {
        return db.delete("sounds", "_id=" + id, null) != 0;
    }
}
