/*
 * Drives one BLE link to the radio through static state: init stores the GATT and three
 * characteristics, close clears them, and the write methods use them directly, so init must come
 * first. BleSend and BleSendUpdate split long payloads into chunks, writing one chunk per call and
 * calling themselves again on a new thread after a pause. Between those calls, select carries the
 * next chunk index and 0xFF marks the end. generateSerialNum writes a 20-byte serial to the check
 * characteristic, and the two generateSecretKey methods turn such a serial into a key string. The
 * notify methods switch notifications between the data, check and ff32 characteristics, and the
 * rest parse hex text.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.nornefen.kdh.uniplugin_kdh.ble.BluetoothBleUtil;
import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.data.Variables;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioUtil;

import java.util.HashMap;
import java.util.List;

public class InterphoneUtil {

    /**
     * Set only by init and cleared by close; isGattReady looks at this field alone.
     */
    private static BluetoothGatt mGatt = null;
    private static BluetoothGattCharacteristic checkCharacteristic = null;
    private static BluetoothGattCharacteristic dataCharacteristic = null;

    private static BluetoothGattCharacteristic ff32Characteristic = null;

    /**
     * Must run before BleSend, BleSendUpdate, BleBaud or either notify method, which call mGatt
     * and the stored characteristics without a null check.
     */
    public static void init(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic check, BluetoothGattCharacteristic data, BluetoothGattCharacteristic ff32){
        mGatt = bluetoothGatt;
        checkCharacteristic = check;
        dataCharacteristic = data;
        ff32Characteristic = ff32;
    }

    /**
     * Afterwards isGattReady returns false, and init is needed again before any write.
     */
    public static void close(){
        mGatt = null;
        checkCharacteristic = null;
        dataCharacteristic = null;

        ff32Characteristic = null;

    }

    public static BluetoothGatt getGatt(){
        return mGatt;
    }

    public static boolean isGattReady(){
        return !(mGatt == null);
    }

    /**
     * Callers start with select 0. Payloads of 20 bytes or fewer go out in one write; longer ones
     * go one 20-byte chunk per call. For example, 45 bytes give fullPackets 2 and remainder 5:
     * select 0 writes bytes 0-19, select 1 writes 20-39, and select 2 writes 40-44 and sets select
     * to 0xFF, so the next call returns at once.
     */
    public static void BleSend(byte[] send, int select){

        if (send == null){
            return;
        }
        if (select == 0xFF){
            return;
        }

        if (send.length > 20){

            /* 延时时间 */
            if (Json.radioAgreement.getDelayTime() == 100){
                // A delay setting of exactly 100 writes the whole long payload in a single write
                // with no splitting.
                dataCharacteristic.setValue(send);
                mGatt.writeCharacteristic(dataCharacteristic);
                return;
            }
            int delayed = Json.radioAgreement.getDelayTime();

            int fullPackets = send.length / 20; /* 整包 */
            int remainder = send.length % 20; /* 零包 */

            byte[] temp;

            if (select < fullPackets){
                temp = new byte[20];
                System.arraycopy(send, 0 + (20 * select), temp, 0, 20);
                select++;
            }else {
                // A length that is a whole number of packets has no part packet left to send.
                if (remainder == 0) return;
                temp = new byte[remainder];
                System.arraycopy(send, 0 + (20 * fullPackets), temp, 0, remainder);
                select = 0xFF;
            }

            dataCharacteristic.setValue(temp);
            mGatt.writeCharacteristic(dataCharacteristic);

            // The anonymous Runnable can capture only effectively final locals, and select was
            // reassigned above, hence the copy.
            int finalSelect = select;
            // The pause runs on the new thread, so this method returns right after writing one
            // chunk, without waiting for the rest.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(delayed);
                    // A link closed meanwhile ends the send.
                    if (isGattReady()) BleSend(send, finalSelect);
                }
            }).start();

        }else {
            dataCharacteristic.setValue(send);
            mGatt.writeCharacteristic(dataCharacteristic);
        }
    }

    /**
     * Uses the same chunking as BleSend, but the chunk size follows Variables.bleMtu and the pause
     * is a fixed 5 ms. For example, with bleMtu 200 a 300-byte payload goes out as 133, 133 and 34
     * bytes.
     */
    public static void BleSendUpdate(byte[] send, int select){

        if (send == null){
            return;
        }

        if (select == 0xFF){
            return;
        }

        // MTU 不小于 133 时按 133 字节分包，否则按 20 字节
        int lengthToSplitData = 20; // 默认20
        if (Variables.bleMtu >= 133 ) {
            lengthToSplitData = 133;
        }

        if (send.length <= lengthToSplitData ){
            dataCharacteristic.setValue(send);
            mGatt.writeCharacteristic(dataCharacteristic);
            return;
        }

        int fullPackets = send.length / lengthToSplitData; /* 整包 */
        int remainder = send.length % lengthToSplitData; /* 零包 */

        byte[] temp;

        if (select < fullPackets){
            temp = new byte[lengthToSplitData];
            System.arraycopy(send, 0 + (lengthToSplitData * select), temp, 0, lengthToSplitData);
            select++;
        }else {
            if (remainder == 0) return;
            temp = new byte[remainder];
            System.arraycopy(send, 0 + (lengthToSplitData * fullPackets), temp, 0, remainder);
            select = 0xFF;
        }

        dataCharacteristic.setValue(temp);
        mGatt.writeCharacteristic(dataCharacteristic);

        int finalSelect = select;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(5);
                if (isGattReady()) BleSendUpdate(send, finalSelect);
            }
        }).start();

    }

    /**
     * Builds the 20-byte serial: bytes 0-3 are '?', and byte 4 encodes the baud rate (5 to 3, 6 to
     * 1, 7 to 2, anything else to '?'). Bytes 5-19 are random. The serial is written to the check
     * characteristic when one is set and is returned either way.
     */
    public static byte[] generateSerialNum(){
        byte[] serialNum = new byte[20];

        for (int i = 0 ; i < serialNum.length ; i ++ ){
            if (i < 5){
                serialNum[i] = (byte)'?';
                // The switch runs on each of the first five passes; on the pass with i = 4 it
                // comes after the '?' assignment, so byte 4 keeps the baud code.
                switch (Json.radioData.getBaudrate()){
                    case 5:
                        serialNum[4] = (byte)3;
                        break;
                    case 6:
                        serialNum[4] = (byte)1;
                        break;
                    case 7:
                        serialNum[4] = (byte)2;
                        break;
                    default:
                        serialNum[4] = (byte)'?';
                        break;

                }

                continue;
            }

            // Math.random() is below 1, so the product truncates to 0..98 and fits a signed byte.
            serialNum[i] = (byte)(Math.random() * 99);
        }

        if (checkCharacteristic != null){
            checkCharacteristic.setValue(serialNum);
            mGatt.writeCharacteristic(checkCharacteristic);
        }

        return serialNum;
    }

    /**
     * Builds the same serial as generateSerialNum, but takes the baud code from the argument
     * instead of Json.radioData.
     */
    public static byte[] generateSerialNumJS(int baudrate){
        byte[] serialNum = new byte[20];

        for (int i = 0 ; i < serialNum.length ; i ++ ){
            if (i < 5){
                serialNum[i] = (byte)'?';
                switch (baudrate){
                    case 5:
                        serialNum[4] = (byte)3;
                        break;
                    case 6:
                        serialNum[4] = (byte)1;
                        break;
                    case 7:
                        serialNum[4] = (byte)2;
                        break;
                    default:
                        serialNum[4] = (byte)'?';
                        break;

                }

                continue;
            }

            serialNum[i] = (byte)(Math.random() * 99);
        }

        if (checkCharacteristic != null){
            checkCharacteristic.setValue(serialNum);
            mGatt.writeCharacteristic(checkCharacteristic);
        }

        return serialNum;
    }

    /**
     * Bytes 0-4 of the key are '!'. For i from 5 to 19, byte i is the sum of serialNum[0..i]
     * modulo (i - 4 + serialNum[24 - i]), so each position is paired with a byte counted back from
     * the end.
     */
    public static String generateSecretKey(byte[] serialNum){
        byte[] secretKey = new byte[20];

        for (int i = 0 ; i < secretKey.length ; i ++ ){
            if (i < 5){
                secretKey[i] = '!';
            }else {
                int temp = 0;

                for (int j = 0 ; j <= i ; j ++ ){
                    temp += serialNum[j];
                }

                // Example: with bytes 0-4 all '?' (63), serialNum[5] = 10 and serialNum[19] = 20,
                // i = 5 gives 325 % 21 = 10. Serials from generateSerialNum have only non-negative
                // bytes, so the divisor is at least 1.
                secretKey[i] = (byte)(temp % ( i-4 + serialNum[19-(i-5)]));
            }
        }

        return MathUtil.bytesToHexFun1(secretKey);
    }

    /**
     * Byte i, for i from 5 to 19, sums the six bytes serialNum[19 - i .. 24 - i] and takes that
     * modulo (25 - i + serialNum[24 - i]). The indices stay within 0..19: i = 5 reads bytes 14-19
     * and i = 19 reads bytes 0-5.
     */
    public static String generateSecretKey_new(byte[] serialNum){

        byte[] secretKey = new byte[20];

        for (int i = 0 ; i < secretKey.length ; i ++ ){
            if (i < 5){
                //  前 5 位都设置为 !
                secretKey[i] = '!';
            }else {
                // 从末尾倒数，累加 6 个字节
                int temp = 0;
                for (int j = 0 ; j < 6 ; j ++ ){

                    temp += serialNum[24-i-j];
                }

                // Example: at i = 5, if serialNum[14..19] sum to 300 and serialNum[19] is 20, the
                // divisor is 40 and the byte is 300 % 40 = 20.
                secretKey[i] = (byte)(temp % ( 25-i + serialNum[24-i]));
            }
        }
        return MathUtil.bytesToHexFun1(secretKey);
    }

    /**
     * Reads hex of at least three characters as 12 bits and returns the low nine bits in octal, or
     * "" for null, short or unparseable input. For example, "123" is 000100100011, whose last nine
     * bits are 291, giving "443"; "010" gives octal "20", padded to "020". A one-digit result is
     * not padded.
     */
    public static String KD_C1_Mute(String hex){

        if( hex == null  || hex.length() < 3 ) return "";

        try {
            int value = Integer.parseInt(hex  , 16);
            String binaryString = Integer.toBinaryString( value );

            //-----------------补码
            if ( binaryString.length() < 12 ){
                StringBuilder padding = new StringBuilder();
                for (int i = 0;i<12 - binaryString.length();i++){
                    padding.append("0");
                }
                binaryString = padding + binaryString;
            }
            //-----------------补码
            if(binaryString.length() < 12) return "";
            // Dropping the first three characters keeps the low nine bits only for a 12-character
            // string; values above 0xFFF give longer strings, and the slice then comes from their
            // high end.
            binaryString = binaryString.substring(3 , 12);
            value = Integer.parseInt(binaryString, 2);

            String octal = Integer.toOctalString( value );

            if ( octal.length() == 2 ) {
                StringBuilder padding = new StringBuilder();
                for (int i = 0;i<3 - octal.length();i++){
                    padding.append("0");
                }
                octal = padding + octal;
            }

            return octal;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Enables data-characteristic notifications locally, then writes ENABLE_NOTIFICATION_VALUE to
     * each of its descriptors through BluetoothBleUtil.writeDescriptor. The descriptor writes are
     * skipped when the local enable fails.
     */
    public static void setNotify() {

        Log.d("InterphoneUtil", "setNotify 方法调用，开始设置通知");

        /** 特征通知 */
        Log.d("InterphoneUtil", "调用 mGatt.setCharacteristicNotification(dataCharacteristic, true)");
        boolean notifyEnabled = mGatt.setCharacteristicNotification(dataCharacteristic, true);
        Log.d("InterphoneUtil", "特征通知启用结果：" + (notifyEnabled ? "成功" : "失败"));

        if (notifyEnabled) {
            /** 通知描述符 */
            List<BluetoothGattDescriptor> data_descList = dataCharacteristic.getDescriptors();
            Log.d("InterphoneUtil", "获取描述符列表，数量：" + (data_descList != null ? data_descList.size() : 0));

            if (data_descList != null && data_descList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : data_descList) {
                    Log.d("InterphoneUtil", "设置描述符值为 ENABLE_NOTIFICATION_VALUE，UUID：" + descriptor.getUuid());
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.d("InterphoneUtil", "写入描述符：" + descriptor.getUuid());
                    BluetoothBleUtil.writeDescriptor(descriptor);
                }
            } else {
                Log.d("InterphoneUtil", "描述符列表为空或 null，无需处理");
            }
        } else {
            Log.w("InterphoneUtil", "特征通知启用失败，无法继续设置描述符");
        }

        Log.d("InterphoneUtil", "setNotify 方法执行完毕");
    }

    /**
     * When ff32 exists, moves notifications onto it. After enabling it locally, this sets every
     * descriptor of the data and check characteristics to DISABLE_NOTIFICATION_VALUE, then every
     * ff32 descriptor to ENABLE_NOTIFICATION_VALUE. Without ff32 it falls back to setNotify.
     */
    public static void setNotifyFF32() {

        Log.d("InterphoneUtil", "setNotifyFF32 方法调用，开始设置 FF32 通知");

        // This check comes before the ff32IsExist fallback, so a null ff32Characteristic returns
        // without enabling data notifications through setNotify either.
        if (ff32Characteristic == null) {
            Log.e("InterphoneUtil", "ff32Characteristic 为 null");
            return;
        }

        if (!Variables.ff32IsExist) {
            Log.d("InterphoneUtil", "FF32 不存在，调用 setNotify 方法");
            setNotify();
            return;
        }

        Log.d("InterphoneUtil", "调用 mGatt.setCharacteristicNotification(ff32Characteristic, true)");
        boolean ff32NotifyEnabled = mGatt.setCharacteristicNotification(ff32Characteristic, true);
        Log.d("InterphoneUtil", "FF32 特征通知启用结果：" + (ff32NotifyEnabled ? "成功" : "失败"));

        if (ff32NotifyEnabled) {
            Log.d("InterphoneUtil", "开始禁用 dataCharacteristic 通知");
            List<BluetoothGattDescriptor> dataDescList = dataCharacteristic.getDescriptors();
            Log.d("InterphoneUtil", "dataCharacteristic 描述符列表数量：" + (dataDescList != null ? dataDescList.size() : 0));

            if (dataDescList != null && dataDescList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : dataDescList) {
                    Log.d("InterphoneUtil", "设置 dataCharacteristic 描述符值为 DISABLE_NOTIFICATION_VALUE，UUID：" + descriptor.getUuid());
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    Log.d("InterphoneUtil", "写入 dataCharacteristic 描述符：" + descriptor.getUuid());
                    BluetoothBleUtil.writeDescriptor(descriptor);
                }
            } else {
                Log.d("InterphoneUtil", "dataCharacteristic 描述符列表为空或 null");
            }

            Log.d("InterphoneUtil", "开始禁用 checkCharacteristic 通知");
            List<BluetoothGattDescriptor> checkDescList = checkCharacteristic.getDescriptors();
            Log.d("InterphoneUtil", "checkCharacteristic 描述符列表数量：" + (checkDescList != null ? checkDescList.size() : 0));

            if (checkDescList != null && checkDescList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : checkDescList) {
                    Log.d("InterphoneUtil", "设置 checkCharacteristic 描述符值为 DISABLE_NOTIFICATION_VALUE，UUID：" + descriptor.getUuid());
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    Log.d("InterphoneUtil", "写入 checkCharacteristic 描述符：" + descriptor.getUuid());
                    BluetoothBleUtil.writeDescriptor(descriptor);
                }
            } else {
                Log.d("InterphoneUtil", "checkCharacteristic 描述符列表为空或 null");
            }

            Log.d("InterphoneUtil", "开始启用 ff32Characteristic 通知");
            List<BluetoothGattDescriptor> ff32DescList = ff32Characteristic.getDescriptors();
            Log.d("InterphoneUtil", "ff32Characteristic 描述符列表数量：" + (ff32DescList != null ? ff32DescList.size() : 0));

            if (ff32DescList != null && ff32DescList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : ff32DescList) {
                    Log.d("InterphoneUtil", "设置 ff32Characteristic 描述符值为 ENABLE_NOTIFICATION_VALUE，UUID：" + descriptor.getUuid());
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.d("InterphoneUtil", "写入 ff32Characteristic 描述符：" + descriptor.getUuid());
                    BluetoothBleUtil.writeDescriptor(descriptor);
                }
            } else {
                Log.d("InterphoneUtil", "ff32Characteristic 描述符列表为空或 null");
            }
        } else {
            Log.w("InterphoneUtil", "FF32 特征通知启用失败，无法继续设置描述符");
        }

        Log.d("InterphoneUtil", "setNotifyFF32 方法执行完毕");
    }

    /**
     * data needs at least 24 characters. The first eight are skipped, and characters 8-23 become
     * eight two-character byte strings, byte00 to byte07. They are returned as the only entry of a
     * new map keyed by addr.
     */
    public static HashMap<Integer, DataByteBean> setData_8(int addr, String data){
        HashMap<Integer, DataByteBean> result = new HashMap<>();

        /**
         * 16个字符（8个字节）
         */
        String payload = data.substring(8 , 8 + 16);

        DataByteBean dataByteBean = new DataByteBean();
        dataByteBean.setByte00(payload.substring(0 , 0 + 2));
        dataByteBean.setByte01(payload.substring(2 , 2 + 2));
        dataByteBean.setByte02(payload.substring(4 , 4 + 2));
        dataByteBean.setByte03(payload.substring(6 , 6 + 2));
        dataByteBean.setByte04(payload.substring(8 , 8 + 2));
        dataByteBean.setByte05(payload.substring(10 , 10 + 2));
        dataByteBean.setByte06(payload.substring(12 , 12 + 2));
        dataByteBean.setByte07(payload.substring(14 , 14 + 2));

        result.put(addr , dataByteBean);

        return result;
    }

    /**
     * 向 check 特征写入 AT 指令
     * @param flag 类型
     * @param index AT+BAUD= 后的数值
     *
     * 0:AT+BAUD=index
     * 1:AT+RST
     * 2:AT+BAUD?
     */
    public static void BleBaud(int flag , int index){

        byte[] send = null;

        switch (flag){
            case 0:
                // Adding 0x30 turns an index of 0-9 into its ASCII digit, so 5 becomes '5'.
                send = new byte[]{(byte) 'A' , (byte) 'T' , (byte) '+' , (byte) 'B' , (byte) 'A' , (byte) 'U' , (byte) 'D' , (byte) '=' , (byte) (index + 0X30)};
                break;
            case 1:
                send = new byte[]{(byte) 'A' , (byte) 'T' , (byte) '+' , (byte) 'R' , (byte) 'S' , (byte) 'T'};
                break;
            case 2:
                send = new byte[]{(byte) 'A' , (byte) 'T' , (byte) '+' , (byte) 'B' , (byte) 'A' , (byte) 'U' , (byte) 'D' , (byte) '?'};
                break;
        }

        // An unknown flag leaves send null, so nothing is written.
        if (send != null){
            checkCharacteristic.setValue(send);
            mGatt.writeCharacteristic(checkCharacteristic);
        }

    }


    /**
     * 判断 是浮点数
     * @param str 数字
     * @return 结果
     */
    public static boolean isDoubleOrFloat(String str) {
        return RadioUtil.isDoubleOrFloat(str);
    }
}
