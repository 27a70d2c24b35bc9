package device.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the smart POS terminals' thermal print mechanism and its paper roll (a device, not
 * served). The printing SDK stand-ins drive it; it keeps what it printed, in order, so a run can
 * read the paper back, and it can be left without paper.
 */
public final class ThermalPrinter {

    private static final List<String> PAPER = new ArrayList<>();
    private static boolean paperOut;

    private ThermalPrinter() {
    }

    public static synchronized boolean hasPaper() {
        return !paperOut;
    }

    public static synchronized void setPaperOut(boolean out) {
        paperOut = out;
    }

    /**
     * What was printed: "text:...", "image:WxH", "qrcode:...", "barcode:...", "feed:N", "cut".
     */
    public static synchronized List<String> paper() {
        return new ArrayList<>(PAPER);
    }

    public static synchronized void tearOff() {
        PAPER.clear();
    }

    /**
     * Prints a job's commands in order and empties it; without paper, prints none and answers false.
     */
    public static synchronized boolean print(List<Runnable> job) {
        if (paperOut) {
            job.clear();
            return false;
        }
        for (Runnable command : job) {
            command.run();
        }
        job.clear();
        return true;
    }

    public static boolean print(Runnable command) {
        return print(new ArrayList<>(List.of(command)));
    }

    public static void text(String text) {
        put("text:" + text);
    }

    public static void image(Bitmap bitmap) {
        put("image:" + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public static void qrCode(String data) {
        put("qrcode:" + data);
    }

    public static void barcode(String data) {
        put("barcode:" + data);
    }

    public static void feed(int lines) {
        put("feed:" + lines);
    }

    public static void cut() {
        put("cut");
    }

    private static synchronized void put(String entry) {
        PAPER.add(entry);
    }
}
