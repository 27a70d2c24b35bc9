package com.alnolix.lar.bc.common.database;

/**
 * Tables and columns of the BC Library database.
 *
 * The EMV tables (AID, CAPK, CERTREV) hold one loaded table record per row: its acquirer, its
 * index and the record itself, with the columns queries need taken out of it. Each has a
 * temporary twin of the same columns, in the same order, where a table load is written before it
 * is committed. ACQINFO holds the table version of each acquirer ("00": the whole set) and ACQTAG
 * the tags set per acquirer.
 */
public final class BCDatabaseContract {

    public static final String COLUMN_ACQ = "ACQ";
    public static final String COLUMN_IDX = "IDX";
    public static final String COLUMN_DATA = "DATA";

    private BCDatabaseContract() {
    }

    public static final class AIDEntry {
        public static final String TABLE_NAME = "AID";
        public static final String TABLE_TMP_NAME = "AID_TMP";
        public static final String COLUMN_AID = "AID";
        public static final String COLUMN_CTLSMODE = "CTLSMODE";
    }

    public static final class PublicKeyEntry {
        public static final String TABLE_NAME = "CAPK";
        public static final String TABLE_TMP_NAME = "CAPK_TMP";
    }

    public static final class RevokedEntry {
        public static final String TABLE_NAME = "CERTREV";
        public static final String TABLE_TMP_NAME = "CERTREV_TMP";
    }

    public static final class AcquirerEntry {
        public static final String TABLE_NAME = "ACQINFO";
        public static final String COLUMN_TABVER = "TABVER";
    }

    public static final class TagEntry {
        public static final String TABLE_NAME = "ACQTAG";
        public static final String COLUMN_TAG = "TAG";
        public static final String COLUMN_VAL = "VAL";
    }
}
