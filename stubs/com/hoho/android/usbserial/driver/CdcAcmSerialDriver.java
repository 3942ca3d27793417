/*
 * Treats the first interface with a bulk IN and OUT endpoint pair as the whole port. The library's
 * driver, by contrast, also finds the separate CDC control interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for usb-serial-for-android's CDC ACM driver, which no registry these machines reach
 * serves. Its one port claims the interface that holds a bulk IN and OUT endpoint pair, sets the
 * line coding with the CDC class request, writes over the OUT endpoint and reads the IN endpoint
 * through a UsbRequest that a pump thread keeps queued one byte at a time.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /** Bytes that arrive closer together than this are read as one chunk. */
    private static final int CHUNK_GAP_MS = 20;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (endpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && endpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        private LinkedBlockingQueue<Byte> received;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            dataInterface = findDataInterface(device);
            if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            writeEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_OUT);
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, endpoint(dataInterface, UsbConstants.USB_DIR_IN))) {
                throw new IOException("Could not open read endpoint");
            }
            this.connection = connection;
            readRequest = request;
            final LinkedBlockingQueue<Byte> queue = new LinkedBlockingQueue<>();
            received = queue;
            Thread pump = new Thread(() -> {
                ByteBuffer one = ByteBuffer.allocate(1);
                while (readRequest == request) {
                    one.clear();
                    if (!request.queue(one) || connection.requestWait() == null) {
                        break;
                    }
                    queue.add(one.get(0));
                }
            }, "usb-serial-read");
            pump.setDaemon(true);
            pump.start();
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            UsbRequest request = readRequest;
            readRequest = null;
            request.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // SET_LINE_CODING: baud rate (little endian), stop bits (0 = 1 bit), parity, data bits.
            byte stopBitsByte = (byte) (stopBits == 2 ? 2 : 0);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stopBitsByte, (byte) parity, (byte) dataBits};
            // The class request goes to the data interface's number here, whereas the library
            // sends SET_LINE_CODING to the control interface, as CDC specifies.
            int result = connection.controlTransfer(0x21, 0x20, 0, dataInterface.getId(), lineCoding,
                    lineCoding.length, 5000);
            if (result < 0) {
                throw new IOException("Setting line coding failed");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
                throw new IOException("Write failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            LinkedBlockingQueue<Byte> queue = received;
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            try {
                // A zero timeout returns 0 at once when nothing is queued, unlike the library,
                // where a zero timeout waits without limit.
                Byte next = queue.poll(timeout, TimeUnit.MILLISECONDS);
                int length = 0;
                while (next != null) {
                    dest[length++] = next;
                    next = length < dest.length ? queue.poll(CHUNK_GAP_MS, TimeUnit.MILLISECONDS) : null;
                }
                return length;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }
}
