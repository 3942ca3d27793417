/*
 * Callback base for BluetoothBleUtil. Every method is an empty default, so a subclass overrides
 * only the events it needs; the utility keeps one instance and calls it from scan, GATT and
 * broadcast callbacks.
 */
package com.nornefen.kdh.uniplugin_kdh.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

public abstract class OnBltBleListener {
    public void onScanResult(ArrayList<BluetoothDevice> devices, int mode) {
        //0:全部搜索到的
        //1:单次搜索到的

    }

    public void onConnectState(int state) {
        //0:连接失败
        //1:正在连接中
        //2:连接成功
    }

    public void onTurnState(boolean isOpen) {
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status){
    }

    public void onServicesDiscovered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

}
