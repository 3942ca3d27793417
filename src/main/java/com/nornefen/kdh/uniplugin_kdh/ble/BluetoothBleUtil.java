/*
 * Static helper that drives one Bluetooth LE adapter, scanner and GATT client for the whole app,
 * with all state in static fields and every event reported to one OnBltBleListener. init must run
 * first, because it stores the context and fetches the adapter. scanLeDevice(true) collects
 * devices named "walkie-talkie" until scanTime ends or scanLeDevice(false) is called. connect(mac)
 * stops scanning, closes any earlier client and opens a new one. The GATT callbacks then chain
 * connection, service discovery, an MTU request of 247 and, once the MTU changes, notification
 * setup through a queue of descriptor writes. registerBroadcast relays adapter on/off changes to
 * the listener.
 */
package com.nornefen.kdh.uniplugin_kdh.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.nornefen.kdh.uniplugin_kdh.data.Variables;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothBleUtil {
    /**
     * Set by init and read by connect and registerBroadcast, so init must come before either of
     * them.
     */
    private static Context context = null;
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static BluetoothGatt mBluetoothGatt = null;
    private static BluetoothLeScanner mBluetoothLeScanner = null;
    /**
     * Tracks only the connected/disconnected pair, while connectState below keeps the raw profile
     * state, which may also be connecting.
     */
    private static boolean isConnected = false;
    /**
     * Keeps startScan from being called twice; it is cleared by the timer task, by resetScanning
     * or by a manual stop.
     */
    private static boolean isScanning = false;
    /**
     * Acts as the guard in setOnBluetoothBleListener and is set together with listener. Once it is
     * non-null, later listeners are ignored until removeBluetoothBleListener clears both.
     */
    private static OnBltBleListener singletonListener = null;
    private static OnBltBleListener listener = null;
    /**
     * One-shot timer that ends each scan; at most one is kept, since starting a scan cancels the
     * previous timer.
     */
    private static Timer scanTimer = null;
    /**
     * Scan length in milliseconds, so each scan runs 10 seconds unless stopped earlier.
     */
    private static int scanTime = 10000;
    /**
     * Together with connectState, lets connect skip a call for the device it is already connected
     * to.
     */
    private static String connectMacAddr = "";
    private static int connectState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Null until the first scanLeDevice call creates it, so the scan callback gives up while it is
     * null. The list object also serves as the lock for every read and clear.
     */
    private static ArrayList<BluetoothDevice> scanMacList = null;

    private static BluetoothReceiver mReceiver = null;

    /**
     * Descriptor writes with their values, in order. The client takes one write at a time and
     * refuses the next until onDescriptorWrite, so the head is the write in flight.
     */
    private static final LinkedList<Object[]> descriptorWrites = new LinkedList<>();

    /**
     * Keeps only results with a non-empty address and a name exactly equal to "walkie-talkie".
     * Each new device found this way makes the listener receive the whole list again with mode 1.
     */
    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            
            BluetoothDevice device = result.getDevice();
            Log.d("BluetoothBleUtil", "扫描到设备: " + (device != null ? device.getAddress() : "null") + ", 名称: " + (device != null ? device.getName() : "未知"));
            
            if (device == null || getScanMacList() == null) {
                Log.w("BluetoothBleUtil", "扫描到无效设备或设备列表为空");
                return;
            }

            String macAddr = device.getAddress();
            String name = device.getName();
            
            if (TextUtils.isEmpty(macAddr) || TextUtils.isEmpty(name) || !name.equals("walkie-talkie")) {
                Log.d("BluetoothBleUtil", "设备地址或名称无效，跳过添加: 地址=" + macAddr + ", 名称=" + name);
                return;
            }

            // The timer thread and connect also copy or clear this list, so the membership check
            // and the add happen under its lock.
            synchronized (getScanMacList()) {
                if (!getScanMacList().contains(device)) {
                    getScanMacList().add(device);
                    Log.d("BluetoothBleUtil", "添加新设备到列表，当前总数: " + getScanMacList().size());
                    // The listener gets a copy, so later adds or clears do not change a list it
                    // still holds.
                    ArrayList<BluetoothDevice> devices = new ArrayList<>(getScanMacList());
                    if (getListener() != null) {
                        getListener().onScanResult(devices, 1);
                    }
                } else {
                    Log.d("BluetoothBleUtil", "设备已存在于列表中，跳过: " + device.getAddress());
                }
            }
        }

    };
    private static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before branching, so connect sees the new state even when the listener is
            // absent.
            setConnectState(newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                System.out.println("连接成功后就去找出该设备中的服务");
                // Starts the setup chain: onServicesDiscovered requests an MTU, and onMtuChanged
                // then turns on notifications.
                mBluetoothGatt.discoverServices();//连接成功后就去找出该设备中的服务
                setConnected(true);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                System.out.println("连接失败");
                setConnected(false);
                // Pending descriptor writes are dropped along with the client. A leftover entry
                // would keep the queue non-empty, and writeDescriptor would then never start the
                // next connection's first write.
                mBluetoothGatt.close(); // 连接关闭
                descriptorWrites.clear();
            }
            if (getListener() != null) {
                getListener().onConnectState(newState);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes are logged, as hex.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("KDH_Radio", "写数据: " + MathUtil.bytesToHexFun1(characteristic.getValue()));
            }

        }

        /**
         * 打开接收端
         */
        public void bleSetNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
            //开启通知
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {

                // Every descriptor of the characteristic is set to the enable value and queued,
                // not just one. setCharacteristicNotification itself only turns on local delivery
                // of notifications.
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    for (BluetoothGattDescriptor dp : descriptors) {
                        // The value must be set before writeDescriptor, because the queue saves
                        // getValue() at the moment of the call.
                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        writeDescriptor(dp);
                    }
                }
            }
        }

        // Mirrors bleSetNotify, but writes the disable value to every descriptor.
        public void bleDisableNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
            //关闭通知
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {

                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    for (BluetoothGattDescriptor dp : descriptors) {
                        dp.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        writeDescriptor(dp);    // 写入dp的值到蓝牙设备
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The finished head is removed whatever the status is, so a failed write still lets
            // the queue move on to the next entry.
            synchronized (descriptorWrites) {
                descriptorWrites.poll();
                writeNextDescriptor();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications whose value is null are not forwarded.
            if(characteristic.getValue() != null && getListener() != null) {
                getListener().onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // Runs only on success with a listener set. With the 247 requested in
            // onServicesDiscovered, a granted MTU of 247 is reported as a block of 244.
            if(status == BluetoothGatt.GATT_SUCCESS && getListener() != null) {
                // 减去3字节ATT头，得到可用数据块长度
                getListener().onBleDataBlockChanged(gatt.getDevice(), mtu - 3, status);

                List<BluetoothGattService> serviceList = getBluetoothGatt().getServices();

                // The flag is reset once, before the loop over all services. Once any service has
                // a characteristic matching "ff32", the "ffe1" fallback is skipped for every later
                // service as well.
                Variables.ff32IsExist = false;
                for (BluetoothGattService service : serviceList) {
                    List<BluetoothGattCharacteristic> gattCharacteristicList = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristicList) {
                        // A substring test on the UUID text, so "ff32" matches anywhere in the
                        // string.
                        if (characteristic.getUuid().toString().contains("ff32")) {
                            Variables.ff32IsExist = true;
                            bleSetNotify(characteristic, true);
                        }

                        getListener().onServicesDiscovered(getBluetoothGatt(), characteristic);
                    }

                    // Fallback for a service without an "ff32" match: its "ffe1" characteristics
                    // get notifications, and each of its characteristics reaches the listener a
                    // second time.
                    if (!Variables.ff32IsExist) {
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristicList) {
                            if (characteristic.getUuid().toString().contains("ffe1")) {
                                bleSetNotify(characteristic, true);
                            }
                            getListener().onServicesDiscovered(getBluetoothGatt(), characteristic);
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are set up only after the MTU reply, so a failed discovery leaves
                // them off and sends no block size.
                gatt.requestMtu(247);
            }

        }
    };

    /**
     * 检查是否已经连接设备
     */
    public static boolean isConnected() {
        return isConnected;
    }

    /**
     * 获取连接设备的Gatt
     *
     * @return
     */
    public static BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * 获取扫描动作
     *
     * @return
     */
    public static BluetoothLeScanner getBluetoothLeScanner() {
        return mBluetoothLeScanner;
    }

    public static ScanCallback getScanCallback() {
        return mScanCallback;
    }

    /**
     * 获取扫描到的设备列表
     *
     * @return
     */
    public static ArrayList getScanMacList() {
        // Returns the live list, not a copy, and it is null before the first scan; callers lock on
        // it before reading it.
        return scanMacList;
    }

    /**
     * 初始化
     */
    public static boolean init(Context contextTemp) {
        // The context is stored even when the check below reports no BLE support.
        BluetoothBleUtil.context = contextTemp;

        /**
         * 检测当前设备是否支持
         */
        if (!contextTemp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        /**
         * 蓝牙适配器
         */
        if (mBluetoothAdapter == null) {
            // The adapter is fetched once and reused on later init calls.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return mBluetoothAdapter != null;
    }

    public static void setOnBluetoothBleListener(OnBltBleListener setlistener) {
        // The first non-null listener stays in place. Passing null while none is set stores null
        // and leaves the guard open.
        if (singletonListener != null) {
            return;
        }
        singletonListener = setlistener;
        listener = setlistener;
        Log.d("BluetoothBleUtil", "监听器已更新: " + (setlistener != null ? "非空" : "空"));
    }

    public static OnBltBleListener getListener() {
        return listener;
    }


    /**
     * 检查是否存在
     *
     * @return
     */
    public static boolean hasListener() {
        return singletonListener != null;
    }

    public static void resetScanning() {
        // Clears only the flag and does not stop the scanner; the timer task calls stopScan itself
        // right after.
        isScanning = false;
    }

    /**
     * 去链接设备从而获取数据
     *
     * @param macAddr
     */
    public static void connect(String macAddr) {
        Log.d("BluetoothBleUtil", "connect 方法调用，macAddr: " + macAddr);
        
        // A non-blank address starts a connection, and a null or blank one asks for a disconnect.
        if (macAddr != null && !macAddr.trim().equals("")) {
            Log.d("BluetoothBleUtil", "macAddr不为空，进入连接流程，目标MAC: " + macAddr);
            
            // Skipped only when already fully connected to the same address. A connection to it
            // that is still in progress is closed below and started again.
            if (connectMacAddr != null && connectMacAddr.equals(macAddr) && connectState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("BluetoothBleUtil", "已连接到目标设备 " + macAddr + "，无需重复连接");
                return;
            }
            
            // Only one GATT client is kept, so the old one, connected or still connecting, is
            // closed before mBluetoothGatt is replaced.
            if (mBluetoothGatt != null) {
                Log.d("BluetoothBleUtil", "当前已连接其他设备，执行mBluetoothGatt.close()");
                mBluetoothGatt.close();
                descriptorWrites.clear();
            }
            
            Log.d("BluetoothBleUtil", "连接前停止蓝牙扫描");
            // If a scan is running, this also sends the final list with mode 0 and cancels the
            // scan timer.
            scanLeDevice(false);

            Log.d("BluetoothBleUtil", "通过MAC地址获取远程设备: " + macAddr);
            // Android's getRemoteDevice throws IllegalArgumentException for an address that is not
            // in valid form.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddr);
            if (device == null) {
                Log.e("BluetoothBleUtil", "获取远程设备失败，device为null");
                return;
            }

            connectMacAddr = macAddr;

            Log.d("BluetoothBleUtil", "发起GATT连接，MAC: " + macAddr + ", autoConnect: false");
            // autoConnect false makes a direct attempt. mBluetoothGatt is replaced at once, and
            // the callbacks then drive all further state.
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        } else {
            Log.d("BluetoothBleUtil", "macAddr为空，进入断开连接流程");
            if (mBluetoothGatt != null) {
                Log.d("BluetoothBleUtil", "mBluetoothGatt不为null，检查连接状态");
                // Only a connected client is told to disconnect. The close and queue clear follow
                // in onConnectionStateChange when the disconnected state arrives.
                if (connectState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BluetoothBleUtil", "当前处于连接状态，执行disconnect");
                    mBluetoothGatt.disconnect();
                    synchronized(scanMacList) {
                        Log.d("BluetoothBleUtil", "清空扫描设备列表（断开连接时）");
                        scanMacList.clear();
                    }
                } else {
                    Log.d("BluetoothBleUtil", "当前未处于连接状态，无需断开");
                }
            } else {
                Log.d("BluetoothBleUtil", "mBluetoothGatt为null，无需处理断开");
            }
        }
        Log.d("BluetoothBleUtil", "connect 方法执行完毕");
    }

    /**
     * Queues a write of the descriptor's current value; it goes out once the writes before it
     * are done.
     */
    public static void writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Uses the same lock as onDescriptorWrite, so adding and advancing cannot interleave.
        synchronized (descriptorWrites) {
            descriptorWrites.add(new Object[]{descriptor, descriptor.getValue()});
            // A size of 1 means nothing was in flight, so this write starts now. For example, with
            // three descriptors queued back to back, the first is written at once and the others
            // wait for onDescriptorWrite.
            if (descriptorWrites.size() == 1) {
                writeNextDescriptor();
            }
        }
    }

    /**
     * Writes the head of the queue. A write the client refuses is dropped, and the next is tried.
     */
    private static void writeNextDescriptor() {
        synchronized (descriptorWrites) {
            while (!descriptorWrites.isEmpty()) {
                // The queued value is restored because the same descriptor object may have been
                // given another value by a later call before its turn came.
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) descriptorWrites.peek()[0];
                descriptor.setValue((byte[]) descriptorWrites.peek()[1]);
                // true means the write is in flight, and onDescriptorWrite will poll this entry
                // later.
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    return;
                }
                descriptorWrites.poll();
            }
        }
    }

    public static void setConnectState(int connectState) {
        BluetoothBleUtil.connectState = connectState;
    }

    public static void setConnected(boolean isConnected) {
        BluetoothBleUtil.isConnected = isConnected;
    }

    /**
     * Activates or deactivates Bluetooth adapter
     */
    public static void enable(boolean enable) {
        // The adapter is switched only when its state differs. The outcome arrives as
        // ACTION_STATE_CHANGED, which BluetoothReceiver passes to onTurnState.
        if (enable) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * 获取BluetoothAdapter
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Check if Bluetooth Adapter is available
     */
    public static boolean isEnabled() {
        //BLE 需要真机打开蓝牙才能获取

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 扫描蓝牙
     *
     * @param enable
     */
    @SuppressLint("MissingPermission")
    public static void scanLeDevice(final boolean enable) {
        Log.d("BluetoothBleUtil", "scanLeDevice called with enable=" + enable + ", current isScanning=" + isScanning);

        // Without init or with Bluetooth off the call does nothing at all, including no listener
        // callback.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e("BluetoothBleUtil", "蓝牙未初始化或未开启，无法执行扫描");
            return;
        }

        if (scanMacList == null) {
            scanMacList = new ArrayList<>();
            Log.d("BluetoothBleUtil", "初始化扫描设备列表");
        }

        if (mBluetoothLeScanner == null) {
            // The scanner is fetched once and kept for later scans.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            Log.d("BluetoothBleUtil", "初始化蓝牙扫描器: " + (mBluetoothLeScanner != null ? "成功" : "失败"));
        }

        if (enable) {
            Log.d("BluetoothBleUtil", "开始蓝牙扫描，扫描时长: " + scanTime + "ms");

            synchronized (scanMacList) {
                // The list is cleared on every start request, even when a scan is already running.
                // A repeat call therefore empties the results while the running scan goes on.
                scanMacList.clear();
                Log.d("BluetoothBleUtil", "清空历史扫描列表");
            }

            if (isScanning == false) {
                isScanning = true;
                Log.d("BluetoothBleUtil", "调用 mBluetoothLeScanner.startScan");
                mBluetoothLeScanner.startScan(mScanCallback);

                // Cancelling the old timer leaves only one pending stop.
                if (scanTimer != null) {
                    scanTimer.cancel();
                    scanTimer.purge();
                    Log.d("BluetoothBleUtil", "取消现有扫描定时器");
                }
                // A non-daemon timer thread, which is created again for each scan.
                scanTimer = new Timer("scanTimer", false);

                // Runs on the timer thread after scanTime: it clears the flag, sends a copy of the
                // list with mode 0 and stops the scanner.
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BluetoothBleUtil", "扫描定时器触发，停止扫描");
                        resetScanning();

                        if (getListener() != null) {
                            ArrayList<BluetoothDevice> deviceList;
                            synchronized (getScanMacList()) {
                                deviceList = new ArrayList<>(getScanMacList());
                            }
                            Log.d("BluetoothBleUtil", "扫描完成，发现设备数量: " + deviceList.size());
                            getListener().onScanResult(deviceList, 0);
                        }

                        if (getBluetoothLeScanner() != null) {
                            getBluetoothLeScanner().stopScan(getScanCallback());
                            Log.d("BluetoothBleUtil", "已调用 stopScan");
                        }
                    }
                }, scanTime);
                Log.d("BluetoothBleUtil", "扫描定时器已启动，将在" + scanTime + "ms 后停止");
            } else {
                Log.w("BluetoothBleUtil", "扫描已在进行中，忽略重复启动请求");
            }
        } else {
            Log.d("BluetoothBleUtil", "手动停止蓝牙扫描");
            // A manual stop acts only while a scan runs. It sends the final list with mode 0,
            // stops the scanner and cancels the timer, so the timer task does not report the list
            // a second time.
            if (isScanning) {
                isScanning = false;
                if(listener != null) {
                    ArrayList<BluetoothDevice> deviceList;
                    synchronized (scanMacList) {
                        deviceList = new ArrayList<>(scanMacList);
                    }
                    Log.d("BluetoothBleUtil", "手动停止扫描，发现设备数量: " + deviceList.size());
                    listener.onScanResult(deviceList, 0);
                }

                if (mBluetoothLeScanner != null) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                    Log.d("BluetoothBleUtil", "已调用 stopScan");
                }

                if (scanTimer != null) {
                    scanTimer.cancel();
                    scanTimer.purge();
                    Log.d("BluetoothBleUtil", "已取消扫描定时器");
                }
            } else {
                Log.w("BluetoothBleUtil", "扫描未在运行，忽略停止请求");
            }
        }
        Log.d("BluetoothBleUtil", "scanLeDevice 方法执行完毕");
    }

    /**
     * 注册广播
     */
    public static void registerBroadcast() {
        // One receiver is created and reused on later registrations.
        if (mReceiver == null) {
            mReceiver = new BluetoothReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // 注册找到的设备的接收器
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 注册绑定状态改变的监听器
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // 注册扫描模式改变的监听器
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // 注册蓝牙适配器开关的监听器
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 on, the flags overload is used with Context.RECEIVER_NOT_EXPORTED read by
        // reflection. If any step fails, it falls back to the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Class<?> contextClass = Class.forName("android.content.Context");
                Field receiverFlagsField = contextClass.getField("RECEIVER_NOT_EXPORTED");
                int receiverFlags = receiverFlagsField.getInt(null);
                context.registerReceiver(mReceiver, filter, receiverFlags);
            } catch (Exception ignored) {
                context.registerReceiver(mReceiver, filter);
            }
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    public static void unRegisterBroadcast() {
        // Must follow registerBroadcast, since Context throws IllegalArgumentException for a
        // receiver that is not registered.
        context.unregisterReceiver(mReceiver);
    }

    public static void removeBluetoothBleListener() {
        // Both fields are cleared, which lets setOnBluetoothBleListener accept a new listener.
        singletonListener = null;
        listener = null;
    }

    /**
     * The filter includes four actions, but only adapter state changes are handled; the other
     * actions are ignored.
     */
    public static class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 获取广播的Action
            String action = intent.getAction();

            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing. It and the turning-on and
                // turning-off states match no case, so the listener is not called for them.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (getListener() == null) {
                    return;
                }
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        getListener().onTurnState(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        getListener().onTurnState(true);
                        break;
                }
            }
        }
    }
}
