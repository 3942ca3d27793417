package com.nornefen.kdh.uniplugin_kdh.data;

import java.util.ArrayList;

/**
 * 亚音表
 * The CTCSS and DCS tables behind the channel tone fields, and the converters RadioChannelUtil
 * uses to write them. List entries are spelled as the decoders spell what they read: "OFF",
 * tones with one decimal ("88.5"), and DCS codes as "D023N" (normal) or "D023I" (inverted).
 */
public class Mute {

    /**
     * The 50 standard CTCSS tones in Hz. RadioUtil_QuanShengK5 indexes it directly.
     */
    public static final String[] ctcss = {
            "67.0", "69.3", "71.9", "74.4", "77.0", "79.7", "82.5", "85.4", "88.5", "91.5",
            "94.8", "97.4", "100.0", "103.5", "107.2", "110.9", "114.8", "118.8", "123.0", "127.3",
            "131.8", "136.5", "141.3", "146.2", "151.4", "156.7", "159.8", "162.2", "165.5", "167.9",
            "171.3", "173.8", "177.3", "179.9", "183.5", "186.2", "189.9", "192.8", "196.6", "199.5",
            "203.5", "206.5", "210.7", "218.1", "225.7", "229.1", "233.6", "241.8", "250.3", "254.1"
    };

    /**
     * The 105 DCS codes as three octal digits, in ascending order (the usual 104 plus 645).
     * getChannelMute variant 1 stores position + 1 for a normal code and position + 106 for an
     * inverted one, so the length must stay 105.
     */
    public static final String[] dcsCodes = {
            "023", "025", "026", "031", "032", "036", "043", "047", "051", "053",
            "054", "065", "071", "072", "073", "074", "114", "115", "116", "122",
            "125", "131", "132", "134", "143", "145", "152", "155", "156", "162",
            "165", "172", "174", "205", "212", "223", "225", "226", "243", "244",
            "245", "246", "251", "252", "255", "261", "263", "265", "266", "271",
            "274", "306", "311", "315", "325", "331", "332", "343", "346", "351",
            "356", "364", "365", "371", "411", "412", "413", "423", "431", "432",
            "445", "446", "452", "454", "455", "462", "464", "465", "466", "503",
            "506", "516", "523", "526", "532", "546", "565", "606", "612", "624",
            "627", "631", "632", "645", "654", "662", "664", "703", "712", "723",
            "731", "732", "734", "743", "754"
    };

    /**
     * 获取亚音列表
     * "OFF", the 50 tones, the normal codes, then the inverted codes. ctcssType 1 marks models
     * whose blank tone bytes are ff ff (see RadioDataUtil.defaultData), which is the variant 3
     * layout, so that list also ends with "--.--" for variant 3's fallback. The list is new on
     * each call.
     */
    public static ArrayList<String> getMuteList(int ctcssType) {
        ArrayList<String> list = new ArrayList<>();
        list.add("OFF");
        for (String tone : ctcss) {
            list.add(tone);
        }
        for (String code : dcsCodes) {
            list.add("D" + code + "N");
        }
        for (String code : dcsCodes) {
            list.add("D" + code + "I");
        }
        if (ctcssType == 1) {
            // Variant 3 falls back to the last entry and never writes this one.
            list.add("--.--");
        }
        return list;
    }

    /**
     * "D023N" gives "1" and "D023I" gives "106": the code's position in dcsCodes plus 1, plus 105
     * when inverted. Anything else, a code missing from the table included, gives "0" (OFF).
     */
    public static String matchSimulateMute(String value) {
        if (value == null || value.length() != 5 || !value.startsWith("D")) return "0";
        String code = value.substring(1, 4);
        String kind = value.substring(4);
        for (int i = 0; i < dcsCodes.length; i++) {
            if (dcsCodes[i].equals(code)) {
                if (kind.equals("N")) return String.valueOf(i + 1);
                if (kind.equals("I")) return String.valueOf(i + 1 + dcsCodes.length);
                return "0";
            }
        }
        return "0";
    }

    /**
     * Variant 1 layout. A whole number (from matchSimulateMute) is kept as is and a tone is
     * taken in tenths, so "88.5" is 885 = 0x0375. The result is four lowercase hex digits, low
     * byte first: "7503". Unparsable text gives "0000" (OFF).
     */
    public static String parseDecimalMute(String value) {
        return toLowByteFirst(parseNumber(value));
    }

    /**
     * Variant 2 (KD-C1) layout, four lowercase hex digits, low byte first. A tone is kept in
     * tenths ("88.5" gives "7503"). A DCS number from matchSimulateMute becomes the code's octal
     * value with the top nibble 2 for normal or a for inverted, so "1" (D023N) is 0x2013 and
     * gives "1320", and "106" (D023I) gives "13a0". Anything else gives "0000" (OFF).
     */
    public static String parseDecimalMute_KD_C1(String value) {
        int number = parseNumber(value);
        if (value != null && !value.contains(".") && number > 0 && number <= 2 * dcsCodes.length) {
            // A whole number is a DCS position, as matchSimulateMute gives it.
            boolean inverted = number > dcsCodes.length;
            int code = Integer.parseInt(dcsCodes[(number - 1) % dcsCodes.length], 8);
            number = (inverted ? 0xA000 : 0x2000) | code;
        }
        return toLowByteFirst(number);
    }

    // Whole numbers as they are, decimals in tenths; 0 when the text is not a number.
    private static int parseNumber(String value) {
        if (value == null) return 0;
        try {
            if (value.contains(".")) {
                return (int) Math.round(Double.parseDouble(value) * 10);
            }
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 16-bit value as four lowercase hex digits, low byte first: 0x0375 gives "7503".
    private static String toLowByteFirst(int value) {
        if (value < 0 || value > 0xFFFF) value = 0;
        StringBuilder hex = new StringBuilder(Integer.toHexString(value));
        while (hex.length() < 4) {
            hex.insert(0, "0");
        }
        return hex.substring(2, 4) + hex.substring(0, 2);
    }
}
