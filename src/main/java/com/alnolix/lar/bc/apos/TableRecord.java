package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataHex.H;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;

import android.content.ContentValues;

import com.alnolix.lar.bc.common.database.BCDatabaseContract;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.AIDEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.PublicKeyEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.RevokedEntry;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.util.Arrays;

/**
 * One record of the EMV tables as a table load (TLR) sends it, after its length (N3). It starts
 * with its table (N1: 1 AID, 2 CA public key, 3 revoked certificate), its acquirer (N2) and its
 * index (N2). The whole record is kept in the DATA column and parsed again when it is used.
 */
class TableRecord {

    final DataNumber acq = N(2);
    final DataNumber idx = N(2);

    /**
     * Parses a record; throws IllegalArgumentException when it is not a valid one.
     */
    static TableRecord parse(String record) {
        switch (record.isEmpty() ? ' ' : record.charAt(0)) {
            case '1':
                return new Aid(record);
            case '2':
                return new Capk(record);
            case '3':
                return new Revoked(record);
            default:
                throw new IllegalArgumentException("Unknown table record '" + record + "'");
        }
    }

    /** The temporary table the record loads into. */
    String table() {
        return RevokedEntry.TABLE_TMP_NAME;
    }

    /** The row of the record, keeping the record itself in DATA. */
    ContentValues row(String record) {
        ContentValues row = new ContentValues();
        row.put(BCDatabaseContract.COLUMN_ACQ, acq.text());
        row.put(BCDatabaseContract.COLUMN_IDX, idx.text());
        row.put(BCDatabaseContract.COLUMN_DATA, record);
        return row;
    }

    static String bytes(DataHex data, DataNumber length) {
        return APOSPinpadController.hex(Arrays.copyOf(data.getHex(), Math.min(length.getInt(), data.getHex().length)));
    }

    /**
     * Table 1, AID: AIDLEN N2, AID H16, APPTYPE N2, DEFLABEL A16, ICCSTD N2, APPVER1-3 H2 each,
     * TRMCNTRY N3, TRMCURR N3, TRMCRREXP N1, MERCHID A15, MCC N4, TRMID A8, TRMCAPAB H3,
     * ADDTRMCP H5, TRMTYP N2, TACDEN H5, TACONL H5, TACDEF H5, TRMFLOOR H4, TCC A1, CTLSZEROAM N1,
     * CTLSMODE N1 (0: not contactless), CTLSTRNLIM H4, CTLSFLOORLIM H4, CTLSCVMLIM H4,
     * CTLSAPPVER H2, RUF A1, TDOLDEF H20, DDOLDEF H20, ARC1-4 A2 each.
     */
    static final class Aid extends TableRecord {
        final DataNumber aidLen = N(2);
        final DataHex aid = H(16);
        final DataNumber appType = N(2);
        final DataString label = A(16);
        final DataNumber country = N(3);
        final DataNumber currency = N(3);
        final DataHex capabilities = H(3);
        final DataHex tacDenial = H(5);
        final DataHex tacOnline = H(5);
        final DataHex tacDefault = H(5);
        final DataHex floorLimit = H(4);
        final DataNumber ctlsMode = N(1);

        Aid(String record) {
            new Format(field(N(1)), field(acq), field(idx), field(aidLen), field(aid), field(appType), field(label, ' '),
                    field(A(14)), field(country), field(currency), field(A(28)), field(capabilities), field(A(12)),
                    field(tacDenial), field(tacOnline), field(tacDefault), field(floorLimit), field(A(2)),
                    field(ctlsMode), field(A(117))).feed(record);
        }

        String aid() {
            return bytes(aid, aidLen);
        }

        @Override
        String table() {
            return AIDEntry.TABLE_TMP_NAME;
        }

        @Override
        ContentValues row(String record) {
            ContentValues row = super.row(record);
            row.put(AIDEntry.COLUMN_AID, aid());
            row.put(AIDEntry.COLUMN_CTLSMODE, ctlsMode.text());
            return row;
        }
    }

    /**
     * Table 2, CA public key: RID H5, CAPKIDX H1, RUF A2, EXPLEN N1, EXP H3, MODLEN N3, MOD H248,
     * CHKSTAT N1, CHKSUM H20.
     */
    static final class Capk extends TableRecord {
        final DataHex rid = H(5);
        final DataHex index = H(1);
        final DataNumber modLen = N(3);
        final DataHex modulus = H(248);

        Capk(String record) {
            new Format(field(N(1)), field(acq), field(idx), field(rid), field(index), field(A(2)), field(N(1)),
                    field(H(3)), field(modLen), field(modulus), field(N(1)), field(H(20))).feed(record);
        }

        @Override
        String table() {
            return PublicKeyEntry.TABLE_TMP_NAME;
        }
    }

    /** Table 3, revoked certificate: RID H5, CAPKIDX H1, CERTSN H3. */
    static final class Revoked extends TableRecord {
        Revoked(String record) {
            new Format(field(N(1)), field(acq), field(idx), field(H(5)), field(H(1)), field(H(3))).feed(record);
        }
    }
}
