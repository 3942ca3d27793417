/*
 * Applies a repeating four-byte XOR key to a string of hex byte pairs, so the same call both
 * encrypts and decrypts. SetDataToEncry picks key row encry from one of two 20-row tables, chosen
 * by the radio agreement's encryption value. It copies that row into the shared encryBuf, parses
 * the pairs, transforms each byte and returns the result through MathUtil.bytesToHexFun1.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.util.Log;

public class Encryption {

    /**
     * Key row index: 0 to 19 select a table row, and any value from 20 up makes SetDataToEncry
     * return its input unchanged.
     */
    public static int encry = 0;

    /** 加密索引Buffet (原值) */
    static byte[][] encryIndexBuf = {
            {0x42, 0x48, 0x54, 0x20},
            {0x43, 0x4F, 0x20, 0x37},
            {0x41, 0x20, 0x45, 0x53},
            {0x20, 0x45, 0x49, 0x59},
            {0x4D, 0x20, 0x50, 0x51},
            {0x58, 0x4E, 0x20, 0x59},
            {0x52, 0x56, 0x42, 0x20},
            {0x20, 0x48, 0x51, 0x50},
            {0x57, 0x20, 0x52, 0x43},
            {0x4D, 0x53, 0x20, 0x4E},
            {0x20, 0x53, 0x41, 0x54},
            {0x4B, 0x20, 0x44, 0x48},
            {0x5A, 0x4F, 0x20, 0x52},
            {0x43, 0x20, 0x53, 0x4C},
            {0x36, 0x52, 0x42, 0x20},
            {0x20, 0x4A, 0x43, 0x47},
            {0x50, 0x4E, 0x20, 0x56},
            {0x4A, 0x20, 0x50, 0x4B},
            {0x45, 0x4B, 0x20, 0x4C},
            {0x49, 0x20, 0x4C, 0x5A}};

    /** 加密索引Buffet JT9988 */
    static byte[][] encryIndexBufJT9988 = {
            {0x4A, 0x48, 0x54, 0x20},
            {0x48, 0x4F, 0x20, 0x38},
            {0x41, 0x20, 0x45, 0x53},
            {0x20, 0x45, 0x49, 0x59},
            {0x4D, 0x20, 0x50, 0x51},
            {0x50, 0x4E, 0x20, 0x59},
            {0x52, 0x4D, 0x42, 0x20},
            {0x20, 0x48, 0x51, 0x55},
            {0x57, 0x20, 0x52, 0x51},
            {0x4D, 0x53, 0x20, 0x4E},
            {0x20, 0x53, 0x41, 0x54},
            {0x4B, 0x20, 0x44, 0x48},
            {0x5A, 0x4F, 0x20, 0x59},
            {0x43, 0x20, 0x53, 0x4C},
            {0x37, 0x52, 0x42, 0x20},
            {0x20, 0x4A, 0x50, 0x47},
            {0x50, 0x4E, 0x20, 0x5A},
            {0x4A, 0x20, 0x44, 0x4B},
            {0x45, 0x4B, 0x20, 0x52},
            {0x49, 0x20, 0x4C, 0x4B}};

    /**
     * Overwritten with the chosen row on every call before it is read, so its initial contents
     * matter only until the first call.
     */
    public static byte[] encryBuf = {0x42, 0x48, 0x54, 0x20};

    /**
     * 将会进行解密加密！
     */
    public static String SetDataToEncry(String input, int length) {

        byte[] in = new byte[length];
        byte[] out = new byte[length];

        if (encry >= 20){
            return input;
        }

        /** 1.获取加密索引Buffet */
        if(Json.radioAgreement.getEncryValue() == 2){
            System.arraycopy(encryIndexBufJT9988[encry], 0, encryBuf, 0, 4);
        }else {
            System.arraycopy(encryIndexBuf[encry], 0, encryBuf, 0, 4);
        }

        /** 2.String 转换为 Byte[] */
        for (int k = 0; k < length; k ++ ){
            // Byte k comes from characters 2k and 2k+1, so input needs at least 2 * length
            // characters or substring throws.
            int beginIndex = k * 2;
            int endIndex = beginIndex + 2;
            String hexStr = input.substring(beginIndex, endIndex);
            if (!hexStr.matches("[0-9a-fA-F]{2}")) {
                // A non-hex pair becomes 0xFF, which step 3 then copies through unchanged.
                in[k] = (byte) 0xFF;

                Log.e("KDH_Radio", "KDH_Radio 空指针 hexStr:" + hexStr);
                Log.e("KDH_Radio", "KDH_Radio 空指针 k:" + k);
                Log.e("KDH_Radio", "KDH_Radio 空指针 input:" + input);

            } else {
                in[k] = (byte) Integer.parseInt(input.substring(beginIndex, endIndex), 16);
            }
        }

        /** 3.加解密 */
        for (int i = 0, n = 0 ; i < length ; i++ ) {
            // Byte i uses key byte i % 4, and a key byte of 0x20 leaves its position alone. XOR
            // with a key byte yields 0x00, 0xFF, the key byte or its complement only from inputs
            // that are themselves skipped, so a transformed byte is transformed back on a second
            // pass: 0x10 with key 0x42 becomes 0x52, and 0x52 returns to 0x10.
            if (encryBuf[n] == 0x20 || in[i] == 0x00 || in[i] == (byte)0xff || in[i] == encryBuf[n] || in[i] == (byte)(encryBuf[n]^0xFF)){
                out[i] = in[i];
            }else {
                out[i] = (byte)(in[i]^encryBuf[n]);
            }
            n = ( n + 1 ) % 4;
        }

        return MathUtil.bytesToHexFun1( out );
    }

}
