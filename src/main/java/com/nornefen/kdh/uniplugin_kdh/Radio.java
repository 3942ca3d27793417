/*
 * Bridges a uni-app front end to a two-way radio: methods marked UniJSMethod are exposed to
 * script, and their results go back through UniJSCallback or global events. A read or write starts
 * in bleRead, bleWrite, usbRead or usbWrite, which reset shared counters and arm
 * communicationTimer. Each incoming chunk, from a BLE notification or the USB serial reader, is
 * appended as hex to sbChannelData and passed to the parseType method chosen by
 * Json.radioAgreement.getType(). Those state machines advance step or wrStep, send the next frame,
 * fire progress events, and at the end address replace Json.allDataMap. Editing, case storage and
 * the on* readers all work on that same static map, so initConfig must load a model first.
 */
package com.nornefen.kdh.uniplugin_kdh;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;
import com.nornefen.kdh.uniplugin_kdh.ble.OnBltBleListener;
import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.data.Variables;
import com.nornefen.kdh.uniplugin_kdh.model.CaseData;
import com.nornefen.kdh.uniplugin_kdh.model.DeviceConfig;
import com.nornefen.kdh.uniplugin_kdh.model.MessageItem;
import com.nornefen.kdh.uniplugin_kdh.model.RadioCase;
import com.nornefen.kdh.uniplugin_kdh.model.RadioOptional;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioChannelUtil;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioDataCheck;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioDataUtil;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioEditByte;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioUtil;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioWRUtil;
import com.nornefen.kdh.uniplugin_kdh.sql.SqliteUtil;
import com.nornefen.kdh.uniplugin_kdh.util.EventUtil;
import com.nornefen.kdh.uniplugin_kdh.util.InterphoneUtil;
import com.nornefen.kdh.uniplugin_kdh.util.Json;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;
import com.nornefen.kdh.uniplugin_kdh.util.UpdateAppUtil;
import com.nornefen.kdh.uniplugin_kdh.util.UsbEncryption;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Radio extends UniModule {

    /**
     * Action string shared by the PendingIntent built in requestUsbPermission and the filter
     * registered for mUsbPermissionReceiver; the two must stay equal or the grant result never
     * reaches the receiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Event name for every USB connection state report; a non-empty payload means connected and an
     * empty string means disconnected or rejected.
     */
    private final static String USB_STATE = "onUsbState";
    /**
     * The USB connection, driver, port and reader are static, so all Radio module instances share
     * one serial link; usbInit replaces them and closes a port that is still open first.
     */
    private static UsbDeviceConnection usbConnection;
    private static UsbSerialDriver usbDriver;
    private static UsbSerialPort usbSerialPort;

    private static SerialInputOutputManager inputOutputManager;
    /**
     * Fetched in usbInit and used again by requestUsbPermission, so usbInit has to have run before
     * a permission request.
     */
    private static UsbManager usbManager;
    /**
     * Set true only after USB permission is granted for the stored device; detach, a denied
     * request, a failed key check or the three second deadline in usbInit set it back to false.
     */
    private static boolean usbConnectState = false;

    /**
     * Device remembered when permission is requested; the permission receiver ignores grants whose
     * device id differs from it.
     */
    private UsbDevice usbDevice;

    /**
     * Source bytes sent to the radio after a fresh USB grant; the reply read in usbReadData must
     * contain the hex of UsbEncryption.generateKey(usbSerialNum) for the link to be accepted.
     */
    private byte[] usbSerialNum;

    /**
     * Baud selector read by usbInit and set by usbConfigSet; being static, it carries over to a
     * new module instance and the next usbInit reuses it.
     */
    private static int baudType = 0;
    /**
     * Request code shared by the storage permission request and the unknown-sources settings
     * screen started from updateApp; onRequestPermissionsResult reruns updateApp when the storage
     * permission is granted.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 2;
    /**
     * Request code that onRequestPermissionsResult uses to recognise the Bluetooth permission
     * result.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    /**
     * One pending callback for both the Bluetooth permission flow and the update flow; whichever
     * flow set it last receives the next result, and onRequestPermissionsResult clears it after
     * use.
     */
    private UniJSCallback mPermissionCallback;
    /**
     * Kept so that a later storage permission grant can rerun updateApp with the same URL.
     */
    private static String mDownloadUrl = "";
    /**
     * Version parsed from the APK file name in updateApp and compared with the installed
     * versionName.
     */
    private static String mNewVersion = "";


    /**
     * Receive buffer of hex text from whichever transport is active. Parsers test the whole
     * accumulated buffer, so it has to be cleared after each accepted reply and before each
     * resend, or old bytes would be joined to the next frame.
     */
    private final StringBuilder sbChannelData = new StringBuilder();
    /**
     * Blocks gathered during a read, keyed by address. They replace Json.allDataMap only when the
     * last address is passed, and a timeout clears them, so an aborted read leaves the working
     * data untouched.
     */
    private final HashMap<Integer, DataByteBean> channelDataMap = new HashMap<>();

    /**
     * Handshake seed made by bleRead and bleWrite; in step 0 the first reply chunk is compared
     * with keys derived from it.
     */
    private byte[] serialNum;

    /**
     * Address of the block being transferred. RadioDataUtil.getAddr gives the next one, and a
     * value of 0xFFFF or more ends the transfer (0xF000 in parseType3). Every finish and timeout
     * path resets it to 0.
     */
    private int addr = 0;
    /**
     * State of parseType0, 2, 3 and 9. communicationTimer also reads it to pick the retry frame
     * and delay, and the USB reader skips dispatch while it is below 1.
     */
    private int step = 0;
    /**
     * True for a read and false for a write; the start method sets it and the parsers read it
     * where the two paths split.
     */
    private boolean isRead;
    /**
     * Watchdog timer; communicationTimer cancels the previous Timer before creating the next, so
     * each call replaces the pending timeout instead of adding one.
     */
    private Timer mTimer = null;
    /**
     * Timeout count for the current transfer; each accepted reply resets it to 0, and reaching 5
     * aborts the transfer in communicationTimer.
     */
    private int error_num = 0;
    /**
     * progress counts accepted blocks and progressAll holds the expected total from
     * RadioDataUtil.getPackNum. Their integer ratio gives the percent: 37 of 120 gives 3700 / 120
     * = 30.
     */
    private int progress = 0;
    private int progressAll = 0;
    /**
     * Set to 1 when onWRSuccess fires and to 0 when a transfer starts, so a watchdog that fires
     * after success resets state without reporting onWRTimeout.
     */
    private int isSuccess = 0;
    /**
     * Main-looper handler that runs the repeating handshake resends in the parsers.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Chooses the transport in sendWRData, sendWRDataNew and sendData: true after bleRead or
     * bleWrite, false after usbRead or usbWrite.
     */
    private boolean isBle = false;
    /**
     * Step index for type 4 (parseType4).
     */
    private int wrStep = 0;

    /**
     * GATT and characteristics captured in onServicesDiscovered by UUID substring and handed to
     * InterphoneUtil.init.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mFF32Characteristic;
    private BluetoothGattCharacteristic mCheckCharacteristic;
    private BluetoothGattCharacteristic mReadAndWriteCharacteristic;

    /**
     * Global event names sent to the front end: found devices, end of scan, connection change,
     * transfer percent, timeout, success with the refreshed values, and each received hex chunk.
     */
    private String BLE_DEVICE_FOUND = "onDeviceFound";
    private String BLE_SCAN_FINISH = "onScanComplete";
    private String BLE_CONNECT_STATE = "onConnectionStateChange";
    private String BLE_WR_PROGRESS = "onWRProgress";
    private String BLE_WR_TIMEOUT = "onWRTimeout";
    private String BLE_WR_SUCCESS = "onWRSuccess";
    private String BLE_WR_DATA = "onWRData";


    /**
     * Writes a front-end string to the Android log at error level under the KDH_Radio tag.
     */
    @UniJSMethod(uiThread = false)
    public void showlog(String logJson) {
        Log.e("KDH_Radio", "uniapp: " + logJson);
    }


    /**
     * Loads a model's configuration into the Json globals and reports the current values. An empty
     * or unparsable argument fails at once. If the DeviceConfig carries no config JSON, the copy
     * stored under the model id is read from SQLite; otherwise the given JSON is stored first, so
     * a later call may pass it empty. On success the callback gets the loaded case name and the
     * onChangeUpdate snapshot, and the BLE listener is registered.
     */
    @UniJSMethod(uiThread = false)
    public void initConfig(String configJson, UniJSCallback callback) {
        if (configJson.isEmpty()) {
            if (callback != null)
                callback.invoke(createCallbackResponse(false, "", null));
            return;
        }

        DeviceConfig config = Json.parseJson(configJson, DeviceConfig.class);
        if (config == null) {
            if (callback != null)
                callback.invoke(createCallbackResponse(false, "", null));
            return;
        }
        String parseJson = config.getConfigJson();
        long modelId = config.getModelId();
        //新方案，如果是空，则默认是之前的方案
        Log.e("KDH_Radio", "KDH_Radio config:" + parseJson);
        // An empty config means reuse: the copy saved by an earlier call for the same modelId is
        // parsed instead, with String.valueOf(modelId) as the key for both read and write.
        if (parseJson.isEmpty()) {
            parseJson = SqliteUtil.ModelConfig_Read(mUniSDKInstance.getContext(), String.valueOf(modelId));
            Json.parseConfigDataJsonNew(parseJson);
        } else {
            SqliteUtil.ModelConfig_Write(mUniSDKInstance.getContext(), String.valueOf(modelId), parseJson);
            Json.parseConfigDataJsonNew(parseJson);
        }
        String caseName = "";
        // A different model invalidates the selected case, so curCaseId returns to 0 and no case
        // is reloaded; for the same model a saved case id is reloaded below.
        if (Variables.curModelId != modelId) {
            Variables.curCaseId = 0;
            Variables.curModelId = modelId;
        } else {
            if (Variables.curCaseId != 0) {
                // The lookup RadioCase carries just the model id and the saved case id; Case_Read
                // returns the case name in data[0] and the stored map JSON in data[1]. Empty data
                // clears the selection and leaves Json.allDataMap as it was.
                RadioCase radioCase = new RadioCase(modelId, "", "", Variables.curCaseId, "");
                try {
                    String[] data = SqliteUtil.Case_Read(mUniSDKInstance.getContext(), radioCase);
                    caseName = data[0];
                    String dataJson = data[1];
                    if (!TextUtils.isEmpty(dataJson)) {
                        Json.allDataMap = RadioCase.jsonToMap(dataJson);
                    } else {
                        Variables.curCaseId = 0;
                    }
                } catch (Exception e) {
                    // On a read error the front end gets a failure first and then the exception is
                    // rethrown unchecked, so the listener registration at the end is skipped.
                    if (callback != null)
                        callback.invoke(createCallbackResponse(false, "", null));
                    throw new RuntimeException(e);
                }
            }
        }
        if (callback != null)
            callback.invoke(createCallbackResponse(true, caseName, onChangeUpdate()));

        // Registered after the callback; bluetoothListen returns at once when a listener already
        // exists, so repeated initConfig calls do not add another.
        bluetoothListen();
    }

    /**
     * Builds the map every callback in this class receives: success flag, message text and an
     * optional JSON payload under jsData, which is null when there is nothing to return.
     */
    private HashMap<String, Object> createCallbackResponse(boolean success, String message, JSONObject object) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("success", success);
        hashMap.put("message", message);
        hashMap.put("jsData", object);
        return hashMap;
    }

    /**
     * Reports SqliteUtil.checkFirstUse as the success flag. A database error is logged and also
     * reported as false, so false does not tell an error from a non-first use. With no callback
     * nothing is checked.
     */
    @UniJSMethod(uiThread = false)
    public void getFirstUseStatus(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            boolean isFirstUse = SqliteUtil.checkFirstUse(mUniSDKInstance.getContext());

            // 返回结果
            if (isFirstUse) {
                callback.invoke(createCallbackResponse(true, "", null));
            } else {
                callback.invoke(createCallbackResponse(false, "", null));
            }

        } catch (Exception e) {
            // 发生异常时返回错误信息
            Log.e("KDH_Radio", "检查首次使用状态失败: " + e.getMessage());
            callback.invoke(createCallbackResponse(false, "", null));
        }
    }

    /**
     * Same pattern as getFirstUseStatus, for SqliteUtil.checkFirstPost.
     */
    @UniJSMethod(uiThread = false)
    public void getFirstPostStatus(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            boolean isFirstPost = SqliteUtil.checkFirstPost(mUniSDKInstance.getContext());

            // 返回结果
            if (isFirstPost) {
                callback.invoke(createCallbackResponse(true, "", null));
            } else {
                callback.invoke(createCallbackResponse(false, "", null));
            }

        } catch (Exception e) {
            // 发生异常时返回错误信息
            Log.e("KDH_Radio", "检查首次发帖状态失败: " + e.getMessage());
            callback.invoke(createCallbackResponse(false, "", null));
        }
    }

    /**
     * Channel count from the loaded model config; Json.radioData has to have been filled by
     * initConfig first.
     */
    @UniJSMethod(uiThread = false)
    public int getChannelNum() {
        return Json.radioData.getChannelNum();
    }


    /**
     * Starting a scan makes sure the listener is registered first, since scan results reach the
     * front end only through it; stopping needs no listener.
     */
    @UniJSMethod(uiThread = false)
    public void bluetoothScan(boolean isScan) {
        if (isScan) {
            bluetoothListen();
            BluetoothBleUtil.scanLeDevice(true);
        } else {
            BluetoothBleUtil.scanLeDevice(false);
        }
    }


    /**
     * Saves the address in Variables.bleMac before connecting, so the listener can reconnect to it
     * after a drop or when a later scan sees it. An empty address is passed on as null to
     * BluetoothBleUtil.connect.
     */
    @UniJSMethod(uiThread = false)
    public void bluetoothConnect(String mac) {
        Variables.bleMac = mac;
        if (mac.isEmpty()) {
            BluetoothBleUtil.connect(null);
        } else {
            BluetoothBleUtil.connect(mac);
        }
    }

    /**
     * Returns the fixed device name and the connected address, or an empty array when curBleMac is
     * empty; onConnectState sets and clears curBleMac.
     */
    @UniJSMethod(uiThread = false)
    public String[] bluetoothCurConnectData() {
        if (Variables.curBleMac.isEmpty()) {
            return new String[]{};
        }
        return new String[]{"walkie-talkie", Variables.curBleMac};
    }

    /**
     * Parses pairs of hex digits into bytes and sends them through InterphoneUtil.BleSendUpdate.
     * For example "0AFF" becomes {0x0A, (byte) 0xFF}: Integer.parseInt gives 255 and the cast
     * wraps it to -1. An odd length or a non-hex digit throws inside the loop, so the error is
     * logged and nothing is sent.
     */
    @UniJSMethod(uiThread = false)
    public void blueSendData(String hexString){
       try {
           byte[] byteArray = new byte[hexString.length() / 2];
           for (int i = 0; i < hexString.length(); i += 2) {
               String s = hexString.substring(i, i + 2);
               byteArray[i / 2] = (byte) Integer.parseInt(s, 16);
           }
           InterphoneUtil.BleSendUpdate(byteArray, 0);
       }catch (Exception e){
           Log.e("KDH_Radio","blueSendData error: "+e.getMessage());
       }
    }

    /**
     * Hands the front end the hex of a serial generated for the given mode; no transfer state
     * changes.
     */
    @UniJSMethod(uiThread = false)
    public String blueSendSecretKeyData(int mode) {
        byte[] bytes = InterphoneUtil.generateSerialNumJS(mode);
        return MathUtil.bytesToHexFun1(bytes);
    }

    /**
     * Mode 0 calls InterphoneUtil.setNotifyFF32 and any other mode calls setNotify.
     */
    @UniJSMethod(uiThread = false)
    public void blueSetNotify(int mode) {
        if (mode == 0) {
            InterphoneUtil.setNotifyFF32();
        } else {
            InterphoneUtil.setNotify();
        }
    }


    /**
     * Builds the agreement frame for a frame index and address with
     * RadioDataUtil.sendAgreementData and sends it over BLE or USB according to isBle. Parsers
     * pass the index they want, such as frame 6 with the new addr after each stored block in
     * parseType2.
     */
    public void sendWRData(int step, int addr) {
        if (isBle) {
            InterphoneUtil.BleSend(RadioDataUtil.sendAgreementData(step, addr), 0);
        } else {
            usbSendData(RadioDataUtil.sendAgreementData(step, addr));
        }
    }

    /**
     * Type 4 counterpart of sendWRData: RadioWRUtil.wrTxDataGet builds the frame from the
     * direction, wrStep and address.
     */
    public void sendWRDataNew(boolean isRead, int step, int addr) {
        if (isBle) {
            InterphoneUtil.BleSend(RadioWRUtil.wrTxDataGet(isRead, step, addr), 0);
        } else {
            usbSendData(RadioWRUtil.wrTxDataGet(isRead, step, addr));
        }
    }


    /**
     * Sends raw bytes, such as the single-byte 0x02, 0x06 and 0x45 commands of types 0 and 3, over
     * the active transport.
     */
    public void sendData(byte[] data) {
        if (isBle) {
            InterphoneUtil.BleSend(data, 0);
        } else {
            usbSendData(data);
        }
    }


    /**
     * Type 0 state machine, run on each received chunk, with data holding just that chunk. Step 0
     * checks the handshake key, 1 waits for the frame 0 ack, 7 and 2 trade single-byte commands, 3
     * and 8 alternate while reading, 4 repeats while writing, and 6 closes. Each call first rearms
     * the two second watchdog, so the watchdog measures gaps in incoming data rather than lack of
     * progress.
     */
    private void parseType0(String data) {


        communicationTimer();
        if (step == 0) {
            // The chunk has to equal one of the two keys derived from serialNum; any other chunk
            // is ignored and the step stays 0.
            String secretKey = InterphoneUtil.generateSecretKey(serialNum);
            String secretKeyNew = InterphoneUtil.generateSecretKey_new(serialNum);
            if (secretKey.equals(data) || secretKeyNew.equals(data)) {
                step = 1;
                // Re-enables notifications and resends frame 0 after 20 ms and then every 500 ms
                // while step stays 1; the step 1 branch moving to 7 is what stops the loop.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (step == 1) {
                            sbChannelData.setLength(0);
                            InterphoneUtil.setNotify();
                            sendWRData(0, 0);
                            if (step == 1) {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                }, 20);
            }
        } else if (step == 1) {
            // Frame 0 acknowledged: the 0x02 sent here is answered in step 7, which replies 0x06
            // and moves to step 2.
            if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                step = 7;
                communicationTimer();
                sbChannelData.setLength(0);
                sendData(new byte[]{0x02});

            }
        } else if (step == 2) {
            // Any reply here starts the block loop at the current addr, which is 0 after the last
            // reset: reads go to step 3, writes go to step 4 with the block built from
            // Json.allDataMap.
            communicationTimer();
            sbChannelData.setLength(0);
            if (isRead) {
                step = 3;
                sendData(RadioDataUtil.readData(addr));
            } else {
                step = 4;
                sendData(RadioDataUtil.writeData(addr, Json.allDataMap));
            }

        } else if (step == 3) {
            communicationTimer();
            // A read reply is judged once 8 hex chars are present: it needs "57" in chars 0 to 2
            // and "08" in chars 6 to 8, and is stored only when exactly 24 hex chars (12 bytes)
            // have arrived. A shorter buffer waits for the next chunk.
            if (sbChannelData.length() >= 8) {
                if (TextUtils.equals("57", sbChannelData.substring(0, 2)) &&
                        TextUtils.equals("08", sbChannelData.substring(6, 8))) {

                    if (sbChannelData.length() == 24) {
                        channelDataMap.putAll(InterphoneUtil.setData_8(addr, sbChannelData.toString()));

                        // Stored: reset the error count, clear the buffer and report progress; for
                        // example 45 blocks of 90 gives 50, and an overshoot such as 95 of 90
                        // (105) is clamped to 100.
                        error_num = 0;
                        sbChannelData.setLength(0);
                        progress++;
                        int progressPercentage = (progress * 100) / progressAll;
                        // 如果进度大于100,设置为100
                        if (progressPercentage > 100) {
                            progressPercentage = 100;
                        }
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                        // getAddr yields the next block address from the configured addresses and
                        // a step of 8; a result of 0xFFFF or more ends the read.
                        addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, 8);

                        if (addr >= 0xFFFF) {
                            // Finish: step 6 waits for the answer to this 0x06, the channel name
                            // list is cleared, the collected blocks replace Json.allDataMap, and
                            // onWRSuccess carries the refreshed values from onChangeUpdate.
                            step = 6;
                            sendData(new byte[]{0x06});

                            Json.channelNameList.clear();
                            Json.allDataMap.clear();
                            Json.allDataMap.putAll(channelDataMap);
                            isSuccess = 1;
                            EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());

                            channelDataMap.clear();
                            sbChannelData.setLength(0);
                        } else {
                            // More blocks: 0x06 is sent and step 8 asks for the next block once
                            // the radio answers it.
                            sbChannelData.setLength(0);
                            step = 8;
                            sendData(new byte[]{0x06});
                        }
                    }
                } else {
                    // Wrong header: wait 400 ms on the thread that delivered the data, drop the
                    // buffer and go through step 8 again, which requests the block at the
                    // unchanged addr.
                    try {
                        Thread.sleep(400);
                        sbChannelData.setLength(0);
                        step = 8;
                        sendData(new byte[]{0x06});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            }

        } else if (step == 4) {
            // Write ack: the block at addr is counted, addr advances by 8, and either the next
            // block is written or 0x06 closes the write through step 6. A reply that fails the
            // check waits 300 ms and resends the same block.
            if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                progress++;
                int progressPercentage = (progress * 100) / progressAll;

                // 如果进度大于100,设置为100
                if (progressPercentage > 100) {
                    progressPercentage = 100;
                }
                EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                error_num = 0;
                addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, 8);

                if (addr >= 0xFFFF) {
                    step = 6;
                    sbChannelData.setLength(0);
                    sendData(new byte[]{0x06});

                    // Writes leave Json.allDataMap as it is, since the radio was written from it;
                    // success only reports the current values.
                    isSuccess = 1;
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());

                } else {
                    sbChannelData.setLength(0);
                    sendData(RadioDataUtil.writeData(addr, Json.allDataMap));
                }


            } else {
                try {
                    Thread.sleep(300);
                    sbChannelData.setLength(0);
                    sendData(RadioDataUtil.writeData(addr, Json.allDataMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (step == 6) {
            // Closing reply: 0x45 is sent and the counters return to idle, so the next start finds
            // step and addr at 0; cancelling here also stops the watchdog armed at the top of this
            // call.
            sendData(new byte[]{0x45});
            sbChannelData.setLength(0);
            addr = 0;
            step = 0;
            progress = 0;
            if (mTimer != null) {
                mTimer.cancel(); // 取消定时器
                mTimer.purge(); // 清除所有已取消的任务

            }
        } else if (step == 7) {
            step = 2;
            sendData(new byte[]{0x06});

        } else if (step == 8) {
            // Step 8 waits for the radio's answer to 0x06 before asking for the block at addr; a
            // reply that fails the check waits 300 ms and sends 0x06 again.
            if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                step = 3;
                sbChannelData.setLength(0);
                sendData(RadioDataUtil.readData(addr));
            } else {
                try {
                    Thread.sleep(300);
                    sbChannelData.setLength(0);
                    sendData(new byte[]{0x06});
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Handles every agreement type that has no parser of its own. After the key check, steps 1 to
     * 5 each send the frame of the same index once the buffer passes the check, and the next step
     * is Json.radioAgreement.getHandCode(n)[0], so the config decides which case takes the next
     * reply. Step 6 starts reading or writing, 7 stores read blocks, 8 counts write acks and 9
     * closes.
     */
    private void parseType2(String data) {
        communicationTimer();

        switch (step) {
            case 0: {
                // RadioDataCheck.generateSecretCheck compares this chunk with the key expected for
                // serialNum; the resend loop then runs as in parseType0 until the step leaves
                // 0x01.
                if (RadioDataCheck.generateSecretCheck(serialNum, data)) {
                    step = 0x01;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (step == 0x01) {
                                sbChannelData.setLength(0);
                                InterphoneUtil.setNotify();
                                sendWRData(0, 0);
                                if (step == 0x01) {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }
                    }, 20);
                }

                break;
            }
            case 1: {
                // Step 1 uses radioDataCheck while steps 2 to 6 use radioDataCheckNum on the same
                // DataCheck setting.
                if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(1)[0];
                    sbChannelData.setLength(0);
                    sendWRData(1, 0);

                }
                break;
            }
            case 2: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(2)[0];
                    sbChannelData.setLength(0);
                    sendWRData(2, 0);

                }
                break;
            }
            case 3: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(3)[0];
                    sbChannelData.setLength(0);
                    sendWRData(3, 0);
                }
                break;
            }
            case 4: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(4)[0];
                    sbChannelData.setLength(0);
                    sendWRData(4, 0);
                }
                break;
            }
            case 5: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(5)[0];
                    sbChannelData.setLength(0);
                    sendWRData(5, 0);
                }
                break;
            }
            case 6: {
//                写锁区或者单区
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    sbChannelData.setLength(0);
                    if (isRead) {
                        step = Json.radioAgreement.getHandCode(6)[0];
                        sendWRData(6, 0);
                    } else {

                        // Before a write, the lock password area is filled in the block keyed by
                        // lockPassword[0]: lockPassword[2] bytes from offset lockPassword[1], each
                        // "ff" when lockPassword[3] is 0xFF and "00" otherwise. For example {k, 4,
                        // 3, 0xFF} sets offsets 4, 5 and 6 of block k to ff. A shorter array, a
                        // zero key or a block not in the map leaves the data unchanged.
                        int[] lockPassword = Json.radioAgreement.getLockPassword();
                        if (lockPassword.length >= 4) {
                            if (lockPassword[0] != 0) {
                                DataByteBean dataByteBean = Json.allDataMap.get(lockPassword[0]);
                                if (dataByteBean != null) {

                                    int passwordStart = lockPassword[1];
                                    int passwordLength = lockPassword[2];
                                    String passwordData = "00";
                                    if (lockPassword[3] == 0xFF) {
                                        passwordData = "ff";
                                    }
                                    for (int i = 0; i < passwordLength; i++) {
                                        int index = passwordStart + i;
                                        RadioUtil.setByte(dataByteBean, index, passwordData);
                                    }
                                }

                            }
                        }

                        // Frame 7 at address 0 writes the first block; its ack is handled by the
                        // case that handCode 7 names.
                        step = Json.radioAgreement.getHandCode(7)[0];
                        sendWRData(7, 0);
                    }

                    error_num = 0;
                }
                break;
            }
            case 7: {
                //读信道
                String payload = RadioDataCheck.radioReadDataCheck(Json.radioAgreement.getReadDataCheck(), sbChannelData.toString());
                if (!payload.equals("")) {
                    step = Json.radioAgreement.getHandCode(6)[0];
                    error_num = 0;
                    // setReadData turns the payload into blocks from addr, given the start offset,
                    // a length of ReadPackDataNum * 2 hex chars and the encry setting; with 32
                    // bytes per pack that is 64 chars.
                    channelDataMap.putAll(RadioDataUtil.setReadData(addr, payload,
                            Json.radioAgreement.getStart(), Json.radioAgreement.getReadPackDataNum() * 2, Json.radioAgreement.getEncry()));
                    sbChannelData.setLength(0);

                    progress++;
                    int progressPercentage = (progress * 100) / progressAll;

                    // 如果进度大于100,设置为100
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                    // Reads advance by ReadPackDataNum and writes by WritePackDataNum, so the two
                    // directions can use different pack sizes, and each start method computes
                    // progressAll with the matching one.
                    addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getReadPackDataNum());
                    if (addr >= 0xFFFF) {
                        // End of read: frame 8 closes, case 9 handles its answer, and the read
                        // blocks become the working data before onWRSuccess.
                        step = 9;
                        sendWRData(8, 0);

                        Json.channelNameList.clear();
                        Json.allDataMap.clear();
                        Json.allDataMap.putAll(channelDataMap);
                        isSuccess = 1;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());

                    } else {
                        sendWRData(6, addr);
                    }
                }
                break;
            }
            case 8: {
                //写信道
                if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(7)[0];
                    error_num = 0;
                    sbChannelData.setLength(0);

                    progress++;
                    int progressPercentage = (progress * 100) / progressAll;

                    // 如果进度大于100,设置为100
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                    addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getWritePackDataNum());
                    if (addr >= 0xFFFF) {
                        step = 9;
                        sendWRData(8, 0);

                        isSuccess = 1;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());

                    } else {
                        sendWRData(7, addr);
                    }
                }
                break;
            }
            case 9: {
                // Answer to the closing frame: counters return to idle and the watchdog stops.
                sbChannelData.setLength(0);
                addr = 0;
                step = 0;
                progress = 0;
                if (mTimer != null) {
                    mTimer.cancel(); // 取消定时器
                    mTimer.purge(); // 清除所有已取消的任务
                }
                break;
            }
            default:
                break;
        }

    }


    /**
     * Type 3 combines the type 0 opening with configurable frames. After the key check and the
     * frame 0 ack, steps 9 to 18 each send one fixed frame on any reply and take their next step
     * from getHandCode; step 3 starts reading or writing, 7 stores a read block and sends frame 9,
     * 6 counts it and moves the address, and 4 writes blocks with RadioDataUtil.writeData.
     * Transfers end at 0xF000 rather than 0xFFFF.
     */
    private void parseType3(String data) {
        communicationTimer();
        if (step == 0) {
            String secretKey = InterphoneUtil.generateSecretKey(serialNum);
            String secretKeyNew = InterphoneUtil.generateSecretKey_new(serialNum);
            if (secretKey.equals(data) || secretKeyNew.equals(data)) {
                step = 1;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (step == 1) {
                            sbChannelData.setLength(0);
                            InterphoneUtil.setNotify();
                            sendWRData(0, 0);
                            if (step == 1) {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                }, 20);
            }
        } else if (step == 1) {
            if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                // Unlike type 0, the frame 0 ack leads to the configured step, and frame 0 is sent
                // again at addr.
                step = Json.radioAgreement.getHandCode(0)[0];
                communicationTimer();

                sbChannelData.setLength(0);
                sendWRData(0, addr);
            }

        } else if (step == 2) {
            communicationTimer();
            sbChannelData.setLength(0);
            if (isRead) {
                step = 3;
                sendData(RadioDataUtil.readData(addr));
            } else {
                step = 4;
                sendData(RadioDataUtil.writeData(addr, Json.allDataMap));
            }

        } else if (step == 3) {
            communicationTimer();
            // Step 3 plays the role of step 6 in parseType2: a read asks for the first block with
            // frame 6, a write fills the lock password area and sends frame 7.
            if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {

                sbChannelData.setLength(0);
                if (isRead) {
                    step = Json.radioAgreement.getHandCode(6)[0];
                    sendWRData(6, 0);
                } else {
                    int[] lockPassword = Json.radioAgreement.getLockPassword();
                    if (lockPassword.length >= 4) {
                        if (lockPassword[0] != 0) {
                            DataByteBean dataByteBean = Json.allDataMap.get(lockPassword[0]);
                            if (dataByteBean != null) {

                                int passwordStart = lockPassword[1];
                                int passwordLength = lockPassword[2];
                                String passwordData = "00";
                                if (lockPassword[3] == 0xFF) {
                                    passwordData = "ff";
                                }
                                for (int i = 0; i < passwordLength; i++) {
                                    int index = passwordStart + i;
                                    RadioUtil.setByte(dataByteBean, index, passwordData);
                                }
                            }

                        }
                    }

                    step = Json.radioAgreement.getHandCode(7)[0];
                    sendWRData(7, 0);

                }
                error_num = 0;
            }

        } else if (step == 4) {
            if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                error_num = 0;

                sbChannelData.setLength(0);
                progress++;
                int progressPercentage = (progress * 100) / progressAll;

                // 如果进度大于100,设置为100
                if (progressPercentage > 100) {
                    progressPercentage = 100;
                }
                EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                // Write acks move on by 8 addresses. Whenever the next address is 0x330 it becomes
                // 0x380, so the range 0x330 to 0x37F is skipped; reaching 0xF000 sends 0x45 and
                // reports success.
                addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, 8);

                if (addr == 0x330) {
                    addr = 0x380;
                }

                if (addr >= 0xF000) {
                    step = 5;
                    sendData(new byte[]{0x45});

                    isSuccess = 1;
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                } else {
                    sendData(RadioDataUtil.writeData(addr, Json.allDataMap));
                }

            }


        } else if (step == 5) {
            // Close: counters return to idle and the watchdog stops.
            sbChannelData.setLength(0);

            addr = 0;
            step = 0;
            progress = 0;
            if (mTimer != null) {
                mTimer.cancel(); // 取消定时器
                mTimer.purge(); // 清除所有已取消的任务
            }
        } else if (step == 6) {
            // Ack after a stored block: count it, move addr by ReadPackDataNum, then either
            // request the next block with frame 6 or close with frame 8 and publish the read data.
            // The block itself was stored earlier, in step 7.
            if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                step = Json.radioAgreement.getHandCode(6)[0];
                error_num = 0;
                sbChannelData.setLength(0);
                progress++;
                addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getReadPackDataNum());

                int progressPercentage = (progress * 100) / progressAll;

                // 如果进度大于100,设置为100
                if (progressPercentage > 100) {
                    progressPercentage = 100;
                }
                EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                if (addr >= 0xF000) {
                    step = 5;
                    sendWRData(8, 0);

                    Json.channelNameList.clear();
                    Json.allDataMap.clear();
                    Json.allDataMap.putAll(channelDataMap);
                    isSuccess = 1;
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                } else {
                    sendWRData(6, addr);
                }
            }


        } else if (step == 7) {
            String payload = RadioDataCheck.radioReadDataCheck(Json.radioAgreement.getReadDataCheck(), sbChannelData.toString());
            if (!payload.equals("")) {
                // With an address step of 8 the whole buffer goes to setData_8 as in type 0;
                // otherwise only the checked payload goes to setReadData.
                if (Json.radioData.getAddrAddLength() == 8) {
                    channelDataMap.putAll(InterphoneUtil.setData_8(addr, sbChannelData.toString()));
                } else {
                    channelDataMap.putAll(RadioDataUtil.setReadData(addr, payload,
                            Json.radioAgreement.getStart(), Json.radioAgreement.getReadPackDataNum() * 2, Json.radioAgreement.getEncry()));
                }
                // Storing does not move addr; frame 9 follows and its ack is handled by the case
                // that handCode 9 names.
                step = Json.radioAgreement.getHandCode(9)[0];
                sbChannelData.setLength(0);
                sendWRData(9, 0);

            }

        } else if (step == 8) {
            // Same as step 8 of parseType0: wait for the answer to 0x06, then read the block at
            // addr, or wait 300 ms and resend 0x06.
            if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                step = 3;
                sbChannelData.setLength(0);
                sendData(RadioDataUtil.readData(addr));
            } else {
                try {
                    Thread.sleep(300);
                    sbChannelData.setLength(0);
                    sendData(new byte[]{0x06});
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (step == 9) {
            // Steps 9 to 18 take any reply, with no data check, as the cue for the next frame at
            // the current addr: 9 to 13 send frames 1 to 5, 14 sends frame 8, and 15 to 18 send
            // frames 11 to 14.
            step = Json.radioAgreement.getHandCode(1)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(1, addr);
        } else if (step == 10) {
            step = Json.radioAgreement.getHandCode(2)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(2, addr);
        } else if (step == 11) {
            step = Json.radioAgreement.getHandCode(3)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(3, addr);
        } else if (step == 12) {
            step = Json.radioAgreement.getHandCode(4)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(4, addr);
        } else if (step == 13) {
            // At step 13 a read goes straight to step 3 after frame 5, while a write follows the
            // step that handCode 5 names.
            if (isRead) {
                step = 3;
            } else {
                step = Json.radioAgreement.getHandCode(5)[0];
            }
            communicationTimer();
            sbChannelData.setLength(0);
            sendWRData(5, addr);
        } else if (step == 14) {
            step = Json.radioAgreement.getHandCode(8)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(8, addr);
        } else if (step == 15) {
            step = Json.radioAgreement.getHandCode(11)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(11, addr);
        } else if (step == 16) {
            step = Json.radioAgreement.getHandCode(12)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(12, addr);
        } else if (step == 17) {
            step = Json.radioAgreement.getHandCode(13)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(13, addr);
        } else if (step == 18) {
            step = Json.radioAgreement.getHandCode(14)[0];
            communicationTimer();

            sbChannelData.setLength(0);
            sendWRData(14, addr);
        }

    }

    /**
     * Type 9 follows parseType2 through the handshake and steps 1 to 6, but a read block arrives
     * in case 0xA, which stores it and sends frame 9, and the ack after it in case 7 moves the
     * address. Case 0xB sends frame 10 at addr after a checked reply, and write acks in case 8 use
     * radioDataCheckNum.
     */
    private void parseType9(String data) {
        communicationTimer();

        switch (step) {
            case 0: {
                if (RadioDataCheck.generateSecretCheck(serialNum, data)) {
                    step = 0x01;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (step == 0x01) {
                                sbChannelData.setLength(0);
                                InterphoneUtil.setNotify();
                                sendWRData(0, 0);
                                if (step == 0x01) {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }
                    }, 20);
                }

                break;
            }
            case 1: {
                if (RadioDataCheck.radioDataCheck(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(1)[0];
                    sbChannelData.setLength(0);
                    sendWRData(1, 0);
                }
                break;
            }
            case 2: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(2)[0];
                    sbChannelData.setLength(0);
                    sendWRData(2, 0);
                }
                break;
            }
            case 3: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(3)[0];
                    sbChannelData.setLength(0);
                    sendWRData(3, 0);
                }
                break;
            }
            case 4: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(4)[0];
                    sbChannelData.setLength(0);
                    sendWRData(4, 0);
                }
                break;
            }
            case 5: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(5)[0];
                    sbChannelData.setLength(0);
                    sendWRData(5, 0);
                }
                break;
            }
            case 6: {
//                写锁区或者单区
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    sbChannelData.setLength(0);
                    if (isRead) {
                        step = Json.radioAgreement.getHandCode(6)[0];
                        sendWRData(6, 0);
                    } else {

                        int[] lockPassword = Json.radioAgreement.getLockPassword();
                        if (lockPassword.length >= 4) {
                            if (lockPassword[0] != 0) {
                                DataByteBean dataByteBean = Json.allDataMap.get(lockPassword[0]);
                                if (dataByteBean != null) {

                                    int passwordStart = lockPassword[1];
                                    int passwordLength = lockPassword[2];
                                    String passwordData = "00";
                                    if (lockPassword[3] == 0xFF) {
                                        passwordData = "ff";
                                    }
                                    for (int i = 0; i < passwordLength; i++) {
                                        int index = passwordStart + i;
                                        RadioUtil.setByte(dataByteBean, index, passwordData);
                                    }
                                }

                            }
                        }

                        step = Json.radioAgreement.getHandCode(7)[0];
                        sendWRData(7, 0);

                    }
                    error_num = 0;
                }
                break;
            }
            case 7: {
                //读信道
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(6)[0];
                    error_num = 0;
                    sbChannelData.setLength(0);
                    progress++;
                    addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getReadPackDataNum());

                    int progressPercentage = (progress * 100) / progressAll;

                    // 如果进度大于100,设置为100
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);


                    if (addr >= 0xFFFF) {
                        step = 9;
                        sendWRData(8, 0);

                        Json.channelNameList.clear();
                        Json.allDataMap.clear();
                        Json.allDataMap.putAll(channelDataMap);
                        isSuccess = 1;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                    } else {
                        sendWRData(6, addr);
                    }
                }
                break;
            }
            case 8: {
                //写信道
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(7)[0];
                    error_num = 0;
                    sbChannelData.setLength(0);
                    progress++;
                    addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getWritePackDataNum());

                    int progressPercentage = (progress * 100) / progressAll;

                    // 如果进度大于100,设置为100
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);


                    if (addr >= 0xFFFF) {
                        step = 9;
                        sendWRData(8, 0);

                        isSuccess = 1;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                    } else {
                        sendWRData(7, addr);
                    }
                }
                break;
            }
            case 9: {
                sbChannelData.setLength(0);
                addr = 0;
                step = 0;
                progress = 0;
                if (mTimer != null) {
                    mTimer.cancel(); // 取消定时器
                    mTimer.purge(); // 清除所有已取消的任务
                }
                break;
            }
            case 0xA: {

                // Same storage choice as step 7 of parseType3; addr stays where it is until the
                // ack in case 7.
                String payload = RadioDataCheck.radioReadDataCheck(Json.radioAgreement.getReadDataCheck(), sbChannelData.toString());
                if (!payload.equals("")) {
                    if (Json.radioData.getAddrAddLength() == 8) {
                        channelDataMap.putAll(InterphoneUtil.setData_8(addr, sbChannelData.toString()));
                    } else {
                        channelDataMap.putAll(RadioDataUtil.setReadData(addr, payload,
                                Json.radioAgreement.getStart(), Json.radioAgreement.getReadPackDataNum() * 2, Json.radioAgreement.getEncry()));
                    }
                    step = Json.radioAgreement.getHandCode(9)[0];
                    sbChannelData.setLength(0);
                    sendWRData(9, 0);
                }
                break;
            }
            case 0xB: {
                if (RadioDataCheck.radioDataCheckNum(Json.radioAgreement.getDataCheck(), sbChannelData.toString())) {
                    step = Json.radioAgreement.getHandCode(10)[0];
                    sbChannelData.setLength(0);
                    sendWRData(10, addr);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 4 is driven by wrStep and RadioWRUtil instead of step. wrTypeGet classifies the current
     * wrStep for this direction as handshake (0), command (1 or 2), read data (3), write ack (4)
     * or close (9). Commands move wrStep on by one and send that frame; data steps repeat the same
     * wrStep with new addresses until the end address, then move on.
     */
    private void parseType4(String data) {
        communicationTimer();
        int wrType = RadioWRUtil.wrTypeGet(isRead, wrStep);
        if (wrType == 0) {
            //握手
            if (wrStep == 0) {
                // wrStep 0 is the BLE start: a passing key check moves to 0xFF and resends frame 0
                // every 500 ms until the ack branch below changes wrStep. USB transfers start at
                // 0xFF directly.
                if (RadioDataCheck.generateSecretCheck(serialNum, data)) {
                    wrStep = 0xFF;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (wrStep == 0xFF) {
                                error_num = 0;
                                sbChannelData.setLength(0);
                                InterphoneUtil.setNotify();
                                sendWRDataNew(isRead, 0, 0);
                                if (wrStep == 0xFF) {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }
                    }, 20);
                }
            } else {
                // Any other handshake step waits for the frame 0 ack and continues with frame 1.
                if (RadioWRUtil.wrRxDataCheck(isRead, sbChannelData.toString(), 0)) {
                    error_num = 0;
                    sbChannelData.setLength(0);
                    wrStep = 1;
                    sendWRDataNew(isRead, 1, 0);

                }
            }
        } else if (wrType == 1) {
            if (RadioWRUtil.wrRxDataCheck(isRead, sbChannelData.toString(), wrStep)) {
                error_num = 0;
                sbChannelData.setLength(0);
                wrStep = (wrStep + 1);
                sendWRDataNew(isRead, wrStep, 0);
            }
        } else if (wrType == 2) {
            if (RadioWRUtil.wrRxDataCheck(isRead, sbChannelData.toString(), wrStep)) {
                error_num = 0;
                sbChannelData.setLength(0);
                wrStep = (wrStep + 1);
                sendWRDataNew(isRead, wrStep, 0);
            }
        } else if (wrType == 3) {
            // A read reply is checked only once the buffer holds at least wrReadAskLenGet(wrStep)
            // hex chars, so short chunks accumulate first.
            if (sbChannelData.length() >= RadioWRUtil.wrReadAskLenGet(wrStep)) {
                if (RadioWRUtil.wrRxDataCheck(isRead, sbChannelData.toString(), wrStep)) {
                    //读信道应答
                    channelDataMap.putAll(RadioDataUtil.setReadData(addr, sbChannelData.toString(),
                            Json.radioAgreement.getStart(), Json.radioAgreement.getReadPackDataNum() * 2, Json.radioAgreement.getEncry()));

                    error_num = 0;
                    sbChannelData.setLength(0);
                    progress++;
                    int progressPercentage = (progress * 100) / progressAll;

                    // 如果进度大于100,设置为100
                    if (progressPercentage > 100) {
                        progressPercentage = 100;
                    }
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);
                    addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getReadPackDataNum());
                    if (addr >= 0xFFFF) {
                        // wrStep = ++wrStep moves wrStep on by exactly one; the frame for that
                        // step is sent at address 0 before the data is published.
                        wrStep = ++wrStep;
                        sendWRDataNew(isRead, wrStep, 0);

                        Json.channelNameList.clear();
                        Json.allDataMap.clear();
                        Json.allDataMap.putAll(channelDataMap);
                        isSuccess = 1;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                    } else {
                        // The same wrStep with the new address requests the next block.
                        sendWRDataNew(isRead, wrStep, addr);
                    }
                }
            }
        } else if (wrType == 4) {
            //写信道
            if (RadioWRUtil.wrRxDataCheck(isRead, sbChannelData.toString(), wrStep)) {
                error_num = 0;

                sbChannelData.setLength(0);
                progress++;
                int progressPercentage = (progress * 100) / progressAll;

                // 如果进度大于100,设置为100
                if (progressPercentage > 100) {
                    progressPercentage = 100;
                }
                EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_PROGRESS, progressPercentage);

                addr = RadioDataUtil.getAddr(Json.radioData.getAddr(), addr, Json.radioAgreement.getWritePackDataNum());

                if (addr >= 0xFFFF) {
                    wrStep = ++wrStep;
                    sendWRDataNew(isRead, wrStep, 0);

                    isSuccess = 1;
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_SUCCESS, onChangeUpdate());
                } else {
                    sendWRDataNew(isRead, wrStep, addr);
                }
            }
        } else if (wrType == 9) {
            // Close: addr, step and progress reset and the watchdog stops; wrStep is set afresh by
            // the next start method.
            sbChannelData.setLength(0);
            addr = 0;
            step = 0;
            progress = 0;
            if (mTimer != null) {
                mTimer.cancel(); // 取消定时器
                mTimer.purge(); // 清除所有已取消的任务
            }
        }
    }


    // 通信超时定时器：超时后重发或结束读写
    private void communicationTimer() {
        // The delay is two seconds, or 500 ms for a non-zero type that is in step 7 or 8 when the
        // timer is armed, where a timeout resends the pending frame.
        int delay = 2000;
        if (Json.radioAgreement.getType() != 0) {
            if (step == 7 || step == 8) {
                delay = 500;
            }
        }
        if (mTimer != null) {
            mTimer.cancel(); // 取消定时器
            mTimer.purge(); // 清除所有已取消的任务
        }

        // Non-daemon Timer. The task rearms the watchdog first thing, so it keeps firing until a
        // finish path or the abort below cancels it.
        mTimer = new Timer("communication", false);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                communicationTimer();

                // For non-zero types a timeout in step 7 resends read frame 6 and in step 8 write
                // frame 7 at addr, each costing one error; any other step costs two. Type 0 always
                // adds two. So type 0 aborts on the third silent interval (0, 2, 4, 6), and a
                // non-zero type in step 7 aborts right after the fifth resend.
                if (Json.radioAgreement.getType() != 0) {
                    if (error_num < 5) {
                        error_num = (error_num + 1);
                        sbChannelData.setLength(0);
                        if (step == 7) {
                            sendWRData(6, addr);
                        } else if (step == 8) {
                            sendWRData(7, addr);
                        } else {
                            error_num = (error_num + 1);
                        }
                    }
                } else {
                    error_num = (error_num + 2);

                }
                // Abort: partial read blocks and the position are dropped and the watchdog stops;
                // onWRTimeout fires only when the transfer had not already reported success.
                if (error_num >= 5) {
                    channelDataMap.clear();
                    addr = 0;
                    progress = 0;
                    step = 0;
                    sbChannelData.setLength(0);
                    if (mTimer != null) {
                        mTimer.cancel(); // 取消定时器
                        mTimer.purge(); // 清除所有已取消的任务
                    }
                    if (isSuccess != 1) {
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_TIMEOUT, "TimeOut");
                    }

                }

            }
        }, delay);
    }

    /**
     * Starts a BLE read. The radio's first reply is checked in step 0 of the chosen parser against
     * the serialNum made here, so step and addr are expected to be 0, as every finish and abort
     * path leaves them. progressAll counts packs of ReadPackDataNum over the configured addresses.
     */
    @UniJSMethod(uiThread = false)
    public void bleRead() {
        Log.e("KDH_Radio", "开始读频");
        wrStep = 0;
        isBle = true;
        isRead = true;
        error_num = 0;
        isSuccess = 0;
        communicationTimer();
        serialNum = InterphoneUtil.generateSerialNum();
        progressAll = RadioDataUtil.getPackNum(Json.radioData.getAddr(), Json.radioAgreement.getReadPackDataNum(), Json.radioAgreement.getType());

    }

    /**
     * Same as bleRead but for writing: blocks come from Json.allDataMap and progressAll uses
     * WritePackDataNum.
     */
    @UniJSMethod(uiThread = false)
    public void bleWrite() {
        Log.e("KDH_Radio", "开始写频");
        wrStep = 0;
        isBle = true;
        isRead = false;
        error_num = 0;
        isSuccess = 0;
        communicationTimer();
        serialNum = InterphoneUtil.generateSerialNum();
        progressAll = RadioDataUtil.getPackNum(Json.radioData.getAddr(), Json.radioAgreement.getWritePackDataNum(), Json.radioAgreement.getType());

    }

    /**
     * Registers the BLE listener unless one exists. It forwards scan results and connection
     * changes as events, captures the GATT characteristics, and feeds each notification into the
     * same buffer and parsers as the USB reader.
     */
    public void bluetoothListen() {
        if (BluetoothBleUtil.hasListener()) {
            return;
        }
        Log.e("KDH_Radio", "注册蓝牙监听器");
        BluetoothBleUtil.setOnBluetoothBleListener(new OnBltBleListener() {
            @Override
            public void onScanResult(ArrayList<BluetoothDevice> devices, int isFinish) {
                // A finished scan lists only devices named walkie-talkie and connects when one
                // matches the saved address; any other callback, including a finish with a null
                // list, is reported as scan complete.
                if (isFinish == 1 && devices != null) {
                    JSONArray deviceArray = new JSONArray();
                    for (BluetoothDevice device : devices) {
                        if (device.getName() != null) {
                            if (device.getName().equals("walkie-talkie")) {
                                JSONObject deviceObject = new JSONObject();
                                deviceObject.put("name", "walkie-talkie");
                                deviceObject.put("macAdress", device.getAddress());
                                deviceArray.add(deviceObject);

                                if (!Variables.bleMac.equals("") && Variables.bleMac != null) {
                                    if (Variables.bleMac.equals(device.getAddress())) {
                                        BluetoothBleUtil.connect(device.getAddress());
                                    }
                                }
                            }
                        }
                    }
                    // No event is fired for an empty match list, so the front end hears about
                    // found devices only when at least one matched.
                    if (deviceArray.size() != 0) {
                        Log.e("KDH_Radio", "devices: " + deviceArray.toJSONString());
                        EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_DEVICE_FOUND, deviceArray);
                    }
                } else {
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_SCAN_FINISH, "");
                }
            }

            @Override
            public void onConnectState(int state) {
                // On any state but connected, a saved bleMac starts a new scan, which reconnects
                // when that device is seen.
                if (state == BluetoothGatt.STATE_CONNECTED) {
                    Variables.curBleMac = Variables.bleMac;
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_CONNECT_STATE, Variables.bleMac);
                } else {
                    Variables.curBleMac = "";
                    EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_CONNECT_STATE, "");
                    if (!Variables.bleMac.equals("") && Variables.bleMac != null) {
                        BluetoothBleUtil.scanLeDevice(true);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                // Called per characteristic; each call keeps the ones already captured and
                // re-inits InterphoneUtil with the current set, so a characteristic not seen yet
                // is passed as null.
                mBluetoothGatt = gatt;

                if (characteristic.getUuid().toString().contains("ff31")) {
                    mCheckCharacteristic = characteristic;
                }

                if (characteristic.getUuid().toString().contains("ffe1")) {
                    mReadAndWriteCharacteristic = characteristic;
                }
                if (characteristic.getUuid().toString().contains("ff32")) {
                    mFF32Characteristic = characteristic;
                }

                InterphoneUtil.init(mBluetoothGatt, mCheckCharacteristic, mReadAndWriteCharacteristic, mFF32Characteristic);


            }


            @Override
            public void onBleDataBlockChanged(BluetoothDevice device, int bleMtu, int state) {
                super.onBleDataBlockChanged(device, bleMtu, state);
                // Stores the reported MTU in Variables.bleMtu.
                Variables.bleMtu = bleMtu;
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Each notification is appended as hex to the shared buffer and echoed to the
                // front end before parsing; the parsers read the whole buffer, while data holds
                // just this chunk for the step 0 key check. There is no step < 1 guard as in the
                // USB reader, because BLE transfers begin at step 0.
                String hexValue = MathUtil.bytesToHexFun1(characteristic.getValue());
                sbChannelData.append(hexValue);
                Log.e("KDH_Radio", "hexValue: " + hexValue);
                EventUtil.fireGlobalEvent(mUniSDKInstance, BLE_WR_DATA, hexValue);

                // Types 0, 3, 4 and 9 have their own parsers. Every other agreement type uses
                // parseType2.
                switch (Json.radioAgreement.getType()) {
                    case 0: {
                        parseType0(hexValue);
                        break;
                    }
                    case 3: {
                        parseType3(hexValue);
                        break;
                    }
                    case 4: {
                        parseType4(hexValue);
                        break;
                    }
                    case 9: {
                        parseType9(hexValue);
                        break;
                    }
                    default: {
                        parseType2(hexValue);
                        break;
                    }
                }
            }

        });
    }


    /**
     * Asks for the Android 12+ Bluetooth runtime permissions or the older Bluetooth permissions,
     * each set with location; the answer arrives in onRequestPermissionsResult under
     * REQUEST_BLUETOOTH_PERMISSION. The context has to be an Activity for the cast.
     */
    private void requestBluetoothPermissions(UniJSCallback callback) {
        // 保存callback供回调使用
        mPermissionCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    permissions, REQUEST_BLUETOOTH_PERMISSION);
        } else {
            String[] permissions = {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    permissions, REQUEST_BLUETOOTH_PERMISSION);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result has to be granted; on success BLE is initialised and switched on if off,
        // and the stored callback is then dropped so a later result cannot reach it.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // 通过保存的callback返回结果
            if (mPermissionCallback != null) {
                if (allGranted) {
                    mPermissionCallback.invoke(createCallbackResponse(true, "蓝牙权限已授予 \n Bluetooth permission granted", null));
                    BluetoothBleUtil.init(mUniSDKInstance.getContext());
                    if (!BluetoothBleUtil.isEnabled()) {
                        BluetoothBleUtil.enable(true);
                    }
                } else {
                    mPermissionCallback.invoke(createCallbackResponse(false, "蓝牙权限被拒绝 \n The Bluetooth permission is denied", null));
                }
                mPermissionCallback = null; // 清除引用
            }
        }

        // Storage permission for the update: a grant reruns updateApp with the saved URL and
        // callback, which then goes on to the download.
        if (requestCode == REQUEST_INSTALL_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateApp(mDownloadUrl, mPermissionCallback);
            } else {
                if (mPermissionCallback != null) {
                    mPermissionCallback.invoke(createCallbackResponse(false, "未授予必要权限 \n Necessary permissions were not granted", null));
                }
            }
            mPermissionCallback = null;
        }
    }
    /**
     * Checks the permission set for this Android version. If any is not granted, the request runs
     * and the callback is answered later from onRequestPermissionsResult; otherwise BLE is
     * initialised, enabled if off, and success is returned at once.
     */
    @UniJSMethod(uiThread = false)
    public void checkAndRequestBlePermissions(UniJSCallback callback) {
        boolean hasBluetoothPermission = checkBluetoothPermissions();
        if (!hasBluetoothPermission) {
            // 请求权限
            requestBluetoothPermissions(callback);
        } else {
            // 已经有权限,直接返回成功
            if (callback != null) {
                BluetoothBleUtil.init(mUniSDKInstance.getContext());
                if (!BluetoothBleUtil.isEnabled()) {
                    BluetoothBleUtil.enable(true);
                }
                callback.invoke(createCallbackResponse(true, "蓝牙权限已授予 \n Bluetooth permission granted", null));
            }
        }
    }

    /**
     * Returns false at the first permission not granted; the lists match those requested in
     * requestBluetoothPermissions.
     */
    private boolean checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else { // Android 11及以下
            String[] permissions = {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Selects the zone and returns the current channel's values from onChangeChannel;
     * onChannelChanged does the same for the channel number.
     */
    @UniJSMethod(uiThread = false)
    public String[] onZoneChanged(int zone) {
        Json.curZone = zone;
        return onChangeChannel();
    }

    @UniJSMethod(uiThread = false)
    public String[] onChannelChanged(int chan) {
        Json.curChannel = chan;
        return onChangeChannel();
    }

    /**
     * Writes a selection value into the working data. data is a RadioOptional item whose data[0]
     * is a base address and data[1] a byte offset; data[2] equal to 8 means a whole byte, any
     * other value a bit field handled by setByteBit. mode 0 treats the base as a per-channel
     * address for the current zone and channel, any other mode as absolute. The return value is
     * always an empty string.
     */
    @UniJSMethod(uiThread = false)
    public String onSelectChanged(String data, int value, int mode) {
        RadioOptional radioOptional = Json.parseJson(data, RadioOptional.class);
        if (radioOptional == null) {
            return "";
        }

        if (Json.allDataMap == null) {
            return "";
        }

        int[] types = radioOptional.getType();
        int[] allDatas = radioOptional.getData();
        DataByteBean dataByteBean;
        if (mode == 0) {
            int channelNum;
            // Channel index across zones: with zoneChNum 16, zone 2 and channel 3 it is 2 * 16 + 3
            // = 35, and with channelLength 16 and base 0x10 the block key is 0x10 + 35 * 16 =
            // 0x240. Zone 0 uses the channel number alone.
            if (Json.curZone != 0) {
                channelNum = (Json.curZone * Json.zoneChNum) + Json.curChannel;

            } else {
                channelNum = Json.curChannel;
            }
            int curIndex = allDatas[0] + (channelNum * Json.radioData.getChannelLength());
            dataByteBean = Json.allDataMap.get(curIndex);
        } else {
            dataByteBean = Json.allDataMap.get(allDatas[0]);

        }
        if (dataByteBean == null) {
            return "";
        }

        // Types 1, 10 and 11 change nothing; type 8 maps value through Json.allMute; any other
        // type stores value as a whole byte via decimal2Hex or as a bit field.
        switch (types[0]) {
            case 1:
            case 10:
            case 11: {
                break;
            }
            case 8: {
                RadioChannelUtil.setChannelMute(dataByteBean, Json.allMute, allDatas, value);
                break;
            }
            default: {
                if (allDatas[2] == 8) {
                    RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(value));
                } else {
                    RadioUtil.setByteBit(dataByteBean, allDatas, value);
                }
                break;
            }
        }

        return "";
    }

    /**
     * Text counterpart of onSelectChanged with the same address lookup: type 7 is set with
     * setChannelFreq and type 9 with setChannelName, and other types change nothing. An empty
     * value blanks the field with ff bytes instead of parsing it.
     */
    @UniJSMethod(uiThread = false)
    public String onEditChanged(String data, String value, int mode) {

        RadioOptional radioOptional = Json.parseJson(data, RadioOptional.class);
        if (radioOptional == null) {
            return "";
        }

        if (Json.allDataMap == null) {
            return "";
        }

        int[] types = radioOptional.getType();
        int[] allDatas = radioOptional.getData();
        DataByteBean dataByteBean;
        if (mode == 0) {
            int channelNum;
            if (Json.curZone != 0) {
                channelNum = (Json.curZone * Json.zoneChNum) + Json.curChannel;

            } else {
                channelNum = Json.curChannel;
            }
            int curIndex = allDatas[0] + (channelNum * Json.radioData.getChannelLength());
            dataByteBean = Json.allDataMap.get(curIndex);
        } else {
            dataByteBean = Json.allDataMap.get(allDatas[0]);

        }
        if (dataByteBean == null) {
            return "";
        }

        switch (types[0]) {
            case 7: {
                // An empty frequency or a lone "." fills data[2] bytes whose offsets are listed
                // from data[3] on, skipping indexes past the array's end; data {a, o, 2, 5, 6}
                // sets offsets 5 and 6 to ff.
                if (TextUtils.isEmpty(value) || TextUtils.equals(".", value)) {
                    for (int i = 0; i < allDatas[2]; i++) {
                        if (i + 3 < allDatas.length) {
                            RadioUtil.setByte(dataByteBean, allDatas[i + 3], "ff");
                        }
                    }
                } else {
                    RadioChannelUtil.setChannelFreq(value, dataByteBean, types, allDatas);
                }

                break;
            }
            case 9: {
                // An empty name fills data[3] bytes from offset data[2], but only offsets below
                // 16: with data[2] 10 and data[3] 8, offsets 10 to 15 are filled.
                if (TextUtils.isEmpty(value)) {
                    for (int i = 0; i < allDatas[3]; i++) {
                        if (allDatas[2] + i < 16) {
                            RadioUtil.setByte(dataByteBean, allDatas[2] + i, "ff");
                        }
                    }
                } else {
                    RadioChannelUtil.setChannelName(value, dataByteBean, allDatas);
                }

                break;
            }
            default: {
                break;
            }
        }

        return "";
    }

    /**
     * Returns one string per Json.radioChannel field for the current zone and channel, in list
     * order. A block not in the map stops the scan, so that entry and all later ones stay empty
     * strings; no fields at all gives an empty array.
     */
    public String[] onChangeChannel() {
        if (Json.radioChannel.size() == 0) {
            return new String[]{};
        }

        String[] channel = new String[Json.radioChannel.size()];
        for (int i = 0; i < Json.radioChannel.size(); i++) {
            channel[i] = "";
        }

        for (int i = 0; i < Json.radioChannel.size(); i++) {
            int[] types = Json.radioChannel.get(i).getType();
            int[] allDatas = Json.radioChannel.get(i).getData();
            int channelNum;
            if (Json.curZone != 0) {
                channelNum = (Json.curZone * Json.zoneChNum) + Json.curChannel;

            } else {
                channelNum = Json.curChannel;
            }
            int curIndex = allDatas[0] + (channelNum * Json.radioData.getChannelLength());
            DataByteBean dataByteBean = Json.allDataMap.get(curIndex);
            if (dataByteBean == null) {
                return channel;
            }

            switch (types[0]) {
                // Type 1 reports the channel number and type 11 the zone rather than stored bytes;
                // type 8 reports the mute index, with an index at or past the size of Json.allMute
                // shown as "0".
                case 1: {
                    channel[i] = String.valueOf(Json.curChannel);
                    break;
                }

                case 11: {
                    channel[i] = String.valueOf(Json.curZone);
                    break;
                }

                case 8: {
                    int channelMute = RadioChannelUtil.getChannelMute(dataByteBean, Json.allMute, allDatas);
                    if (channelMute >= Json.allMute.size()) {
                        channel[i] = "0";
                    } else {
                        channel[i] = String.valueOf(channelMute);
                    }
                    break;
                }
                case 9: {
                    channel[i] = RadioChannelUtil.getChannelName(dataByteBean, allDatas);
                    break;
                }
                case 10: {
                    channel[i] = "";
                    break;
                }
                case 7: {
                    channel[i] = RadioChannelUtil.getChannelFreq(dataByteBean, types, allDatas);
                    break;
                }
                // Default: a whole byte (data[2] == 8) or a bit field, reported as an option
                // index; a byte of 5 with three selects is out of range and shows "0".
                default: {
                    int byteParseInt;
                    if (allDatas[2] == 8) {
                        byteParseInt = RadioUtil.getByteParseInt(RadioUtil.getByte(dataByteBean, allDatas[1]));
                    } else {
                        byteParseInt = RadioUtil.getByteBit(dataByteBean, allDatas);
                    }

                    if (byteParseInt >= Json.radioChannel.get(i).getSelects(0).length) {
                        channel[i] = "0";
                    } else {

                        channel[i] = String.valueOf(byteParseInt);

                    }


                    break;
                }
            }
        }
        Log.e("KDH_Radio", "channel: " + Arrays.toString(channel));
        return channel;
    }

    /**
     * Same as onChangeChannel for Json.radioFreqs, except that data[0] is an absolute address, so
     * zone and channel play no part.
     */
    public String[] onChangeFreq() {
        if (Json.radioFreqs.size() == 0) {
            return new String[]{};
        }
        String[] freq = new String[Json.radioFreqs.size()];
        for (int i = 0; i < Json.radioFreqs.size(); i++) {
            freq[i] = "";
        }

        for (int i = 0; i < Json.radioFreqs.size(); i++) {
            int[] types = Json.radioFreqs.get(i).getType();
            int[] allDatas = Json.radioFreqs.get(i).getData();
            DataByteBean dataByteBean = Json.allDataMap.get(allDatas[0]);
            if (dataByteBean == null) {
                return freq;
            }

            switch (types[0]) {
                case 7: {
                    freq[i] = RadioChannelUtil.getChannelFreq(dataByteBean, types, allDatas);
                    break;
                }
                case 10: {
                    freq[i] = "";
                    break;
                }
                case 8: {
                    int channelMute = RadioChannelUtil.getChannelMute(dataByteBean, Json.allMute, allDatas);
                    if (channelMute >= Json.allMute.size()) {
                        freq[i] = "0";
                    } else {
                        freq[i] = String.valueOf(channelMute);
                    }
                    break;
                }
                default: {
                    int byteParseInt;
                    if (allDatas[2] == 8) {
                        byteParseInt = RadioUtil.getByteParseInt(RadioUtil.getByte(dataByteBean, allDatas[1]));
                    } else {
                        byteParseInt = RadioUtil.getByteBit(dataByteBean, allDatas);
                    }
                    if (byteParseInt >= Json.radioFreqs.get(i).getSelects(0).length) {
                        freq[i] = "0";
                    } else {

                        freq[i] = String.valueOf(byteParseInt);

                    }

                    break;
                }
            }
        }
        Log.e("KDH_Radio", "freq: " + Arrays.toString(freq));
        return freq;
    }

    /**
     * Reads the general settings in Json.radioOptionals at absolute addresses. Types 1 to 3 and 10
     * give empty strings, types 5 and 6 translate stored bytes into list indexes, and other types
     * work as in onChangeChannel. A block not in the map ends the scan with later entries left
     * empty.
     */
    public String[] onChangeOptional() {
        if (Json.radioOptionals.size() == 0) {
            return new String[]{};
        }

        String[] optional = new String[Json.radioOptionals.size()];
        for (int i = 0; i < Json.radioOptionals.size(); i++) {
            optional[i] = "";
        }

        for (int i = 0; i < Json.radioOptionals.size(); i++) {

            int[] types = Json.radioOptionals.get(i).getType();
            int[] allDatas = Json.radioOptionals.get(i).getData();
            DataByteBean dataByteBean = Json.allDataMap.get(allDatas[0]);
            if (dataByteBean == null) {
                return optional;
            }

            switch (types[0]) {
                case 1:
                case 2:
                case 3: {
                    optional[i] = "";
                    break;
                }
                case 10: {
                    optional[i] = "";
                    break;
                }
                // Type 5 lists the allowed byte values in types[1..]; the result is the position
                // of the stored byte in that list, so types {5, 0, 5, 10} with byte 10 gives 2. No
                // match, or a bit field, gives 0.
                case 5: {
                    int selectIndex = 0;
                    if (allDatas[2] == 8) {
                        int byteParseInt = RadioUtil.getByteParseInt(RadioUtil.getByte(dataByteBean, allDatas[1]));
                        for (int j = 0; j < types.length - 1; j++) {
                            if (byteParseInt == types[j + 1]) {
                                selectIndex = j;
                                break;
                            }
                        }
                    }

                    if (selectIndex >= Json.radioOptionals.get(i).getSelects(0).length) {
                        optional[i] = "0";
                    } else {
                        optional[i] = String.valueOf(selectIndex);
                    }
                    break;
                }
                // Type 6 stores an offset value: index = byte - types[4] when the byte is at least
                // types[4], else 0, and an index at or past types[2] + types[4] shows "0". With
                // types[4] 2 and byte 5 the index is 3. Fewer than five entries in types gives an
                // empty string.
                case 6: {
                    if (types.length < 5) {
                        optional[i] = "";
                        break;
                    }
                    int selectIndex = 0;
                    if (allDatas[2] == 8) {
                        int byteParseInt = RadioUtil.getByteParseInt(RadioUtil.getByte(dataByteBean, allDatas[1]));
                        if (byteParseInt >= types[4]) {
                            selectIndex = byteParseInt - types[4];
                        }
                    }

                    if (selectIndex >= (types[2] + types[4])) {
                        optional[i] = "0";
                    } else {
                        optional[i] = String.valueOf(selectIndex);
                    }
                    break;
                }
                default: {
                    int byteParseInt;
                    if (allDatas[2] == 8) {
                        byteParseInt = RadioUtil.getByteParseInt(RadioUtil.getByte(dataByteBean, allDatas[1]));
                    } else {
                        byteParseInt = RadioUtil.getByteBit(dataByteBean, allDatas);
                    }

                    if (byteParseInt >= Json.radioOptionals.get(i).getSelects(0).length) {
                        optional[i] = "0";
                    } else {

                        optional[i] = String.valueOf(byteParseInt);

                    }


                    break;
                }
            }

        }

        Log.e("KDH_Radio", "optional2: " + Arrays.toString(optional));
        return optional;
    }


    /**
     * Snapshot of every field the front end shows, under channel, freq and optional; callbacks and
     * onWRSuccess send it so the page can refresh from one object.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject onChangeUpdate() {
        String[] channels = onChangeChannel();
        String[] freqs = onChangeFreq();
        String[] optionals = onChangeOptional();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channels);
        jsonObject.put("freq", freqs);
        jsonObject.put("optional", optionals);
        return jsonObject;
    }


    /**
     * mode picks the RadioEditByte reader for an edit field at address, start and length: 1
     * getAZAscii, 2 getFMFreq, 3 getDTMFName, 4 getOffsetFreq, any other value getDTMFs.
     */
    @UniJSMethod(uiThread = false)
    public String getEditDtmf(int address, int mode, int start, int length, int[] allDatas) {

        switch (mode) {
            case 1: {
                return RadioEditByte.getAZAscii(address, start, length);
            }
            case 2: {
                return RadioEditByte.getFMFreq(address, start, length, allDatas);
            }
            case 3: {
                return RadioEditByte.getDTMFName(address, start, length);
            }
            case 4: {
                return RadioEditByte.getOffsetFreq(address, start, allDatas);
            }
            default: {
                return RadioEditByte.getDTMFs(address, start, length);
            }
        }
    }

    /**
     * Writer side of getEditDtmf; the mode numbers have to stay in step with it.
     */
    @UniJSMethod(uiThread = false)
    public void setEditDtmf(String value, int address, int mode, int start, int length, int[] allDatas) {

        switch (mode) {
            case 1: {
                RadioEditByte.setAZAscii(address, start, length, value);
                break;
            }
            case 2: {
                RadioEditByte.setFMFreq(address, start, length, value, allDatas);
                break;
            }
            case 3: {
                RadioEditByte.setDTMFName(address, start, length, value);

                break;
            }
            case 4: {
                RadioEditByte.setOffsetFreq(address, start, value, allDatas);
                break;
            }
            default: {
                RadioEditByte.setDTMFs(address, start, length, value);
                break;
            }
        }
    }


    /**
     * Writes downlink and uplink frequencies into channels from a JSON array of {index, id,
     * down_link, up_link}. index is 1-based and becomes 0-based, with 0 kept as 0; in a non-zero
     * zone it is offset by zone * zoneChNum, so index 3 in zone 1 with 16 per zone is channel 18.
     * id is only logged.
     */
    @UniJSMethod(uiThread = false)
    public void setRepater(String chData, final UniJSCallback callback) {
        Log.e("KDH_Radio", "chData:" + chData);
        if (chData == null || chData.isEmpty()) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "数据为空", null));
            }
            return;
        }
        try {
            JSONArray jsonArray = JSON.parseArray(chData);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int channelIndex = jsonObject.getIntValue("index");  // 信道序号
                String id = jsonObject.getString("id");              // CTCSS/DCS ID
                double downLink = jsonObject.getDoubleValue("down_link"); // 下行频率
                double upLink = jsonObject.getDoubleValue("up_link");   // 上行频率

                if (channelIndex > 0) {
                    channelIndex--;
                }
                if (Json.curZone != 0) {
//                如果当前分区不为0
                    channelIndex = Json.curZone * Json.zoneChNum + channelIndex;
                }
                // Five decimals before setChannelFreq, so 145.5 becomes "145.50000".
                String downLinkStr = String.format("%.5f", downLink);
                String upLinkStr = String.format("%.5f", upLink);

                Log.e("KDH_Radio", String.format("设置信道 %d: ID=%s, 下行=%s, 上行=%s", channelIndex, id, downLinkStr, upLinkStr));
                int freqIndex = 0;
//                先下后上
                for (int j = 0; j < Json.radioChannel.size(); j++) {
                    int[] types = Json.radioChannel.get(j).getType();
                    int[] allDatas = Json.radioChannel.get(j).getData();
                    if (types[0] != 7) {
                        continue;
                    }
                    int curIndex = allDatas[0] + (channelIndex * Json.radioData.getChannelLength());
                    DataByteBean dataByteBean = Json.allDataMap.get(curIndex);
                    if (dataByteBean == null) {
                        return;
                    }
                    // The first type 7 field of the channel gets the downlink and each later one
                    // the uplink, so the order of fields in the config decides which is which.
                    if (freqIndex == 0) {
                        RadioChannelUtil.setChannelFreq(downLinkStr, dataByteBean, types, allDatas);
                    } else {
                        RadioChannelUtil.setChannelFreq(upLinkStr, dataByteBean, types, allDatas);
                    }
                    freqIndex++;

                }

            }

            // 返回成功
            if (callback != null) {
                callback.invoke(createCallbackResponse(true, "设置成功", null));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "设置失败: " + e.getMessage(), null));
            }
        }


    }

    /**
     * Stores one chat message parsed from JSON in SQLite and answers success; an empty string or a
     * null callback stores nothing.
     */
    @UniJSMethod(uiThread = false)
    public void saveMessage(String messageJson, UniJSCallback callback) {
        if (messageJson.isEmpty() || callback == null) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "", null));
            }
            return;
        }
        MessageItem messageItem = JSON.parseObject(messageJson, MessageItem.class);
        if (messageItem == null) {
            callback.invoke(createCallbackResponse(false, "", null));
            return;
        }
        SqliteUtil.MsgList_Write(
                mUniSDKInstance.getContext(),
                messageItem.getUserId(),
                messageItem.getTargetId(),
                messageItem.getSendId(),
                messageItem.getAvatar(),
                messageItem.getUsername(),
                messageItem.getMsg(),
                messageItem.getTime()
        );

        // 返回成功给前端
        callback.invoke(createCallbackResponse(true, "", null));
        Log.e("KDH_Radio", "保存消息记录");
    }

    /**
     * Returns the stored messages between userId and targetId as a JSON array string, with the
     * sender id under "id"; any error gives "[]".
     */
    @UniJSMethod(uiThread = false)
    public String getMessageHistory(String userId, String targetId) {
        try {
            // 从SQLite获取消息记录
            ArrayList<MessageItem> messages = SqliteUtil.MsgList_Read(
                    mUniSDKInstance.getContext(),
                    userId,
                    targetId
            );

            // 转换成JSON数组
            com.alibaba.fastjson.JSONArray messageArray = new com.alibaba.fastjson.JSONArray();
            for (MessageItem item : messages) {
                JSONObject messageObj = new JSONObject();
                messageObj.put("id", item.getSendId());
                messageObj.put("avatar", item.getAvatar());
                messageObj.put("username", item.getUsername());
                messageObj.put("msg", item.getMsg());
                messageObj.put("time", item.getTime());
                messageArray.add(messageObj);
            }

            Log.e("KDH_Radio", messageArray.toJSONString());
            return messageArray.toJSONString();
        } catch (Exception e) {
            Log.e("KDH_Radio", "获取消息记录失败: " + e.getMessage());
            return "[]";
        }
    }
    /**
     * Sets the unread count for a userId and targetId pair; bad JSON or a database error is
     * ignored.
     */
    @UniJSMethod(uiThread = false)
    public void updateUnreadCount(String jsonData) {
        if (jsonData.isEmpty()) {
            return;
        }

        try {
            JSONObject data = JSON.parseObject(jsonData);
            String userId = data.getString("userId");
            String targetId = data.getString("targetId");
            int count = data.getIntValue("count");

            SqliteUtil.UnreadMsg_Update(
                    mUniSDKInstance.getContext(),
                    userId,
                    targetId,
                    count
            );
        } catch (Exception e) {
            // 处理异常
        }
    }

    /**
     * Removes the unread entry for the pair; errors are ignored as in updateUnreadCount.
     */
    @UniJSMethod(uiThread = false)
    public void deleteUnreadCount(String jsonData) {
        if (jsonData.isEmpty()) {
            return;
        }

        try {
            JSONObject data = JSON.parseObject(jsonData);
            String userId = data.getString("userId");
            String targetId = data.getString("targetId");

            SqliteUtil.UnreadMsg_Delete(
                    mUniSDKInstance.getContext(),
                    userId,
                    targetId
            );
        } catch (Exception e) {
            // 处理异常
        }
    }

    /**
     * Lists unread counts for a user as a JSON array of targetId and unreadCount; an empty id or
     * an error gives "[]".
     */
    @UniJSMethod(uiThread = false)
    public String getUnreadCounts(String userId) {
        if (userId.isEmpty()) {
            return "[]";
        }

        try {
            ArrayList<HashMap<String, Object>> counts = SqliteUtil.UnreadMsg_GetByUserId(
                    mUniSDKInstance.getContext(),
                    userId
            );

            com.alibaba.fastjson.JSONArray resultArray = new com.alibaba.fastjson.JSONArray();
            for (HashMap<String, Object> countItem : counts) {
                JSONObject countObj = new JSONObject();
                countObj.put("targetId", countItem.get("targetId"));
                countObj.put("unreadCount", countItem.get("unreadCount"));
                resultArray.add(countObj);
            }
            Log.e("KDH_Radio", resultArray.toJSONString());

            return resultArray.toJSONString();
        } catch (Exception e) {
            Log.e("KDH_Radio", "获取未读消息记录失败: " + e.getMessage());
            return "[]";
        }
    }


    /**
     * Replaces the working data with RadioDataUtil.defaultData for the configured addresses and
     * returns the refreshed values; curCaseId is left as it was.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject defaultCase() {
//        设置默认方案
        Json.allDataMap.clear();
        Json.allDataMap.putAll(RadioDataUtil.defaultData(Json.addrFinal));
        return onChangeUpdate();
    }

    /**
     * Saves the working data as a case: the input supplies the model id and name, while the id
     * comes from Json.generateUniqueId and the time from Json.getCurrentTimeString. Returns the
     * stored map JSON, or an empty string when the input or the serialized map is empty or the
     * input does not parse.
     */
    @UniJSMethod(uiThread = false)
    public String saveCase(String jsonData) {
        if (jsonData.isEmpty()) {
            return "";
        }

        try {
            RadioCase radioCase = Json.parseJson(jsonData, RadioCase.class);
            String allDataMapJson = RadioCase.mapToJson(Json.allDataMap);
            if (allDataMapJson.isEmpty()) {
                return "";
            }
            if (radioCase != null) {
                RadioCase storedCase = new RadioCase(radioCase.getModelId()
                        , radioCase.getCaseName(),
                        allDataMapJson,
                        Json.generateUniqueId(),
                        Json.getCurrentTimeString());

                SqliteUtil.Case_Write(mUniSDKInstance.getContext(), storedCase);

                return allDataMapJson;
            }else {
                return "";
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Loads a stored case into Json.allDataMap and records it in curCaseId, so initConfig reloads
     * it later for the same model. An empty stored map leaves the working data as it was and
     * clears the selection. Returns the map JSON; errors answer failure and are rethrown
     * unchecked.
     */
    @UniJSMethod(uiThread = false)
    public String readCase(String jsonData, UniJSCallback callback) {
        if (jsonData.isEmpty()) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "输入数据为空 \n Input data is empty", null));
            }
            return "";
        }

        try {
            RadioCase radioCase = Json.parseJson(jsonData, RadioCase.class);
            if (radioCase == null) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "输入数据为空 \n Input data is empty", null));
                }
                return "";
            }

            String[] data = SqliteUtil.Case_Read(mUniSDKInstance.getContext(), radioCase);
            String caseName = data[0];
            String dataJson = data[1];
            if (!TextUtils.isEmpty(dataJson)) {
                Json.allDataMap = RadioCase.jsonToMap(dataJson);
                Variables.curCaseId = radioCase.getCaseId();

            }else {
                Variables.curCaseId = 0;
            }

            if (callback != null) {
                callback.invoke(createCallbackResponse(true, caseName, onChangeUpdate()));
            }
            return dataJson;
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "Fail: " + e.getMessage(), null));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one JSON string per stored case of the model with its id, name and time; caseData is
     * always empty here, and readCase fetches the full data.
     */
    @UniJSMethod(uiThread = false)
    public String[] readCaseNameList(String modelJson) {
        if (modelJson.isEmpty()) {
            return new String[]{};
        }

        try {
            RadioCase radioCase = Json.parseJson(modelJson, RadioCase.class);
            if (radioCase == null) {
                return new String[]{};
            }

            ArrayList<RadioCase> caseList = SqliteUtil.Case_List_Read(mUniSDKInstance.getContext(), radioCase);
            Log.e("KDH_Radio", "读取方案列表长度:" + caseList.size());

            if (caseList.isEmpty()) {
                return new String[]{};
            }

            String[] resultArray = new String[caseList.size()];
            for (int i = 0; i < caseList.size(); i++) {
                RadioCase c = caseList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("modelId", c.getModelId());
                jsonObject.put("caseName", c.getCaseName());
                jsonObject.put("caseId", c.getCaseId());
                jsonObject.put("caseData", "");
                jsonObject.put("caseTime", c.getCaseTime());
                resultArray[i] = jsonObject.toJSONString();
            }
            return resultArray;
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{};
        }
    }

    /**
     * Deletes the cases listed in a JSON array; entries that convert to null are skipped, and an
     * array with none left answers "No Data".
     */
    @UniJSMethod(uiThread = false)
    public void deleteCase(String caseListJson, UniJSCallback callback) {
        if (caseListJson.isEmpty()) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "输入数据为空 \n Input data is empty", null));
            }
            return;
        }

        try {
            ArrayList<RadioCase> caseList = new ArrayList<>();
            com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(caseListJson);

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                RadioCase radioCase = JSON.toJavaObject(json, RadioCase.class);
                if (radioCase != null) {
                    caseList.add(radioCase);
                }
            }

            if (caseList.isEmpty()) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "No Data", null));
                }
                return;
            }

            SqliteUtil.Case_Delete(mUniSDKInstance.getContext(), caseList);
            if (callback != null) {
                callback.invoke(createCallbackResponse(true, "Success", null));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "Fail: " + e.getMessage(), null));
            }
        }
    }

    /**
     * Builds the upload body for a stored case: its map becomes the working data, every channel is
     * read into a row, freq and optional are read once, and modelId, name, settingJson, id and
     * localDate go back in the callback. The loaded case stays in Json.allDataMap afterwards.
     */
    @UniJSMethod(uiThread = false)
    public void uploadCase(String jsonData, UniJSCallback callback) {
        if (jsonData.isEmpty()) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "", null));
            }
            return;
        }

        try {
            RadioCase radioCase = Json.parseJson(jsonData, RadioCase.class);
            if (radioCase == null) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "", null));
                }
                return;
            }

            // Case_Read also returns the stored time in data[2], which is sent as localDate.
            String[] data = SqliteUtil.Case_Read(mUniSDKInstance.getContext(), radioCase);
            String caseName = data[0];
            String dataJson = data[1];
            String localDate = data[2];
            if (!TextUtils.isEmpty(dataJson)) {
                Json.allDataMap = RadioCase.jsonToMap(dataJson);
            }

            String[][] channels = new String[Json.radioData.getChannelNum()][Json.radioChannel.size()];
            // onChannelChanged moves curChannel, so the current channel and zone are restored
            // afterwards. Rows are read with zone 0, as loadCase writes channel i with no zone
            // offset.
            int nowChannel = Json.curChannel;
            int nowZone = Json.curZone;
            Json.curZone = 0;
            for (int i = 0; i < Json.radioData.getChannelNum(); i++) {
                channels[i] = onChannelChanged(i);
            }
            Json.curChannel = nowChannel;
            Json.curZone = nowZone;

            String[] freqs = onChangeFreq();
            String[] optionals = onChangeOptional();
            JSONObject settingJson = new JSONObject();
            settingJson.put("channel", channels);
            settingJson.put("freq", freqs);
            settingJson.put("optional", optionals);

            JSONObject requestJson = new JSONObject();
            requestJson.put("modelId", radioCase.getModelIdString());
            requestJson.put("name", caseName);
            requestJson.put("settingJson", settingJson);
            requestJson.put("id", radioCase.getCaseIdString());
            requestJson.put("localDate", localDate);
            Log.e("KDH_Radio", "上传方案:" + requestJson.toJSONString());
            if (callback != null) {
                callback.invoke(createCallbackResponse(true, "", requestJson));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "", null));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Inverse of uploadCase: rebuilds the working data from a case's CaseData, starting from
     * default bytes, and stores it. A case id of "0" with no time is treated as new and gets a
     * fresh id and time, and its callback carries an empty name.
     */
    @UniJSMethod(uiThread = false)
    public void loadCase(String jsonData, UniJSCallback callback) {
        if (jsonData.isEmpty()) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "", null));
            }
            return;
        }

        try {
            RadioCase radioCase = Json.parseJson(jsonData, RadioCase.class);
            if (radioCase == null) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "", null));
                }
                return;
            }

            boolean isNew = false;
            if (radioCase.getCaseIdString().equals("0") && radioCase.getCaseTime() == null) {
                radioCase.setCaseId(Json.generateUniqueId());
                radioCase.setCaseTime(Json.getCurrentTimeString());
                isNew = true;
            }

            CaseData caseData = Json.parseJson(radioCase.getCaseData(), CaseData.class);
            if (caseData == null) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "", null));
                }
                return;
            }

            Json.allDataMap.clear();
            Json.allDataMap.putAll(RadioDataUtil.defaultData(Json.addrFinal));

            // Rows are bounded by both model and case: channel i below both channel counts and
            // field j below both the config field count and the row length, so extra case data is
            // ignored and absent data keeps the defaults.
            for (int i = 0; i < Json.radioData.getChannelNum(); i++) {
                if (i >= caseData.getChannelNum()) {
                    break;
                }

                for (int j = 0; j < Json.radioChannel.size(); j++) {
                    if (j >= caseData.getChannel()[i].length) {
                        break;
                    }

                    int[] types = Json.radioChannel.get(j).getType();
                    int[] allDatas = Json.radioChannel.get(j).getData();
                    String value = caseData.getChannel()[i][j];

                    // Channel i uses data[0] + i * channelLength, the zone-free form of the key
                    // used by onChangeChannel.
                    int curIndex = allDatas[0] + (i * Json.radioData.getChannelLength());
                    DataByteBean dataByteBean = Json.allDataMap.get(curIndex);
                    if (dataByteBean == null) {
                        continue;
                    }

                    switch (types[0]) {
                        case 1:
                        case 10:
                        case 11: {
                            break;
                        }
                        case 7: {
                            if (TextUtils.isEmpty(value) || TextUtils.equals(".", value)) {
                                for (int k = 0; k < allDatas[2]; k++) {
                                    if (k + 3 < allDatas.length) {
                                        RadioUtil.setByte(dataByteBean, allDatas[k + 3], "ff");
                                    }
                                }
                            } else {
                                RadioChannelUtil.setChannelFreq(value, dataByteBean, types, allDatas);
                            }
                            break;
                        }
                        case 8: {
                            // Numbers go through safeParseInt with 0 as fallback, so an unparsable
                            // value selects the first option.
                            int channelMute = MathUtil.safeParseInt(value, 0);
                            RadioChannelUtil.setChannelMute(dataByteBean, Json.allMute, allDatas, channelMute);
                            break;
                        }
                        case 9: {
                            if (TextUtils.isEmpty(value)) {
                                for (int k = 0; k < allDatas[3]; k++) {
                                    if (allDatas[2] + k < 16) {
                                        RadioUtil.setByte(dataByteBean, allDatas[2] + k, "ff");
                                    }
                                }
                            } else {
                                RadioChannelUtil.setChannelName(value, dataByteBean, allDatas);
                            }
                            break;
                        }
                        default: {
                            int selectValue = MathUtil.safeParseInt(value, 0);
                            if (allDatas[2] == 8) {
                                RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(selectValue));
                            } else {
                                RadioUtil.setByteBit(dataByteBean, allDatas, selectValue);
                            }
                            break;
                        }
                    }
                }
            }

            // Frequencies and optionals are written at absolute addresses, mirroring onChangeFreq
            // and onChangeOptional.
            for (int i = 0; i < Json.radioFreqs.size(); i++) {
                if (i >= caseData.getFreq().length) {
                    break;
                }

                int[] types = Json.radioFreqs.get(i).getType();
                int[] allDatas = Json.radioFreqs.get(i).getData();
                String value = caseData.getFreq()[i];

                DataByteBean dataByteBean = Json.allDataMap.get(allDatas[0]);
                if (dataByteBean == null) {
                    continue;
                }

                switch (types[0]) {
                    case 7: {
                        if (TextUtils.isEmpty(value) || TextUtils.equals(".", value)) {
                            for (int k = 0; k < allDatas[2]; k++) {
                                if (k + 3 < allDatas.length) {
                                    RadioUtil.setByte(dataByteBean, allDatas[k + 3], "ff");
                                }
                            }
                        } else {
                            RadioChannelUtil.setChannelFreq(value, dataByteBean, types, allDatas);
                        }
                        break;
                    }
                    case 8: {
                        int channelMute = MathUtil.safeParseInt(value, 0);
                        RadioChannelUtil.setChannelMute(dataByteBean, Json.allMute, allDatas, channelMute);
                        break;
                    }
                    case 10: {
                        break;
                    }
                    default: {
                        int optionalValue = MathUtil.safeParseInt(value, 0);
                        if (allDatas[2] == 8) {
                            RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(optionalValue));
                        } else {
                            RadioUtil.setByteBit(dataByteBean, allDatas, optionalValue);
                        }
                        break;
                    }
                }
            }

            for (int i = 0; i < Json.radioOptionals.size(); i++) {
                if (i >= caseData.getOptional().length) {
                    break;
                }

                int[] types = Json.radioOptionals.get(i).getType();
                int[] allDatas = Json.radioOptionals.get(i).getData();
                String value = caseData.getOptional()[i];

                DataByteBean dataByteBean = Json.allDataMap.get(allDatas[0]);
                if (dataByteBean == null) {
                    continue;
                }

                switch (types[0]) {
                    case 1:
                    case 2:
                    case 3:
                    case 10: {
                        break;
                    }
                    // Type 5 writes back the list value for the index, so index 2 with types {5,
                    // 0, 5, 10} writes 10; an index past the list writes nothing.
                    case 5: {
                        int groupValue = MathUtil.safeParseInt(value, 0);
                        if (allDatas[2] == 8 && groupValue < types.length - 1) {
                            RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(types[groupValue + 1]));
                        }
                        break;
                    }
                    // Type 6 writes index + types[4], so index 3 with types[4] 2 stores 5,
                    // matching what onChangeOptional reads back.
                    case 6: {
                        if (types.length < 5) {
                            break;
                        }
                        int powerValue = MathUtil.safeParseInt(value, 0);
                        if (allDatas[2] == 8) {
                            RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(powerValue + types[4]));
                        }
                        break;
                    }
                    default: {
                        int optionalValue = MathUtil.safeParseInt(value, 0);
                        if (allDatas[2] == 8) {
                            RadioUtil.setByte(dataByteBean, allDatas[1], MathUtil.decimal2Hex(optionalValue));
                        } else {
                            RadioUtil.setByteBit(dataByteBean, allDatas, optionalValue);
                        }
                        break;
                    }
                }
            }

            // The rebuilt map is saved under the case's id and time, whether given or freshly
            // assigned above.
            String allDataMapJson = RadioCase.mapToJson(Json.allDataMap);
            RadioCase storedCase = new RadioCase(radioCase.getModelId()
                    , radioCase.getCaseName(),
                    allDataMapJson,
                    radioCase.getCaseId(),
                    radioCase.getCaseTime());

            SqliteUtil.Case_Write(mUniSDKInstance.getContext(), storedCase);
            Log.e("KDH_Radio", "方案数据加载成功");

            if (isNew) {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(true, "", onChangeUpdate()));
                }
            } else {
                if (callback != null) {
                    callback.invoke(createCallbackResponse(true, radioCase.getCaseName(), onChangeUpdate()));
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "", null));
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes all stored data through SqliteUtil.Delete_All and reports success.
     */
    @UniJSMethod(uiThread = false)
    public void deleteAllData(UniJSCallback callback) {
        SqliteUtil.Delete_All(mUniSDKInstance.getContext());
        if (callback != null) {
            callback.invoke(createCallbackResponse(true, "", null));
        }
    }

    /**
     * Returns SqliteUtil's size report as text.
     */
    @UniJSMethod(uiThread = false)
    public String getTableSize() {
        return SqliteUtil.SqlDataSize_Get(mUniSDKInstance.getContext());
    }


    /**
     * Installed versionName of this app, or an empty string when the package lookup fails;
     * updateApp compares it with the version in the APK name.
     */
    @UniJSMethod(uiThread = false)
    public String getVersion() {
        try {
            Context context = mUniSDKInstance.getContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Checks a download URL for a newer APK and starts the download when allowed. A HEAD request
     * on the calling thread supplies the file name from Content-Disposition, or the last URL
     * segment when that header is absent; the name has to contain -v followed by digits and dots
     * and another -, so app-v1.2.3-release.apk gives 1.2.3. Lacking install or storage permission
     * reports failure now and starts the permission step instead.
     */
    @UniJSMethod(uiThread = false)
    public void updateApp(String downloadUrl, UniJSCallback callback) {
        Log.e("KDH_Radio", "检查更新URL: " + downloadUrl);
        mPermissionCallback = callback;
        mDownloadUrl = downloadUrl;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            urlConnection.setRequestMethod("HEAD");
            String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

            String apkFileName = "";
            // 从Content-Disposition头获取文件名
            if (contentDisposition != null) {
                // The name is everything after filename=; the version pattern below still finds
                // the -v...- part inside it.
                Pattern pattern = Pattern.compile("filename=(.*)");
                Matcher matcher = pattern.matcher(contentDisposition);
                if (matcher.find()) {
                    apkFileName = matcher.group(1);
                }
            }

            // 如果没有获取到APK文件名，则从URL中提取
            if (TextUtils.isEmpty(apkFileName)) {
                apkFileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
            }

            Log.e("KDH_Radio", "APK文件名: " + apkFileName);

            // 检查文件命名规范
            if (!apkFileName.matches(".*-v([\\d.]+)-.*")) {
                if (mPermissionCallback != null) {
                    mPermissionCallback.invoke(createCallbackResponse(false, "无法解析版本号 \n Unable to resolve version number", null));
                }
                return;
            }

            // 提取版本号
            mNewVersion = apkFileName.replaceAll(".*-v([\\d.]+)-.*", "$1");

            Log.e("KDH_Radio", "提取的版本号: " + mNewVersion);

            // 获取当前应用版本
            String currentVersion = getVersion();
            Log.e("KDH_Radio", "当前版本: " + currentVersion);
            // 比较版本号，判断是否需要更新
            if (UpdateAppUtil.isNeedUpdate(currentVersion, mNewVersion)) {
                // 检查安装权限
                if (mUniSDKInstance.getContext().getPackageManager().canRequestPackageInstalls()) {
                    // 有权限继续下载流程
                    if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without storage permission the request goes out and the caller gets
                        // failure now; a grant comes back through onRequestPermissionsResult,
                        // which reruns this method.
                        ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_INSTALL_PERMISSION);
                        if (mPermissionCallback != null) {
                            mPermissionCallback.invoke(createCallbackResponse(false, "", null));
                        }
                        return;
                    }
                    startDownload(mDownloadUrl, mPermissionCallback);
                } else {
                    // 引导用户开启安装权限
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // Opens the unknown-sources settings page for this package and reports failure
                    // to the caller.
                    intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                    if (mPermissionCallback != null) {
                        mPermissionCallback.invoke(createCallbackResponse(false, "", null));
                    }
                    return;
                }
            } else {
                if (mPermissionCallback != null) {
                    mPermissionCallback.invoke(createCallbackResponse(false, "已经是最新版本 \n It's the latest version", null));
                }
            }
        } catch (Exception e) {
            if (mPermissionCallback != null) {
                mPermissionCallback.invoke(createCallbackResponse(false, "Fail: " + e.getMessage(), null));
            }
        }
    }


    /**
     * Downloads the APK with DownloadManager into the app's external files download folder as
     * app_update.apk, deleting an old copy first. A receiver for this download id checks the
     * result, installs an APK that passes both checks, and unregisters itself; a polling thread
     * sends downloadProgress events meanwhile.
     */
    public void startDownload(String downloadUrl, UniJSCallback callback) {
        Log.e("KDH_Radio", "开始下载app, URL: " + downloadUrl);
        try {
            // 创建下载目录
            File downloadDir = new File(mUniSDKInstance.getContext().getExternalFilesDir(null), "download");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // 创建APK文件路径
            final File apkFile = new File(downloadDir, "app_update.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }

            // 创建下载请求
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("App更新");
            request.setDescription("正在下载新版本");
            // 添加请求头
            request.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.3");
            request.addRequestHeader("Accept", "application/vnd.android.package-archive," +
                    "application/octet-stream,application/json");
            // 设置下载路径
            request.setDestinationUri(Uri.fromFile(apkFile));

            Log.e("KDH_Radio", "下载目标路径: " + apkFile.getAbsolutePath());
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setMimeType("application/vnd.android.package-archive");

            DownloadManager downloadManager = (DownloadManager) mUniSDKInstance
                    .getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager == null) {
                Log.e("KDH_Radio", "下载管理器不可用");
                if (callback != null) {
                    callback.invoke(createCallbackResponse(false, "下载管理器不可用", null));
                }
                return;
            }

            // Both the receiver and the poller filter by the id returned here; completion
            // broadcasts for other downloads are ignored.
            final long downloadId = downloadManager.enqueue(request);
            Log.e("KDH_Radio", "开始下载，downloadId: " + downloadId);
            // 注册下载完成广播接收器
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    Log.e("KDH_Radio", "收到下载完成广播, id: " + id);
                    if (downloadId == id) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        try (Cursor cursor = downloadManager.query(query)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.e("KDH_Radio", "下载完成状态: " + status + ", 原因: " + reason);
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    // 验证APK文件
                                    if (apkFile.exists() && apkFile.length() > 0) {
                                        Log.e("KDH_Radio", "下载成功，文件大小: " + apkFile.length() + " bytes");
                                        // Installation goes ahead only when UpdateAppUtil accepts
                                        // the file and matchesInstalledSigner confirms the same
                                        // package and signatures; otherwise the caller gets "Error
                                        // Apk".
                                        if (UpdateAppUtil.isValidApkFile(context, apkFile) && matchesInstalledSigner(context, apkFile)) {
                                            if (callback != null) {
                                                callback.invoke(createCallbackResponse(true, "Success", null));
                                            }
                                            UpdateAppUtil.installApk(context, apkFile);
                                        } else {
                                            Log.e("KDH_Radio", "下载的文件不是有效的APK");
                                            if (callback != null) {
                                                callback.invoke(createCallbackResponse(false, "Error Apk", null));
                                            }
                                        }
                                    } else {
                                        Log.e("KDH_Radio", "下载文件不存在或大小为0");
                                        if (callback != null) {
                                            callback.invoke(createCallbackResponse(false, "Error File", null));
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.invoke(createCallbackResponse(false, "Fail: " + status + ", Reason: " + reason, null));
                                    }
                                }
                            }
                        }
                        // 注销广播接收器
                        context.unregisterReceiver(this);
                    }
                }
            };

            // 注册广播接收器
            mUniSDKInstance.getContext().registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // 在后台线程中查询下载进度
            new Thread(() -> {
                // Polls every 100 ms until success, failure or the row disappearing. Progress is
                // sent only when the percent changes; 100L keeps bytes * 100 in long, since in int
                // it would overflow past 21,474,836 bytes. 512000 of 2048000 bytes gives 25, and a
                // failure sends -1.
                boolean isDownloading = true;
                int lastProgress = -1;

                while (isDownloading) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    try (Cursor cursor = downloadManager.query(query)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                            switch (status) {
                                case DownloadManager.STATUS_RUNNING:
                                    int downloadSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    if (totalSize > 0) {
                                        int percent = (int) ((downloadSoFar * 100L) / totalSize);
                                        // 只在进度变化时发送更新
                                        if (percent != lastProgress) {
                                            EventUtil.fireGlobalEvent(mUniSDKInstance, "downloadProgress", percent);
                                            Log.e("KDH_Radio", String.format("下载进度: %d%%, %d/%d bytes", percent, downloadSoFar, totalSize));
                                            lastProgress = percent;
                                        }
                                    }
                                    break;

                                case DownloadManager.STATUS_PAUSED:
                                    Log.e("KDH_Radio", "下载暂停，原因: " + UpdateAppUtil.getDownloadPausedReason(reason));
                                    break;

                                case DownloadManager.STATUS_PENDING:
                                    Log.e("KDH_Radio", "下载等待中...");
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    // 只在下载真正成功时才发送完成事件
                                    EventUtil.fireGlobalEvent(mUniSDKInstance, "downloadProgress", 100);
                                    Log.e("KDH_Radio", "下载成功");
                                    isDownloading = false;
                                    break;

                                case DownloadManager.STATUS_FAILED:
                                    // 明确的失败状态
                                    EventUtil.fireGlobalEvent(mUniSDKInstance, "downloadProgress", -1);
                                    UpdateAppUtil.getDownloadFailedReason(reason);
                                    isDownloading = false;
                                    break;
                            }
                        } else {
                            // The download was removed or cancelled, so there is nothing left to poll.
                            isDownloading = false;
                        }
                    }
                    try {
                        Thread.sleep(100); // 每100毫秒查询一次
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("KDH_Radio", "下载失败: " + e.getMessage(), e);
            if (callback != null) {
                callback.invoke(createCallbackResponse(false, "Fail: " + e.getMessage(), null));
            }
        }
    }


    /**
     * True only when the archive parses, names this app's package and carries a non-empty
     * signature array equal, element by element and in order, to the installed one; a lookup
     * failure gives false.
     */
    private boolean matchesInstalledSigner(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launch activity as a new task that clears the old one, then ends this process.
     */
    @UniJSMethod(uiThread = false)
    public void restartApp() {
        Context context = mUniSDKInstance.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Ending the process right after startActivity means the relaunched task starts without
        // this process's static state, such as the USB link and the Json globals.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Listens for USB attach and detach through usbReceiver, then tries to open a device that is
     * already connected.
     */
    @UniJSMethod(uiThread = false)
    public void appInit() {
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        // 插入事件
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // 拔出事件
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUniSDKInstance.getContext().registerReceiver(usbReceiver, filter);
        usbInit();
    }

    /**
     * True from a fresh USB permission grant until the key check in usbReadData passes or the
     * three second deadline in usbInit ends; while true, USB data goes to the key check instead of
     * the parsers.
     */
    private boolean isFirstUsb = false;


    /**
     * Opens the first USB serial driver's first port at the baud from baudType and starts the
     * reader. With no driver nothing happens; without permission a request is sent, and its grant
     * reruns this method. After a fresh grant it also sends the key check source data after 500 ms
     * and gives the reply three seconds.
     */
    @UniJSMethod(uiThread = false)
    public void usbInit() {
        usbManager = (UsbManager) mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if (drivers.isEmpty()) {
            return;
        }

        // A port that is still open, such as before a baud change, is closed before it is replaced.
        if (usbSerialPort != null && usbSerialPort.isOpen()) {
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {
            }
        }
        usbDriver = drivers.get(0);
        // openDevice gives null when the app lacks permission for the device, which is what leads
        // to the permission request below.
        usbConnection = usbManager.openDevice(usbDriver.getDevice());

        if (usbConnection == null) {
            requestUsbPermission(usbDriver.getDevice());
            return;
        }

        usbSerialPort = usbDriver.getPorts().get(0);

        try {
            usbSerialPort.open(usbConnection);
            // baudType picks the baud rate: 5 → 38400, 6 → 57600, 7 → 115200, anything else →
            // 9600. Every rate uses 8 data bits, 1 stop bit and no parity.
            switch (baudType) {
                case 5: {
                    usbSerialPort.setParameters(38400, 8, 1, 0);
                    break;
                }
                case 6: {
                    usbSerialPort.setParameters(57600, 8, 1, 0);
                    break;
                }
                case 7:
                    usbSerialPort.setParameters(115200, 8, 1, 0);
                    break;
                default: {
                    usbSerialPort.setParameters(9600, 8, 1, 0);
                    break;
                }
            }

            usbReadData();
            if (isFirstUsb) {
                // The watchdog armed here runs during the key check; a passing check in
                // usbReadData cancels it.
                communicationTimer();
                usbSerialNum = UsbEncryption.generateSourceData();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //            发送加密源数据
                        usbSendData(usbSerialNum);
                    }
                }, 500);

                // If the key check has not passed within three seconds, the link is reported as
                // disconnected and isFirstUsb ends.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirstUsb) {
                            isFirstUsb = false;
                            usbConnectState = false;
                            EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "");
                        }
                    }
                }, 3000);

            }
        } catch (IOException e) {
            // An open or configuration error closes the new connection and is rethrown unchecked
            // to the caller.
            usbConnection.close();
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes the baud selection and reopens the port with it at once.
     */
    @UniJSMethod(uiThread = false)
    public void usbConfigSet(int baudLevel) {
        baudType = baudLevel;
        usbInit();
    }

    /**
     * Reports the current USB state as a USB_STATE event rather than returning it.
     */
    @UniJSMethod(uiThread = false)
    public void usbCurConnectData() {
        if (usbConnectState) {
            EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "连接成功");
        } else {
            EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "");
        }
    }

    /**
     * Remembers the device, registers the permission receiver and asks UsbManager for access; the
     * answer arrives as an ACTION_USB_PERMISSION broadcast. Errors are only logged.
     */
    private void requestUsbPermission(UsbDevice usbDevice) {
        try {
            Log.e("KDH_Radio", "开始请求USB权限");
            this.usbDevice = usbDevice;
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mUniSDKInstance.getContext().registerReceiver(mUsbPermissionReceiver, filter);

            // 确保PendingIntent包含正确的标志
            PendingIntent permissionIntent;
            // On Android 12+ the PendingIntent has to be mutable so the system can add the device
            // and grant extras read by the receiver; request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+
                permissionIntent = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), 0,
                        new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                permissionIntent = PendingIntent.getBroadcast(mUniSDKInstance.getContext(), 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            usbManager.requestPermission(usbDevice, permissionIntent);
            Log.e("KDH_Radio", "USB权限请求已发送");
        } catch (Exception e) {
            Log.e("KDH_Radio", "请求USB权限失败: " + e.getMessage());
        }

    }

    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission action is handled here; attach and detach broadcasts are handled
            // by usbReceiver.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (device != null) {
                            // A grant counts only for the device that was asked about, matched by
                            // device id.
                            if (usbDevice != null && usbDevice.getDeviceId() == device.getDeviceId()) {
                                Log.e("KDH_Radio", "USB权限获取成功，准备初始化");
                                // 在这里延迟一下再初始化，确保权限生效
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // After 500 ms the link is reported connected, the old
                                            // port and reader are closed, and usbInit reopens with
                                            // isFirstUsb set so the key check runs.
                                            usbConnectState = true;
                                            EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "连接成功");
                                            // 关闭现有连接
                                            if (usbSerialPort != null && usbSerialPort.isOpen()) {
                                                usbSerialPort.close();
                                            }
                                            if (inputOutputManager != null) {
                                                inputOutputManager.stop();
                                                inputOutputManager = null;
                                            }
                                            // 标记为第一次usb插入
                                            isFirstUsb = true;
                                            // 重新初始化
                                            usbInit();
                                        } catch (Exception e) {
                                            Log.e("KDH_Radio", "USB初始化失败: " + e.getMessage());
                                        }
                                    }
                                }, 500); // 延迟500ms再初始化
                            } else {
                                Log.e("KDH_Radio", "设备不匹配");
                            }
                        } else {
                            Log.e("KDH_Radio", "设备为空");
                        }
                    } else {
                        // A denial reports the link as disconnected.
                        usbConnectState = false;
                        EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "");
                    }
                }
            }
        }
    };

    /**
     * Remembers the attached device and asks for permission; a null device is ignored.
     */
    private void handleDeviceAttached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        usbDevice = device;
        if (device != null) {
            requestUsbPermission(device);
        }
    }

    /**
     * Attach starts the permission flow; detach only reports disconnected and leaves the port
     * fields as they are.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                handleDeviceAttached(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                usbConnectState = false;
                EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "");
            }
        }
    };

//    发送依据协议的时候，走这个

    public void usbSendData(byte[] data) {
        // Writes only when a port is open and the data is non-empty, with a 100 ms write timeout;
        // write errors are swallowed, so a lost frame is noticed by the watchdog.
        if (usbSerialPort != null && usbSerialPort.isOpen()) {
            if (data != null && data.length != 0) {
                try {
                    Log.e("KDH_Radio", "usbSendData:" + MathUtil.bytesToHexFun1(data));
                    usbSerialPort.write(data, 100);
                } catch (IOException e) {
                }
            }
        }

    }


    /**
     * Starts a reader on the open port, stopping any earlier one so a single listener feeds
     * sbChannelData. Each chunk is appended as hex and then either used for the key check or
     * dispatched by agreement type as in the BLE listener.
     */
    public void usbReadData() {
        if (usbSerialPort != null && usbSerialPort.isOpen()) {
            if (inputOutputManager != null) {
                inputOutputManager.stop();
                inputOutputManager = null;
            }

            inputOutputManager = new SerialInputOutputManager(usbSerialPort, new SerialInputOutputManager.Listener() {
                @Override
                public void onNewData(byte[] bytes) {
                    if (bytes == null || bytes.length == 0) {
                        return;
                    }
                    String hexValue = MathUtil.bytesToHexFun1(bytes);

                    sbChannelData.append(hexValue);
                    if (sbChannelData == null || sbChannelData.toString().equals("")) {
                        return;
                    } else {
                        //                        第一步，获取加密数据
                        Log.e("KDH_Radio", "sbChannelData:" + sbChannelData);
                        if (isFirstUsb) {
                            // The key check waits for 64 hex chars (32 bytes), then looks at
                            // offsets 0 to 55 for the fixed 8-char marker in all-lowercase or
                            // all-uppercase form and compares the 64 chars from there with the
                            // expected key hex.
                            if (sbChannelData.length() >= 64) {
                                String key = MathUtil.bytesToHexFun1(UsbEncryption.generateKey(usbSerialNum));
                                String accessKeyDataStr = "";
                                for (int i = 0; i < 56; i++) {
                                    if (sbChannelData.substring(i, i + 8).equals("a0b1c2d3") || sbChannelData.substring(i, i + 8).equals("A0B1C2D3")) {
                                        if (sbChannelData.length() >= i + 64) {
                                            accessKeyDataStr = sbChannelData.substring(i, i + 64);
                                        }
                                        break;
                                    }
                                    Log.e("KDH_Radio", "sbChannelData.substring(i,i+8):" + sbChannelData.substring(i, i + 8));
                                }
                                // A match ends the key check and clears the buffer; a mismatch
                                // reports the link as disconnected.
                                if (TextUtils.equals(accessKeyDataStr, key)) {
                                    isFirstUsb = false;
                                    sbChannelData.setLength(0);
                                    // No transfer runs yet, so the watchdog armed for the check stops.
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                    }
                                } else {
//                                插入了其他设备。
                                    usbConnectState = false;
                                    EventUtil.fireGlobalEvent(mUniSDKInstance, USB_STATE, "");
                                }
                            }

                        } else {
                            // Outside a transfer step stays 0, so data collects in the buffer
                            // without being parsed; usbRead and usbWrite clear the buffer and set
                            // step 1 before the first frame.
                            if (step < 1) {
                                return;
                            }
                            switch (Json.radioAgreement.getType()) {
                                case 0: {
                                    parseType0(hexValue);
                                    break;
                                }
                                case 3: {
                                    parseType3(hexValue);
                                    break;
                                }
                                case 4: {
                                    parseType4(hexValue);
                                    break;
                                }
                                case 9: {
                                    parseType9(hexValue);
                                    break;
                                }
                                default: {

                                    parseType2(hexValue);

                                    break;
                                }
                            }
                        }

                    }
                }

                @Override
                public void onRunError(Exception e) {
                }
            });

            try {
                // 4096-byte read buffer and 100 ms read timeout; success or failure of the start
                // is also sent to the front end as a log event.
                inputOutputManager.setReadBufferSize(4096);
                inputOutputManager.setReadTimeout(100);
                inputOutputManager.start();
                Log.e("KDH_Radio", "串口数据读取器启动成功");
                EventUtil.fireGlobalEvent(mUniSDKInstance, "log", "打开串口成功");
            } catch (Exception e) {
                Log.e("KDH_Radio", "串口数据读取器启动失败: " + e.getMessage());
                EventUtil.fireGlobalEvent(mUniSDKInstance, "log", e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Starts a USB read. Unlike BLE, frame 0 is sent here directly and the parser starts at step
     * 1, or for type 4 waits for frame 0's ack (wrStep 0xFF), with no key exchange.
     */
    @UniJSMethod(uiThread = false)
    public void usbRead(int readPackNum) {
        // Resets transfer state and clears the buffer, arms the watchdog, then sets step 1 and
        // wrStep 0xFF and sends frame 0 (the RadioWRUtil form for type 4), so the parser waits for
        // its ack.
        isBle = false;
        isRead = true;
        error_num = 0;
        isSuccess = 0;
        progress = 0;
        sbChannelData.setLength(0);

        communicationTimer();
        step = 1;
        wrStep = 0xFF;
        if (Json.radioAgreement.getType() == 4) {
            sendWRDataNew(isRead, 0, 0);
        } else {
            sendWRData(0, 0);
        }

        // A non-zero readPackNum overrides the configured pack size before progressAll is
        // computed, so the percent uses the same pack size as the read steps; 0 keeps the config
        // value.
        if (readPackNum != 0) {
            Json.radioAgreement.setReadPackDataNum(readPackNum);
        }
        progressAll = RadioDataUtil.getPackNum(Json.radioData.getAddr(), Json.radioAgreement.getReadPackDataNum(), Json.radioAgreement.getType());

    }

    @UniJSMethod(uiThread = false)
    public void usbWrite(int writePackNum) {
        // Write counterpart of usbRead: same reset and first frame, with blocks taken from
        // Json.allDataMap.
        isBle = false;
        isRead = false;
        error_num = 0;
        isSuccess = 0;
        progress = 0;
        sbChannelData.setLength(0);
        communicationTimer();
        step = 1;
        wrStep = 0xFF;
        if (Json.radioAgreement.getType() == 4) {
            sendWRDataNew(isRead, 0, 0);
        } else {
            sendWRData(0, 0);
        }

        // A non-zero writePackNum overrides WritePackDataNum, which the write steps and
        // progressAll then use; 0 keeps the config value.
        if (writePackNum != 0) {
            Json.radioAgreement.setWritePackDataNum(writePackNum);
        }
        progressAll = RadioDataUtil.getPackNum(Json.radioData.getAddr(), Json.radioAgreement.getWritePackDataNum(), Json.radioAgreement.getType());

    }

    public void usbEncryption() {

    }


}
