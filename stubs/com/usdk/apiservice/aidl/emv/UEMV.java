package com.usdk.apiservice.aidl.emv;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the APOS device service's EMV kernel (com.usdk.apiservice): application selection
 * on the card in the slot or on the contactless field, reading the chosen application, offline
 * data authentication against the loaded CA public keys, processing restrictions, terminal risk
 * management, cardholder verification, terminal action analysis and the two GENERATE ACs. Data
 * objects are kept by tag (hex), values in hex; 95 is the TVR and 9B the TSI. No certificate is
 * really checked: a card's data authenticates when the CA key it names is loaded.
 */
public class UEMV {

    public static final int ERROR_NO_CARD = 0x01;
    public static final int ERROR_NO_APP = 0x02;

    public static final int CID_AAC = 0x00;
    public static final int CID_TC = 0x40;
    public static final int CID_ARQC = 0x80;

    public static final int CVM_FAILED = -1;
    public static final int CVM_ONLINE_PIN = 0x02;
    public static final int CVM_SIGNATURE = 0x1E;
    public static final int CVM_NONE = 0x1F;

    private static final String CDOL = "9F02,9F03,9F1A,95,5F2A,9A,9C,9F37";

    private final UDeviceService service;
    private final Map<String, String> tlv = new HashMap<>();
    private final Set<String> caKeys = new HashSet<>();
    private boolean rf;
    private SimulatedCard card;

    public UEMV(UDeviceService service) {
        this.service = service;
    }

    /**
     * Lists, as {AID, label}, the card's applications that begin with one of the terminal's AIDs
     * (the card in the slot, or on the field when rf).
     */
    public synchronized int getCandidateList(boolean rf, List<String> terminalAids, List<String[]> candidates)
            throws RemoteException {
        this.rf = rf;
        card = rf ? service.cardInField() : service.insertedCard();
        if (card == null || card.getAtr() == null) {
            return ERROR_NO_CARD;
        }
        for (String[] app : card.getApplications()) {
            for (String aid : terminalAids) {
                if (app[0].startsWith(aid.toUpperCase(Locale.ROOT))) {
                    candidates.add(app);
                    break;
                }
            }
        }
        return candidates.isEmpty() ? ERROR_NO_APP : 0;
    }

    /** Selects the application and reads its records: a new transaction begins. */
    public synchronized int selectApp(String aid) throws RemoteException {
        if (card == null || card != (rf ? service.cardInField() : service.insertedCard())) {
            return ERROR_NO_CARD;
        }
        for (String[] app : card.getApplications()) {
            if (app[0].equalsIgnoreCase(aid)) {
                tlv.clear();
                tlv.putAll(card.getData());
                tlv.put("4F", app[0]);
                tlv.put("84", app[0]);
                tlv.put("50", SimulatedCard.Hex.encode(app[1].getBytes(StandardCharsets.US_ASCII)));
                tlv.put("95", "0000000000");
                tlv.put("9B", "0000");
                return 0;
            }
        }
        return ERROR_NO_APP;
    }

    public synchronized String getTLV(String tag) throws RemoteException {
        return tlv.get(tag.toUpperCase(Locale.ROOT));
    }

    public synchronized void setTLV(String tag, String value) throws RemoteException {
        tlv.put(tag.toUpperCase(Locale.ROOT), value.toUpperCase(Locale.ROOT));
    }

    /** Loads a CA public key (RID and index in hex); the modulus is not kept, no RSA here. */
    public synchronized void addCAPK(String rid, String index, String modulus) throws RemoteException {
        caKeys.add((rid + index).toUpperCase(Locale.ROOT));
    }

    public synchronized void clearCAPK() throws RemoteException {
        caKeys.clear();
    }

    /**
     * Cardholder verification: the first rule of the card's CVM list (8E) that always applies (00)
     * or applies when the terminal supports it (03) and whose method the terminal supports.
     */
    public synchronized int getCvmMethod(boolean onlinePinSupported) throws RemoteException {
        String list = tlv.get("8E");
        setBit("9B", 0, 0x40);
        for (int i = 16; list != null && i + 4 <= list.length(); i += 4) {
            int method = Integer.parseInt(list.substring(i, i + 2), 16) & 0x3f;
            int condition = Integer.parseInt(list.substring(i + 2, i + 4), 16);
            boolean supported = method == CVM_SIGNATURE || method == CVM_NONE
                    || (method == CVM_ONLINE_PIN && onlinePinSupported);
            if ((condition == 0x00 || condition == 0x03) && supported) {
                tlv.put("9F34", list.substring(i, i + 4) + (method == CVM_NONE ? "02" : "00"));
                return method;
            }
        }
        tlv.put("9F34", "3F0001");
        setBit("95", 2, 0x80);
        return CVM_FAILED;
    }

    /** After online PIN: entered (TVR: online PIN entered) or not (PIN required, not entered). */
    public synchronized void setPinEntered(boolean entered) throws RemoteException {
        setBit("95", 2, entered ? 0x04 : 0x08);
    }

    /**
     * Offline data authentication, processing restrictions and terminal risk management on the
     * data set (9F02 amount, 9A date...), then terminal action analysis with the action codes and
     * the first GENERATE AC. Answers the card's cryptogram type (CID_*).
     */
    public synchronized int firstGenerateAC(String tacDenial, String tacOnline, String tacDefault,
                                            long floorLimit, boolean onlineCapable) throws RemoteException {
        if (card == null || card != (rf ? service.cardInField() : service.insertedCard())) {
            return -ERROR_NO_CARD;
        }
        int aip = tlv.containsKey("82") ? Integer.parseInt(tlv.get("82").substring(0, 2), 16) : 0;
        if ((aip & 0x61) == 0) {
            setBit("95", 0, 0x80);
        } else if (!tlv.containsKey("8F")) {
            setBit("95", 0, 0x20);
        } else if (!caKeys.contains(tlv.get("4F").substring(0, 10) + tlv.get("8F"))) {
            setBit("95", 0, (aip & 0x40) != 0 ? 0x40 : 0x08);
        }
        setBit("9B", 0, (aip & 0x61) != 0 ? 0x80 : 0);
        String expiry = tlv.get("5F24");
        if (expiry != null && tlv.containsKey("9A") && expiry.compareTo(tlv.get("9A")) < 0) {
            setBit("95", 1, 0x40);
        }
        if (Long.parseLong(tlv.getOrDefault("9F02", "0")) >= floorLimit) {
            setBit("95", 3, 0x80);
        }
        setBit("9B", 0, 0x08);
        int cid;
        if (matches(tacDenial)) {
            cid = CID_AAC;
        } else if (onlineCapable) {
            cid = matches(tacOnline) ? CID_ARQC : CID_TC;
        } else {
            cid = matches(tacDefault) ? CID_AAC : CID_TC;
        }
        return generateAC(cid);
    }

    /**
     * Completion: the issuer's answer (8A, 91) when the terminal went online, otherwise the
     * default action code decides; second GENERATE AC. Answers the CID.
     */
    public synchronized int secondGenerateAC(boolean wentOnline, boolean approved, String tacDefault)
            throws RemoteException {
        if (card == null || card != (rf ? service.cardInField() : service.insertedCard())) {
            return -ERROR_NO_CARD;
        }
        if (wentOnline && !approved && tlv.containsKey("91")) {
            setBit("95", 4, 0x40);
        }
        boolean accept = wentOnline ? approved : !matches(tacDefault);
        return generateAC(accept ? CID_TC : CID_AAC);
    }

    private int generateAC(int requested) {
        StringBuilder data = new StringBuilder();
        for (String tag : CDOL.split(",")) {
            data.append(tlv.getOrDefault(tag, ""));
        }
        String answer = card.generateAC(requested, data.toString());
        for (int i = 0; i < answer.length(); ) {
            int tagLen = (Integer.parseInt(answer.substring(i, i + 2), 16) & 0x1f) == 0x1f ? 4 : 2;
            String tag = answer.substring(i, i + tagLen);
            int len = Integer.parseInt(answer.substring(i + tagLen, i + tagLen + 2), 16) * 2;
            tlv.put(tag, answer.substring(i + tagLen + 2, i + tagLen + 2 + len));
            i += tagLen + 2 + len;
        }
        return Integer.parseInt(tlv.get("9F27"), 16) & 0xC0;
    }

    private boolean matches(String actionCode) {
        String tvr = tlv.get("95");
        for (int i = 0; actionCode != null && i + 2 <= Math.min(tvr.length(), actionCode.length()); i += 2) {
            if ((Integer.parseInt(tvr.substring(i, i + 2), 16) & Integer.parseInt(actionCode.substring(i, i + 2), 16)) != 0) {
                return true;
            }
        }
        return false;
    }

    private void setBit(String tag, int index, int bits) {
        String value = tlv.get(tag);
        int b = Integer.parseInt(value.substring(2 * index, 2 * index + 2), 16) | bits;
        tlv.put(tag, value.substring(0, 2 * index) + String.format(Locale.ROOT, "%02X", b) + value.substring(2 * index + 2));
    }
}
