package br.com.gertec.ppcomp;

import android.content.Context;

/**
 * Part of the stand-in for Gertec's PPComp library (not in the real library): a card, and its
 * holder, at the terminal's pinpad. A caller builds one and presents it with {@link #presentTo}:
 * a magnetic card is swiped once (the next PP_GetCard or PP_CheckEvent reads it); a chip card
 * stays inserted until its holder takes it out when the pinpad asks (PP_RemoveCard).
 * <pre>
 * SimulatedCard.chip("5167000000000008", "2812").holder("ANA SOUZA").pin("1234").presentTo(ctx);
 * </pre>
 */
public final class SimulatedCard {

    final boolean chip;
    final String pan;
    /** YYMM. */
    final String expiry;
    String name = "";
    final String serviceCode;
    String panSequence = "00";
    /** AID (hex) and label of each of the chip's applications. */
    final String[][] applications;
    String pinKeys;
    /** The chip's application transaction counter. */
    int atc;

    private SimulatedCard(boolean chip, String pan, String expiry) {
        if (!pan.matches("\\d{13,19}") || !expiry.matches("\\d\\d(0[1-9]|1[0-2])")) {
            throw new IllegalArgumentException("PAN of 13-19 digits and expiry YYMM");
        }
        this.chip = chip;
        this.pan = pan;
        this.expiry = expiry;
        this.serviceCode = chip ? "201" : "101";
        this.applications = pan.startsWith("4")
                ? new String[][]{{"A0000000031010", "VISA CREDITO"}, {"A0000000032010", "VISA ELECTRON"}}
                : new String[][]{{"A0000000041010", "MASTERCARD"}, {"A0000000043060", "MAESTRO"}};
    }

    /** A magnetic stripe card; its tracks are made from PAN, holder, expiry and service code. */
    public static SimulatedCard magnetic(String pan, String expiryYYMM) {
        return new SimulatedCard(false, pan, expiryYYMM);
    }

    /**
     * An EMV chip card (contact), service code 201, holding the credit and debit applications of
     * Visa (a PAN starting with 4) or of Mastercard.
     */
    public static SimulatedCard chip(String pan, String expiryYYMM) {
        return new SimulatedCard(true, pan, expiryYYMM);
    }

    public SimulatedCard holder(String name) {
        this.name = name;
        return this;
    }

    /**
     * The keys the holder presses on the terminal's PIN keypad when asked: digits, then confirm.
     * An 'X' presses cancel instead. Without a PIN the holder presses nothing (the caller presses
     * the keypad's buttons) and a chip card asks for a signature instead of a PIN.
     */
    public SimulatedCard pin(String keys) {
        this.pinKeys = keys;
        return this;
    }

    /** Swipes (magnetic) or inserts (chip) this card at the pinpad of the app's terminal. */
    public void presentTo(Context context) {
        PPComp.Device device = PPComp.device(context);
        synchronized (device) {
            if (chip) {
                device.inserted = this;
            } else {
                device.swiped = this;
            }
            device.notifyAll();
        }
    }

    /** YYMMDD, the month's last day. */
    String expiryDate() {
        int ym = Integer.parseInt(expiry);
        return expiry + java.time.YearMonth.of(2000 + ym / 100, ym % 100).atEndOfMonth().getDayOfMonth();
    }

    String track1() {
        return "B" + pan + "^" + name + "^" + expiry + serviceCode + "00000000";
    }

    String track2() {
        return pan + "=" + expiry + serviceCode + "0000000000";
    }
}
