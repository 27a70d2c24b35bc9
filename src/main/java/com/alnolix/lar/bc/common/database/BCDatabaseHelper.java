/*
 * Builds the library's SQLite schema from one list of table-name and column-clause pairs. onCreate
 * issues a CREATE TABLE for each pair. onUpgrade drops each listed table and then calls onCreate,
 * so any version change leaves every table empty. Each EMV table is paired with a temporary twin
 * built from the same column string, so the two always have identical columns in the same order.
 * Only ACQINFO and ACQTAG declare primary keys.
 */
package com.alnolix.lar.bc.common.database;

import static com.alnolix.lar.bc.common.database.BCDatabaseContract.COLUMN_ACQ;
import static com.alnolix.lar.bc.common.database.BCDatabaseContract.COLUMN_DATA;
import static com.alnolix.lar.bc.common.database.BCDatabaseContract.COLUMN_IDX;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolix.lar.bc.common.database.BCDatabaseContract.AIDEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.AcquirerEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.PublicKeyEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.RevokedEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.TagEntry;

/**
 * Creates the database of the BC Library; an upgrade drops every table and creates them empty.
 */
public class BCDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bclib.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * discards every loaded row and acquirer version.
     */
    private static final int DATABASE_VERSION = 1;

    // The EMV tables have no key: a commit appends the temporary rows as they are.
    private static final String AID_COLUMNS = " (" + COLUMN_ACQ + " TEXT, " + COLUMN_IDX + " TEXT, "
            + AIDEntry.COLUMN_AID + " TEXT, " + AIDEntry.COLUMN_CTLSMODE + " TEXT, " + COLUMN_DATA + " TEXT)";
    /**
     * CAPK, CERTREV and their twins use this clause; the AID clause adds the AID and CTLSMODE
     * columns between IDX and DATA.
     */
    private static final String RECORD_COLUMNS = " (" + COLUMN_ACQ + " TEXT, " + COLUMN_IDX + " TEXT, "
            + COLUMN_DATA + " TEXT)";

    /**
     * Each entry is a name and then a column clause, joined directly after CREATE TABLE, so every
     * clause begins with a space.
     */
    private static final String[][] TABLES = {
            {AIDEntry.TABLE_NAME, AID_COLUMNS},
            {AIDEntry.TABLE_TMP_NAME, AID_COLUMNS},
            {PublicKeyEntry.TABLE_NAME, RECORD_COLUMNS},
            {PublicKeyEntry.TABLE_TMP_NAME, RECORD_COLUMNS},
            {RevokedEntry.TABLE_NAME, RECORD_COLUMNS},
            {RevokedEntry.TABLE_TMP_NAME, RECORD_COLUMNS},
            {AcquirerEntry.TABLE_NAME, " (" + COLUMN_ACQ + " TEXT PRIMARY KEY, "
                    + AcquirerEntry.COLUMN_TABVER + " TEXT)"},
            {TagEntry.TABLE_NAME, " (" + COLUMN_ACQ + " TEXT, " + TagEntry.COLUMN_TAG + " TEXT, "
                    + TagEntry.COLUMN_VAL + " TEXT, PRIMARY KEY (" + COLUMN_ACQ + ", " + TagEntry.COLUMN_TAG + "))"},
    };

    public BCDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES)
            db.execSQL("CREATE TABLE " + table[0] + table[1]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drop from failing when a listed table is absent.
        for (String[] table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        // The recreated tables start empty, so nothing from an earlier load survives, including
        // ACQINFO versions and ACQTAG tags.
        onCreate(db);
    }
}
