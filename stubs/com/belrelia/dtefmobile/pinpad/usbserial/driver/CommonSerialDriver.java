package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a USB-serial driver library (not served): a one-port device, the driver being its own
 * port, over Android's UsbDeviceConnection. The port is the first interface with a bulk IN and a bulk
 * OUT endpoint. Sending is a bulk transfer to OUT. Receiving runs in its own thread, one byte per
 * UsbRequest queued on IN (so a lone ACK arrives at once), into a buffer that read() drains; read()
 * bounds its own wait, as requestWait's timeout cannot be relied on (Robolectric ignores it).
 */
abstract class CommonSerialDriver implements UsbSerialDriver, UsbSerialPort {

    private final UsbDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile UsbDeviceConnection connection;
    protected UsbInterface dataInterface;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    CommonSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(this);
    }

    /** Sets the chip going once its interface is claimed. */
    protected void onOpen() throws IOException {
    }

    protected void onClose() throws IOException {
    }

    protected void controlOut(int requestType, int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(requestType, request, value, controlIndex(), data, length, 5000) < 0) {
            throw new IOException("Control request " + request + " refused by " + device.getDeviceName());
        }
    }

    protected int controlIndex() {
        return dataInterface.getId();
    }

    protected static byte[] littleEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (isOpen()) {
            throw new IOException("Already open");
        }
        UsbEndpoint in = null;
        for (int i = 0; i < device.getInterfaceCount() && (in == null || writeEndpoint == null); i++) {
            dataInterface = device.getInterface(i);
            in = writeEndpoint = null;
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
        }
        if (in == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints on " + device.getDeviceName());
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Cannot claim interface " + dataInterface.getId());
        }
        this.connection = connection;
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, in)) {
            throw new IOException("Cannot receive from " + device.getDeviceName());
        }
        onOpen();
        UsbRequest request = readRequest;
        Thread receiver = new Thread(() -> receive(connection, request), "usb-serial-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive(UsbDeviceConnection connection, UsbRequest request) {
        ByteBuffer oneByte = ByteBuffer.allocate(1);
        try {
            while (request.queue(oneByte) && connection.requestWait() == request) {
                synchronized (received) {
                    received.write(oneByte.array(), 0, oneByte.position());
                    received.notifyAll();
                }
                oneByte.clear();
            }
        } catch (RuntimeException closed) {
            // the request went with close()
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.size() == 0) {
                long left = deadline - System.currentTimeMillis();
                if (!isOpen()) {
                    throw new IOException("Port closed");
                }
                // A timeout of 0 or less makes this read return 0 at once when nothing is
                // buffered; the imitated USB-serial library instead treats a read timeout of 0 as
                // waiting without limit.
                if (left <= 0) {
                    return 0;
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Read interrupted");
                }
            }
            byte[] data = received.toByteArray();
            int count = Math.min(dest.length, data.length);
            System.arraycopy(data, 0, dest, 0, count);
            received.reset();
            received.write(data, count, data.length - count);
            return count;
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (!isOpen()) {
            throw new IOException("Port closed");
        }
        int offset = 0;
        while (offset < src.length) {
            int sent = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
            if (sent <= 0) {
                throw new IOException("Sent " + offset + " of " + src.length + " bytes");
            }
            offset += sent;
        }
        return offset;
    }

    @Override
    public void close() throws IOException {
        if (!isOpen()) {
            throw new IOException("Already closed");
        }
        try {
            onClose();
        } finally {
            readRequest.close();
            connection.releaseInterface(dataInterface);
            synchronized (received) {
                connection = null;
                received.reset();
                received.notifyAll();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }
}
