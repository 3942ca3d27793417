/*
 * Converts between field values and the byte image of radio memory in allDataMap, whose entries
 * are rows keyed by address, read and written one byte at a time as two-character hex strings
 * through RadioUtil.getByte and RadioUtil.setByte. Each get method decodes a field from a start
 * position in a row (GBK text, DTMF digit indexes, ASCII characters, little-endian 16-bit
 * frequencies and signed offsets, coordinate bytes), and the matching set method encodes the value
 * back in place. Positions of 16 and above spill into the row at currentAddress + 16. allDataMap
 * is the only shared state, so a set changes what later gets return.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import static com.nornefen.kdh.uniplugin_kdh.util.Json.allDataMap;

import android.text.TextUtils;

import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;
import com.nornefen.kdh.uniplugin_kdh.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RadioEditByte {

    /**
     * The stored byte value is the index into this table, so DTMF bytes run from 0 to 15; getDTMFs
     * and setDTMFs both map through it, for example 14 to "*" and 15 to "#".
     */
    public static String[] DTMFs = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "*", "#"};

    // 将十六进制字符串按指定编码解码
    public static String decode(String strHex, String type) {
        try {
            // Reads two hex characters per byte, and a trailing odd character is dropped. A
            // non-hex pair throws NumberFormatException, which is not caught here; only an unknown
            // charset name yields "".
            int byteLen = strHex.length() / 2;
            byte[] bytes = new byte[byteLen];
            for (int i = 0; i < byteLen; i++) {
                String item = strHex.substring(i * 2, i * 2 + 2);
                int n = Integer.parseInt(item, 16);
                bytes[i] = (byte) (n & 0xff);
            }
            return new String(bytes, 0, byteLen, type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encode(String str, String type) {
        try {
            // An unknown charset name makes getBytes throw, and "" is returned.
            return MathUtil.bytesToHexFun1(str.getBytes(type));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 读取DTMF的名称
    public static String getDTMFName(int currentAddress, int startByte, int byteCount) {
        // Reads only within the row at currentAddress, so positions of 16 or more are skipped.
        // Reading stops at the first ff, FF or 00 byte, and a missing row gives "".
        String hex = "";
        DataByteBean item = allDataMap.get(currentAddress);
        if (item == null) return hex;
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            if (bytePos < 16) {
                String byteStr = RadioUtil.getByte(item, bytePos);
                if (byteStr.equals("ff") || byteStr.equals("FF") || byteStr.equals("00"))
                    break;
                // Bytes are collected as hex text and decoded once, so a multi-byte GBK character
                // is kept whole across loop steps.
                hex += byteStr;
            }
        }
        return StringUtil.decode(hex, "GBK");
    }

    // 设置APRS消息内容
    public static String setAprsMsg(int currentAddress, int startByte, int byteCount, String contentStr) {
        // Unlike setDTMFName, this spans consecutive rows and does no length check: an encoding
        // longer than byteCount bytes is cut after byteCount bytes, and empty content fills every
        // position with ff.
        for (int i = 0; i < byteCount; i++) {

            int bytePos = startByte + i;
            int byteNum = bytePos % 16;
            // Rows sit 16 apart in allDataMap. For example, startByte 14 with i = 3 gives
            // bytePos 17, which is byte 1 of the row at currentAddress + 16.
            int addressNum = currentAddress + (bytePos / 16) * 16;

            DataByteBean item = allDataMap.get(addressNum);
            if (item == null) {
                break;
            }
            if (TextUtils.isEmpty(contentStr)) {
                RadioUtil.setByte(item, byteNum, "ff");
            } else {
                // An encoding shorter than byteCount GBK bytes is padded with ff. A missing row
                // stops the loop, and bytes already written stay.
                String hex = StringUtil.encode(contentStr, "GBK");
                RadioUtil.setByte(item, byteNum, hex.length() >= i * 2 + 2 ? hex.substring(i * 2, i * 2 + 2) : "ff");
            }
        }
        // Returns the input unchanged, whether or not every byte was written.
        return contentStr;
    }

    // 读取APRS消息内容
    public static String getAprsMsg(int currentAddress, int startByte, int byteCount) {
        // Walks the same row layout as setAprsMsg and stops at the first ff, FF or 00. A missing
        // row returns "" and drops any bytes already read.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            int byteNum = bytePos % 16;
            int addressNum = currentAddress + (bytePos / 16) * 16;
            DataByteBean item = allDataMap.get(addressNum);
            if (item == null) return "";
            String byteStr = RadioUtil.getByte(item, byteNum);
            if (byteStr.equals("ff") || byteStr.equals("FF") || byteStr.equals("00"))
                break;
            hex.append(byteStr);

        }
        return StringUtil.decode(hex.toString(), "GBK");
    }

    // 设置DTMF的名称
    public static String setDTMFName(int currentAddress, int startByte, int byteCount, String contentStr) {
        // Stays within one row: positions of 16 or more are skipped, and nothing is written when
        // the row is missing. Empty content clears the field to ff.
        DataByteBean item = allDataMap.get(currentAddress);
        if (item != null) {
            if (TextUtils.isEmpty(contentStr)) {
                for (int i = 0; i < byteCount; i++) {
                    int bytePos = startByte + i;
                    if (bytePos < 16) {
                        RadioUtil.setByte(item, bytePos, "ff");
                    }
                }
            } else {
                String hex = StringUtil.encode(contentStr, "GBK");
                // An encoding longer than byteCount bytes leaves the data unchanged and returns the
                // input as is. A shorter one is padded with ff.
                if (hex.length() > byteCount * 2) return contentStr;
                for (int i = 0; i < byteCount; i++) {
                    int bytePos = startByte + i;
                    if (bytePos < 16) {
                        if (hex.length() >= i * 2 + 2) {
                            RadioUtil.setByte(item, bytePos, hex.substring(i * 2, i * 2 + 2));
                        } else {
                            RadioUtil.setByte(item, bytePos, "ff");
                        }
                    }
                }
            }
        }
        // Returns contentStr whether it was written, rejected as too long, or the row was missing.
        return contentStr;
    }

    // 读取预设ANI/DTMF
    public static String getDTMFs(int currentAddress, int startByte, int byteCount) {
        // Each byte is a DTMFs index; values of 16 or more, such as the ff filler, and empty reads
        // are skipped rather than ending the read. For bytes 01 0E 0F ff the result is "1*#".
        String dtmfs = "";
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            String byteStr = "";
            // Positions from 16 on come from the next row at offset bytePos - 16.
            if (bytePos < 16) {
                byteStr = RadioUtil.getByte(allDataMap.get(currentAddress), bytePos);
            } else {
                int nextAddress = currentAddress + 16;
                byteStr = RadioUtil.getByte(allDataMap.get(nextAddress), bytePos - 16);
            }
            if (!byteStr.equals("") && Integer.parseInt(byteStr, 16) < DTMFs.length) {
                dtmfs += DTMFs[Integer.parseInt(byteStr, 16)];
            }
        }
        return dtmfs;
    }


    // 设置预设ANI/DTMF
    public static void setDTMFs(int currentAddress, int startByte, int byteCount, String contentStr) {
        // Upper-casing a to d lets indexOf find them in DTMFs, whose letters are upper case.
        contentStr = contentStr.replace("a", "A");
        contentStr = contentStr.replace("b", "B");
        contentStr = contentStr.replace("c", "C");
        contentStr = contentStr.replace("d", "D");
        // 删除原始数据
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            if (bytePos < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), bytePos, "ff");
            } else {
                int nextAddress = currentAddress + 16;
                RadioUtil.setByte(allDataMap.get(nextAddress), bytePos - 16, "ff");
            }
        }
        // Writes one byte per character of contentStr, starting at startByte; the loop runs to the
        // string's length, not to byteCount, and each character's DTMFs index goes through
        // MathUtil.decimal2Hex.
        for (int i = 0; i < contentStr.length(); i++) {
            int bytePos = startByte + i;
            // For "1*#" at startByte 14, indexes 1 and 14 go to positions 14 and 15 of this row,
            // and index 15 goes to position 0 of the next row.
            if (bytePos < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), bytePos, MathUtil.decimal2Hex(Arrays.asList(DTMFs).indexOf(contentStr.substring(i, i + 1))));
            } else {
                int nextAddress = currentAddress + 16;
                RadioUtil.setByte(allDataMap.get(nextAddress), bytePos - 16, MathUtil.decimal2Hex(Arrays.asList(DTMFs).indexOf(contentStr.substring(i, i + 1))));
            }
        }
    }

    // 读取ASCII码
    public static String getAZAscii(int currentAddress, int startByte, int byteCount) {
        // Bytes that read as "", 00 or ff are skipped wherever they fall, so gaps inside the field
        // close up instead of ending the text.
        String text = "";
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            String byteStr = "";
            if (bytePos < 16) {
                byteStr = RadioUtil.getByte(allDataMap.get(currentAddress), bytePos);
            } else {
                int nextAddress = currentAddress + 16;
                byteStr = RadioUtil.getByte(allDataMap.get(nextAddress), bytePos - 16);
            }
            if (byteStr.equals("") || byteStr.equals("00") || byteStr.equals("ff")) continue;
            text += MathUtil.asciiHex2Str(byteStr);
        }
        return text;
    }

    // 设置ASCII码
    public static void setAZAscii(int currentAddress, int startByte, int byteCount, String contentStr) {
        // 删除原始数据
        for (int i = 0; i < byteCount; i++) {
            int bytePos = startByte + i;
            if (bytePos < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), bytePos, "00");
            } else {
                int nextAddress = currentAddress + 16;
                RadioUtil.setByte(allDataMap.get(nextAddress), bytePos - 16, "00");
            }
        }

        // Cleared bytes are 00 here, not ff as in the DTMF fields, which matches the 00 that
        // getAZAscii skips; each character is then written as one byte at startByte + i, up to
        // contentStr's length.
        for (int i = 0; i < contentStr.length(); i++) {
            int bytePos = startByte + i;
            if (bytePos < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), bytePos, MathUtil.str2AsciiHex(contentStr.substring(i, i + 1)));
            } else {
                int nextAddress = currentAddress + 16;
                RadioUtil.setByte(allDataMap.get(nextAddress), bytePos - 16, MathUtil.str2AsciiHex(contentStr.substring(i, i + 1)));
            }
        }
    }

    public static String getFMFreq(int currentAddress, int startByte, int byteCount, int[] freRules) {
        String[] data = {"", ""};
        if (freRules.length < 4) return "";
        // freRules[1] sets the decimal places (2, 1, otherwise 0). freRules[2..] are min/max pairs
        // in whole units, scaled by the same factor, and must come in complete pairs. byteCount is
        // not used; two bytes are always read.
        int multiple = freRules[1] == 2 ? 100 : freRules[1] == 1 ? 10 : 1;
        for (int i = 0; i < 2; i++) {
            int bytePos = startByte + i;
            // With startByte 15 the field splits across rows: the low byte is position 15 here and
            // the high byte is position 0 of the next row.
            if (bytePos < 16) {
                data[i] = RadioUtil.getByte(allDataMap.get(currentAddress), bytePos);
            } else {
                int nextAddress = currentAddress + 16;
                data[i] = RadioUtil.getByte(allDataMap.get(nextAddress), bytePos - 16);
            }
        }
        // 判断频率
        try {
            // Little-endian, with data[1] as the high byte. With freRules[1] = 2 and a pair {100,
            // 500}, bytes 54 then 90 give 0x9054 = 36948, which lies in 10000..50000 and returns
            // "369.48".
            int value = Integer.parseInt(data[1] + data[0], 16);
            // 判断是否再频率范围内 index = 2
            for (int i = 2; i < freRules.length; i += 2) {
                if (value >= freRules[i] * multiple && value <= freRules[i + 1] * multiple) {
                    if (multiple == 100) {
                        String temp = String.valueOf(value);
                        if (temp.length() >= 2) {
                            temp = temp.substring(0, temp.length() - 2) + "." + temp.substring(temp.length() - 2);
                        } else {
                            // Reached for values 0 to 9, so 5 becomes "0.05".
                            temp = "0." + String.format("%02d", value);
                        }
                        return temp;
                    } else if (multiple == 10) {
                        String temp = String.valueOf(value);
                        if (temp.length() >= 1) {
                            // One decimal place: 1234 becomes "123.4".
                            temp = temp.substring(0, temp.length() - 1) + "." + temp.substring(temp.length() - 1);
                        } else {
                            temp = "0." + String.valueOf(value);
                        }
                        return temp;
                    } else {
                        return String.valueOf(value);
                    }
                }
            }
            return "";
        } catch (NumberFormatException e) {

        }
        // A byte string that cannot be parsed also ends here with "".
        return "";
    }

    // 设置频率
    public static boolean setFMFreq(int currentAddress, int startByte, int byteCount, String freStr, int[] freRules) {
        if (freRules.length < 4) return false;

        // Uses the same scaling as getFMFreq, so a value written here reads back with the same
        // decimal places.
        int multiple = freRules[1] == 2 ? 100 : freRules[1] == 1 ? 10 : 1;
        // Empty input clears both bytes with ff, crossing into the next row the same way the write
        // path does, and still returns false.
        if (TextUtils.isEmpty(freStr)) {
            if (startByte < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), startByte, "ff");
                if (startByte + 1 < 16) {
                    RadioUtil.setByte(allDataMap.get(currentAddress), startByte + 1, "ff");
                } else {
                    RadioUtil.setByte(allDataMap.get(currentAddress + 16), 0, "ff");
                }
            } else {
                RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 16, "ff");
                RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 15, "ff");
            }
        } else {
            // 判断频率
            try {
                double value = Double.parseDouble(freStr);
                // For "369.48" with multiple 100, val is 36948 and "%04X" gives "9054", so low
                // byte 54 is stored before high byte 90. Math.round absorbs floating-point error
                // in value * multiple.
                int val = (int) Math.round(value * multiple);
                // 判断是否再频率范围内 index = 2
                for (int i = 2; i < freRules.length; i += 2) {
                    if (val >= freRules[i] * multiple && val <= freRules[i + 1] * multiple) {
                        StringBuilder s = new StringBuilder(String.format("%04X", val));
                        String lowByte = s.substring(s.length() - 2);
                        String highByte = s.substring(0, 2);
                        // If startByte is 15, the high byte goes to byte 0 of the next row. From 16
                        // on, both bytes go to the next row.
                        if (startByte < 16) {
                            RadioUtil.setByte(allDataMap.get(currentAddress), startByte, lowByte);
                            if (startByte + 1 < 16) {
                                RadioUtil.setByte(allDataMap.get(currentAddress), startByte + 1, highByte);
                            } else {
                                RadioUtil.setByte(allDataMap.get(currentAddress + 16), 0, highByte);
                            }
                        } else {
                            RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 16, lowByte);
                            RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 15, highByte);
                        }
                        return true;
                    }
                }
                // No pair contains val, so nothing is written.
                return false;
            } catch (NumberFormatException e) {

            }
            // Text that is not a number also returns false without writing.
            return false;
        }

        return false;
    }

    public static String getOffsetFreq(int currentAddress, int startByte, int[] freRules) {
        String[] data = {"", ""};
        if (freRules.length < 4) return "";
        for (int i = 0; i < 2; i++) {
            int bytePos = startByte + i;
            if (bytePos < 16) {
                data[i] = RadioUtil.getByte(allDataMap.get(currentAddress), bytePos);
            } else {
                int nextAddress = currentAddress + 16;
                data[i] = RadioUtil.getByte(allDataMap.get(nextAddress), bytePos - 16);
            }
        }
        // 判断频率
        try {
            // Little-endian like getFMFreq, but with no scaling and no decimal point.
            int value = Integer.parseInt(data[1] + data[0], 16);

            // Reads the 16 bits as two's complement: bytes F6 then FF give 0xFFF6 = 65526, which
            // becomes -10.
            if (value > 32767) {
                value = value - 65536;
            }
            // 判断是否再频率范围内 index = 2
            for (int i = 2; i < freRules.length; i += 2) {
                // Bounds are compared unscaled, and the first pair that contains the value returns
                // it.
                if (value >= freRules[i] && value <= freRules[i + 1]) {
                    return String.valueOf(value);
                }
            }
            return "";
        } catch (NumberFormatException e) {

        }
        return "";
    }

    public static boolean setOffsetFreq(int currentAddress, int startByte, String freStr, int[] freRules) {
        if (freRules.length < 4) return false;
        // Empty input clears both bytes with ff and returns false, as in setFMFreq.
        if (TextUtils.isEmpty(freStr)) {
            if (startByte < 16) {
                RadioUtil.setByte(allDataMap.get(currentAddress), startByte, "ff");
                if (startByte + 1 < 16) {
                    RadioUtil.setByte(allDataMap.get(currentAddress), startByte + 1, "ff");
                } else {
                    RadioUtil.setByte(allDataMap.get(currentAddress + 16), 0, "ff");
                }
            } else {
                RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 16, "ff");
                RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 15, "ff");
            }
        } else {
            // 判断频率
            try {
                // Takes whole numbers only; text such as "1.5" throws and returns false.
                int value = Integer.parseInt(freStr);
                // 判断是否再频率范围内 index = 2
                for (int i = 2; i < freRules.length; i += 2) {
                    if (value >= freRules[i] && value <= freRules[i + 1]) {
                        // The range check runs on the signed value, and a negative is then stored
                        // as 16-bit two's complement: -10 becomes 65526, "FFF6", low byte F6 then
                        // high byte FF.
                        if (value < 0) value += 65536;
                        StringBuilder s = new StringBuilder(String.format("%04X", value));
                        String lowByte = s.substring(s.length() - 2);
                        String highByte = s.substring(0, 2);
                        if (startByte < 16) {
                            RadioUtil.setByte(allDataMap.get(currentAddress), startByte, lowByte);
                            if (startByte + 1 < 16) {
                                RadioUtil.setByte(allDataMap.get(currentAddress), startByte + 1, highByte);
                            } else {
                                RadioUtil.setByte(allDataMap.get(currentAddress + 16), 0, highByte);
                            }
                        } else {
                            RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 16, lowByte);
                            RadioUtil.setByte(allDataMap.get(currentAddress + 16), startByte - 15, highByte);
                        }
                        return true;
                    }
                }
                return false;
            } catch (NumberFormatException e) {

            }
            return false;
        }

        return false;
    }

    /**
     * mode 0 caps at 180, mode 1 at 90 and mode 2 at 59; any other mode leaves max at 0, so every
     * nonzero byte is capped to 0. A byte above the cap is overwritten with the cap, so this read
     * can change allDataMap.
     */
    public static String getLongAndLat(int currentAddress, int currentByte, int mode) {
        String value = RadioUtil.getByte(allDataMap.get(currentAddress), currentByte);
        int curr = Integer.parseInt(value, 16);
        int max = 0;
        switch (mode) {
            case 0:
                max = 180;
                break;
            case 1:
                max = 90;
                break;
            case 2:
                max = 59;
                break;
        }
        if (curr > max) {
            // For example, 200 read in mode 0 is stored back as 180 and returned as "180".
            RadioUtil.setByte(allDataMap.get(currentAddress), currentByte, MathUtil.decimal2Hex(max));
            return String.valueOf(max);
        } else {
            return String.valueOf(curr);
        }
    }

    /***
     *
     * @param currentAddress 数据地址
     * @param currentByte 当前字节
     * @param mode 类型：0 经度 1:纬度 2 其余
     * @param userInput 用户输入
     * @param freRules 规则参数
     * @return 返回值
     */
    public static String setLongAndLat(int currentAddress, int currentByte, int mode, String userInput, int[] freRules) {
        // freRules[1] picks the 180 or 90 limit for mode 2, and freRules[2], [3] and [4] are byte
        // positions in the row at currentAddress.
        if (freRules.length < 5) return "";
        // Accepts digits only, so negatives and decimals return "" with nothing written; a digit
        // string too long for int makes Integer.parseInt throw.
        if (TextUtils.isEmpty(userInput) || !userInput.matches("^\\d+$")) return "";
        int firstByte = freRules[2];
        int secondByte = freRules[3];
        int thirdByte = freRules[4];
        int inputVal = Integer.parseInt(userInput);
        switch (mode) {
            case 0:
                if (inputVal > 180) {
                    inputVal = 180;
                }
                // Modes 0 and 1 write to freRules[2], not to currentByte.
                RadioUtil.setByte(allDataMap.get(currentAddress), firstByte, MathUtil.decimal2Hex(inputVal));
                break;
            case 1:
                if (inputVal > 90) {
                    inputVal = 90;
                }
                RadioUtil.setByte(allDataMap.get(currentAddress), firstByte, MathUtil.decimal2Hex(inputVal));
                break;
            case 2:
                if (inputVal > 59) {
                    inputVal = 59;
                }

                // The stored value at firstByte is parsed as hex to choose between the two
                // branches below.
                String value = RadioUtil.getByte(allDataMap.get(currentAddress), firstByte);
                int curr = Integer.parseInt(value, 16);

                // If the byte at firstByte already holds its maximum (180 when freRules[1] is 0,
                // otherwise 90), that byte is rewritten to the maximum and secondByte and
                // thirdByte are zeroed instead of storing the input. The returned value is still
                // the clamped input.
                if (freRules[1] == 0) {
                    if (curr >= 180) {
                        RadioUtil.setByte(allDataMap.get(currentAddress), firstByte, MathUtil.decimal2Hex(180));
                        RadioUtil.setByte(allDataMap.get(currentAddress), secondByte, MathUtil.decimal2Hex(0));
                        RadioUtil.setByte(allDataMap.get(currentAddress), thirdByte, MathUtil.decimal2Hex(0));
                    } else {
                        // Only this branch writes the input, and it writes it to currentByte.
                        RadioUtil.setByte(allDataMap.get(currentAddress), currentByte, MathUtil.decimal2Hex(inputVal));
                    }
                } else {
                    if (curr >= 90) {
                        RadioUtil.setByte(allDataMap.get(currentAddress), firstByte, MathUtil.decimal2Hex(90));
                        RadioUtil.setByte(allDataMap.get(currentAddress), secondByte, MathUtil.decimal2Hex(0));
                        RadioUtil.setByte(allDataMap.get(currentAddress), thirdByte, MathUtil.decimal2Hex(0));
                    } else {
                        RadioUtil.setByte(allDataMap.get(currentAddress), currentByte, MathUtil.decimal2Hex(inputVal));
                    }
                }
                break;
        }
        // Modes other than 0 to 2 write nothing but still return the input. The returned value is
        // the clamped number, so 200 in mode 0 gives "180".
        return String.valueOf(inputVal);
    }
}
