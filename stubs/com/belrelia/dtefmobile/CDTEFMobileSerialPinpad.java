/*
 * of() picks a USB or Bluetooth link, and each pinpad method then becomes one exchange through
 * comando, which frames and sends the command, waits for ACK and the answer, and returns the
 * pinpad's return code or PP_COMMERR.
 */
package com.belrelia.dtefmobile;

import android.bluetooth.BluetoothSocket;

import com.belrelia.dtefmobile.pinpad.PinpadBluetoothService;
import com.belrelia.dtefmobile.pinpad.PinpadUsbService;
import com.belrelia.dtefmobile.smartpos.PinpadProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Stand-in for the native DTEF engine's serial pinpad driver: each pinpad call is an ABECS command
 * framed as SYN, command, input length (3 digits) and input, ETB, CRC-16 (CCITT, over what follows
 * SYN up to ETB), sent over the USB link (PinpadUsbService, connected at open and disconnected at
 * close) or the Bluetooth socket the provider connected. The pinpad answers ACK, then a frame of the
 * command, its return code (3 digits), output length (3 digits) and output. A cancelled read sends
 * CAN and answers PP_CANCEL.
 */
class CDTEFMobileSerialPinpad implements PinpadProtocol {

    static final byte SYN = 0x16;
    static final byte ETB = 0x17;
    static final byte ACK = 0x06;
    static final byte CAN = 0x18;
    static final int PP_CANCEL = 13;
    static final int PP_COMMERR = 31;
    private static final int ACK_MS = 3000;
    private static final int RESPOSTA_MS = 60000;
    private static final int LEITURA_MS = 1000;

    /** The serial link: read answers a count, 0 when nothing came, -3 when cancelled, below 0 on error. */
    interface Link {
        boolean connect() throws InterruptedException;

        int write(byte[] data) throws InterruptedException;

        int read(byte[] buffer, int timeoutMillis) throws InterruptedException;

        void disconnect();
    }

    private final CDTEFMobile cdtefMobile;
    private final Link link;

    CDTEFMobileSerialPinpad(CDTEFMobile cdtefMobile, Link link) {
        this.cdtefMobile = cdtefMobile;
        this.link = link;
    }

    /** USB when a listed pinpad is plugged, else the connected Bluetooth pinpad; null with neither. */
    static PinpadProtocol of(CDTEFMobile cdtefMobile) {
        if (cdtefMobile.shouldUsePinpadUsb()) {
            return new CDTEFMobileSerialPinpad(cdtefMobile, usb(PinpadUsbService.getInstance(cdtefMobile)));
        }
        PinpadBluetoothService bluetooth = PinpadBluetoothService.get();
        BluetoothSocket socket = bluetooth != null ? bluetooth.getSocket() : null;
        return socket != null ? new CDTEFMobileSerialPinpad(cdtefMobile, bluetooth(cdtefMobile, socket)) : null;
    }

    private static Link usb(PinpadUsbService usb) {
        return new Link() {
            public boolean connect() {
                return usb.connect("") == 0;
            }

            public int write(byte[] data) throws InterruptedException {
                return usb.write(data, data.length);
            }

            public int read(byte[] buffer, int timeoutMillis) throws InterruptedException {
                return usb.read(buffer, timeoutMillis);
            }

            public void disconnect() {
                usb.Disconnect();
            }
        };
    }

    /** The socket's stream is polled so that a read stays bounded and sees a cancellation. */
    private static Link bluetooth(CDTEFMobile cdtefMobile, BluetoothSocket socket) {
        return new Link() {
            public boolean connect() {
                return true;
            }

            public int write(byte[] data) {
                try {
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                    return 0;
                } catch (IOException e) {
                    return -1;
                }
            }

            public int read(byte[] buffer, int timeoutMillis) {
                long fim = System.currentTimeMillis() + timeoutMillis;
                try {
                    InputStream in = socket.getInputStream();
                    while (in.available() == 0) {
                        // The cancel flag is cleared as soon as it is seen, so only the current
                        // read answers -3.
                        if (cdtefMobile.operacaoCancelada() == 1) {
                            cdtefMobile.setaOperacaoCancelada(false);
                            return -3;
                        }
                        if (System.currentTimeMillis() >= fim) {
                            return 0;
                        }
                        cdtefMobile.Sleep(20);
                    }
                    return in.read(buffer, 0, Math.min(buffer.length, in.available()));
                } catch (IOException e) {
                    return -1;
                }
            }

            public void disconnect() {
            }
        };
    }

    static byte[] frame(String payload) {
        byte[] dados = payload.getBytes();
        byte[] quadro = new byte[dados.length + 4];
        quadro[0] = SYN;
        System.arraycopy(dados, 0, quadro, 1, dados.length);
        quadro[dados.length + 1] = ETB;
        // The CRC covers the payload and ETB, high byte first: for payload "OPN000" the frame is
        // 10 bytes, with the CRC taken over the 7 bytes from index 1 up to ETB.
        int crc = crc16(quadro, 1, dados.length + 1);
        quadro[dados.length + 2] = (byte) (crc >> 8);
        quadro[dados.length + 3] = (byte) crc;
        return quadro;
    }

    static int crc16(byte[] dados, int inicio, int tamanho) {
        int crc = 0;
        for (int i = inicio; i < inicio + tamanho; i++) {
            crc ^= (dados[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Sends the command and waits for its answer; the answer's output goes to saida. */
    private int comando(String cmd, String entrada, byte[] saida) {
        cdtefMobile.setPinpadCommand(cmd);
        try {
            if (link.write(frame(cmd + String.format(Locale.ROOT, "%03d", entrada.length()) + entrada)) != 0) {
                return PP_COMMERR;
            }
            // The ACK is read alone; an answer arriving with it waits in the link for the next read.
            byte[] ack = new byte[1];
            int lido = le(ack, ACK_MS);
            if (lido != 1 || ack[0] != ACK) {
                return lido == -3 ? cancela() : PP_COMMERR;
            }
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            long fim = System.currentTimeMillis() + RESPOSTA_MS;
            int etb;
            // Reads until ETB and both CRC bytes after it have arrived; all reads share the one
            // RESPOSTA_MS deadline, and a timeout (0) or a link error gives PP_COMMERR.
            while ((etb = indexOf(resposta.toByteArray(), ETB)) < 0 || resposta.size() < etb + 3) {
                lido = le(buffer, (int) Math.max(0, fim - System.currentTimeMillis()));
                if (lido <= 0) {
                    return lido == -3 ? cancela() : PP_COMMERR;
                }
                resposta.write(buffer, 0, lido);
            }
            byte[] quadro = resposta.toByteArray();
            int crc = ((quadro[etb + 1] & 0xFF) << 8) | (quadro[etb + 2] & 0xFF);
            String dados = new String(quadro, 1, Math.max(0, etb - 1));
            if (quadro[0] != SYN || crc != crc16(quadro, 1, etb) || !dados.startsWith(cmd) || dados.length() < 9) {
                return PP_COMMERR;
            }
            if (saida != null) {
                byte[] saidaPinpad = dados.substring(9).getBytes();
                System.arraycopy(saidaPinpad, 0, saida, 0, Math.min(saida.length, saidaPinpad.length));
            }
            // The answer data is the command (3), the return code (3), the output length (3) and
            // the output: for "GIN000005ABCDE" this returns 0 and saida gets ABCDE.
            return Integer.parseInt(dados.substring(3, 6));
        } catch (InterruptedException | NumberFormatException e) {
            return PP_COMMERR;
        }
    }

    /** Reads until something comes, the link fails or the time is up (0). */
    private int le(byte[] buffer, int timeoutMillis) throws InterruptedException {
        long fim = System.currentTimeMillis() + timeoutMillis;
        int lido;
        // Reads in LEITURA_MS slices, so a negative result such as a cancellation ends the wait at
        // once; even with a timeout of 0, one read is made.
        do {
            lido = link.read(buffer, LEITURA_MS);
        } while (lido == 0 && System.currentTimeMillis() < fim);
        return lido;
    }

    private int cancela() throws InterruptedException {
        link.write(new byte[]{CAN});
        return PP_CANCEL;
    }

    private static int indexOf(byte[] dados, byte valor) {
        for (int i = 0; i < dados.length; i++) {
            if (dados[i] == valor) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public void cancel() {
        abort();
    }

    @Override
    public int open() {
        return open("");
    }

    @Override
    public int open(String sInput) {
        try {
            if (!link.connect()) {
                return PP_COMMERR;
            }
        } catch (InterruptedException e) {
            return PP_COMMERR;
        }
        return comando("OPN", sInput, null);
    }

    @Override
    public int close(String sMensagem) {
        int res = comando("CLO", sMensagem, null);
        link.disconnect();
        return res;
    }

    @Override
    public void finalizeComm() {
        link.disconnect();
    }

    @Override
    public int abort() {
        try {
            return link.write(new byte[]{CAN}) == 0 ? 0 : PP_COMMERR;
        } catch (InterruptedException e) {
            return PP_COMMERR;
        }
    }

    @Override
    public int display(String sMensagem) {
        return comando("DSP", sMensagem, null);
    }

    @Override
    public int displayEx(String messageId) {
        return comando("DEX", messageId, null);
    }

    @Override
    public int getPin(String sInput, byte[] output, byte[] sKSN) {
        return comando("GPN", sInput, output);
    }

    @Override
    public int encryptBuffer(String sInput, byte[] output) {
        return comando("ENB", sInput, output);
    }

    @Override
    public int getDUKPT(String sInput, byte[] output) {
        return comando("GDU", sInput, output);
    }

    @Override
    public int removeCard(String sMensagem) {
        return comando("RMC", sMensagem, null);
    }

    @Override
    public int getInfo(String sInput, byte[] output) {
        return comando("GIN", sInput, output);
    }

    @Override
    public int getCard(String sMensagem, byte[] output) {
        return comando("GCR", sMensagem, output);
    }

    @Override
    public int goOnChip(String sInput, String sTags, String sTagsOpt, byte[] output) {
        return comando("GOC", sInput + sTags + sTagsOpt, output);
    }

    @Override
    public int finishChip(String sInput, String sTags, byte[] output) {
        return comando("FNC", sInput + sTags, output);
    }

    @Override
    public int defineWKPAN(String sInput, byte[] output) {
        return comando("DWK", sInput, output);
    }

    @Override
    public int tableLoadInit(String sInput) {
        return comando("TLI", sInput, null);
    }

    @Override
    public int tableLoadRec(String sInput) {
        return comando("TLR", sInput, null);
    }

    @Override
    public int tableLoadEnd() {
        return comando("TLE", "", null);
    }

    @Override
    public int getTimeStamp(String sInput, byte[] output) {
        return comando("GTS", sInput, output);
    }

    /** The input is the command (3 letters) and its data. */
    @Override
    public int genericCmd(String sInput, byte[] output) {
        // For example, "GIN00" sends command GIN with input "00".
        return sInput.length() < 3 ? PP_COMMERR : comando(sInput.substring(0, 3), sInput.substring(3), output);
    }

    @Override
    public int chipDirect(String sInput, byte[] output) {
        return comando("CHP", sInput, output);
    }

    @Override
    public int changeParameter(String sInput) {
        return comando("CNG", sInput, null);
    }

    @Override
    public int checkEvent(String sInput, byte[] output) {
        return comando("CKE", sInput, output);
    }
}
