/*
 * Drives a USB serial pinpad: it finds a matching device, asks the user for USB permission, opens
 * its first port, and then exchanges command bytes and response bytes with it. connect must run
 * first. It waits for the permission broadcast through a latch that mUsbReceiver releases, and it
 * leaves portUSB and connection open for write, read and Disconnect. Incoming bytes collect in
 * buff_read_full. read hands them out through setDataReceived and keeps any surplus for the next
 * call, and both write and connect discard what is left. Cancellation and the per-read timeout
 * come from the shared CDTEFMobile object.
 */
package com.belrelia.dtefmobile.pinpad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.CdcAcmSerialDriver;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.Cp21xxSerialDriver;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.ProbeTable;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.UsbSerialDriver;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.UsbSerialPort;
import com.belrelia.dtefmobile.pinpad.usbserial.driver.UsbSerialProber;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PinpadUsbService {
    /**
     * One shared instance per process, created lazily by getInstance.
     */
    private static PinpadUsbService INSTANCE;
    private final static Logger LOGGER = Log.getLogger(PinpadUsbService.class);

    private CDTEFMobile oDTEFMobile;
    private Context oContext;
    private String sPinpadCommand;

    /**
     * The context is captured once here and reused for the system service lookups and the receiver
     * registration.
     */
    private PinpadUsbService(CDTEFMobile oMobile) {
        oDTEFMobile = oMobile;
        oContext = oDTEFMobile.getContext();

        android.util.Log.d( "CTEFMobilePinpad", "DTEFMobile=[" + oDTEFMobile + "]");
        android.util.Log.d( "CTEFMobilePinpad", "oDTEFMobile.getContext()=[" + oDTEFMobile.getContext() + "]");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The argument is used
     * only on the first call, and later calls return the existing instance whatever they pass.
     */
    public static synchronized PinpadUsbService getInstance(CDTEFMobile oMobile) {
        if (INSTANCE == null) {
            INSTANCE = new PinpadUsbService(oMobile);
        }

        return INSTANCE;
    }

    private void logDebugPP(final String method, byte[] buffer, int iTotalRet) {
        String dump = new String(Arrays.copyOfRange(buffer, 0, iTotalRet -1));
        LOGGER.info(String.format("%s [%s]", method, dump));
    }

    /**
     * Sends the same formatted line to both the logger and standard output.
     */
    private void logDebugPP(final String method, String sMessage) {
        LOGGER.info(String.format("%s [%s]", method, sMessage));
        System.out.println(String.format("%s [%s]", method, sMessage));
    }

    /**
     * Starts from the prober's default table and adds ten number pairs, each mapped to the driver
     * class used when an attached device matches it. All but the pair at the Cp21xx line use the
     * CDC ACM driver.
     */
    private ProbeTable getPinpadProbeTable(){
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();
        customTable.addProduct(1947, 40, CdcAcmSerialDriver.class);
        customTable.addProduct(1947, 109, CdcAcmSerialDriver.class);
        customTable.addProduct(1947, 129, CdcAcmSerialDriver.class);
        customTable.addProduct(1947, 110, CdcAcmSerialDriver.class);
        customTable.addProduct(1947, 41, CdcAcmSerialDriver.class);
        customTable.addProduct(1947, 136, CdcAcmSerialDriver.class);
        customTable.addProduct(2816, 132, CdcAcmSerialDriver.class);
        customTable.addProduct(5971, 51458, CdcAcmSerialDriver.class); 

        /* Utilizar driver CP21xx para este pinpad */
        customTable.addProduct(4660, 257, Cp21xxSerialDriver.class); 
        customTable.addProduct(4554, 537, CdcAcmSerialDriver.class);

        return customTable;
    }

    /**
     * Set by connect and kept for the lifetime of the connection. haveUsbPinpadPlugged uses its
     * own local lookup instead.
     */
    UsbManager manager = null;
    private UsbSerialPort portUSB = null;
    private UsbDeviceConnection connection = null;
    private UsbSerialDriver driver = null;
    private static final String ACTION_USB_PERMISSION = "com.belrelia.dtefmobile.USB_PERMISSION";
    /**
     * Tracks whether mUsbReceiver is registered. Android throws if an unregistered receiver is
     * unregistered, so every unregister call is guarded by this flag.
     */
    private boolean bReceiverInitialized = false;

    /**
     * Returns 0 when the port is open, 1 when no device matches the probe table, 2 when the device
     * cannot be opened (including a denied permission), and -2 when no UsbManager is available. It
     * must not be called on the main thread: the permission broadcast is delivered there, and the
     * latch wait below would never end.
     */
    public int connect(String sPPComAddress)
    {
        // Releases any earlier port so that a reconnect does not leak the previous connection.
        Disconnect();

        // Drops bytes left over from the previous session so that the first read after connecting
        // returns only new data.
        Arrays.fill(buff_read_full,(byte)0);
        itotalRead = 0;

        // broadcast usb
        if (bReceiverInitialized) {
            // Removes a receiver left registered by an earlier permission request that Disconnect
            // did not clear.
            oContext.unregisterReceiver(mUsbReceiver);
            bReceiverInitialized = false;
        }

        logDebugPP("[connect]", "Versao 09/06/2023 - v1");

        ProbeTable customTable = getPinpadProbeTable();

        UsbSerialProber prober = new UsbSerialProber(customTable);
        manager = (UsbManager) oContext.getSystemService(Context.USB_SERVICE);

        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(manager);
        if (availableDrivers.isEmpty())
        {
            android.util.Log.e( "[connectPPUSB]", "Sem dispositivos reconhecidos USB");
            return 1;
        }

        // Open a connection to the first available driver.
        driver = availableDrivers.get(0);
        if (manager != null)
        {
            if (!manager.hasPermission(driver.getDevice()))
            {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(oContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                oContext.registerReceiver(mUsbReceiver, filter);
                bReceiverInitialized = true;
                oDTEFMobile.setContext(oContext);

                // A fresh latch is created before the request, so the countDown from this answer
                // releases this wait and not an older one.
                latch = new CountDownLatch(1);
                manager.requestPermission(driver.getDevice(), mPermissionIntent);

                try {
                    // Blocks with no timeout until mUsbReceiver counts down, which happens on both
                    // grant and denial.
                    this.latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // When permission was denied, openDevice yields null and the method returns 2.
            this.connection = manager.openDevice(driver.getDevice());
            if (connection == null) {
                android.util.Log.e( "[connectPPUSB]", "Falha com manager.requestPermission");
                return 2;
            }

            logDebugPP("[connect]", "Passo (1)");

            // Only the first port of the driver is opened.
            portUSB = driver.getPorts().get(0);
            try
            {
                portUSB.open(connection);
                // The serial parameters are fixed at (4800, 8, 1, 0) for every supported device.
                portUSB.setParameters(4800, 8, 1, 0);

                logDebugPP("[connect]", "OK");

                // CONECTOU COM SUCESSO
                return 0;
            }
            catch (IOException e)
            {
                android.util.Log.e("USB","Error on open USB: " + e.getMessage() );
            }

            logDebugPP("[connect]", "ERRO: open fail!!! - ret = 2");
            return 2; // NÃO CONECTOU COM USB - FALHA AO ABRIR A PORTA
        }

        logDebugPP("[connect]", "ERRO: manager == null!!!");
        return -2;
    }

    /**
     * Runs the same probe as connect but opens nothing and needs no permission, so it only reports
     * whether a supported device is attached.
     */
    public boolean haveUsbPinpadPlugged()
    {
        ProbeTable customTable = getPinpadProbeTable();
        UsbSerialProber prober = new UsbSerialProber(customTable);

        UsbManager manager = (UsbManager) oContext.getSystemService(Context.USB_SERVICE);

        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(manager);

        if (availableDrivers.isEmpty())
            return false; // Sem dispositivos reconhecidos USB

        return true; // Dispositivo USB está presente
    }

    /**
     * Closes the port before the underlying device connection. When portUSB is already null it
     * closes nothing and leaves the receiver registration unchanged.
     */
    public void Disconnect()
    {
        if (portUSB != null) {
            try {

                portUSB.close();
                portUSB = null;

                connection.close();
                connection = null;

                // broadcast usb
                if (bReceiverInitialized) {
                    oContext.unregisterReceiver(mUsbReceiver);
                    bReceiverInitialized = false;
                }

                oDTEFMobile.setContext(oContext);

                logDebugPP("[disconnectUSB]", "close OK");

            } catch (Exception e) {
                android.util.Log.e("[disconnectUSB]", "Error on close: " + e.getMessage());
                logDebugPP("[disconnectUSB]", "ERRO: exception = " + e.getMessage());
            }
        }
        else {
            android.util.Log.d( "[disconnectUSB]", "USB já desconectado");
            logDebugPP("[disconnectUSB]", "ERRO: USB já desconectado");
        }
    }

    /**
     * Accumulates bytes from successive port reads. itotalRead counts the valid bytes at the
     * front, and write, connect and setDataReceived reset or shift it.
     */
    private byte[] buff_read_full = new byte[4096];
    private int itotalRead = 0;

    /**
     * Returns the number of bytes copied into buff_resp. It returns -2 without a port, -1000 for a
     * closed port, and -3 when the operation is cancelled. Bytes kept from an earlier call are
     * returned at once, without touching the port.
     */
    public int read(byte[] buff_resp, int timeout) throws InterruptedException
    {
        logDebugPP("[PinpadUsbService-read]", "timeout: " + timeout);

        if (portUSB == null) {
            android.util.Log.e( "[readPPUSB]", "portUSB == null!!!");

            logDebugPP("[PinpadUsbService-read]", "ERRO: portUSB == null");
            return -2;
        }

        if (portUSB.isOpen() == false){
            android.util.Log.e( "[readPPUSB]", "portUSB == null!!!");
            logDebugPP("[PinpadUsbService-read]", "ERRO: isOpen = false");
            return -1000;
        }

        logDebugPP("[PinpadUsbService-read]", "buff_resp.length=[" + buff_resp.length + "] itotalRead=[" + itotalRead + "]");
        // Primeiro verifica se tem dados reservados
        int iTotalRet = setDataReceived(buff_resp);
        if (iTotalRet > 0){
            logDebugPP("[PinpadUsbService-read]", "OK (returned)");
            return iTotalRet;
        }

        byte[] buffer = null;
        int iRead = 0;

        // Timeout parcial de cada leitura conforme o comando em andamento no pinpad
        int timeout_parcial = 1000;

        // The per-read wait depends on the command being run. For example, "TLR" gives 350 ms, the
        // five listed commands give 2000 ms, and any other command gives 1000 ms.
        if (oDTEFMobile.getPinpadCommand().equalsIgnoreCase("TLR"))
            timeout_parcial = 350;
        else if (oDTEFMobile.getPinpadCommand().equalsIgnoreCase("GCR") || oDTEFMobile.getPinpadCommand().equalsIgnoreCase("GOC") ||
                oDTEFMobile.getPinpadCommand().equalsIgnoreCase("FNC") || oDTEFMobile.getPinpadCommand().equalsIgnoreCase("RMC") ||
                oDTEFMobile.getPinpadCommand().equalsIgnoreCase("GPN"))
            timeout_parcial = 2000;

        logDebugPP("[PinpadUsbService-read]", "timeout_parcial = " + timeout_parcial);

        try
        {
            buffer = new byte[4096];
            int timeOutInterno = 0;

            oDTEFMobile.Sleep(50);
            do {
                // Permite cancelar a operação durante a leitura, caso o cancelamento seja solicitado
                oDTEFMobile.Sleep(50);
                if (oDTEFMobile.operacaoCancelada()==1){
                    oDTEFMobile.setaOperacaoCancelada(false);
                    System.out.println("[readPPUSB] operacaoCancelada=OK");

                    logDebugPP("[PinpadUsbService-read]", "ERRO: Operacao Cancelada pela AC");
                    return -3;
                }

                // The loop continues only while each read returns data, so the first empty read
                // ends it. For example, reads returning 100, then 20, then 0 bytes leave
                // itotalRead at 120 and exit after the third read.
                iRead = portUSB.read(buffer, timeout_parcial);

                if (iRead > 0) {
                    int iLivre = buff_read_full.length - itotalRead;
                    // When the stored bytes would exceed 4096, only the free space is filled and
                    // the rest is dropped. For example, with 4000 bytes stored and 500 read, 96
                    // are kept and 404 are discarded.
                    if (iRead > iLivre) {
                        System.arraycopy(buffer, 0, buff_read_full, itotalRead, iLivre);
                        itotalRead += iLivre;

                        logDebugPP("[PinpadUsbService-read]", "ERRO: buffer de leitura cheio, descartados " + (iRead - iLivre) + " bytes");
                        break;
                    }

                    System.arraycopy(buffer, 0, buff_read_full, itotalRead, iRead);
                    itotalRead += iRead;

                    System.out.println("[readPPUSB] iRead = " + iRead + " - TotalRead = " + itotalRead);
                }
                else
                    timeOutInterno += timeout_parcial;

            } while (iRead > 0 && timeOutInterno < timeout);

            iTotalRet = setDataReceived(buff_resp);
            logDebugPP("[PinpadUsbService-read]", "iTotalRet = " + iTotalRet);

            System.out.println("[readPPUSB] iTotalRet = " + iTotalRet);

        } catch (Exception e) {
            System.out.println("[readPPUSB] Erro ao ler dados vindos do pinpad, " + e.getMessage());
            logDebugPP("[PinpadUsbService-read]", "ERRO: exception = " + e.getMessage());

            // Talvez já tenha conseguido capturar dados em alguma tentativa
            iTotalRet = setDataReceived(buff_resp);
        }

        return iTotalRet;
    }

    /**
     * Copies up to buff_resp.length accumulated bytes and returns the count, or 0 when nothing is
     * stored. For example, with 300 bytes stored and a 256-byte target, it returns 256, moves the
     * remaining 44 to the front and sets itotalRead to 44. The next read then returns those 44
     * bytes directly.
     */
    private int setDataReceived(byte[] buff_resp)
    {
        int iTotalRet = 0;

        // Entrega os dados acumulados; o excedente fica reservado para a próxima leitura
        if (itotalRead > 0)
        {
            if (itotalRead > buff_resp.length){

                // A temporary of 4096 bytes always fits the remainder, because itotalRead never
                // exceeds the size of buff_read_full.
                byte[] buff_aux = new byte[4096];

                System.arraycopy(buff_read_full, 0, buff_resp, 0, buff_resp.length);
                iTotalRet = buff_resp.length;

                System.arraycopy(buff_read_full, iTotalRet, buff_aux, 0, itotalRead - iTotalRet);
                Arrays.fill(buff_read_full,(byte)0);

                System.arraycopy(buff_aux, 0, buff_read_full, 0, itotalRead - iTotalRet);
                itotalRead -= iTotalRet;

            } else {
                System.arraycopy(buff_read_full, 0, buff_resp, 0, itotalRead);
                iTotalRet = itotalRead;

                Arrays.fill(buff_read_full,(byte)0);
                itotalRead = 0;
            }
        }

        logDebugPP("[PinpadUsbService-setDataReceived]", "iTotalRet = " + iTotalRet);
        return iTotalRet;
    }

    /**
     * Returns 0 on success, -2 without a port, -1000 for a closed port, and -1 after three failed
     * attempts. Unread response bytes are discarded first, so a later read sees only the answer to
     * this command.
     */
    public int write(byte[] buff_cmd, int tam_cmd) throws InterruptedException
    {
        System.out.println("[writePPUSB] tam_cmd=" + tam_cmd);

        // Limpa os dados capturados antes de enviar um novo comando
        Arrays.fill(buff_read_full,(byte)0);
        itotalRead = 0;

        if (portUSB == null) {
            android.util.Log.e( "[writePPUSB]", "portUSB == null!!!");
            logDebugPP("[PinpadUsbService-write]", "ERRO: portUSB == null!!!");
            return -2;
        }

        if (portUSB.isOpen() == false){
            android.util.Log.e( "[readPPUSB]", "portUSB == null!!!");
            logDebugPP("[PinpadUsbService-write]", "ERRO: isOpen = false");
            return -1000;
        }

        // Faz até 3 tentativas de escrever no drive USB
        int iTentativasEnvio = 0;
        // Each failure waits 250 ms before retrying, so three failures cost about 750 ms before -1
        // is returned.
        while(true) {
            try {
                portUSB.write(buff_cmd, 0);

                System.out.println("[writePPUSB] OK");
                logDebugPP("[PinpadUsbService-write]", "OK");

                break;
            }
            catch (Exception e)
            {
                System.out.println("[writePPUSB] Erro ao enviar dados para o pinpad, " + e.getMessage());
                logDebugPP("[PinpadUsbService-write]", "ERRO(1): " + e.getMessage());

                oDTEFMobile.Sleep( 250);

                ++iTentativasEnvio;
                if (iTentativasEnvio >= 3)
                    return -1;
            }
        }

        return 0;
    }

    /**
     * Renewed by each permission request in connect, so every request waits for its own answer.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Registered only while connect waits for a permission answer. It reacts only to this
     * package's permission action.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {

                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The latch is released before the grant flag is checked, so connect resumes
                    // either way and learns the outcome from openDevice.
                    latch.countDown();

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {
                            android.util.Log.d("USB", "permission for:" + device);
                        }
                    } else {
                        android.util.Log.d("USB", "permission denied for device: " + device);
                    }
                }
            }
        }
    };
}
