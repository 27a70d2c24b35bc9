/*
 * Tests how BCDatabaseDAO stages rows and then commits them. Rows go into the temporary AID,
 * public-key and revoked tables, a timestamp is set for one acquirer or, with null, for all of
 * them, and writeTables commits the batch. Reads under acquirer "00" span every acquirer, while
 * any other code returns only that acquirer's rows. setUp empties both the committed and the
 * temporary tables, so each test starts from nothing even though the DAO comes from getInstance. A
 * version that is not held reads back as NONE.
 */
package com.alnolix.lar.bc.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.alnolix.lar.bc.common.database.BCDatabaseContract.AIDEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.PublicKeyEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.RevokedEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCDatabaseDAOTest {

    /**
     * getTimeStamp returns this for any version the DAO does not hold, such as acquirer 03, or any
     * version after clearTables.
     */
    private static final String NONE = "0000000000";

    private BCDatabaseDAO dao;

    @Before
    public void setUp() {
        dao = BCDatabaseDAO.getInstance(RuntimeEnvironment.getApplication());
        // Both sets of tables are cleared because getInstance may hand back a DAO that still holds
        // rows from an earlier test.
        dao.clearTables();
        dao.clearTemporary();
    }

    /**
     * Every row gets IDX "01". DATA is the payload that the assertions read back through show.
     */
    private static ContentValues row(String acq, String data) {
        ContentValues row = new ContentValues();
        row.put("ACQ", acq);
        row.put("IDX", "01");
        row.put("DATA", data);
        return row;
    }

    private static ContentValues aid(String acq, String aid, String ctlsMode) {
        // DATA is the AID followed by the mode, for example "A0000000031010" + "2". The same AID
        // staged for two acquirers therefore still carries distinct data.
        ContentValues row = row(acq, aid + ctlsMode);
        row.put("AID", aid);
        row.put("CTLSMODE", ctlsMode);
        return row;
    }

    /**
     * Joins each row's chosen columns with ':'. For example, ACQ "01", AID "A0000000041010" and
     * CTLSMODE "1" become "01:A0000000041010:1", so both order and content are checked as one
     * list. A missing column appears as "null".
     */
    private static List<String> show(List<ContentValues> rows, String... columns) {
        List<String> list = new ArrayList<>();
        for (ContentValues row : rows) {
            StringBuilder sb = new StringBuilder();
            for (String column : columns)
                sb.append(sb.length() > 0 ? ":" : "").append(row.getAsString(column));
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * Plays one full download. Staging is cleared first so rows from an earlier load are not
     * committed again. A fixed revoked row for acquirer 02 is staged every time. The timestamp is
     * set before writeTables commits, and a null acquirer marks a global load.
     */
    private void load(String acquirer, String ts, List<ContentValues> aids, List<ContentValues> keys) {
        dao.clearTemporary();
        dao.writeTable(AIDEntry.TABLE_TMP_NAME, aids);
        dao.writeTable(PublicKeyEntry.TABLE_TMP_NAME, keys);
        dao.writeTable(RevokedEntry.TABLE_TMP_NAME, List.of(row("02", "r2")));
        dao.setTimeStamp(acquirer, ts);
        dao.writeTables();
    }

    @Test
    public void commitsTablesWithTimestampsGloballyAndPerAcquirer() {
        // A global load gives "2401010000" to the global version and to every acquirer that has
        // rows, which here is 01 and 02.
        load(null, "2401010000", List.of(aid("01", "A0000000031010", "2"), aid("01", "A0000000041010", "1"),
                aid("02", "A000000003", "0"), aid("02", "A0000000041010", "0")), List.of(row("01", "k1"), row("02", "k2")));
        assertEquals("2401010000", dao.getTimeStamp("00"));
        assertEquals("2401010000", dao.getTimeStamp("01"));
        assertEquals("2401010000", dao.getTimeStamp("02"));
        assertEquals(NONE, dao.getTimeStamp("03"));
        // This exact order is what the DAO returns for the global query. It does not follow load
        // order or acquirer code, so any change to the DAO's sorting breaks this assertion.
        assertEquals(List.of("02:A0000000041010:0", "01:A0000000041010:1", "01:A0000000031010:2", "02:A000000003:0"),
                show(dao.getAIDList("00"), "ACQ", "AID", "CTLSMODE"));
        assertEquals(List.of("A0000000041010", "A0000000031010"), show(dao.getAIDList("01"), "AID"));
        assertEquals(List.of("k2"), show(dao.getPKList("02"), "DATA"));
        // The revoked row staged for acquirer 02 shows up under "00" but not under "01".
        assertEquals(List.of("r2"), show(dao.getRevokedCerts("00"), "DATA"));
        assertTrue(dao.getRevokedCerts("01").isEmpty());

        // Acquirer 01 alone: its rows are replaced and the global version becomes the placeholder.
        load("01", "2402020000", List.of(aid("01", "A0000000101010", "1")), List.of());
        assertEquals("2402020000", dao.getTimeStamp("01"));
        assertEquals(NONE, dao.getTimeStamp("00"));
        assertEquals("2401010000", dao.getTimeStamp("02"));
        // Acquirer 01's two old AIDs are gone and its single new one takes their place, while
        // acquirer 02's rows are untouched.
        assertEquals(List.of("02:A0000000041010", "01:A0000000101010", "02:A000000003"),
                show(dao.getAIDList("00"), "ACQ", "AID"));
        // An empty key list for 01 removes k1, but k2 of acquirer 02 survives.
        assertTrue(dao.getPKList("01").isEmpty());
        assertEquals(List.of("k2"), show(dao.getPKList("00"), "DATA"));
    }

    @Test
    public void timestampRulesTagsAndReset() {
        load(null, "2401010000", List.of(aid("01", "A0000000031010", "0"), aid("02", "A0000000041010", "0")), List.of());
        // An acquirer given the global version leaves the global one as it is.
        load("01", "2401010000", List.of(aid("01", "A0000000031010", "0")), List.of());
        // The per-acquirer version "2401010000" equals the global one, so the global version is
        // not reset to NONE.
        assertEquals("2401010000", dao.getTimeStamp("00"));
        // A global load forgets acquirers it does not hold.
        load(null, "2403030000", List.of(aid("02", "A0000000041010", "0")), List.of());
        // Acquirer 01 has no rows in this global load, so its version and its AIDs are dropped.
        assertEquals(NONE, dao.getTimeStamp("01"));
        assertEquals("2403030000", dao.getTimeStamp("02"));
        assertEquals(List.of("02"), show(dao.getAIDList("00"), "ACQ"));

        // A null acquirer writes the global tag, and a later global write replaces the earlier
        // one. Acquirer 01 keeps its own value. Acquirer 02 has no tag and gets null instead of
        // the global value.
        dao.setTag(null, "9F1A", "0076");
        dao.setTag("01", "9F1A", "0032");
        dao.setTag(null, "9F1A", "0986");
        assertEquals("0986", dao.getTag("00", "9F1A").getAsString("VAL"));
        assertEquals("0032", dao.getTag("01", "9F1A").getAsString("VAL"));
        assertNull(dao.getTag("02", "9F1A"));

        // clearTables wipes the committed versions, tags and AIDs together.
        dao.clearTables();
        assertEquals(NONE, dao.getTimeStamp("02"));
        assertNull(dao.getTag("00", "9F1A"));
        assertTrue(dao.getAIDList("00").isEmpty());
    }
}
