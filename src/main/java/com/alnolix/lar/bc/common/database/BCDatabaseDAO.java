/*
 * Keeps a single shared helper-backed store that stages rows in three temporary tables, copies
 * them into the live AID, CAPK and CERTREV tables, and tracks a version string per acquirer in
 * ACQINFO and tag values in ACQTAG. Acquirer "00" means every acquirer: reads with it return all
 * rows, and its ACQINFO row holds the global version. setTimeStamp deletes the live rows for the
 * acquirer it is given, so calling writeTables after it replaces those rows rather than adding
 * copies beside them. Most methods open a connection and close it before returning.
 */
package com.alnolix.lar.bc.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnolix.lar.bc.common.database.BCDatabaseContract.AIDEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.PublicKeyEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.RevokedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the access to the database of the BC Library.
 */
public final class BCDatabaseDAO {

    private BCDatabaseHelper mDbHelper;

    /**
     * Created lazily on the first call; the context passed on later calls is ignored once it
     * exists.
     */
    private static BCDatabaseDAO mInstance = null;


    private BCDatabaseDAO(Context context) {
        mDbHelper = new BCDatabaseHelper(context);
    }


    public static BCDatabaseDAO getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BCDatabaseDAO(context);
        }

        return mInstance;
    }


    public void clearTables() {
        // Reuses the helper's upgrade routine, passing 1 as both old and new version, instead of
        // deleting rows here.
        mDbHelper.onUpgrade(mDbHelper.getWritableDatabase(), 1, 1);
        mDbHelper.getWritableDatabase().close();
    }

    public void clearTemporary() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete(AIDEntry.TABLE_TMP_NAME, null, null);
        db.delete(PublicKeyEntry.TABLE_TMP_NAME, null, null);
        db.delete(RevokedEntry.TABLE_TMP_NAME, null, null);
        db.close();
    }

    /**
     * An empty list opens no connection; the result of each insert is not checked, so a failed row
     * is skipped silently.
     */
    public void writeTable(String tableName, List<ContentValues> data) {
        if (data.size() > 0) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            for (int i = 0; i < data.size(); i++)
                db.insert(tableName, null, data.get(i));
            db.close();
        }
    }

    /**
     * Each staging table is copied into the live table at the same index, so the three arrays must
     * stay aligned.
     */
    public void writeTables() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String[] table = {"AID", "CAPK", "CERTREV"};
        String[] tableTmp = {AIDEntry.TABLE_TMP_NAME, PublicKeyEntry.TABLE_TMP_NAME, RevokedEntry.TABLE_TMP_NAME};

        for (int i=0; i<table.length; i++)
            db.execSQL("INSERT INTO " + table[i] + "  SELECT * FROM " + tableTmp[i]);

        db.close();
    }

    /**
     * A null acquirer is treated as "00". A specific acquirer gets its own version and a reset
     * global one, and only its live rows are deleted. For "00", the version rows are rebuilt from
     * the staging AID table and all live rows are deleted, because the where clause stays null.
     */
    public void setTimeStamp(String acquirerName, String ts) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String whereClause = null;
        String[] whereArgs = null;

        if (acquirerName == null)
            acquirerName = "00";

        if (!acquirerName.equals("00")) { // Acquirer specific tables
            whereClause = "ACQ = ?";
            whereArgs = new String[]{acquirerName};
            ContentValues values = new ContentValues();

            values.put("ACQ", acquirerName);
            values.put("TABVER", ts);
            db.insertWithOnConflict("ACQINFO", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // Uses the overload that takes the open connection, since the public one would close
            // it before the writes below.
            String global_ts = getTimeStamp("00", db);
            // For example, if the global row holds "2301010000" and ts is "2302010000", the global
            // row becomes ten zeros.
            if (!global_ts.equals(ts)) {
                // The global version no longer matches, so it is reset to a placeholder timestamp
                values = new ContentValues();
                values.put("ACQ", "00");
                values.put("TABVER", "0000000000");
                db.insertWithOnConflict("ACQINFO", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } else { // Global table
            // The "00" row is also removed here unless "00" appears in the staging table; the
            // union below puts it back.
            db.execSQL("DELETE FROM ACQINFO WHERE ACQ NOT IN (SELECT DISTINCT ACQ FROM " + AIDEntry.TABLE_TMP_NAME+");");

            // If the staging AIDs name acquirers A and B, then A, B and "00" all end up with ts,
            // and any other acquirer's row was dropped above.
            db.execSQL("INSERT OR REPLACE INTO ACQINFO"
                    +" SELECT DISTINCT ACQ, ? FROM " + AIDEntry.TABLE_TMP_NAME
                    +" UNION SELECT '00', ?;", new Object[]{ts, ts});
        }

        db.delete("AID", whereClause, whereArgs);
        db.delete("CAPK", whereClause, whereArgs);
        db.delete("CERTREV", whereClause, whereArgs);

        db.close();
    }

    public String getTimeStamp(String acquirerName) {
        String ts;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ts = getTimeStamp(acquirerName, db);

        db.close();
        return ts;
    }

    /**
     * Falls back to ten zeros when no row exists; a null name becomes the text "null" through
     * String.valueOf and so also gets the fallback.
     */
    private String getTimeStamp(String acquirerName, SQLiteDatabase db) {
        String ts;
        Cursor c = db.rawQuery("SELECT * FROM ACQINFO WHERE ACQ = ? LIMIT 1", new String[]{String.valueOf(acquirerName)});
        if (c.moveToFirst())
            ts = c.getString(c.getColumnIndexOrThrow("TABVER"));
        else
            ts = "0000000000";
        c.close();

        return ts;
    }

    /**
     * Returns every column of the first matching row as strings, or null when nothing matches.
     */
    public ContentValues getTag(String acquirerName, String tagName) {
        ContentValues row;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM ACQTAG WHERE ACQ = ? AND TAG = ?", new String[]{acquirerName, tagName});

        if(c.moveToFirst()) {
            row = new ContentValues();
            for (int i=0; i<c.getColumnCount(); i++)
                row.put(c.getColumnName(i), c.getString(i));
        } else
            row = null;

        c.close();
        db.close();

        return row;
    }

    public void setTag(String acquirerName, String tagName, String tagValue) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        if(acquirerName == null) //Global tag
            acquirerName = "00";

        ContentValues values = new ContentValues();

        values.put("ACQ", acquirerName);
        values.put("TAG", tagName);
        values.put("VAL", tagValue);

        // A row that conflicts with an existing one replaces it rather than failing the insert.
        db.insertWithOnConflict("ACQTAG", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The name must not be null, since unlike the setters this does not map null to "00". Rows are
     * ordered longest AID first, then by CTLSMODE.
     */
    public List<ContentValues> getAIDList(String acquirerName) {
        List<ContentValues> list = new ArrayList<>();
        ContentValues temp;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;

        if (acquirerName.equals("00"))
            c = db.rawQuery("SELECT * FROM AID ORDER BY length(AID) DESC, CTLSMODE ", null);
        else
            c = db.rawQuery("SELECT * FROM AID WHERE ACQ = ? ORDER BY length(AID) DESC, CTLSMODE", new String[]{acquirerName});

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                temp = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    temp.put(c.getColumnName(i), c.getString(i));
                }
                list.add(temp);
                c.moveToNext();
            }
        }

        c.close();
        db.close();

        return list;
    }

    /**
     * Same pattern as the AID list, with no ordering applied.
     */
    public List<ContentValues> getPKList(String acquirerName) {
        List<ContentValues> list = new ArrayList<>();
        ContentValues temp;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;
        if (acquirerName.equals("00"))
            c = db.rawQuery("SELECT * FROM CAPK", null);
        else
            c = db.rawQuery("SELECT * FROM CAPK WHERE ACQ = ?", new String[] {acquirerName});

        if(c.moveToFirst()) {
            while (!c.isAfterLast()) {
                temp = new ContentValues();
                for (int i=0; i<c.getColumnCount(); i++)
                    temp.put(c.getColumnName(i), c.getString(i));
                list.add(temp);
                c.moveToNext();
            }
        }

        c.close();
        db.close();
        return list;
    }

    /**
     * Same pattern as the public key list.
     */
    public List<ContentValues> getRevokedCerts(String acquirerName) {
        List<ContentValues> list = new ArrayList<>();
        ContentValues temp;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;
        if (acquirerName.equals("00"))
            c = db.rawQuery("SELECT * FROM CERTREV", null);
        else
            c = db.rawQuery("SELECT * FROM CERTREV WHERE ACQ = ?", new String[]{acquirerName});

        if(c.moveToFirst()) {
            while (!c.isAfterLast()) {
                temp = new ContentValues();
                for (int i=0; i<c.getColumnCount(); i++)
                    temp.put(c.getColumnName(i), c.getString(i));
                list.add(temp);
                c.moveToNext();
            }
        }

        c.close();
        db.close();

        return list;
    }
}
