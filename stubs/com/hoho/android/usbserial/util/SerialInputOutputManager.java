/*
 * The default zero read timeout makes the port stub's read return at once when idle, so this loop
 * spins instead of blocking as it does with the library.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android's I/O manager, which no registry these machines reach
 * serves: reads the port on its own thread and hands each chunk to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private int readBufferSize = 4096;
    private int readTimeout = 0;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadBufferSize(int bufferSize) {
        readBufferSize = bufferSize;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void start() {
        if (running) {
            throw new IllegalStateException("already started");
        }
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[readBufferSize];
        try {
            while (running) {
                int length = port.read(buffer, readTimeout);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            running = false;
            listener.onRunError(e);
        }
    }
}
