/*
 * Plays the radio end of a USB serial link under Robolectric. RadioEnd shadows every
 * UsbDeviceConnection the app opens, records it in a static list and keeps the baud rate set
 * through line-coding transfers; nextFrame reads what the app sent, and playRadio answers reads
 * from memory, acknowledges writes and handshake frames, and stops at 0x45. Tests either attach
 * the device and then grant or deny permission, or have it allowed before appInit, and then drive
 * the key check, usbConfigSet, usbRead and usbWrite while asserting the events sent to the Dart
 * side. After each test, the app's communication thread is awaited.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.nornefen.kdh.uniplugin_kdh.data.Variables;
import com.nornefen.kdh.uniplugin_kdh.util.UsbEncryption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The USB serial link, its key check and baud rate, and reading and writing over it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.RadioEnd.class)
public class UsbTest {

    /** The radio's end of every connection the app opens: what it was sent and the line coding set. */
    @Implements(UsbDeviceConnection.class)
    public static class RadioEnd extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadows itself, and copy-on-write because
         * connections may be opened on app threads while the test reads the list; setUp clears it.
         */
        static final List<RadioEnd> opened = new CopyOnWriteArrayList<>();
        /**
         * Volatile because these are set on whatever thread the app transfers on and read by the
         * test thread.
         */
        volatile int baud;
        volatile boolean released;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            opened.add(this);
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0x20) {
                // For request 0x20 the first four buffer bytes form a little-endian baud rate:
                // bytes 00 96 00 00 give 0x9600, which is 38400.
                baud = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
            }
            return super.controlTransfer(type, request, value, index, buffer, length, timeout);
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            // This lets the usbConfigSet test check that each replaced connection was released.
            released = true;
            return super.releaseInterface(intf);
        }
    }

    /** Type 0 agreement, two channels of 8 bytes, read and written 8 bytes at a time. */
    private static final String RX = "{\"titleEn\":\"RX\",\"type\":[7,0,136,174,400,480],\"data\":[0,0,4,0,1,2,3]}";
    /**
     * Reads (0x52) and writes (0x57) of 8 bytes at a two-byte address, which playRadio answers;
     * the handshake and data-check arrays are passed through as plain numbers.
     */
    private static final String TYPE0 = "{\"data\":{\"pageNum\":1,\"channelNum\":2,\"channelLength\":8,\"ctcssType\":0,"
            + "\"addr\":[0,16,65535],\"addrAddLength\":8},"
            + "\"agreement\":{\"type\":0,\"readPackDataNum\":8,\"writePackDataNum\":8,"
            + "\"handCode\":[[0,0,80,82,79,71,82,65,77]],\"dataCheck\":[2,0,6]},\"channel\":[" + RX + "]}";
    /** The same memory read by a type 4 agreement: PROG, then 52 00 00 10 for both blocks, then 45. */
    private static final String TYPE4 = TYPE0.replace("\"type\":0,\"readPackDataNum\":8", "\"type\":4,\"start\":8,\"readPackDataNum\":16")
            .replace(",\"channel\":", ",\"readAgreement\":{\"handCode\":[[0,4,80,82,79,71],[0,1,6],[3,4,82,0,0,16],[0,1,87],[9,1,69],[0,0]]}"
                    + ",\"channel\":");
    /**
     * The state text that onUsbState carries while connected; a lost or removed link is reported
     * as the empty string.
     */
    private static final String CONNECTED = "连接成功";

    private DartSide dart;
    private UsbDevice device;
    /** The radio's memory, 8 bytes a block: channel 0 on 146.52 MHz, channel 1 on 436.25 MHz. */
    private final byte[][] memory = {
            {0x14, 0x65, 0x20, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff},
            {0x43, 0x62, 0x50, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff}};
    /**
     * Write frames the radio received, in order, filled by playRadio.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void setUp() {
        // The list is static and would otherwise still hold connections from earlier tests.
        RadioEnd.opened.clear();
        // curCaseId is static and shared across tests, so it is reset before each one.
        Variables.curCaseId = 0;
        dart = new DartSide();
        // Model 9009 with the type 0 agreement is loaded before every test; the type 4 test loads
        // 9010 over it.
        dart.call("initConfig", Models.deviceConfig(9009, TYPE0));
        // Under the USB standard, 0x81 has the IN direction bit 0x80 and 0x02 is OUT; transfer
        // type 2 is bulk.
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", 10, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 2, 0, 0, "KDH", "radio", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    /** Waits for the transfer watchdog (the key check arms it too) to stop, so it fires into no later test. */
    @After
    public void waitForTheWatchdog() throws InterruptedException {
        // The watchdog runs on the app's thread named communication; waiting up to 15 s for that
        // thread to end keeps its timeout out of the next test's events.
        long deadline = System.currentTimeMillis() + 15_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("communication"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    public void anAttachedRadioThatAnswersTheKeyStaysConnectedUntilDetached() throws IOException {
        dart.call("appInit");
        attach();
        // grant returns the connection reopened after permission; the key challenge arrives on
        // this connection.
        RadioEnd end = grant();
        assertEquals(List.of(CONNECTED), dart.events("onUsbState"));
        assertEquals(List.of("打开串口成功"), dart.events("log"));
        // The first frame the app sends after opening is the challenge, and the key UsbEncryption
        // derives from it is written back as the radio's answer.
        end.writeIncomingData(UsbEncryption.generateKey(nextFrame(end)));
        // The check gives up 3 s after the grant's reopening; a good key keeps the state.
        for (int i = 0; i < 35; i++) {
            // Each pass runs 100 ms of looper time, 3.5 s in all, past the 3 s check.
            dart.idle(Duration.ofMillis(100));
        }
        // usbCurConnectData repeats the current state, so a second CONNECTED follows with no loss
        // in between.
        dart.call("usbCurConnectData");
        assertEquals(List.of(CONNECTED, CONNECTED), dart.events("onUsbState"));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        dart.idle(Duration.ofMillis(10));
        // Detaching reports the empty state.
        assertEquals(List.of(CONNECTED, CONNECTED, ""), dart.events("onUsbState"));
    }

    @Test
    public void aRadioThatAnswersNotAtAllOrAWrongKeyOrIsDeniedIsReportedLost() throws IOException {
        dart.call("appInit");
        attach();
        RadioEnd end = grant();
        // The challenge is taken but left unanswered, so the 3 s check reports the link lost.
        nextFrame(end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(CONNECTED, ""), dart.events("onUsbState"));

        end = grant();
        byte[] key = UsbEncryption.generateKey(nextFrame(end));
        // Flipping the lowest bit of byte 20 makes the key wrong while keeping its length.
        key[20] ^= 1;
        end.writeIncomingData(key);
        // Reported at once, before the looper clock reaches the 3 s check.
        waitFor(() -> dart.events("onUsbState").size() == 4);
        assertEquals(List.of(CONNECTED, "", CONNECTED, ""), dart.events("onUsbState"));
        dart.call("usbCurConnectData");
        // After a wrong key, querying the state again still gives empty.
        assertEquals("", last("onUsbState"));

        // A denied permission adds two more empty states.
        permission(false);
        assertEquals(List.of(CONNECTED, "", CONNECTED, "", "", ""), dart.events("onUsbState"));
    }

    @Test
    public void usbConfigSetReopensThePortAtTheChosenBaudRate() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        // Each pair is a usbConfigSet argument and the baud the new connection must get; argument
        // 8 gets 9600, as 4 does.
        int[][] rates = {{5, 38400}, {6, 57600}, {7, 115200}, {4, 9600}, {8, 9600}};
        for (int[] rate : rates) {
            dart.call("usbConfigSet", rate[0]);
            assertEquals(rate[1], RadioEnd.opened.get(RadioEnd.opened.size() - 1).baud);
        }
        // Every connection except the last one, which is now open, must have been released when
        // the port was reopened.
        for (int i = 0; i < RadioEnd.opened.size() - 1; i++) {
            assertTrue("connection " + i + " left open", RadioEnd.opened.get(i).released);
        }
    }

    @Test
    public void usbReadShowsTheRadiosChannels() throws IOException {
        RadioEnd end = openAtStart();
        dart.call("usbRead", 0);
        // With no limit on answers, the radio plays until the app sends 0x45.
        playRadio(end, Integer.MAX_VALUE);
        waitFor(() -> dart.events("onWRSuccess").size() == 1);
        // Reading two blocks gives progress 50 after the first and 100 after the second.
        assertEquals(List.of(50, 100), dart.events("onWRProgress"));
        // Channel 0 from memory shows as 146.52000.
        assertEquals("146.52000", channel0((JSONObject) dart.events("onWRSuccess").get(0)));
        // onChannelChanged answers the values of the channel switched to, here 436.25 MHz for
        // channel 1.
        assertEquals("436.25000", ((String[]) dart.call("onChannelChanged", 1))[0]);
        assertEquals(List.of(), dart.events("onWRTimeout"));
    }

    @Test
    public void usbReadOfAgreementType4ShowsTheRadiosChannels() throws IOException {
        // TYPE4 changes the agreement type and read size of TYPE0 and adds a readAgreement; with
        // readPackDataNum 16, one read covers both 8-byte blocks.
        dart.call("initConfig", Models.deviceConfig(9010, TYPE4));
        RadioEnd end = openAtStart();
        dart.call("usbRead", 0);
        // playRadio answers the 16-byte read at address 0 with memory[0] followed by memory[1].
        playRadio(end, Integer.MAX_VALUE);
        waitFor(() -> dart.events("onWRSuccess").size() == 1);
        assertEquals("146.52000", channel0((JSONObject) dart.events("onWRSuccess").get(0)));
    }

    @Test
    public void usbWriteSendsTheEditedChannels() throws IOException {
        RadioEnd end = openAtStart();
        // Channel 0's RX is edited before writing, so the first written block differs from memory.
        dart.call("onEditChanged", RX, "446.10000", 0);
        dart.call("usbWrite", 0);
        playRadio(end, Integer.MAX_VALUE);
        waitFor(() -> dart.events("onWRSuccess").size() == 1);
        assertEquals(List.of(50, 100), dart.events("onWRProgress"));
        // One write frame per 8-byte block.
        assertEquals(2, written.size());
        // Each write frame is 0x57, the two-byte address, the length 8 and the block's 8 bytes;
        // blocks go to address 0 and then to 8.
        assertArrayEquals(frame(0x57, 0, 0, 8, 0x44, 0x61, 0, 0, 0, 0, 0xff, 0xff), written.get(0));
        assertArrayEquals(frame(0x57, 0, 8, 8, 0xff, 0xff, 0xff, 0xff, 0, 0, 0xff, 0xff), written.get(1));
    }

    @Test
    public void aRadioThatStopsAnsweringEndsInTimeoutAndLeavesTheEditedData() throws IOException {
        RadioEnd end = openAtStart();
        dart.call("onEditChanged", RX, "446.10000", 0);
        dart.call("usbRead", 0);
        // The radio answers the first block, then falls silent.
        playRadio(end, 4);
        waitFor(() -> !dart.events("onWRTimeout").isEmpty());
        // With only one of the two blocks answered, progress stops at 50 and the watchdog reports
        // TimeOut instead of success.
        assertEquals(List.of("TimeOut"), dart.events("onWRTimeout"));
        assertEquals(List.of(50), dart.events("onWRProgress"));
        assertEquals(List.of(), dart.events("onWRSuccess"));
        // The partial read is not applied: channel 0 still shows the edit made before usbRead.
        assertEquals("446.10000", channel0((JSONObject) dart.call("onChangeUpdate")));
    }

    /** A radio plugged in after start. */
    private void attach() {
        // The device is added without permission, which grant or permission then answers through
        // the permission broadcast.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        dart.idle(Duration.ofMillis(10));
    }

    /** The user allows the radio: the app reopens it 500 ms later. Returns the radio's end of it. */
    private RadioEnd grant() {
        // Counting connections beforehand lets the check below require exactly one new connection.
        int opened = RadioEnd.opened.size();
        permission(true);
        dart.idle(Duration.ofMillis(500));
        assertEquals(opened + 1, RadioEnd.opened.size());
        return RadioEnd.opened.get(opened);
    }

    private void permission(boolean granted) {
        // The permission result broadcast carries the device and whether access was granted.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.usb.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        dart.idle(Duration.ofMillis(10));
    }

    /** A radio already attached and allowed when the app starts: appInit opens it. */
    private RadioEnd openAtStart() {
        // With permission already held, appInit opens the device itself, and exactly one
        // connection must exist.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        dart.call("appInit");
        assertEquals(1, RadioEnd.opened.size());
        return RadioEnd.opened.get(0);
    }

    /** Plays a type 0 radio on its end for up to `answers` answers, or until the app closes with 0x45. */
    private void playRadio(RadioEnd end, int answers) throws IOException {
        for (int i = 0; i < answers; i++) {
            byte[] in = nextFrame(end);
            assertTrue("the app stopped talking", in != null);
            byte[] answer;
            // The first byte picks the answer; a frame arrives whole because nextFrame takes
            // everything available at once.
            switch (in[0]) {
                case 0x52: // read in[3] bytes at in[1..2]
                    // For example, 52 00 08 08 is answered with 57 00 08 08 followed by memory[1];
                    // only in[2], the low address byte, picks the block, in 8-byte steps.
                    answer = Arrays.copyOf(new byte[]{0x57, in[1], in[2], in[3]}, 4 + in[3]);
                    for (int at = 0; at < in[3]; at += 8) {
                        System.arraycopy(memory[(in[2] + at) / 8], 0, answer, 4 + at, 8);
                    }
                    break;
                case 0x57: // write
                    written.add(in);
                    // A single 6 acknowledges a write.
                    answer = new byte[]{6};
                    break;
                case 0x02: // identify
                    answer = "KDH-RADIO".getBytes();
                    break;
                case 0x45: // end
                    // The closing frame ends the play without an answer.
                    return;
                default: // the handshake and acknowledgements
                    answer = new byte[]{6};
            }
            end.writeIncomingData(answer);
        }
    }

    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static String channel0(JSONObject update) {
        return ((String[]) update.get("channel"))[0];
    }

    private Object last(String event) {
        List<Object> events = dart.events(event);
        return events.get(events.size() - 1);
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls for up to 15 s, running due main-looper tasks between checks so that posted events
        // get delivered.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The app's next frame to the radio, or null when none comes within 10 s. */
    private byte[] nextFrame(RadioEnd end) throws IOException {
        // The bytes the app wrote on this connection, read as a stream.
        InputStream sent = end.getOutgoingDataStream();
        long deadline = System.currentTimeMillis() + 10_000;
        // The app is idled for 5 ms between polls so its looper work can produce the frame.
        while (sent.available() == 0) {
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            dart.idle(Duration.ofMillis(5));
        }
        // Everything available at that moment counts as one frame.
        byte[] frame = new byte[sent.available()];
        sent.read(frame);
        return frame;
    }
}
