/*
 * Reads and writes the sixteen indexed hex-string byte fields of a DataByteBean, and packs or
 * unpacks bit fields inside one of those bytes. getByteBit and setByteBit go through getByte and
 * setByte, with MathUtil converting between hex text and a bit array. A bit write therefore reads
 * the whole byte, changes only the chosen positions and writes the byte back. The other helpers
 * parse a one- or two-digit hex string to an int, and decimal text with a comma or dot to a
 * Double, returning 0 or 0.0 for text they reject.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import java.util.regex.Pattern;

public class RadioUtil {

    /**
     * 将十六进制值转换为十进制
     *
     * @param data
     * @return
     */
    public static int getByteParseInt(String data) {
        // Only empty text and text longer than two characters give 0, so "1a" gives 26 and "ff"
        // gives 255. A null string throws here, and one or two non-hex characters make parseInt
        // throw NumberFormatException.
        if (data.equals("") || (data.length() > 2)) {
            return 0;
        } else {
            return Integer.parseInt(data, 16);
        }
    }

    /**
     * 根据byte与位数，获取值
     *
     * @parambitSpec[1]byte序号
     * @parambitSpec[2]位数
     * @parambitSpec[3]...位数序号，从0开始
     * @return
     */
    public static int getByteBit(DataByteBean dataBean, int[] bitSpec) {//array_21,000b,0101,0102,0103
        // bitSpec holds the byte index 0..15 at [1], the bit count 1..8 at [2], and one bit
        // position per result bit from [3]; [0] is not read. A failed check returns 0, the same as
        // a real zero.
        int result = 0;
        if ((dataBean == null) || (bitSpec.length < 4)) {
            return 0;
        }
        if (bitSpec[1] > 15) {//byte序号超出范围
            return 0;
        }
        int byteNum = bitSpec[1];// byte序号
        int[] bitNum = new int[bitSpec[2]];//所需要的位数
        if ((bitNum.length <= 0) || (bitNum.length > 8)) {
            return 0;
        }
        // Each result bit needs its own position entry, so a count of 3 needs bitSpec to hold at
        // least 6 entries.
        if (bitSpec.length < (3 + bitNum.length)) {
            return 0;
        }
        System.arraycopy(bitSpec, 3, bitNum, 0, bitNum.length);
        // A null bit array from MathUtil gives 0, the same value as every other rejected input.
        int[] bits = MathUtil.hex2BinaryInt(getByte(dataBean, byteNum));
        if (bits == null)
            return 0;
        for (int i = 0; i < bitNum.length; i++) {
            if (bitNum[i] >= 8) continue;
            // Bit i of the result comes from position bitNum[i]. With positions {3, 4}, bits[3] =
            // 1 and bits[4] = 0, the result is 1*1 + 0*2 = 1. Positions of 8 or more are skipped
            // and add nothing.
            result += (int) (bits[bitNum[i]] * Math.pow(2, i));
        }
        return result;
    }

    /**
     * 根据byte与byte位数赋值
     *
     * @paramarray_21array_11000000b,000102,03040506
     */
    public static void setByteBit(DataByteBean dataBean, int[] bitSpec, int value) {//array_21,000b,0102,03或0100b,00~07或0102b,00~07
        if ((dataBean == null) || (bitSpec.length < 4)) {
            return;
        }
        if (bitSpec[1] > 15) {//byte序号超出范围
            return;
        }
        int byteNum = bitSpec[1];// byte序号
        int bitCount = bitSpec[2];//所需要添加的位数
        // Sized 8 rather than bitCount so that the copy below fits once bitCount has been checked
        // to lie in 1..8.
        int[] bitNum = new int[8];
        if ((bitCount <= 0) || (bitCount > 8)) {
            return;
        }
        if (bitSpec.length < (3 + bitCount)) {
            return;
        }
        System.arraycopy(bitSpec, 3, bitNum, 0, bitCount);
        int[] bits = MathUtil.hex2BinaryInt(getByte(dataBean, byteNum));//byte,原8位值
        if (bits != null) {
            for (int i = 0; i < bitCount; i++) {
                if (bitNum[i] >= 8) continue;
                // Bit i of value goes to position bitNum[i], so value 5 with positions {0, 1, 2}
                // writes 1, 0, 1. Bits of value above bitCount are ignored, and positions not
                // listed keep their old bits.
                bits[bitNum[i]] = value >> i & 0x1;//>>右移
            }
        }
        // The whole byte is written back as two hex characters, because setByte replaces the field
        // instead of merging bits.
        setByte(dataBean, byteNum, MathUtil.binaryInt2Hex(bits, 2));
    }

    /**
     * 取值，将值解析成int解析成byte
     *
     * @param dataBean
     * @param byteNum
     * @return
     */
    public static String getByte(DataByteBean dataBean, int byteNum) {
        // A negative index falls through to the default branch, so a null bean or any index
        // outside 0..15 gives the empty string.
        if ((dataBean == null) || (byteNum > 15)) {
            return "";
        }
        switch (byteNum) {
            case 0:
                return dataBean.getByte00();
            case 1:
                return dataBean.getByte01();
            case 2:
                return dataBean.getByte02();
            case 3:
                return dataBean.getByte03();
            case 4:
                return dataBean.getByte04();
            case 5:
                return dataBean.getByte05();
            case 6:
                return dataBean.getByte06();
            case 7:
                return dataBean.getByte07();
            case 8:
                return dataBean.getByte08();
            case 9:
                return dataBean.getByte09();
            case 10:
                return dataBean.getByte10();
            case 11:
                return dataBean.getByte11();
            case 12:
                return dataBean.getByte12();
            case 13:
                return dataBean.getByte13();
            case 14:
                return dataBean.getByte14();
            case 15:
                return dataBean.getByte15();
            default:
                return "";
        }
    }

    /**
     * 赋值，如果为空值，则赋ff
     *
     * @param dataBean
     * @param byteNum
     * @param value
     */
    public static void setByte(DataByteBean dataBean, int byteNum, String value) {
        if ((dataBean == null) || (byteNum >= 16)) {
            return;
        }
        // An empty value is stored as "ff", and a null value throws here. Indices of 16 or more
        // return early and negative ones reach the empty default branch, so out-of-range writes
        // change nothing.
        if (value.equals("")) {
            value = "ff";
        }
        switch (byteNum) {
            case 0:
                dataBean.setByte00(value);
                break;
            case 1:
                dataBean.setByte01(value);
                break;
            case 2:
                dataBean.setByte02(value);
                break;
            case 3:
                dataBean.setByte03(value);
                break;
            case 4:
                dataBean.setByte04(value);
                break;
            case 5:
                dataBean.setByte05(value);
                break;
            case 6:
                dataBean.setByte06(value);
                break;
            case 7:
                dataBean.setByte07(value);
                break;
            case 8:
                dataBean.setByte08(value);
                break;
            case 9:
                dataBean.setByte09(value);
                break;
            case 10:
                dataBean.setByte10(value);
                break;
            case 11:
                dataBean.setByte11(value);
                break;
            case 12:
                dataBean.setByte12(value);
                break;
            case 13:
                dataBean.setByte13(value);
                break;
            case 14:
                dataBean.setByte14(value);
                break;
            case 15:
                dataBean.setByte15(value);
                break;
            default:
                break;
        }
    }

    /**
     * 判断字符串是否为数字 double or float
     *
     * @param str
     * @return
     */
    public static boolean isDoubleOrFloat(String str) {
        // Accepts an optional sign, then digits with at most one dot and at least one digit, so
        // "1.", ".5" and "-2" match and "", "+", "." and "1.2.3" do not.
        Pattern pattern = Pattern.compile("^[-\\+]?(\\d+\\.?\\d*|\\.\\d+)$");
        return pattern.matcher(str).matches();
    }

    /**
     * 将字符串，转为double
     *
     * @param data
     * @return
     */
    public static Double DoubleValue(String data) {
        // A comma decimal separator becomes a dot first, so "1,5" parses as 1.5, while "1,2,3"
        // becomes "1.2.3" and fails the pattern.
        if (data.contains(",")) {
            data = data.replace(",", ".");
        }
        if (isDoubleOrFloat(data)) {
            if (data.startsWith("ff")) {
                return 0.0;
            } else {
                return Double.valueOf(data);
            }
        } else {
            // Text that fails the pattern, such as "" or "abc", gives 0.0 instead of throwing. A
            // null argument throws at contains.
            return 0.0;
        }
    }

}
