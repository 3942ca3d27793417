/*
 * Runs the plugin end to end under Robolectric: tests call methods through dart and check the
 * events it has collected, while FakeRadio sits behind the shadow BluetoothGatt as the device.
 * Coverage runs from permissions and scanning through connecting, reconnecting and the raw link to
 * full reads and writes for each agreement type, built from the one-channel model strings. setUp
 * clears the static state that BluetoothBleUtil, InterphoneUtil and Variables keep between tests.
 * Nothing is answered on its own: until alternates FakeRadio.answer with dart.idle, so each
 * exchange moves only as that loop pumps it, and a 15 s deadline fails a stalled one.
 */
package com.nornefen.kdh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;
import com.nornefen.kdh.uniplugin_kdh.data.Variables;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioDataCheck;
import com.nornefen.kdh.uniplugin_kdh.util.InterphoneUtil;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Bluetooth permissions, finding and connecting a radio, the raw link, reading and writing. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String MAC = "A4:C1:38:12:34:56";
    /**
     * permitted grants all of these outright; oneDeniedPermissionLeavesBluetoothOff grants one
     * fewer than this array's length, so every permission past the fourth in the request is
     * denied.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** One channel field: the power level in byte 2 of the channel's block, 2 by default. */
    private static final String POWER = "{\"titleEn\":\"Power\",\"selectsCn\":[\"0\",\"1\",\"2\",\"3\",\"4\",\"5\"],"
            + "\"type\":[4,2],\"data\":[0,2,8,0]}";
    /**
     * Written as decimal bytes, 80 82 79 71 is 50 52 4f 47 on the link; FakeRadio answers it with
     * 06, like any frame that is neither a 52 nor a 57 frame.
     */
    private static final String PROG = "80,82,79,71";
    // The smallest model per parser: two packets each way. A handCode entry n is frame n: [state to wait in
    // after sending it (type 4: kind of ask), format, bytes]. All share the frames FakeRadio answers:
    // PROG starts, 52 aa aa nn reads nn bytes at aa aa, 57 aa aa nn + bytes writes them, 45 ends.
    private static final String TYPE0 = model(8, 16, "\"agreement\":{\"type\":0,\"handCode\":[[0,0," + PROG + "]],"
            + "\"dataCheck\":[2,0,6],\"readPackDataNum\":8,\"writePackDataNum\":8}");
    /**
     * The same two 8-byte blocks as TYPE0, reached through a full handCode table: [7,1,82,0,0,8]
     * sends 52 00 00 08, a read of 8 bytes at 0000; [4,2,87,0,0,8] sends the matching 57 write
     * header; and 69 is the closing 45.
     */
    private static final String TYPE3 = model(8, 16, "\"agreement\":{\"type\":3,\"handCode\":[[3,0," + PROG + "],"
            + "[0,0],[0,0],[0,0],[0,0],[0,0],[7,1,82,0,0,8],[4,2,87,0,0,8],[5,0,69],[6,0,6]],\"dataCheck\":[2,0,6],"
            + "\"readDataCheck\":[24,0,87,6,8],\"lockPassword\":[0,0,0,0],\"readPackDataNum\":8,\"writePackDataNum\":8}");
    /**
     * type4(16) gives two 16-byte packets, so the model ends at 32.
     */
    private static final String TYPE4 = type4(16);
    /**
     * lockPassword [16,4,2,255] matches what writesAgreementType9 sees: bytes 4 and 5 of the block
     * at 16, that is memory bytes 20 and 21, set to ff.
     */
    private static final String TYPE9 = model(16, 32, "\"agreement\":{\"type\":9,\"handCode\":[[1,0," + PROG + "],[6,0,2],"
            + "[0,0],[0,0],[0,0],[0,0],[10,1,82,0,0,16],[8,2,87,0,0,16],[9,0,69],[7,0,6]],\"dataCheck\":[2,0,6],"
            + "\"readDataCheck\":[40,0,87,6,16],\"lockPassword\":[16,4,2,255],\"start\":8,\"readPackDataNum\":16,\"writePackDataNum\":16}");
    /** Any type without a parser of its own, here 2. */
    private static final String TYPE2 = model(16, 32, "\"agreement\":{\"type\":2,\"handCode\":[[1,0," + PROG + "],[6,0,2],"
            + "[0,0],[0,0],[0,0],[0,0],[7,1,82,0,0,16],[8,2,87,0,0,16],[9,0,69]],\"dataCheck\":[2,0,6],"
            + "\"readDataCheck\":[40,0,87,6,16],\"lockPassword\":[0,0,0,0],\"start\":8,\"readPackDataNum\":16,\"writePackDataNum\":16}");
    /** Type 4 with 8-byte packets, and with its ask frames in CRC frames that a5 opens. */
    private static final String TYPE4_8 = type4(8);
    /**
     * 165 is 0xa5, the opening byte FakeRadio takes as the start of a CRC frame.
     */
    private static final String TYPE4_CRC = TYPE4.replace("\"type\":4,", "\"type\":4,\"crc\":165,");

    /**
     * Made fresh in setUp for each test.
     */
    private DartSide dart;

    @Before
    public void setUp() {
        // BluetoothBleUtil keeps listener, adapter, scanner and link state in statics.
        BluetoothBleUtil.removeBluetoothBleListener();
        // Nulled so that no adapter or scanner, with the scan results shadowed on it, is reused
        // from an earlier test.
        for (String field : asList("mBluetoothAdapter", "mBluetoothLeScanner")) {
            ReflectionHelpers.setStaticField(BluetoothBleUtil.class, field, null);
        }
        ReflectionHelpers.setStaticField(BluetoothBleUtil.class, "connectState", 0);
        InterphoneUtil.close();
        Variables.bleMac = "";
        Variables.curBleMac = "";
        Variables.curCaseId = 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth starts off, so a turned-on adapter shows that the permission flow enabled it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dart = new DartSide();
    }

    @Test
    public void grantedPermissionsTurnBluetoothOn() {
        // Queued before the call: the runnable checks every 10 ms on the main looper until the
        // activity has asked, then answers.
        answerPermissionRequest(PERMISSIONS.length);
        Map<?, ?> answer = (Map<?, ?>) dart.call("checkAndRequestBlePermissions");
        assertEquals(true, answer.get("success"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void oneDeniedPermissionLeavesBluetoothOff() {
        answerPermissionRequest(PERMISSIONS.length - 1);
        Map<?, ?> answer = (Map<?, ?>) dart.call("checkAndRequestBlePermissions");
        assertEquals(false, answer.get("success"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void findsAndConnectsTheRadio() {
        permitted();
        load(TYPE0);
        BluetoothAdapter adapter = BluetoothBleUtil.getBluetoothAdapter();
        inRange(adapter, MAC, "walkie-talkie");
        // This device is also in range, but onDeviceFound must list only the radio.
        inRange(adapter, "11:22:33:44:55:66", "headphones");
        dart.call("bluetoothScan", true);
        dart.call("bluetoothScan", false);
        dart.call("bluetoothConnect", MAC);
        // Wraps the gatt that bluetoothConnect just made; the constructor reports the connection
        // itself.
        new FakeRadio(latestGatt(), false);
        dart.idle(Duration.ofMillis(50));

        List<?> found = (List<?>) dart.events("onDeviceFound").get(0);
        assertEquals(1, found.size());
        assertEquals(MAC, ((Map<?, ?>) found.get(0)).get("macAdress"));
        assertEquals(asList(""), dart.events("onScanComplete"));
        assertEquals(asList(MAC), dart.events("onConnectionStateChange"));
        assertArrayEquals(new String[]{"walkie-talkie", MAC}, (String[]) dart.call("bluetoothCurConnectData"));
    }

    @Test
    public void aRecreatedActivityGetsTheScanResults() {
        permitted();
        load(TYPE0);
        inRange(BluetoothBleUtil.getBluetoothAdapter(), MAC, "walkie-talkie");
        dart.call("bluetoothScan", true);
        dart.call("bluetoothScan", false);
        // A new DartSide serves the recreated activity; the second scan's results must reach it
        // rather than the old one.
        DartSide recreated = new DartSide(dart.controller.recreate());
        recreated.call("bluetoothScan", true);
        recreated.call("bluetoothScan", false);
        recreated.idle(Duration.ofMillis(50));

        List<?> found = (List<?>) recreated.events("onDeviceFound").get(0);
        assertEquals(MAC, ((Map<?, ?>) found.get(0)).get("macAdress"));
    }

    @Test
    public void aDroppedLinkScansAgainAndReconnectsTheSavedRadio() {
        FakeRadio radio = connect(TYPE0, false);
        // Put in range before the drop, so the scan that follows the drop finds the radio again.
        inRange(BluetoothBleUtil.getBluetoothAdapter(), MAC, "walkie-talkie");
        shadowOf(radio.gatt).notifyDisconnection(MAC);
        FakeRadio again = new FakeRadio(latestGatt(), false);
        dart.idle(Duration.ofMillis(50));

        assertTrue(again.gatt != radio.gatt);
        // The events are: connected, then "" for the drop, then the reconnection.
        assertEquals(asList(MAC, "", MAC), dart.events("onConnectionStateChange"));
        assertArrayEquals(new String[]{"walkie-talkie", MAC}, (String[]) dart.call("bluetoothCurConnectData"));
    }

    @Test
    public void aSecondConnectClosesTheAttemptStillUnderWay() {
        permitted();
        load(TYPE0);
        dart.call("bluetoothConnect", MAC);
        // Kept before the second connect, which must close it.
        BluetoothGatt first = latestGatt();
        dart.call("bluetoothConnect", MAC);
        new FakeRadio(latestGatt(), false);
        dart.idle(Duration.ofMillis(50));

        assertTrue(shadowOf(first).isClosed());
        assertEquals(asList(MAC), dart.events("onConnectionStateChange"));
    }

    @Test
    public void aLinkThatDropsAfterTheAppHasGoneIsClosed() {
        FakeRadio radio = connect(TYPE0, false);
        // The activity is gone before the link drops.
        dart.controller.pause().stop().destroy();
        shadowOf(radio.gatt).notifyDisconnection(MAC);

        assertTrue(shadowOf(radio.gatt).isClosed());
    }

    @Test
    public void rawLinkSendsKeyAndDataAndPassesRepliesOn() {
        FakeRadio radio = connect(TYPE0, true);
        // Cleared so that only the descriptor writes of blueSetNotify are counted.
        radio.descriptors.clear();
        dart.call("blueSetNotify", 0);
        dart.idle(Duration.ofMillis(10));
        // 0000 turns notifications off on ffe1 and ff31, and 0100 turns them on for ff32.
        // FakeRadio drops a descriptor write while one is in flight, so seeing all three shows the
        // app waits for each one to finish.
        assertEquals(asList("ffe1:0000", "ff31:0000", "ff32:0100"), radio.descriptors);

        String serial = (String) dart.call("blueSendSecretKeyData", 6);
        // The key is 3f3f3f3f01 plus 15 more bytes, 20 in all, written to ff31; FakeRadio keeps it
        // there and answers with generateSecretKey1.
        assertTrue(serial, serial.matches("3f3f3f3f01[0-9a-f]{30}"));
        assertEquals(serial, radio.serial);
        // The update is 140 bytes: a5 followed by 139 zero bytes.
        String update = "a5" + "00".repeat(139);
        dart.call("blueSendData", update); // with the MTU of 247 it goes out in pieces of 133 bytes
        // Three onWRData arrive: the key answer and one 06 per piece. The a5 piece carries length
        // 00 and its all-zero inner bytes have CRC 0000, so it passes; the 7-byte tail is neither
        // 52 nor 57.
        until(() -> dart.events("onWRData").size() == 3, radio);

        // The first 266 hex digits are the first 133 bytes; the other 7 follow.
        assertEquals(asList(update.substring(0, 266), update.substring(266)), radio.frames);
        assertEquals(radio.replies, dart.events("onWRData"));
    }

    @Test public void readsAgreementType0() { assertReads(TYPE0); }
    @Test public void readsAgreementType3() { assertReads(TYPE3); }
    @Test public void readsAgreementType4() { assertReads(TYPE4); }
    @Test public void readsAgreementType9() { assertReads(TYPE9); }
    @Test public void readsOtherAgreementTypes() { assertReads(TYPE2); }

    /**
     * The chosen power 3 lands as 03 in byte 2 of the first block; every other byte is what the
     * app held before.
     */
    @Test public void writesAgreementType0() { assertWrites(TYPE0, "ffff03ff0000ffff" + "ffff02ff0000ffff"); }
    @Test public void writesAgreementType3() { assertWrites(TYPE3, "ffff03ff0000ffff" + "ffff02ff0000ffff"); }
    /**
     * Type 4 at 16 bytes per packet carries 32 bytes, so the expected image is twice as long.
     */
    @Test public void writesAgreementType4() { assertWrites(TYPE4, "ffff03ff0000ffffffffffff0000ffff" + "ffff02ff0000ffffffffffff0000ffff"); }
    @Test public void writesAgreementType4In8BytePackets() { assertWrites(TYPE4_8, "ffff03ff0000ffff" + "ffff02ff0000ffff"); }
    @Test public void writesAgreementType4InCrcFrames() { assertWrites(TYPE4_CRC, "ffff03ff0000ffffffffffff0000ffff" + "ffff02ff0000ffffffffffff0000ffff"); }
    @Test public void writesAgreementType2() { assertWrites(TYPE2, "ffff03ff0000ffffffffffff0000ffff" + "ffff02ff0000ffffffffffff0000ffff"); }

    /** The type 9 model also sets its lock password, bytes 4 and 5 of block 16, to ff as it writes. */
    @Test public void writesAgreementType9() { assertWrites(TYPE9, "ffff03ff0000ffffffffffff0000ffff" + "ffff02ffffffffffffffffff0000ffff"); }

    @Test
    public void aRadioThatStopsAnsweringEndsInTimeoutAndTheDataStaysAsItWas() {
        FakeRadio radio = connect(TYPE2, false);
        // 52001010 reads 16 bytes at 0010, the second block; from that request on, FakeRadio stays
        // silent.
        radio.silentFrom = "52001010";
        dart.call("bleRead"); // type 2 asks again after each 0.5 s of silence and gives up at the fifth
        until(() -> !dart.events("onWRTimeout").isEmpty(), radio);

        assertEquals(asList("TimeOut"), dart.events("onWRTimeout"));
        // That is the first request plus five repeats.
        assertEquals("asked again five times", 6, Collections.frequency(radio.frames, "52001010"));
        // Only the first block arrived, so progress stopped at 50.
        assertEquals(asList(50), dart.events("onWRProgress"));
        assertTrue(dart.events("onWRSuccess").isEmpty());
        // The failed read leaves the channel's power at its default of 2.
        assertEquals("[\"2\"]", channel(dart.call("onChangeUpdate")));
    }

    private void assertReads(String model) {
        FakeRadio radio = connect(model, false);
        // Byte 2 of the channel's block holds the power, so the read must report 4.
        radio.memory[2] = 4;
        transfer(radio, "bleRead");

        assertEquals(radio.replies, dart.events("onWRData"));
        assertEquals(asList(50, 100), dart.events("onWRProgress"));
        assertEquals("[\"4\"]", channel(dart.events("onWRSuccess").get(0)));
        assertEquals("[\"4\"]", channel(dart.call("onChangeUpdate")));
    }

    private void assertWrites(String model, String received) {
        FakeRadio radio = connect(model, false);
        dart.call("onSelectChanged", POWER, 3, 0);
        transfer(radio, "bleWrite");

        assertEquals(asList(50, 100), dart.events("onWRProgress"));
        assertEquals(1, dart.events("onWRSuccess").size());
        // Compares only as many memory bytes as the expected image covers.
        assertEquals(received, MathUtil.bytesToHexFun1(Arrays.copyOf(radio.memory, received.length() / 2)));
    }

    /** Starts the transfer and plays the radio until the app has sent the closing 45 and nothing is left to answer. */
    private void transfer(FakeRadio radio, String method) {
        dart.call(method);
        until(() -> !radio.frames.isEmpty() && radio.frames.get(radio.frames.size() - 1).equals("45")
                && radio.unanswered.isEmpty(), radio);
    }

    private void until(BooleanSupplier done, FakeRadio radio) {
        // 15 s of pumping is far more than type 2's five 0.5 s retries need.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("radio exchange did not finish: " + radio.frames, System.currentTimeMillis() < deadline);
            // Answer first, then idle 10 ms, so replies and any delayed retries run before the
            // next check.
            radio.answer();
            dart.idle(Duration.ofMillis(10));
        }
    }

    private FakeRadio connect(String model, boolean withFf32) {
        permitted();
        load(model);
        dart.call("bluetoothConnect", MAC);
        // Built right after bluetoothConnect, while its gatt is the newest one for MAC.
        FakeRadio radio = new FakeRadio(latestGatt(), withFf32);
        // A type 0 radio leaves the closing 45 unanswered; the app has already reset when it sends it.
        radio.answersClose = !model.equals(TYPE0);
        return radio;
    }

    private void permitted() {
        // Granted through the shadow application, so the check succeeds with no dialog to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals(true, ((Map<?, ?>) dart.call("checkAndRequestBlePermissions")).get("success"));
    }

    private void load(String model) {
        dart.call("initConfig", Models.deviceConfig(4711, model));
    }

    /** Plays the system's permission dialog: grants the first `granted` permissions asked for. */
    private void answerPermissionRequest(int granted) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
                // The activity has not asked yet, so look again in 10 ms.
                if (request == null) {
                    main.postDelayed(this, 10);
                    return;
                }
                int[] results = new int[request.requestedPermissions.length];
                // New int arrays are all 0, which is PERMISSION_GRANTED, so with 5 asked and
                // granted 4 the results are {0,0,0,0,-1}.
                Arrays.fill(results, granted, results.length, PackageManager.PERMISSION_DENIED);
                dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        });
    }

    private static void inRange(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private static BluetoothGatt latestGatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothBleUtil.getBluetoothAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        // Each connect opens a new gatt, so the last one is the current attempt.
        return gatts.get(gatts.size() - 1);
    }

    private static String channel(Object update) {
        // Serialized to JSON text, so a channel reads as ["4"].
        return JSON.toJSONString(((Map<?, ?>) update).get("channel"));
    }

    private static String model(int blockStep, int end, String agreement) {
        // One page with one 16-byte channel; blocks of blockStep bytes run from 0 to end, so 8
        // with 16, or 16 with 32, gives two blocks.
        return "{\"data\":{\"pageNum\":1,\"channelNum\":1,\"channelLength\":16,\"addrAddLength\":" + blockStep
                + ",\"addr\":[0," + end + ",65535]},\"channel\":[" + POWER + "]," + agreement + "}";
    }

    /** A type 4 model whose packets and blocks are `pack` bytes: two of each. */
    private static String type4(int pack) {
        // handCode entries here carry format 4 or 1; [3,4,82,0,0,pack] sends 52 00 00 pack, a read
        // of pack bytes at 0000.
        return model(pack, 2 * pack, "\"agreement\":{\"type\":4,\"start\":8,\"readPackDataNum\":" + pack + ",\"writePackDataNum\":" + pack + "},"
                + "\"readAgreement\":{\"handCode\":[[0,4," + PROG + "],[0,1,6],[3,4,82,0,0," + pack + "],[0,1,87],[9,1,69],[0,0]]},"
                + "\"writeAgreement\":{\"handCode\":[[0,4," + PROG + "],[0,1,6],[4,4,87,0,0," + pack + "],[0,1,6],[9,1,69],[0,0]]}");
    }

    private static UUID uuid(String id) {
        // Builds a 16-bit id in the Bluetooth base UUID, so "ffe1" gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The radio at the far end of the link. It stands between the system's GATT client and the
     * app's callback, sees every write, and answers through notifications: the key for the serial
     * number on ff31, and on ffe1 memory for 52 aa aa nn, 06 after storing 57 aa aa nn + bytes, 06
     * for anything else (45, the closing frame, only when answersClose). A frame that a5 opens is
     * a CRC frame: its length, the frame within, and that frame's CRC-16/XMODEM. A CRC frame whose
     * CRC is wrong, or a 57 that doesn't carry nn bytes, is refused with 15. Like the system's
     * client, it takes one descriptor write at a time and drops another while one is in flight.
     */
    private static final class FakeRadio extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        /**
         * The app's own callback, taken from the gatt before this object replaces it.
         */
        final BluetoothGattCallback app;
        /**
         * 32 bytes covers the largest model here, whose addresses end at 32.
         */
        final byte[] memory = new byte[32];
        final List<String> frames = new CopyOnWriteArrayList<>();
        final List<String> replies = new CopyOnWriteArrayList<>();
        final List<String> descriptors = new CopyOnWriteArrayList<>();
        /**
         * Entries are "id:hex", such as "ffe1:52000008"; each one waits until answer runs.
         */
        final Queue<String> unanswered = new ConcurrentLinkedQueue<>();
        volatile String serial;
        /**
         * Once a write equals it, that write and every one after it go unanswered.
         */
        String silentFrom;
        boolean answersClose = true;
        private boolean silent;
        /**
         * The start of a CRC frame still waiting for its remaining pieces.
         */
        private String partial = "";
        /**
         * Set when a descriptor write is taken, and cleared in the main-looper post that completes
         * it.
         */
        private volatile boolean writingDescriptor;

        FakeRadio(BluetoothGatt gatt, boolean withFf32) {
            this.gatt = gatt;
            // Read before setGattCallback below, which would otherwise return this object.
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : withFf32 ? asList("ff31", "ffe1", "ff32") : asList("ff31", "ffe1")) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(this);
            // Done last, so the service is in place when the app discovers it after the
            // connection.
            shadowOf(gatt).notifyConnection(MAC);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String hex = MathUtil.bytesToHexFun1(characteristic.getValue());
            if (characteristic.getUuid().equals(uuid("ff31"))) {
                serial = hex;
            } else {
                frames.add(hex);
            }
            // Characters 4 to 8 of the UUID text are the 16-bit id, ff31 or ffe1.
            unanswered.add(characteristic.getUuid().toString().substring(4, 8) + ":" + hex);
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Dropped with no callback, so the app only sees completion for the first write.
            if (writingDescriptor) {
                return;
            }
            writingDescriptor = true;
            descriptors.add(descriptor.getCharacteristic().getUuid().toString().substring(4, 8) + ":"
                    + MathUtil.bytesToHexFun1(descriptor.getValue()));
            new Handler(Looper.getMainLooper()).post(() -> {
                // Cleared before the app's callback, so the app can start its next descriptor
                // write from it.
                writingDescriptor = false;
                app.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        /** Answers every write not yet answered, in order. */
        void answer() {
            for (String write; (write = unanswered.poll()) != null; ) {
                String frame = write.substring(5);
                // Sticky: once silentFrom is seen, nothing more is answered.
                silent |= frame.equals(silentFrom);
                String reply = silent ? null : write.startsWith("ff31")
                        ? RadioDataCheck.generateSecretKey1(MathUtil.hexToBytes(frame)) : reply(frame);
                if (reply != null) {
                    replies.add(reply);
                    // Every reply, the key answer included, arrives as an ffe1 notification.
                    BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(uuid("ffe1"), 0, 0);
                    notification.setValue(MathUtil.hexToBytes(reply));
                    try {
                        app.onCharacteristicChanged(gatt, notification);
                    } catch (RuntimeException e) {
                        // Like the binder thread that delivers notifications, log and drop it.
                        e.printStackTrace();
                    }
                }
            }
        }

        private String reply(String piece) {
            String frame = partial + piece;
            partial = "";
            if (frame.startsWith("a5")) {
                // The header is a5 LL, then LL bytes: the inner frame and a 2-byte CRC. So a
                // 4-byte 52 frame travels as a506 + 52001008 + CRC, 16 hex digits in all.
                if (frame.length() < 4 + 2 * Integer.parseInt(frame.substring(2, 4), 16)) {
                    partial = frame; // the link carries it in pieces of 20 bytes
                    return null;
                }
                String inner = frame.substring(4, frame.length() - 4);
                // The last four hex digits must be the CRC of the inner bytes.
                if (!frame.endsWith(crc(MathUtil.hexToBytes(inner)))) {
                    return "15";
                }
                frame = inner;
            }
            if (frame.length() < 8 || !(frame.startsWith("52") || frame.startsWith("57"))) {
                // Short frames and other frames, PROG among them, get 06; 45 gets nothing when
                // answersClose is off.
                return frame.equals("45") && !answersClose ? null : "06";
            }
            // For 52001010, address 0x0010 is 16 and count 0x10 is 16.
            int at = Integer.parseInt(frame.substring(2, 6), 16);
            int count = Integer.parseInt(frame.substring(6, 8), 16);
            if (frame.startsWith("57")) {
                if (frame.length() != 8 + 2 * count) {
                    return "15";
                }
                System.arraycopy(MathUtil.hexToBytes(frame.substring(8)), 0, memory, at, count);
                return "06";
            }
            // The answer repeats the header as 57 aa aa nn and adds the bytes, so 52001010 gets
            // 57001010 followed by memory 16 to 31.
            return "57" + frame.substring(2, 8) + MathUtil.bytesToHexFun1(Arrays.copyOfRange(memory, at, at + count));
        }

        private static String crc(byte[] bytes) {
            // CRC-16/XMODEM: polynomial 0x1021, start value 0, most significant bit first.
            int crc = 0;
            for (byte b : bytes) {
                crc ^= (b & 0xff) << 8;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            // Four lowercase hex digits, matching the frames as MathUtil.bytesToHexFun1 writes
            // them, so endsWith can compare.
            return String.format("%04x", crc & 0xffff);
        }
    }
}
