/*
 * Derives two 20-byte keys from serial bytes and accepts a hex secret equal to either one,
 * computes a 16-bit CRC, and checks received hex strings against integer rule arrays. All methods
 * are static and keep no state, and the key check tries the second key only when the first one
 * does not match.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

public class RadioDataCheck {

    // 校验密钥
    public static boolean generateSecretCheck(byte[] serialBytes, String newSecret) {
        String secretKey = generateSecretKey1(serialBytes);
        if (secretKey.equals(newSecret)) {
            return true;
        } else {
            String secretKey2 = generateSecretKey2(serialBytes);
            return secretKey2.equals(newSecret);
        }
    }

    // 生成密钥算法1
    public static String generateSecretKey1(byte[] serialBytes) {
        // serialBytes needs 20 entries: for i from 5 on, the divisor reads index 24 - i, which
        // runs from 19 down to 5. Key bytes 0 to 4 are always 33.
        byte[] key = new byte[20];
        int i = 0;
        while (i < 20) {
            int sum = 0;
            if (i < 5) {
                sum = 33;
            } else {
                for (int j = 0; j <= i; j++) {
                    sum += serialBytes[j];
                }
                // Signed bytes can make the remainder negative, and the cast keeps the low 8 bits.
                // For i = 5 this is sum(serialBytes[0..5]) % (serialBytes[19] + 1).
                sum = sum % (serialBytes[19 - (i - 5)] + i - 4);
            }
            key[i] = (byte) sum;
            i++;
        }
        return MathUtil.bytesToHexFun1(key);
    }


    // 生成密钥算法2
    public static String generateSecretKey2(byte[] serialBytes) {
        byte[] key = new byte[20];
        for (int i = 0; i < 20; i++) {
            int sum = 0;
            if (i < 5) {
                sum = 33;
            } else {
                // Sums a six-byte window ending at index 24 - i: i = 5 reads 19 down to 14, and i
                // = 19 reads 5 down to 0.
                for (int j = 0; j < 6; j++) {
                    sum += serialBytes[24 - i - j];
                }
                sum = sum % (serialBytes[24 - i] + 25 - i);
            }
            key[i] = (byte) sum;
        }
        return MathUtil.bytesToHexFun1(key);
    }

    // Crc算法
    public static byte[] radioCrcValidation(byte[] data) {
        // Takes bits most significant first, starts at 0, uses polynomial 0x1021 and applies no
        // final XOR; the two result bytes are big-endian.
        int crc = 0;                // initial value
        int polynomial = 0x1021;
        for (int index = 0; index < data.length; index++) {
            byte b = data[index];
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i)) & 1) == 1;
                // Bits above 15 are never read, so crc is masked only at the end.
                boolean c15 = ((crc >> 15) & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        byte[] reValue = new byte[2];
        crc &= 0xffff;
        reValue[0] = (byte) ((crc >> 8) & 0xff);
        reValue[1] = (byte) (crc & 0xff);
        return reValue;
    }


    // 收到数据进行验证
    public static boolean radioDataCheck(int[] rules, String str) {
        // rules is [minimum length, field index, expected value]; for {10, 4, 165}, characters 4
        // and 5 must be "A5". Non-hex characters there throw NumberFormatException.
        if (rules.length < 3) return false;
        if ((rules[1] + 2) > str.length()) return false;
        if (str.length() < rules[0]) return false;
        int index = rules[1];
        String checkNum = str.substring(index, index + 2);
        int value = Integer.valueOf(checkNum, 16);
        if (value != rules[2]) return false;
        return true;
    }

    // 收到数据进行验证
    public static boolean radioDataCheckNum(int[] rules, String str) {
        if (rules.length < 3) {
            return false;
        }
        return str.length() >= rules[0];
    }

    // 接收到数据进行验证
    public static String radioReadDataCheck(int[] rules, String str) {
        if (str.length() < rules[0]) return "";
        String result = "";
        // rules holds groups of five: minimum length, then an index and an expected value for each
        // of two hex fields, and trailing elements outside a full group are ignored. Any fully
        // matching group returns the whole string, otherwise "" is returned.
        int size = rules.length / 5;
        for (int i = 0; i < size; i++) {
            if (str.length() < rules[i * 5]) continue;
            if ((rules[i * 5 + 1] + 2) > str.length()) continue;
            if ((rules[i * 5 + 3] + 2) > str.length()) continue;
            int index = rules[i * 5 + 1];
            String checkNum = str.substring(index, index + 2);
            int value = Integer.valueOf(checkNum, 16);
            if (value != rules[i * 5 + 2]) continue;
            index = rules[i * 5 + 3];
            checkNum = str.substring(index, index + 2);
            value = Integer.valueOf(checkNum, 16);
            if (value != rules[i * 5 + 4]) continue;
            result = str;
        }
        return result;
    }
}
