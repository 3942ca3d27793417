package com.nornefen.kdh.uniplugin_kdh.radio;

import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.data.Mute;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import java.util.ArrayList;

/**
 * QuanSheng K5 channel tones (getChannelMute / setChannelMute variant 6). The byte at offset
 * (8 receive, 9 transmit) holds a table index, and byte 10 holds the kind: its low nibble for
 * offset 8 and its high nibble for offset 9. Kind 0 is off, 1 CTCSS (index into Mute.ctcss),
 * 2 DCS normal and 3 DCS inverted (index into Mute.dcsCodes).
 */
public class RadioUtil_QuanShengK5 {

    private static final int KIND_BYTE = 10;

    private static final int KIND_OFF = 0;
    private static final int KIND_CTCSS = 1;
    private static final int KIND_DCS_N = 2;
    private static final int KIND_DCS_I = 3;

    //获取亚音
    public static String getCtcss(DataByteBean dataByteBean, int offset) {
        // Spelled as Mute.getMuteList spells it. An unknown kind or an index past its table
        // (blank ff bytes included) reads as "OFF".
        int kind = getKind(dataByteBean, offset);
        int index = parseByte(RadioUtil.getByte(dataByteBean, offset));
        if (kind == KIND_CTCSS && index < Mute.ctcss.length) {
            return Mute.ctcss[index];
        } else if (kind == KIND_DCS_N && index < Mute.dcsCodes.length) {
            return "D" + Mute.dcsCodes[index] + "N";
        } else if (kind == KIND_DCS_I && index < Mute.dcsCodes.length) {
            return "D" + Mute.dcsCodes[index] + "I";
        }
        return "OFF";
    }

    //设置亚音
    public static void setCtcss(DataByteBean dataByteBean, int setting, int offset, ArrayList<String> list) {
        // Writes list.get(setting). "OFF" clears the index and kind; an entry that is in neither
        // table (such as "--.--") leaves the bytes unchanged. The other nibble of byte 10 is kept.
        if (dataByteBean == null || list == null || setting < 0 || setting >= list.size()) return;
        String value = list.get(setting);
        if (value == null) return;

        int kind = -1;
        int index = 0;
        if (value.equals("OFF")) {
            kind = KIND_OFF;
        } else if (value.length() == 5 && value.startsWith("D") && (value.endsWith("N") || value.endsWith("I"))) {
            index = indexOf(Mute.dcsCodes, value.substring(1, 4));
            if (index >= 0) kind = value.endsWith("N") ? KIND_DCS_N : KIND_DCS_I;
        } else {
            index = indexOf(Mute.ctcss, value);
            if (index >= 0) kind = KIND_CTCSS;
        }
        if (kind < 0) return;

        RadioUtil.setByte(dataByteBean, offset, MathUtil.decimal2Hex(index));
        int kinds = parseByte(RadioUtil.getByte(dataByteBean, KIND_BYTE));
        // An unreadable kind byte starts from 00.
        if (kinds > 0xFF) kinds = 0;
        if (offset == 9) {
            kinds = (kinds & 0x0F) | (kind << 4);
        } else {
            kinds = (kinds & 0xF0) | kind;
        }
        RadioUtil.setByte(dataByteBean, KIND_BYTE, MathUtil.decimal2Hex(kinds));
    }

    // The kind nibble for offset: high nibble for 9, low nibble otherwise.
    private static int getKind(DataByteBean dataByteBean, int offset) {
        int kinds = parseByte(RadioUtil.getByte(dataByteBean, KIND_BYTE));
        if (kinds > 0xFF) return -1;
        return offset == 9 ? (kinds >> 4) & 0x0F : kinds & 0x0F;
    }

    // Two hex characters to 0..255; anything unreadable gives 0x100, which matches no table.
    private static int parseByte(String hex) {
        if (hex == null || hex.length() != 2) return 0x100;
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return 0x100;
        }
    }

    private static int indexOf(String[] table, String value) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].equals(value)) return i;
        }
        return -1;
    }
}
