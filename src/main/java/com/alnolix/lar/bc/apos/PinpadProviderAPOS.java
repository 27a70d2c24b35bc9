package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy.NOTHING;
import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.SizedField.fieldWithSize;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataHex.H;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.database.BCDatabaseContract;
import com.alnolix.lar.bc.common.database.BCDatabaseDAO;
import com.alnolix.lar.bc.common.protection.PinpadCallbacksProtectorProxy;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.Field;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ABECS pinpad of an APOS terminal: card events, card reading, chip (EMV) processing, PIN
 * entry and key work through the terminal's device service, tables in the BC database.
 */
public class PinpadProviderAPOS extends Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadProviderAPOS");

    /** Message ids given to onShowMessage / onShowMenu. */
    static final int MSG_TEXT = 0;
    static final int MSG_INSERT_SWIPE = 2;
    static final int MSG_TAP_INSERT_SWIPE = 3;
    static final int MSG_SELECT = 4;
    static final int MSG_SELECTED = 5;

    /** GCR card types. */
    static final int CARD_MAGNETIC = 0;
    static final int CARD_EMV = 3;
    static final int CARD_CTLS_EMV = 6;

    private PinpadCallbacks callbacks;
    private APOSPinpadController pin;
    private APOSEventController event;
    private APOSChipController chip;
    private BCDatabaseDAO dao;
    private UEMV emv;

    /** The handler of the getCard or goOnChip under way, NOTHING when none. */
    private PinpadOutputHandler pending = NOTHING;
    private Choice choice;
    /** Set once a PAN working key is defined: card reads then carry protected PANs. */
    private boolean secure;
    /** Acquirer and version of the table load under way, null when none. */
    private String loadAcq;
    private String loadVersion;
    /** The chip card getCard read last, for goOnChip and finishChip. */
    private volatile ChipCard card;

    /**
     * Init is Pinpad's own (build calls it from another package), so the parts are made here,
     * once the parameters and callbacks are known: the terminal's device service must answer and
     * the parameters must hold the context of the BC database.
     */
    @Override
    public boolean check() {
        try {
            Object context = getProperties() == null ? null : getProperties().get(PARAM_CONTEXT);
            if (!(context instanceof Context)) {
                LOG.error("check: no '{}' parameter", PARAM_CONTEXT);
                return false;
            }
            callbacks = PinpadCallbacksProtectorProxy.wrap(getCallbacks());
            pin = new APOSPinpadController(callbacks);
            event = new APOSEventController(pin, callbacks);
            chip = new APOSChipController();
            emv = DeviceHelper.me().getEMV();
            dao = BCDatabaseDAO.getInstance((Context) context);
            return emv != null;
        } catch (RuntimeException e) {
            LOG.error("check", e);
            return false;
        }
    }

    @Override
    public int open() {
        return PP_OK;
    }

    @Override
    public int close() {
        return close(null);
    }

    @Override
    public int close(String opcao) {
        if (opcao != null) {
            callbacks.onShowMessage(MSG_TEXT, opcao);
        }
        return PP_OK;
    }

    /** GTS: ACQIDX N2 (00: the whole set) to TABVER N10. */
    @Override
    public PinpadOutput getTimeStamp(String input) {
        DataNumber acq = N(2);
        if (!parse(input, field(acq))) {
            return new PinpadOutput("GTS", PP_INVPARM);
        }
        return new PinpadOutput("GTS", dao.getTimeStamp(acq.text()), PP_OK);
    }

    /**
     * GIN 00: maker A20, model A19, contactless ("C") A1, system version A20, ABECS version A4,
     * library version A16, serial number A20. Acquirer information is not kept here.
     */
    @Override
    public PinpadOutput getInfo(String input) {
        DataNumber acq = N(2);
        if (!parse(input, field(acq))) {
            return new PinpadOutput("GIN", PP_INVPARM);
        }
        if (acq.getInt() != 0) {
            return new PinpadOutput("GIN", PP_NOFUNC);
        }
        Format out = new Format(text(20, Build.MANUFACTURER), text(19, Build.MODEL),
                text(1, DeviceHelper.me().getRFReader() != null ? "C" : ""),
                text(20, "ANDROID " + Build.VERSION.RELEASE), text(4, "1.08"), text(16, "BC APOS 1.0"),
                text(20, Build.SERIAL));
        return new PinpadOutput("GIN", out.toString(), PP_OK);
    }

    /**
     * DWK: METHOD N1 (1), KEYIDX N2, WKENC H16: the PAN working key, under a master key. Card
     * reads from then on report protected PANs.
     */
    @Override
    public PinpadOutput defineWKPAN(String input) {
        DataNumber method = N(1);
        DataNumber key = N(2);
        DataHex wk = H(16);
        if (!parse(input, field(method), field(key), field(wk))) {
            return new PinpadOutput("DWK", PP_INVPARM);
        }
        if (method.getInt() != APOSPinpadController.METHOD_MKWK) {
            return new PinpadOutput("DWK", PP_NOFUNC);
        }
        int rc = pin.defineWK(key.getInt(), wk.text());
        if (rc == PP_OK) {
            secure = true;
            event.enableSecure();
        }
        return new PinpadOutput("DWK", rc);
    }

    /** CKE: see APOSEventController.check. */
    @Override
    public int checkEvent(String input, PinpadOutputHandler outputHandler) {
        return event.check(input == null ? "" : input, outputHandler);
    }

    @Override
    public int display(String message) {
        callbacks.onShowMessage(MSG_TEXT, message);
        return PP_OK;
    }

    @Override
    public int displayEx(String message) {
        return display(message);
    }

    /**
     * GPN: METHOD N1, KEYIDX N2, WKENC H16, PAN (N2 + A19), ENTRIES N1 (1), MIN N2, MAX N2 (4 to
     * 12), MSG A32. Answers PINBLK H8 (ISO 9564 format 0) and KSN H10.
     */
    @Override
    public int getPIN(String input, final PinpadOutputHandler outputHandler) {
        DataNumber method = N(1);
        DataNumber key = N(2);
        DataHex wk = H(16);
        DataString pan = A(19);
        DataNumber entries = N(1);
        DataNumber min = N(2);
        DataNumber max = N(2);
        DataString message = A(32);
        if (!parse(input, field(method), field(key), field(wk), fieldWithSize(pan, ' '), field(entries), field(min),
                field(max), field(message, ' '))
                || entries.getInt() != 1 || min.getInt() < 4 || max.getInt() > 12 || min.getInt() > max.getInt()) {
            return PP_INVPARM;
        }
        return pin.getPin(method.getInt(), key.getInt(), wk.text(), pan.text(), min.getInt(), max.getInt(),
                message.text(), 0, (rc, pinBlock, ksn) -> outputHandler.onPinpadResult(rc == PP_OK
                        ? new PinpadOutput("GPN", pinOutput(pinBlock, ksn), PP_OK) : new PinpadOutput("GPN", rc)));
    }

    /** The terminal's keys belong to its PIN pad alone. */
    @Override
    public int getKey(PinpadOutputHandler outputHandler) {
        return PP_NOFUNC;
    }

    @Override
    public int genericCmd(String command, PinpadOutputHandler outputHandler) {
        return PP_NOFUNC;
    }

    /**
     * Stops the command under way, if any (its handler then hears nothing), and tells the
     * callbacks' onAbort.
     */
    @Override
    public void abort() {
        boolean stopped = event.abort();
        stopped |= chip.abort();
        stopped |= pin.abort();
        synchronized (this) {
            if (pending != NOTHING) {
                pending = NOTHING;
                stopped = true;
            }
            if (choice != null) {
                choice.cancel();
            }
        }
        LOG.info("abort: {}", stopped ? "stopped" : "nothing under way");
        if (stopped) {
            callbacks.onAbort();
        }
    }

    /**
     * GOC: AMOUNT N12, CASHBACK N12, EXCLIST N1, CONNECT N1 (1: can go online), RUF N1, METHOD N1,
     * KEYIDX N2, WKENC H16 (online PIN key), RISKMAN N1 (1: FLRLIMIT replaces the table's), FLRLIMIT H4,
     * TPBRS N2, TVBRS H4, MTPBRS N2, ACQPRM (N3 + H); tags and optional tags: N3 + H each.
     * Answers DECISION N1 (0 approved offline, 1 declined, 2 go online), SIGNAT N1, PINOFF N1,
     * ERRPINOFF N1, PINOFFBLK N1, PINONL N1, PINBLK H8, KSN H10, EMVDAT (N3 + H), ACQRD N3.
     */
    @Override
    public int goOnChip(String input, String tags, String optionalTags, final PinpadOutputHandler outputHandler) {
        final ChipCard read = card;
        if (read == null) {
            return PP_INVCALL;
        }
        final DataNumber amount = N(12);
        DataNumber cashback = N(12);
        final DataNumber connect = N(1);
        final DataNumber method = N(1);
        final DataNumber key = N(2);
        final DataHex wk = H(16);
        final DataNumber riskman = N(1);
        final DataHex floor = H(4);
        final List<String> wanted = new ArrayList<>();
        if (!parse(input, field(amount), field(cashback), field(N(1)), field(connect), field(N(1)), field(method),
                field(key), field(wk), field(riskman), field(floor), field(N(2)), field(H(4)), field(N(2)),
                new DynamicField(N(3))) || !tagList(tags, wanted) || !tagList(optionalTags, wanted)) {
            return PP_INVPARM;
        }
        synchronized (this) {
            pending = outputHandler;
        }
        final long floorLimit = riskman.getInt() == 1 ? Long.parseLong(floor.text(), 16)
                : Long.parseLong(read.aid.floorLimit.text(), 16);
        new Thread(() -> {
            try {
                setTerminalData(read, amount.text(), cashback.text());
                final boolean online = connect.getInt() == 1;
                final int cvm = emv.getCvmMethod(online && (method.getInt() == APOSPinpadController.METHOD_MKWK
                        || method.getInt() == APOSPinpadController.METHOD_DUKPT));
                if (cvm != UEMV.CVM_ONLINE_PIN) {
                    deliver(outputHandler, firstAC(read, online, floorLimit, cvm, null, null, wanted));
                    return;
                }
                int min = getPropertiesBoolean(PARAM_BYPASS_ALLOWED, false) ? 0 : 4;
                int rc = pin.getPin(method.getInt(), key.getInt(), wk.text(), read.pan, min, 12, null,
                        Long.parseLong(amount.text()), (pinRc, pinBlock, ksn) -> {
                            if (pinRc != PP_OK) {
                                deliver(outputHandler, new PinpadOutput("GOC", pinRc));
                                return;
                            }
                            try {
                                emv.setPinEntered(pinBlock != null);
                                deliver(outputHandler, firstAC(read, online, floorLimit, cvm, pinBlock, ksn, wanted));
                            } catch (RemoteException | RuntimeException e) {
                                LOG.error("goOnChip", e);
                                deliver(outputHandler, new PinpadOutput("GOC", PP_INTERR));
                            }
                        });
                if (rc != PP_OK) {
                    deliver(outputHandler, new PinpadOutput("GOC", rc));
                }
            } catch (RemoteException | RuntimeException e) {
                LOG.error("goOnChip", e);
                deliver(outputHandler, new PinpadOutput("GOC", PP_INTERR));
            }
        }).start();
        return PP_OK;
    }

    @Override
    public int goOnChip(String input, PinpadOutputHandler outputHandler) {
        return goOnChip(input, null, null, outputHandler);
    }

    private void setTerminalData(ChipCard read, String amount, String cashback) throws RemoteException {
        emv.setTLV("9F02", amount);
        emv.setTLV("9F03", cashback);
        emv.setTLV("9A", read.date);
        emv.setTLV("9F21", read.time);
        emv.setTLV("9C", "00");
        emv.setTLV("5F2A", "0" + read.aid.currency.text());
        emv.setTLV("9F1A", "0" + read.aid.country.text());
        emv.setTLV("9F33", read.aid.capabilities.text());
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        emv.setTLV("9F37", APOSPinpadController.hex(unpredictable));
        emv.clearCAPK();
        for (ContentValues row : dao.getPKList(read.aid.acq.text())) {
            TableRecord.Capk key = new TableRecord.Capk(row.getAsString(BCDatabaseContract.COLUMN_DATA));
            emv.addCAPK(key.rid.text(), key.index.text(), TableRecord.bytes(key.modulus, key.modLen));
        }
    }

    private PinpadOutput firstAC(ChipCard read, boolean online, long floorLimit, int cvm, String pinBlock, String ksn,
                                 List<String> wanted) throws RemoteException {
        int cid = emv.firstGenerateAC(read.aid.tacDenial.text(), read.aid.tacOnline.text(),
                read.aid.tacDefault.text(), floorLimit, online);
        if (cid < 0) {
            return new PinpadOutput("GOC", PP_ERRCARD);
        }
        int decision = cid == UEMV.CID_TC ? 0 : cid == UEMV.CID_ARQC ? 2 : 1;
        // PINOFF, ERRPINOFF and PINOFFBLK stay 0: no offline PIN here.
        String out = new Format(field(N(1).putInt(decision)), field(N(1).putInt(cvm == UEMV.CVM_SIGNATURE ? 1 : 0)),
                field(N(3)), field(N(1).putInt(pinBlock != null ? 1 : 0))).toString()
                + pinOutput(pinBlock, ksn) + new Format(emvOutput(wanted), field(N(3)));
        return new PinpadOutput("GOC", out, PP_OK);
    }

    /**
     * FNC: COMMST N1 (0: the host answered), HOSTDEC N1 (0: the host approved), ARC A2, ISSDAT
     * (N3 + H: issuer TLV data such as 91), ACQPRM (N3 + H); tags N3 + H. Answers DECISION N1
     * (0 approved, 1 declined), EMVDAT (N3 + H), ACQRD N3.
     */
    @Override
    public PinpadOutput finishChip(String input, String tags) {
        ChipCard read = card;
        if (read == null) {
            return new PinpadOutput("FNC", PP_INVCALL);
        }
        DataNumber commst = N(1);
        DataNumber hostDecision = N(1);
        DataString arc = A(2);
        DynamicField issuer = new DynamicField(N(3));
        List<String> wanted = new ArrayList<>();
        if (!parse(input, field(commst), field(hostDecision), field(arc, ' '), issuer, new DynamicField(N(3)))
                || !tagList(tags, wanted)) {
            return new PinpadOutput("FNC", PP_INVPARM);
        }
        try {
            emv.setTLV("8A", APOSPinpadController.hex(arc.text().getBytes(StandardCharsets.US_ASCII)));
            String data = issuer.getData().text();
            for (int i = 0; i < data.length(); ) {
                int tagLength = tagLength(data, i);
                int length = 2 * Integer.parseInt(data.substring(i + tagLength, i + tagLength + 2), 16);
                emv.setTLV(data.substring(i, i + tagLength), data.substring(i + tagLength + 2, i + tagLength + 2 + length));
                i += tagLength + 2 + length;
            }
            boolean wentOnline = commst.getInt() == 0;
            int cid = emv.secondGenerateAC(wentOnline, wentOnline && hostDecision.getInt() == 0,
                    read.aid.tacDefault.text());
            if (cid < 0) {
                return new PinpadOutput("FNC", PP_ERRCARD);
            }
            Format out = new Format(field(N(1).putInt(cid == UEMV.CID_TC ? 0 : 1)), emvOutput(wanted), field(N(3)));
            return new PinpadOutput("FNC", out.toString(), PP_OK);
        } catch (RemoteException | RuntimeException e) {
            LOG.error("finishChip", e);
            return new PinpadOutput("FNC", e instanceof RemoteException ? PP_INTERR : PP_INVPARM);
        }
    }

    @Override
    public PinpadOutput finishChip(String input) {
        return finishChip(input, null);
    }

    /** CHP: SLOT N1 (0 chip, 9 contactless), OPER N1 (0 off, 1 on, 2 APDU), CMD (N3 + H). */
    @Override
    public int chipDirect(String input, PinpadOutputHandler outputHandler) {
        DataNumber slot = N(1);
        DataNumber operation = N(1);
        DynamicField command = new DynamicField(N(3));
        if (!parse(input, field(slot), field(operation), command)) {
            return PP_INVPARM;
        }
        int rc = chip.select(slot.getInt());
        if (rc == PP_OK) {
            chip.execute(operation, command, outputHandler);
        }
        return rc;
    }

    @Override
    public int changeParameter(String param) {
        return PP_NOFUNC;
    }

    @Override
    public int ownerLock1(String ownerLockAble) {
        return PP_NOFUNC;
    }

    @Override
    public int ownerLock2(PinpadOutputHandler outputHandler) {
        return PP_NOFUNC;
    }

    @Override
    public int ownerLock3(String oldOwnerLockAble) {
        return PP_NOFUNC;
    }

    @Override
    public int resumeGetCard() {
        return PP_NOFUNC;
    }

    /**
     * GCR: ACQIDX N2 (00: all), APPTYPE N2 (00 or 99: all), AMOUNT N12, DATE N6, TIME N6, TABVER
     * N10 (PP_TABEXP when it is not the loaded version), QTDAPP N2 + ACQIDX N2 and RECIDX N2 each
     * (the AID records allowed; none: all), CTLSON N1. Waits for a swipe, a chip or a tap, selects
     * a chip application (a menu when there are several), and answers CARDTYPE N2, STATCHIP N1,
     * APPTYPE N2, ACQIDX N2, RECIDX N2, TRK1 (N2 + A76), TRK2 (N2 + A37), TRK3 (N3 + A104),
     * PAN (N2 + A19), PANSEQNO N2, APPLABEL A16, SRVCODE N3, CHNAME A26, CARDEXP N6, RUF A29,
     * ISSCNTRY N3, ACQRD N3.
     */
    @Override
    public int getCard(String input, final PinpadOutputHandler outputHandler) {
        final CardRequest request = new CardRequest();
        try {
            new Format(field(request.acq), field(request.appType), field(N(12)), field(request.date),
                    field(request.time), field(request.version), field(request.count)).feed(input.substring(0, 40));
            int end = 40 + 4 * request.count.getInt();
            for (int p = 40; p < end; p += 4) {
                DataNumber acq = N(2);
                DataNumber idx = N(2);
                new Format(field(acq), field(idx)).feed(input.substring(p, p + 4));
                request.records.add(acq.text() + idx.text());
            }
            new Format(field(request.contactless)).feed(input.substring(end));
        } catch (RuntimeException e) {
            LOG.error("getCard({})", input, e);
            return PP_INVPARM;
        }
        if (request.contactless.getInt() > 1) {
            return PP_INVPARM;
        }
        if (!request.version.text().equals(dao.getTimeStamp(request.acq.text()))) {
            return PP_TABEXP;
        }
        card = null;
        synchronized (this) {
            pending = outputHandler;
        }
        boolean contactless = request.contactless.getInt() == 1;
        callbacks.onShowMessage(contactless ? MSG_TAP_INSERT_SWIPE : MSG_INSERT_SWIPE, null);
        int rc = event.check(contactless ? "0111" : "0110", output -> {
            String out = output.getOutput();
            if (output.getResultCode() != PP_OK) {
                deliver(outputHandler, new PinpadOutput("GCR", output.getResultCode()));
            } else if (out.startsWith("1")) {
                deliver(outputHandler, magnetic(out));
            } else if (out.equals("21") || out.equals("31")) {
                new Thread(() -> deliver(outputHandler, chipCard(request, out.equals("31"), outputHandler))).start();
            } else {
                deliver(outputHandler, new PinpadOutput("GCR", PP_TIMEOUT));
            }
        });
        if (rc != PP_OK) {
            synchronized (this) {
                pending = NOTHING;
            }
        }
        return rc;
    }

    /** RMC: see APOSEventController.remove. */
    @Override
    public int removeCard(String message, PinpadOutputHandler outputHandler) {
        return event.remove(message, outputHandler);
    }

    /** TLI: ACQIDX N2 (00: the whole set), TABVER N10. Empties the temporary tables. */
    @Override
    public int tableLoadInit(String input) {
        DataNumber acq = N(2);
        DataNumber version = N(10);
        if (!parse(input, field(acq), field(version))) {
            return PP_INVPARM;
        }
        dao.clearTemporary();
        loadAcq = acq.text();
        loadVersion = version.text();
        return PP_OK;
    }

    /**
     * TLR: NREC N2, then each record as its length N3 (these three digits included) and the record
     * (see TableRecord); every record of an acquirer's load must be that acquirer's (PP_TABERR).
     */
    @Override
    public int tableLoadRec(String input) {
        if (loadAcq == null) {
            return PP_INVCALL;
        }
        List<TableRecord> records = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        try {
            int count = number(input.substring(0, 2));
            int pos = 2;
            for (int i = 0; i < count; i++) {
                int length = number(input.substring(pos, pos + 3));
                texts.add(input.substring(pos + 3, pos + length));
                records.add(TableRecord.parse(texts.get(i)));
                pos += length;
            }
            if (pos != input.length()) {
                return PP_INVPARM;
            }
        } catch (RuntimeException e) {
            LOG.error("tableLoadRec({})", input, e);
            return PP_INVPARM;
        }
        Map<String, List<ContentValues>> rows = new LinkedHashMap<>();
        for (int i = 0; i < records.size(); i++) {
            TableRecord record = records.get(i);
            if (!"00".equals(loadAcq) && !loadAcq.equals(record.acq.text())) {
                return PP_TABERR;
            }
            rows.computeIfAbsent(record.table(), table -> new ArrayList<>()).add(record.row(texts.get(i)));
        }
        for (Map.Entry<String, List<ContentValues>> table : rows.entrySet()) {
            dao.writeTable(table.getKey(), table.getValue());
        }
        return PP_OK;
    }

    /** TLE: records the loaded version and puts the temporary tables in place of the old. */
    @Override
    public int tableLoadEnd() {
        if (loadAcq == null) {
            return PP_INVCALL;
        }
        dao.setTimeStamp(loadAcq, loadVersion);
        dao.writeTables();
        loadAcq = null;
        return PP_OK;
    }

    /**
     * ENB: METHOD N1, KEYIDX N2, WKENC H16, BUFFER H8. Answers ENCBUF H8 and KSN H10.
     */
    @Override
    public PinpadOutput encryptBuffer(String input) {
        DataNumber method = N(1);
        DataNumber key = N(2);
        DataHex wk = H(16);
        DataHex buffer = H(8);
        if (!parse(input, field(method), field(key), field(wk), field(buffer))) {
            return new PinpadOutput("ENB", PP_INVPARM);
        }
        return pin.encrypt(method.getInt(), key.getInt(), wk.text(), buffer.text());
    }

    /** GDU: METHOD N1 (3: DUKPT triple-DES), KEYIDX N2. Answers KSN H10. */
    @Override
    public PinpadOutput getDUKPT(String input) {
        DataNumber method = N(1);
        DataNumber key = N(2);
        if (!parse(input, field(method), field(key))) {
            return new PinpadOutput("GDU", PP_INVPARM);
        }
        if (method.getInt() != APOSPinpadController.METHOD_DUKPT) {
            return new PinpadOutput("GDU", method.getInt() == 2 ? PP_NOFUNC : PP_INVPARM);
        }
        String ksn = pin.getKsn(key.getInt());
        return ksn == null ? new PinpadOutput("GDU", PP_ERRPIN) : new PinpadOutput("GDU", ksn, PP_OK);
    }

    // ------------------------------------------------------------------ card reading

    /** A swipe, as CKE reports it, to a GCR answer. */
    private PinpadOutput magnetic(String cke) {
        DataString trk1 = A(76);
        DataString trk2 = A(secure ? 40 : 37);
        DataString trk3 = A(104);
        try {
            new Format(field(N(1)), fieldWithSize(trk1, ' '), fieldWithSize(trk2, ' '),
                    secure ? field(trk3, ' ') : fieldWithSize(trk3, ' ')).feed(cke);
            String t1 = trk1.text();
            String t2 = trk2.text();
            CardData data = new CardData(CARD_MAGNETIC);
            data.tracks(t1, t2, trk3.text());
            String pan = t2.isEmpty() ? StringUtils.extractPAN(t1, 1) : StringUtils.extractPAN(t2, 2);
            data.pan.putString(pan);
            if (!t2.isEmpty()) {
                int separator = t2.indexOf('=');
                data.expiry.putString(StringUtils.extractExpiration(t2));
                data.service.putString(t2.substring(separator + 5, separator + 8));
            }
            String[] parts = t1.split("\\^");
            data.name.putString(parts.length > 1 ? parts[1].trim() : "");
            return new PinpadOutput("GCR", data.toString(), PP_OK);
        } catch (RuntimeException e) {
            LOG.error("magnetic({})", cke, e);
            return new PinpadOutput("GCR", PP_MCDATAERR);
        }
    }

    /**
     * Chip or contactless: candidate applications (the card's ones that the AID table allows),
     * a menu when there are several, then the chosen application's data.
     */
    private PinpadOutput chipCard(CardRequest request, boolean contactless, PinpadOutputHandler owner) {
        try {
            List<TableRecord.Aid> records = new ArrayList<>();
            List<String> aids = new ArrayList<>();
            for (ContentValues row : dao.getAIDList(request.acq.text())) {
                TableRecord.Aid aid = new TableRecord.Aid(row.getAsString(BCDatabaseContract.COLUMN_DATA));
                int type = request.appType.getInt();
                if ((type == 0 || type == 99 || type == aid.appType.getInt())
                        && (request.records.isEmpty() || request.records.contains(aid.acq.text() + aid.idx.text()))
                        && (!contactless || aid.ctlsMode.getInt() != 0)) {
                    records.add(aid);
                    aids.add(aid.aid());
                }
            }
            List<String[]> candidates = new ArrayList<>();
            int rc = emv.getCandidateList(contactless, aids, candidates);
            if (rc == UEMV.ERROR_NO_CARD) {
                return new PinpadOutput("GCR", PP_DUMBCARD);
            } else if (rc != 0) {
                return new PinpadOutput("GCR", PP_CARDAPPNAV);
            }
            int chosen = 0;
            if (candidates.size() > 1) {
                String[] labels = new String[candidates.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = candidates.get(i)[1];
                }
                Choice menu = new Choice();
                synchronized (this) {
                    if (pending != owner) {
                        return null;
                    }
                    choice = menu;
                }
                callbacks.onShowMenu(MSG_SELECT, null, labels, menu);
                chosen = menu.await();
                synchronized (this) {
                    choice = null;
                }
                if (chosen < 0 || chosen >= labels.length) {
                    return new PinpadOutput("GCR", PP_CANCEL);
                }
                callbacks.onShowMessage(MSG_SELECTED, labels[chosen]);
            }
            String[] app = candidates.get(chosen);
            TableRecord.Aid record = null;
            for (int i = 0; record == null; i++) {
                record = app[0].startsWith(aids.get(i)) ? records.get(i) : null;
            }
            if (emv.selectApp(app[0]) != 0) {
                return new PinpadOutput("GCR", PP_ERRCARD);
            }
            CardData data = new CardData(contactless ? CARD_CTLS_EMV : CARD_EMV);
            data.appType.putInt(record.appType.getInt());
            data.acq.putInt(record.acq.getInt());
            data.idx.putInt(record.idx.getInt());
            String track2 = tlv("57");
            data.tracks("", track2 == null ? "" : track2.replace('D', '=').replaceAll("F+$", ""), "");
            String pan = tlv("5A").replaceAll("F+$", "");
            data.pan.putString(secure ? pin.secure(pan, true) : pan);
            data.sequence.putString(tlv("5F34") == null ? "00" : tlv("5F34"));
            data.label.putString(app[1]);
            data.service.putString(tlv("5F30") == null ? "" : tlv("5F30").substring(1));
            data.name.putString(tlv("5F20") == null ? ""
                    : new String(APOSPinpadController.hex(tlv("5F20")), StandardCharsets.US_ASCII).trim());
            data.expiry.putString(tlv("5F24"));
            data.country.putString(tlv("5F28") == null ? "" : tlv("5F28").substring(1));
            card = new ChipCard(record, pan, request.date.text(), request.time.text());
            return new PinpadOutput("GCR", data.toString(), PP_OK);
        } catch (RemoteException | RuntimeException e) {
            LOG.error("chipCard", e);
            return new PinpadOutput("GCR", PP_ERRCARD);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new PinpadOutput("GCR", PP_CANCEL);
        }
    }

    private String tlv(String tag) throws RemoteException {
        return emv.getTLV(tag);
    }

    // ------------------------------------------------------------------ helpers

    /** Hands the result to the command's handler, unless the command was aborted or replaced. */
    private void deliver(PinpadOutputHandler owner, PinpadOutput output) {
        synchronized (this) {
            if (output == null || pending != owner) {
                return;
            }
            pending = NOTHING;
        }
        owner.onPinpadResult(output);
    }

    private static boolean parse(String input, Field... fields) {
        try {
            new Format(fields).feed(input);
            return true;
        } catch (RuntimeException e) {
            LOG.error("Invalid input '{}': {}", input, e.getMessage());
            return false;
        }
    }

    private static int number(String digits) {
        DataNumber number = N(digits.length());
        new Format(field(number)).feed(digits);
        return number.getInt();
    }

    private static Field text(int size, String value) {
        DataString data = A(size);
        String printable = String.valueOf(value).replaceAll("[^\\x20-\\x7E]", "");
        data.putString(printable.substring(0, Math.min(size, printable.length())));
        return field(data, ' ');
    }

    private static String pinOutput(String pinBlock, String ksn) {
        DataHex block = H(8);
        DataHex serial = H(10);
        if (pinBlock != null) {
            block.parse(pinBlock);
        }
        if (ksn != null) {
            serial.parse(ksn);
        }
        return new Format(field(block, '0'), field(serial, '0')).toString();
    }

    /** A tag list (N3 bytes + H), or null/empty for none, added to tags; false when invalid. */
    private static boolean tagList(String input, List<String> tags) {
        if (input == null || input.isEmpty()) {
            return true;
        }
        DynamicField list = new DynamicField(N(3));
        if (!parse(input, list)) {
            return false;
        }
        String hex = list.getData().text();
        for (int i = 0; i < hex.length(); ) {
            int length = tagLength(hex, i);
            tags.add(hex.substring(i, Math.min(hex.length(), i + length)));
            i += length;
        }
        return true;
    }

    /** Hex digits of the tag at i: two, or four when its first byte says more follow. */
    private static int tagLength(String hex, int i) {
        return (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
    }

    /** The kernel's values of the tags, as TLV (N3 bytes + H); tags without a value are left out. */
    private DynamicField emvOutput(List<String> tags) throws RemoteException {
        StringBuilder tlv = new StringBuilder();
        for (String tag : tags) {
            String value = emv.getTLV(tag);
            if (value != null) {
                tlv.append(tag).append(String.format(Locale.ROOT, "%02X", value.length() / 2)).append(value);
            }
        }
        DataNumber size = N(3).putInt(tlv.length() / 2);
        DynamicField field = new DynamicField(size).build();
        field.getData().parse(tlv.toString());
        return field;
    }

    /** The input of a getCard. */
    private static final class CardRequest {
        final DataNumber acq = N(2);
        final DataNumber appType = N(2);
        final DataNumber date = N(6);
        final DataNumber time = N(6);
        final DataNumber version = N(10);
        final DataNumber count = N(2);
        final DataNumber contactless = N(1);
        final List<String> records = new ArrayList<>();
    }

    /** The chip card getCard read: its AID record, its PAN and the date and time of the request. */
    private static final class ChipCard {
        final TableRecord.Aid aid;
        final String pan;
        final String date;
        final String time;

        ChipCard(TableRecord.Aid aid, String pan, String date, String time) {
            this.aid = aid;
            this.pan = pan;
            this.date = date;
            this.time = time;
        }
    }

    /** The GCR answer. */
    private static final class CardData {
        final DataNumber type = N(2);
        final DataNumber appType = N(2);
        final DataNumber acq = N(2);
        final DataNumber idx = N(2);
        final DataString trk1 = A(76);
        final DataString trk2 = A(37);
        final DataString trk3 = A(104);
        final DataString pan = A(19);
        final DataString sequence = A(2);
        final DataString label = A(16);
        final DataString service = A(3);
        final DataString name = A(26);
        final DataString expiry = A(6);
        final DataString country = A(3);

        CardData(int cardType) {
            type.putInt(cardType);
        }

        void tracks(String t1, String t2, String t3) {
            trk1.putString(t1);
            trk2.putString(t2);
            trk3.putString(t3);
        }

        @Override
        public String toString() {
            return new Format(field(type), field(N(1)), field(appType), field(acq), field(idx),
                    fieldWithSize(trk1, ' '), fieldWithSize(trk2, ' '), fieldWithSize(trk3, ' '),
                    fieldWithSize(pan, ' '), field('0', sequence), field(label, ' '), field('0', service),
                    field(name, ' '), field('0', expiry), field(A(29), ' '), field('0', country), field(N(3))).toString();
        }
    }

    /** The answer to an application menu; abort cancels it. */
    private static final class Choice implements PinpadCallbacks.MenuResult {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile int result = -1;
        private volatile int item;

        @Override
        public void setResult(int result, int item) {
            this.item = item;
            this.result = result;
            done.countDown();
        }

        void cancel() {
            done.countDown();
        }

        /** The chosen index, or -1 when cancelled. */
        int await() throws InterruptedException {
            done.await();
            return result == 0 ? item : -1;
        }
    }
}
