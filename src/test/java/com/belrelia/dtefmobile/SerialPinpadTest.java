/*
 * Tests the pinpad link in two ways. PinpadUsbService runs against a shadowed USB bus, and a full
 * debit sale runs through MobileSDK over USB and over Bluetooth. plug places a fake device on the
 * bus. opened polls the service's static instance by reflection until its port is open and then
 * returns the shadow connection. pinpad runs a thread that reads SYN…ETB frames from the host,
 * checks their CRC, sends ACK and a reply, and stops at CLO. Each service is built around a
 * CDTEFMobile whose Sleep calls are recorded.
 */
package com.belrelia.dtefmobile;

import static com.belrelia.dtefmobile.CDTEFMobileSerialPinpad.ACK;
import static com.belrelia.dtefmobile.CDTEFMobileSerialPinpad.ETB;
import static com.belrelia.dtefmobile.CDTEFMobileSerialPinpad.SYN;
import static com.belrelia.dtefmobile.CDTEFMobileSerialPinpad.crc16;
import static com.belrelia.dtefmobile.CDTEFMobileSerialPinpad.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.pinpad.PinpadUsbService;
import com.belrelia.dtefmobile.sdk.DebitTransactionBuilder;
import com.belrelia.dtefmobile.sdk.MobileSDK;
import com.belrelia.dtefmobile.sdk.TestUICallback;
import com.belrelia.dtefmobile.sdk.TransactionResult;
import com.belrelia.mobile.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SerialPinpadTest {

    /**
     * The fake pinpad reports this PAN in its GCR reply, and debitSale expects it back masked as
     * 411111******1111.
     */
    private static final String PAN = "4111111111111111";
    /**
     * The threads that call Sleep write to this list while the test thread reads it, which is why
     * a copy-on-write list is used.
     */
    private final List<Integer> sleeps = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UsbManager usbManager;
    private CDTEFMobile mobile;

    @Before
    public void setUp() {
        Log.init();
        // Clears the static instance so that getInstance builds a fresh service for this test
        // rather than reusing the previous test's one, along with its connection.
        ReflectionHelpers.setStaticField(PinpadUsbService.class, "INSTANCE", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usbManager = activity.getSystemService(UsbManager.class);
    }

    private PinpadUsbService service() {
        // Records each requested delay and then really sleeps. writeTriesThreeTimesThenFails
        // checks the recorded values.
        mobile = new CDTEFMobile() {
            @Override
            public void Sleep(int ms) {
                sleeps.add(ms);
                super.Sleep(ms);
            }
        };
        mobile.setContext(activity.getApplicationContext());
        // setUp cleared the instance, so this call creates the service around this mobile. Later
        // getInstance calls, such as the one with null after the USB sale, return that same
        // service.
        return PinpadUsbService.getInstance(mobile);
    }

    /** A pinpad on the bus; with bulk endpoints unless told otherwise. */
    private void plug(int vendor, int product, boolean bulk) {
        // A single CDC data interface. When bulk is false it has no endpoints at all, which is the
        // case where connect returns 2.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(!bulk ? new Parcelable[0] : new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
        config.setInterfaces(new Parcelable[]{data});
        // The device path ends in product % 10, so product 109 maps to 001/009 and product 40 to
        // 001/000. The tests look devices up by these paths. The final true grants permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/00" + product % 10, vendor, product,
                0, 0, 0, "", "pinpad", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "1";
                    }
                }), true);
    }

    /** The connection PinpadUsbService opened, once its port is open. */
    private static UsbDeviceConnection opened() throws InterruptedException {
        // The port may be opened by another thread, such as the sale, after this call starts. So
        // the fields are polled every 10 ms for at most 3000 tries, about 30 s, before giving up.
        for (int i = 0; i < 3000; i++) {
            Object usb = ReflectionHelpers.getStaticField(PinpadUsbService.class, "INSTANCE");
            Object port = usb == null ? null : ReflectionHelpers.getField(usb, "portUSB");
            if (port != null && ReflectionHelpers.<Boolean>callInstanceMethod(port, "isOpen")) {
                // This is the connection the service opened. Its shadow gives the test what the
                // service sent and lets it queue bytes for the service to read.
                return ReflectionHelpers.getField(usb, "connection");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not connected");
    }

    /**
     * read returns a byte count or a negative code. A negative code is turned into its digits, so
     * a cancel compares as "-3" next to normal text.
     */
    private static String read(PinpadUsbService usb, int size) throws InterruptedException {
        byte[] buffer = new byte[size];
        int n = usb.read(buffer, 1000);
        return n < 0 ? String.valueOf(n) : new String(buffer, 0, n);
    }

    @Test
    public void pluggedAndConnect() {
        PinpadUsbService usb = service();
        // With nothing on the bus, connect returns 1.
        assertEquals(1, usb.connect(""));
        plug(0x1234, 0x5678, true);
        // Vendor 0x1234 with product 0x5678 is not taken as a pinpad. Later, 4660 (also 0x1234)
        // with product 257 is taken as one, so recognition depends on the product as well as the
        // vendor.
        assertFalse(usb.haveUsbPinpadPlugged());
        plug(1947, 109, false);
        assertTrue(usb.haveUsbPinpadPlugged());
        // This device is recognised, but it lacks bulk endpoints, so connect answers 2.
        assertEquals(2, usb.connect(""));
        shadowOf(usbManager).removeUsbDevice(usbManager.getDeviceList().get("/dev/bus/usb/001/009"));
        plug(4660, 257, true);
        assertEquals(0, usb.connect(""));
    }

    @Test
    public void connectWaitsForTheUserToGrantPermissionAgainAfterReplug() throws Exception {
        PinpadUsbService usb = service();
        for (int i = 0; i < 2; i++) {
            plug(1947, 40, true);
            UsbDevice device = usbManager.getDeviceList().get("/dev/bus/usb/001/000");
            shadowOf(usbManager).revokePermission(device, activity.getPackageName());
            FutureTask<Integer> connected = new FutureTask<>(() -> usb.connect(""));
            new Thread(connected).start();
            // The user answers the permission dialog a while later.
            Thread.sleep(500);
            // After 500 ms without an answer, connect must still be waiting.
            assertFalse(connected.isDone());
            // Permission is granted in the shadow before the broadcast so that opening the device
            // succeeds once connect wakes.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
            activity.sendBroadcast(new Intent("com.belrelia.dtefmobile.USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            // Runs the main looper so the receiver registered for the permission broadcast
            // actually gets the intent.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, (int) connected.get(5, TimeUnit.SECONDS));
            // Unplugging here makes the next pass a real replug.
            shadowOf(usbManager).removeUsbDevice(device);
        }
    }

    @Test
    public void writeAndReadKeepWhatDoesNotFitAndCancel() throws Exception {
        plug(1947, 40, true);
        PinpadUsbService usb = service();
        assertEquals(0, usb.connect(""));
        UsbDeviceConnection connection = opened();
        assertEquals(0, usb.write("OPN000".getBytes(), 6));
        byte[] sent = new byte[6];
        // Takes the six bytes the service wrote to the shadow connection.
        shadowOf(connection).readOutgoingData(sent);
        assertEquals("OPN000", new String(sent));

        shadowOf(connection).writeIncomingData("ABCDEF".getBytes());
        // Six bytes arrive but only four fit. The remaining "EF" is kept and returned by the next
        // read.
        assertEquals("ABCD", read(usb, 4));
        assertEquals("EF", read(usb, 4));
        // A write drops what an earlier read kept.
        shadowOf(connection).writeIncomingData("GH".getBytes());
        assertEquals("G", read(usb, 1));
        // This write drops the kept "H", so the next read finds nothing and returns 0 bytes.
        usb.write("X".getBytes(), 1);
        assertEquals("", read(usb, 1));

        // With the operation flagged as cancelled, read returns -3. After Disconnect it returns
        // -2.
        mobile.setaOperacaoCancelada(true);
        assertEquals("-3", read(usb, 4));
        usb.Disconnect();
        assertEquals("-2", read(usb, 4));
    }

    @Test
    public void writeTriesThreeTimesThenFails() throws Exception {
        plug(1947, 40, true);
        PinpadUsbService usb = service();
        usb.connect("");
        InputStream pinpad = shadowOf(opened()).getOutgoingDataStream();
        // The pinpad reads one byte and goes away: later writes find no reader.
        Thread gone = new Thread(() -> {
            try {
                pinpad.read();
            } catch (Exception ignored) {
            }
        });
        gone.start();
        usb.write(new byte[]{ACK}, 1);
        // Joining makes sure the reader has gone before the write that must fail.
        gone.join();
        // Drops any sleeps recorded during connect and the first write, so that only the retry
        // delays are counted.
        sleeps.clear();
        assertEquals(-1, usb.write(new byte[]{ACK}, 1));
        // The write makes three attempts with a 250 ms Sleep after each, then returns -1.
        assertEquals(Arrays.asList(250, 250, 250), sleeps);
    }

    /** A pinpad playing its side: ACK and an answer to each well-framed command, until CLO. */
    private static Thread pinpad(InputStream host, Consumer<byte[]> toHost, List<String> commands) {
        // A fixed-width GCR reply built from padded fields. It carries PAN in a 19-character
        // field, the label "DEBITO", a holder name and the expiry 301231.
        String gcr = "00" + "0" + "02" + "0000" + "00" + " ".repeat(76) + "00" + " ".repeat(37) + "000" + " ".repeat(104)
                + "16" + String.format("%-19s%-2s%-16s%-3s%-26s", PAN, "00", "DEBITO", "201", "FULANO") + "301231";
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                // The loop ends after 60 s, or earlier at CLO.
                for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
                    // Polling available() instead of blocking on read keeps the 60 s limit in
                    // force even when the host sends nothing.
                    if (host.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int b = host.read();
                    // Bytes that arrive before a SYN, such as stray ACKs, are dropped, so every
                    // frame starts at SYN.
                    if (frame.size() > 0 || b == SYN) {
                        frame.write(b);
                    }
                    byte[] f = frame.toByteArray();
                    // A frame is complete when the third byte from the end is ETB, leaving two CRC
                    // bytes after it. Fewer than four bytes cannot hold SYN, a command byte, ETB
                    // and the CRC.
                    if (f.length < 4 || f[f.length - 3] != ETB) {
                        continue;
                    }
                    frame.reset();
                    String cmd = new String(f, 1, 3);
                    // The CRC is computed from the byte after SYN and compared with the last two
                    // bytes read big-endian, high byte first. A mismatch throws and is recorded
                    // below.
                    assertEquals(crc16(f, 1, f.length - 3), ((f[f.length - 2] & 0xFF) << 8) | (f[f.length - 1] & 0xFF));
                    commands.add(cmd);
                    // GCR gets card data and GPN gets a fixed 36-character answer. Every other
                    // command gets empty data.
                    String out = cmd.equals("GCR") ? gcr : cmd.equals("GPN") ? "0123456789ABCDEF" + "FFFF9876543210E00001" : "";
                    toHost.accept(new byte[]{ACK});
                    // Each reply is the command, status "000", a three-digit data length and the
                    // data. For CLO this gives "CLO000000" before frame wraps it.
                    toHost.accept(frame(cmd + "000" + String.format("%03d", out.length()) + out));
                    if (cmd.equals("CLO")) {
                        return;
                    }
                }
            } catch (Throwable e) {
                // Exceptions and failed assertions are added to commands. This makes the test's
                // comparison of the command list fail visibly instead of the error being lost
                // inside this thread.
                commands.add(e.toString());
            }
        });
        thread.start();
        return thread;
    }

    private TransactionResult sale() throws InterruptedException {
        // Runs a debit of "1500" and hands the callback's result back through a queue. poll waits
        // up to 90 s and yields null if no result arrives in that time.
        MobileSDK sdk = MobileSDK.init(activity, new TestUICallback());
        BlockingQueue<TransactionResult> result = new LinkedBlockingQueue<>();
        sdk.executeTransaction(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "1500").build(),
                (success, r) -> result.add(r));
        return result.poll(90, TimeUnit.SECONDS);
    }

    private TransactionResult debitSale() throws InterruptedException {
        TransactionResult r = sale();
        // The SDK's error message serves as the failure text if the result code is not 0.
        assertEquals(r.getParameter(ParameterType.MENSAGEM_ERRO), 0, r.getResultCode());
        // Only the first six and last four digits of PAN stay visible.
        assertEquals("411111******1111", r.getParameter(ParameterType.NUMERO_CARTAO));
        return r;
    }

    @Test
    public void debitSaleOverUsbThenDisconnect() throws Exception {
        plug(1947, 40, true);
        List<String> commands = new CopyOnWriteArrayList<>();
        // The connection exists only once the sale has opened the port, so this thread waits for
        // it and then attaches the fake pinpad to it.
        new Thread(() -> {
            try {
                UsbDeviceConnection c = opened();
                pinpad(shadowOf(c).getOutgoingDataStream(), shadowOf(c)::writeIncomingData, commands);
            } catch (InterruptedException ignored) {
            }
        }).start();
        debitSale();
        // The sale sends exactly these commands in this order and finishes with CLO.
        assertEquals(Arrays.asList("OPN", "GCR", "GPN", "RMC", "CLO"), commands);
        // After the sale the service is disconnected, so a write returns -2.
        assertEquals(-2, PinpadUsbService.getInstance(null).write(new byte[1], 1));
    }

    @Test
    public void debitSaleOverBluetooth() throws Exception {
        String mac = "00:11:22:33:44:55";
        CConfig config = new CConfig(activity);
        // These settings select the Bluetooth pinpad and its MAC for the sale.
        config.putString("PinPadAtivoConfig", "1");
        config.putString("PinPadMAC", mac);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
        List<String> commands = new CopyOnWriteArrayList<>();
        // The fake pinpad reads what the host writes to the shadow socket, and its replies are fed
        // into the socket's input.
        pinpad(shadowOf(socket).getOutputStreamSink(), bytes -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(bytes);
            } catch (Exception e) {
                commands.add(e.toString());
            }
        }, commands);
        debitSale();
        assertEquals(Arrays.asList("OPN", "GCR", "GPN", "RMC", "CLO"), commands);

        // The pinpad can't be reached: the sale ends with 31 and is no longer in progress.
        shadowOf(adapter).setEnabled(false);
        TransactionResult failed = sale();
        assertEquals(0x1F, failed.getResultCode());
        // After the failure, TRANSACAO_EM_ANDAMENTO reads back as empty.
        assertEquals("", failed.getParameter(ParameterType.TRANSACAO_EM_ANDAMENTO));
    }
}
