/*
 * Converts one radio channel's settings between the byte slots of a DataByteBean and display
 * strings: GBK names, frequencies, sub-tones (CTCSS/DCS) and a frequency-hopping code. Slots are
 * read and written as two-character hex strings through RadioUtil.getByte and setByte. Each
 * getter/setter pair takes an int[] layout: for frequency and sub-tone, element 1 picks the
 * encoding mode and later elements give counts and slot addresses. For name and hopping code,
 * element 2 is the first slot and element 3 the slot count. Setters write straight into the
 * caller's bean, so a later getter on the same bean sees the change, and sub-tone getters return
 * an index into the caller's option list.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import android.text.TextUtils;

import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.data.Mute;
import com.nornefen.kdh.uniplugin_kdh.util.InterphoneUtil;
import com.nornefen.kdh.uniplugin_kdh.util.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RadioChannelUtil {

    //设置名称
    public static String setChannelName(String value, DataByteBean mDataByteBean, int[] addressChannel) {
        // Writes value's GBK bytes into up to addressChannel[3] slots starting at
        // addressChannel[2], and returns value unchanged whether or not anything was written; a
        // null bean or an empty value writes nothing.
        if(mDataByteBean == null) return value;

        if(value.equals("")) return value;

        // The encoded result is used two characters per slot, so a name of n encoded bytes takes
        // 2n characters here.
        String encode = StringUtil.encode(value,"GBK");

        int mAddress = addressChannel[2];

        // A name longer than the field is rejected outright rather than truncated, and the slots
        // keep their previous contents.
        if(encode.length()>addressChannel[3]*2) return value;

        for (int i = 0; i < addressChannel[3]; i++) {
            // Slot indices of 16 and above are skipped, so a field starting at 6 with length 10
            // fills slots 6 to 15, while a length of 12 would drop its last two.
            if((i + mAddress) < 16)
            {
                if(encode.length()>=(i + 1)*2)
                {
                    RadioUtil.setByte(mDataByteBean,  mAddress + i, encode.substring(2*i, 2*i+2));
                }
                else
                {
                    // Slots past the end of the name are padded with ff, which getChannelName
                    // treats as the end of the name; a name encoding to four characters fills two
                    // slots and pads the rest.
                    RadioUtil.setByte(mDataByteBean,  mAddress + i, "ff");
                }
            }
        }
        return value;
    }

    //获取频率
    public static String getChannelFreq(DataByteBean dataByteBean, int[] mFreqValue, int[] address)
    {
        // Returns an empty string for a null bean, an unknown mode in address[1], any ff slot, or
        // a value outside both bands. Here address[2] is the slot count and address[3] onward are
        // the slot addresses, read in order.
        if(dataByteBean != null)
        {
            StringBuilder fre = new StringBuilder();
            // Mode 0 joins the slot strings as they are, so slots 43, 25, 00, 00 give 43250000.
            if(address[1] == 0)
            {
                for (int i = 0; i < address[2]; i++) {
                    // A count larger than the address list is tolerated by skipping the missing
                    // entries.
                    if(3 + i >= address.length) continue;
                    int mAddress = address[3 + i];
                    if(RadioUtil.getByte(dataByteBean, mAddress).equals("ff")) return "";
                    fre.append(RadioUtil.getByte(dataByteBean, mAddress));
                }
                // The point goes after the third digit, so 43250000 becomes 432.50000; at least
                // three digits must have been read for this insert to succeed.
                String freString = fre.insert(3,".").toString();
                double aDouble = RadioUtil.DoubleValue(freString);
                // && binds tighter than ||, so a value passes when it lies inside either inclusive
                // band, [mFreqValue[2], mFreqValue[3]] or [mFreqValue[4], mFreqValue[5]].
                if(aDouble >= mFreqValue[2] && aDouble <= mFreqValue[3] || aDouble >= mFreqValue[4] && aDouble <= mFreqValue[5])
                {
                    return freString;
                }
                return "";
            }
            else if(address[1] == 1)
            {
                // Mode 1 holds one digit per slot, so slots 04, 03, 02, 05, 00 become the digits
                // 4, 3, 2, 5, 0.
                for (int i = 0; i < address[2]; i++) {
                    if(3 + i >= address.length) continue;
                    int mAddress = address[3 + i];
                    if(RadioUtil.getByte(dataByteBean, mAddress).equals("ff")) return "";
                    fre.append(RadioUtil.getByte(dataByteBean, mAddress));
                }
                // Each pair is parsed as hex and appended as its decimal value, so a slot above 09
                // would contribute two digits; the ff test repeats the check already made while
                // reading.
                int length = fre.length() / 2;
                //优先判断包含ff的异常值
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    if(fre.substring(i*2,i*2+2).equals("ff"))  return "";
                    stringBuilder.append(String.valueOf(Integer.parseInt(fre.substring(i*2,i*2+2), 16)));
                }
                // As in mode 0, the point follows the third digit, so 43250 becomes 432.50.
                String freString = stringBuilder.insert(3 , ".").toString();
                double aDouble = RadioUtil.DoubleValue(freString);
                if (aDouble >= mFreqValue[2] && aDouble <= mFreqValue[3] || aDouble >= mFreqValue[4] && aDouble <= mFreqValue[5]) {
                    return freString;
                }
                return "";

            }
            else if(address[1] == 2)
            {
                // Mode 2 reads one digit per slot like mode 1; ff slots have already been rejected
                // by this loop.
                for (int i = 0; i < address[2]; i++) {
                    if(3 + i >= address.length) continue;
                    int mAddress = address[3 + i];
                    if(RadioUtil.getByte(dataByteBean, mAddress).equals("ff")) return "";
                    fre.append(RadioUtil.getByte(dataByteBean, mAddress));
                }
                int length = fre.length() / 2;
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    stringBuilder.append(String.valueOf(Integer.parseInt(fre.substring(i*2, i*2+2), 16)));
                }
                String freString = "";
                // An upper bound of exactly 1000 in mFreqValue[3] means three integer digits,
                // otherwise two, so digits 146500 become 146.500 or 14.6500 respectively.
                if (mFreqValue[3] == 1000) {
                    freString = stringBuilder.insert(3, ".").toString();
                } else {
                    freString = stringBuilder.insert(2, ".").toString();
                }
                double aDouble = RadioUtil.DoubleValue(freString);
                if (aDouble >= mFreqValue[2] && aDouble <= mFreqValue[3] || aDouble >= mFreqValue[4] && aDouble <= mFreqValue[5]) {
                    return freString;
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Checks value against the same two bands as getChannelFreq, writes its digits into the slots
     * for the mode in address[1], and returns the normalised display string. A null bean, an
     * out-of-band value or an unknown mode writes nothing and returns an empty string.
     */
    public static String setChannelFreq(String value, DataByteBean mDataByteBean, int[] mFreqValue, int[] address)
    {
        if(mDataByteBean != null)
        {
            if(address[1] == 0)
            {
                String frequencyValue = "";
                String show_freq = "";
                // && binds tighter than ||, so the value passes when it lies inside either
                // inclusive band.
                if(RadioUtil.DoubleValue(value) >= mFreqValue[2] && RadioUtil.DoubleValue(value) <= mFreqValue[3] ||
                        RadioUtil.DoubleValue(value) >= mFreqValue[4] && RadioUtil.DoubleValue(value) <= mFreqValue[5])
                {
                    // Formatting to five decimals and dropping the point yields eight digits:
                    // 432.5 becomes 43250000, shown as 432.50000, and 88.5 becomes 08850000.
                    // DecimalFormat rounds extra decimals half-even before the digits are split.
                    DecimalFormat df = new DecimalFormat("000.00000");
                    char[] chars = df.format(RadioUtil.DoubleValue(value)).replace(".", "").toCharArray();

                    frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4] + chars[5] + chars[6] + chars[7];
                    show_freq = chars[0] + "" + chars[1] + chars[2] + "." + chars[3] + chars[4] + chars[5] + chars[6] + chars[7];

                    // Mode 0 stores two digits per slot, so four slots hold 43 25 00 00; slots
                    // with no digits left are skipped.
                    for (int i = 0; i < address[2]; i++) {
                        if(3 + i >= address.length) continue;
                        int mAddress = address[3 + i];
                        if(frequencyValue.length() < (2*i + 2))	continue;
                        RadioUtil.setByte(mDataByteBean, mAddress, frequencyValue.substring(2*i, 2*i+2));
                    }
                    return show_freq;
                }
            }
            else if(address[1] == 1)
            {
                String frequencyValue = "";
                String show_freq = "";
                if(RadioUtil.DoubleValue(value) >= mFreqValue[2] && RadioUtil.DoubleValue(value) <= mFreqValue[3] ||
                        RadioUtil.DoubleValue(value) >= mFreqValue[4] && RadioUtil.DoubleValue(value) <= mFreqValue[5])
                {
                    DecimalFormat df = new DecimalFormat("000.00000");
                    char[] chars = df.format(RadioUtil.DoubleValue(value)).replace(".", "").toCharArray();

                    frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4] + chars[5] + chars[6] + chars[7];
                    show_freq = chars[0] + "" + chars[1] + chars[2] + "." + chars[3] + chars[4] + chars[5] + chars[6] + chars[7];

                    // Mode 1 stores one digit per slot with a leading zero, so 43250000 becomes 04
                    // 03 02 05 00 00 00 00 across up to eight slots.
                    for (int i = 0; i < address[2]; i++) {
                        if(3 + i >= address.length) continue;
                        int mAddress = address[3 + i];
                        if(frequencyValue.length() < (i + 1))	continue;
                        RadioUtil.setByte(mDataByteBean, mAddress, "0" + (frequencyValue.charAt(i)));
                    }
                    return show_freq;
                }
            }
            else if(address[1] == 2)
            {
                String frequencyValue = "";
                String show_freq = "";
                if(RadioUtil.DoubleValue(value) >= mFreqValue[2] && RadioUtil.DoubleValue(value) <= mFreqValue[3] ||
                        RadioUtil.DoubleValue(value) >= mFreqValue[4] && RadioUtil.DoubleValue(value) <= mFreqValue[5])
                {
                    // With four decimals and three integer digits, 146.5 formats to 1465000. A
                    // slot count of 7 keeps all seven digits (146.5000), and any other count keeps
                    // the first six (146.500).
                    if (mFreqValue[3] == 1000)  //用3个数表示
                    {
                        DecimalFormat df = new DecimalFormat("000.0000");
                        char[] chars = df.format(RadioUtil.DoubleValue(value)).replace(".", "").toCharArray();

                        if(address[2] == 7 )
                        {
                            frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4] + chars[5] + chars[6];
                            show_freq = chars[0] + "" + chars[1] + chars[2] + "." + chars[3] + chars[4] + chars[5] + chars[6];
                        }
                        else
                        {
                            frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4] + chars[5];
                            show_freq = chars[0] + "" + chars[1] + chars[2] + "." + chars[3] + chars[4] + chars[5];
                        }

                        for (int i = 0; i < address[2]; i++) {
                            if(3 + i >= address.length) 					continue;
                            int mAddress = address[3 + i];
                            if(frequencyValue.length() < (i + 1))	continue;
                            RadioUtil.setByte(mDataByteBean, mAddress, "0" + (frequencyValue.charAt(i)));
                        }
                        return show_freq;
                    }
                    else
                    {
                        // Otherwise two integer digits are used: 14.65 becomes 146500, kept whole
                        // for six slots (14.6500) or cut to 14650 (14.650) for any other count.
                        DecimalFormat df = new DecimalFormat("00.0000");
                        char[] chars = df.format(RadioUtil.DoubleValue(value)).replace(".", "").toCharArray();

                        if(address[2] == 6 )
                        {
                            frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4] + chars[5];
                            show_freq = chars[0] + "" + chars[1] + "." + chars[2] + chars[3] + chars[4] + chars[5];
                        }
                        else
                        {
                            frequencyValue = chars[0] + "" + chars[1] + chars[2] + chars[3] + chars[4];
                            show_freq = chars[0] + "" + chars[1] + "." + chars[2] + chars[3] + chars[4];
                        }
                        // Each digit goes into its own slot as 0 followed by the digit, which is
                        // the one-digit-per-slot layout getChannelFreq mode 2 reads.
                        for (int i = 0; i < address[2]; i++) {
                            if(3 + i >= address.length) continue;
                            int mAddress = address[3 + i];
                            if(frequencyValue.length() < (i + 1))	continue;
                            RadioUtil.setByte(mDataByteBean, mAddress, "0" + (frequencyValue.charAt(i)));
                        }
                        return show_freq;
                    }

                }
            }
        }
        return "";
    }

//获取亚音
    public static int getChannelMute(DataByteBean dataByteBean, ArrayList<String> mDTCS, int[] address){
        // Decodes the slots at address[2] (low byte) and address[3] (high byte) into a label and
        // returns that label's index in mDTCS. A null bean, an empty list, an unknown mode or an
        // unmatched label gives 0, except in mode 3.
        if(dataByteBean != null){
            if(mDTCS.isEmpty()) return 0;
            if(address[1] == 0)
            {
                // Mode 0 joins the low byte and then the high byte into four hex characters, and
                // the third character, the high byte's upper nibble, selects the tone type.
                String muteString = RadioUtil.getByte(dataByteBean, address[2]) + RadioUtil.getByte(dataByteBean, address[3]);
                String mute = "";


                // 8 marks a normal DCS code built from the high byte's lower nibble plus the low
                // byte, so slots 23 and 80 read as D023N.
                if(TextUtils.equals("8", muteString.substring(2, 3)))
                {
                    mute = "D" + muteString.substring(3, 4) + muteString.substring(0, 2) + "N";
                }
                else if(TextUtils.equals("C", muteString.substring(2, 3)) || (TextUtils.equals("c", muteString.substring(2, 3))))
                {
                    // C or c marks the inverted form of the same code, labelled with a trailing I.
                    mute = "D" + muteString.substring(3, 4) + muteString.substring(0, 2) + "I";
                }
                else if(TextUtils.equals("0000", muteString.substring(0, 4)))
                {
                    // All-zero slots mean no tone, and this test must come before the 0 branch,
                    // which would otherwise turn 0000 into 00.0.
                    mute = "OFF";
                }
                else if(TextUtils.equals("0", muteString.substring(2, 3)))
                {
                    // A 0 upper nibble means a CTCSS tone in tenths spread over three nibbles, so
                    // slots 85 and 08 read as 88.5.
                    mute = muteString.substring(3, 4) + muteString.substring(0, 1) + "." + muteString.substring(1, 2);
                }
                else if(TextUtils.equals("1", muteString.substring(2, 3)) || TextUtils.equals("2", muteString.substring(2, 3)))
                {
                    // An upper nibble of 1 or 2 adds a hundreds digit, so slots 23 and 12 read as
                    // 122.3.
                    mute = muteString.substring(2, 4) + muteString.substring(0, 1) + "." + muteString.substring(1, 2);
                }
                else
                {
                    mute = "OFF";
                }


                // The decoded label must equal a list entry exactly, including case and decimal
                // places.
                for(int i = 0; i < mDTCS.size(); i++)
                {
                    String s = mDTCS.get(i);
                    if(mute.equals(s)) return i;
                }
            }
            else if(address[1] == 1)
            {
                // Mode 1 treats the slots as a little-endian 16-bit number with address[2] as the
                // low byte, so slots 75 and 03 give 0x0375, which is 885.
                String dtcs = RadioUtil.getByte(dataByteBean, address[2]) + RadioUtil.getByte(dataByteBean, address[3]);
                int value = Integer.parseInt(dtcs.substring(2, 4) + dtcs.substring(0, 2), 16);	//16进制转换成10进制
                String mute = "OFF";

                // Values 1 to 105 index Mute.dcsCodes as normal codes, and 106 to 210 index the
                // same table again as inverted codes, so 106 maps back to its first entry.
                if(value > 0 && value <= 105)
                {
                    mute = "D" + Mute.dcsCodes[value - 1] + "N";
                }
                else if(value > 105 && value <= 210)
                {
                    mute = "D" + Mute.dcsCodes[value - 1 - 105] + "I";
                }
                else if(value >= 600 &&  value <= 2599)
                {
                    // Values 600 to 2599 are tones in tenths, with a point inserted before the
                    // last digit, so 885 becomes 88.5.
                    StringBuilder stringBuilder = new StringBuilder(String.valueOf(value));
                    mute = stringBuilder.insert(stringBuilder.length()-1, ".").toString();
                }
                else
                {
                    mute = "OFF";
                }

                for(int i = 0; i < mDTCS.size(); i++)
                {
                    String s = mDTCS.get(i);
                    if(mute.equals(s)) return i;
                }

                return 0;
            }
            else if(address[1] == 2)
            {
                // In mode 2 an upper nibble of 2 marks normal DCS and A or a marks inverted; the
                // other three nibbles, high one first, go to InterphoneUtil.KD_C1_Mute for the
                // code digits.
                String muteString = RadioUtil.getByte(dataByteBean, address[2]) + RadioUtil.getByte(dataByteBean, address[3]);
                String mute = "";


                if(TextUtils.equals("2", muteString.substring(2, 3)))
                {
                    String s = muteString.charAt(3) + muteString.substring(0, 2);
                    mute = "D" + InterphoneUtil.KD_C1_Mute(s) + "N";
                }
                else if(TextUtils.equals("A", muteString.substring(2, 3)) || (TextUtils.equals("a", muteString.substring(2, 3))))
                {
                    String s = muteString.charAt(3) + muteString.substring(0, 2);
                    mute = "D" + InterphoneUtil.KD_C1_Mute(s) + "I";
                }
                else if(TextUtils.equals("0000", muteString.substring(0, 4)))
                {
                    mute = "OFF";
                }
                else if(TextUtils.equals("ffff", muteString.substring(0, 4)))
                {
                    // Lowercase ffff also means no tone; other spellings of it fall through to the
                    // final else, which gives OFF as well.
                    mute = "OFF";
                }
                else if(TextUtils.equals("0", muteString.substring(2, 3)))
                {
                    // With a 0 upper nibble, the three remaining nibbles form one hex number in
                    // tenths: slots 75 and 03 give 375 hex, which is 885 and is shown as 88.5.
                    String s = muteString.charAt(3) + muteString.substring(0, 2);
                    String mute2 = String.valueOf(Integer.parseInt(s, 16));
                    mute2 = mute2.substring(0, mute2.length()-1) + "." + mute2.substring(mute2.length()-1, mute2.length());

                    mute = mute2;
                }
                else
                {
                    mute = "OFF";
                }

                for(int i = 0; i < mDTCS.size(); i++)
                {
                    String s = mDTCS.get(i);
                    if(mute.equals(s)) return i;
                }
            } else if(address[1] == 3){
                // Mode 3 decodes exactly like mode 0, but when no entry matches it returns the
                // list's last index instead of 0.
                String s = "";
                StringBuilder dcs_num = new StringBuilder();
                dcs_num.append(RadioUtil.getByte(dataByteBean, address[2]));
                dcs_num.append(RadioUtil.getByte(dataByteBean, address[3]));
                String dcs = dcs_num.toString();

                if(TextUtils.equals("8", dcs.substring(2, 3)))
                {
                    s = "D" + dcs.substring(3, 4) + dcs.substring(0,2) + "N";
                }
                else if(TextUtils.equals("C", dcs.substring(2, 3))  || (TextUtils.equals("c", dcs.substring(2, 3))))
                {
                    s = "D" + dcs.substring(3, 4) + dcs.substring(0,2) + "I";
                }
                else if(TextUtils.equals("0000", dcs.substring(0, 4)))
                {
                    s = "OFF";
                }
                else if(TextUtils.equals("0", dcs.substring(2, 3)))
                {
                    s = dcs.substring(3, 4) + dcs.substring(0,1) + "." + dcs.substring(1, 2);
                }
                else if(TextUtils.equals("1", dcs.substring(2, 3)) || TextUtils.equals("2", dcs.substring(2, 3)))
                {
                    s = dcs.substring(2, 4) + dcs.substring(0,1) + "." + dcs.substring(1, 2);
                }
                else
                {
                    s = "OFF";
                }

                for (int i = 0; i < mDTCS.size(); i++) {
                    String value = mDTCS.get(i);
                    if (s.equals(value)) {
                        return i;
                    }
                }

                return mDTCS.size()-1;
            } else if(address[1] == 6){
                // Mode 6 leaves decoding to the getCtcss helper, which reads from address[2] only,
                // and matches its result against the list.
                String s = RadioUtil_QuanShengK5.getCtcss(dataByteBean,address[2]);

                for (int i = 0; i < mDTCS.size(); i++) {
                    String s1 = mDTCS.get(i);
                    if(s.equals(s1)) return i;
                }
            }
        }
        return 0;
    }

    //设置亚音
    public static void setChannelMute(DataByteBean dataByteBean, ArrayList<String> mDTCS, int[] address, int setting){
        // Writes the entry at index setting into the slots at address[2] and address[3] using the
        // mode in address[1]; a null bean, an empty list or an index at or past the end writes
        // nothing. Modes 0 and 3 write the exact inverse of getChannelMute's decoding.
        if(dataByteBean != null){
            if(mDTCS.isEmpty() || setting >= mDTCS.size()) return;
            String dtcs_value = mDTCS.get(setting);
            if(address[1] == 0)
            {
                if(dtcs_value.startsWith("D") && dtcs_value.endsWith("N"))
                {
                    RadioUtil.setByte(dataByteBean, address[2], dtcs_value.substring(2, 4));
                    RadioUtil.setByte(dataByteBean, address[3], "8" + dtcs_value.substring(1, 2));
                }
                else if(dtcs_value.startsWith("D") && dtcs_value.endsWith("I"))
                {
                    RadioUtil.setByte(dataByteBean, address[2], dtcs_value.substring(2, 4));
                    RadioUtil.setByte(dataByteBean, address[3], "C" + dtcs_value.substring(1, 2));
                }
                else if(Character.isDigit(dtcs_value.charAt(0)))
                {
                    // Tones are re-rendered through Double.toString, and the string's length picks
                    // the layout. 88.5 (length 4) stores low 85, high 08, and a whole number such
                    // as 67 becomes 67.0. 122.3 (length 5) stores low 23, high 12, and other
                    // lengths write nothing.
                    Double subTone = Double.valueOf(dtcs_value);

                    if(subTone.toString().length() == 4 )
                    {
                        RadioUtil.setByte(dataByteBean, address[2], subTone.toString().substring(1, 2) + subTone.toString().substring(3, 4));
                        RadioUtil.setByte(dataByteBean, address[3], "0" + subTone.toString().substring(0, 1));

                    }
                    else if(subTone.toString().length() == 5 )
                    {
                        RadioUtil.setByte(dataByteBean, address[2], subTone.toString().substring(2, 3) + subTone.toString().substring(4, 5));
                        RadioUtil.setByte(dataByteBean, address[3], subTone.toString().substring(0, 2));
                    }
                }
                else
                {
                    // Entries that are neither DCS labels nor numeric clear both slots to 00,
                    // which mode 0 of getChannelMute decodes as OFF.
                    RadioUtil.setByte(dataByteBean, address[2], "00");
                    RadioUtil.setByte(dataByteBean, address[3], "00");
                }
            }
            else if(address[1] == 1)
            {
                // Mode 1 converts DCS labels through Mute.matchSimulateMute and then
                // Mute.parseDecimalMute, and tones through parseDecimalMute alone. The result's
                // first two characters go to the low slot and the rest to the high slot.
                if(dtcs_value.startsWith("D") && (dtcs_value.endsWith("N") || dtcs_value.endsWith("I")))
                {
                    String value = Mute.matchSimulateMute(dtcs_value);
                    value = Mute.parseDecimalMute(value);
                    RadioUtil.setByte(dataByteBean, address[2], value.substring(0, 2));
                    RadioUtil.setByte(dataByteBean, address[3], value.substring(2));
                }
                else if(Character.isDigit(dtcs_value.charAt(0)))
                {
                    dtcs_value = Mute.parseDecimalMute(dtcs_value);
                    RadioUtil.setByte(dataByteBean, address[2], dtcs_value.substring(0, 2));
                    RadioUtil.setByte(dataByteBean, address[3], dtcs_value.substring(2));
                }
                else
                {
                    RadioUtil.setByte(dataByteBean, address[2], "00");
                    RadioUtil.setByte(dataByteBean, address[3], "00");
                }
            }
            else if(address[1] == 2)
            {
                // Mode 2 follows the same steps as mode 1, using parseDecimalMute_KD_C1.
                if(dtcs_value.startsWith("D") && (dtcs_value.endsWith("N") || dtcs_value.endsWith("I")))
                {
                    String value = Mute.matchSimulateMute(dtcs_value);
                    value = Mute.parseDecimalMute_KD_C1(value);
                    RadioUtil.setByte(dataByteBean, address[2], value.substring(0, 2));
                    RadioUtil.setByte(dataByteBean, address[3], value.substring(2));
                }
                else if(Character.isDigit(dtcs_value.charAt(0)))
                {
                    dtcs_value = Mute.parseDecimalMute_KD_C1(dtcs_value);
                    RadioUtil.setByte(dataByteBean, address[2], dtcs_value.substring(0, 2));
                    RadioUtil.setByte(dataByteBean, address[3], dtcs_value.substring(2));
                }
                else
                {
                    RadioUtil.setByte(dataByteBean, address[2], "00");
                    RadioUtil.setByte(dataByteBean, address[3], "00");
                }
            }else if(address[1] == 3){
                // Mode 3 encodes DCS labels and tones exactly like mode 0 and differs only for
                // other entries.
                if(dtcs_value.startsWith("D") && dtcs_value.endsWith("N")){
                    RadioUtil.setByte(dataByteBean,address[2],dtcs_value.substring(2,4));
                    RadioUtil.setByte(dataByteBean,address[3],"8"+dtcs_value.substring(1,2));
                }else if(dtcs_value.startsWith("D") && dtcs_value.endsWith("I")){
                    RadioUtil.setByte(dataByteBean,address[2],dtcs_value.substring(2,4));
                    RadioUtil.setByte(dataByteBean,address[3],"C"+dtcs_value.substring(1,2));
                }else if(Character.isDigit(dtcs_value.charAt(0))){
                    Double subTone = Double.valueOf(dtcs_value);

                    if(subTone.toString().length() == 4 )
                    {
                        RadioUtil.setByte(dataByteBean, address[2], subTone.toString().substring(1, 2) + subTone.toString().substring(3, 4));
                        RadioUtil.setByte(dataByteBean, address[3], "0" + subTone.toString().substring(0, 1));
                    }
                    else if(subTone.toString().length() == 5 )
                    {
                        RadioUtil.setByte(dataByteBean, address[2], subTone.toString().substring(2, 3) + subTone.toString().substring(4, 5));
                        RadioUtil.setByte(dataByteBean, address[3], subTone.toString().substring(0, 2));
                    }
                }else if(!dtcs_value.equals("--.--")){
                    // Other entries write ff ff, which mode 3 of getChannelMute decodes as OFF,
                    // while the --.-- entry leaves both slots as they are.
                    RadioUtil.setByte(dataByteBean, address[2], "ff");
                    RadioUtil.setByte(dataByteBean, address[3], "ff");
                }
            }else if(address[1]==6){
               // Mode 6 passes the list index itself, not the label, to the setCtcss helper along
               // with the list.
               RadioUtil_QuanShengK5.setCtcss(dataByteBean,setting,address[2],mDTCS);
            }
        }
    }

    /**
     * Reads up to addressChannel[3] slots from addressChannel[2], only below 16, stops at the
     * first ff, FF or 00, and decodes the collected characters as GBK; a null bean gives an empty
     * string.
     */
    public static String getChannelName(DataByteBean dataByteBean, int[] addressChannel) {
        if(dataByteBean == null) return "";

        StringBuilder name = new StringBuilder();
        int mAddress = addressChannel[2];

        for (int i = 0; i < addressChannel[3]; i++) {
            int value = i + mAddress;

            if (value < 16) {
                // Either fill value ends the name, and setChannelName pads unused slots with ff.
                if (RadioUtil.getByte(dataByteBean, value).equals("ff") || RadioUtil.getByte(dataByteBean, value).equals("00") || RadioUtil.getByte(dataByteBean, value).equals("FF")) {
                    break;
                }
                // 拿到名称的数值
                name.append(RadioUtil.getByte(dataByteBean, value));
            }
        }
        return StringUtil.decode(name.toString(), "GBK");
    }

    /**
     * Finds subTone by exact text first, then by equal RadioUtil.DoubleValue results, so
     * differently formatted numbers can still match. Null, empty or unmatched input gives 0, which
     * is also a valid position.
     */
    public static int getChannelMuteListPosition(ArrayList<String> arrayList, String subTone)
    {
        if(subTone == null || subTone.equals("")) return 0;
        for (int i = 0; i < arrayList.size(); i++) {
            String s = arrayList.get(i);
            if(s.equals(subTone)){
                return i;
            }
        }
        for (int i = 0; i < arrayList.size(); i++) {
            String s = arrayList.get(i);
            if(RadioUtil.DoubleValue(s).equals(RadioUtil.DoubleValue(subTone)))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * The field's last slot must hold the A0 marker, and the code bytes are read backwards from
     * the slot next to it. With start 12 and length 4, slot 15 is the marker and slots 14, 13 and
     * 12 are read in that order, giving six hex characters.
     */
    public static String getFreqHoppingCode(DataByteBean dataByteBean, int[] addressChannel){
        StringBuilder name = new StringBuilder();
        if(dataByteBean == null && addressChannel.length >= 4 && addressChannel[3] != 0) return "";

        int mAddress = addressChannel[2];

        int freqNum = addressChannel[3];

        // 是否有值
        int endValue = mAddress + freqNum - 1;
        // Without the marker, in either letter case, the field counts as empty and an empty string
        // is returned.
        if(RadioUtil.getByte(dataByteBean,endValue).equals("A0") || RadioUtil.getByte(dataByteBean,endValue).equals("a0")){
            for (int i = 1; i < freqNum; i++) {
                int value = endValue - i;
                // Only slots 0 to 15 are read, and others are skipped.
                if(value < 16 && value >= 0){
                    name.append(RadioUtil.getByte(dataByteBean, value));
                }
            }
        }else return "";
        // Hex letters a to f are raised to uppercase, so the code reads the same whatever case
        // getByte returns.
        return name.toString().replace("a","A").replace("b","B").replace("c","C").replace("d","D").replace("e","E").replace("f","F");
    }

    /**
     * Writes a hopping code in the layout getFreqHoppingCode reads and returns value unchanged; a
     * null bean writes nothing.
     */
    public static String setFreqHoppingCode(String value, DataByteBean mDataByteBean, int[] addressChannel){
        if(mDataByteBean == null) return value;

        // An empty value fills the whole field with ff, which removes the marker so
        // getFreqHoppingCode returns "".
        if(value.isEmpty()) {
            // 移除所有的hopping Code 数据
            for (int i = 0; i < addressChannel[3]; i++) {
                // Slots at index 16 or above are skipped.
                int mAddress = addressChannel[2] + i;
                if(mAddress < 16){
                    RadioUtil.setByte(mDataByteBean,mAddress,"ff");
                }
            }
        }else{
            // 赋值A0
            int freqNum = addressChannel[3];
            // The marker goes in the field's last slot, and its presence is what
            // getFreqHoppingCode checks first.
            int mAddress = addressChannel[2] + freqNum - 1;
            RadioUtil.setByte(mDataByteBean,mAddress,"A0");

            // 判断是否未6位hexCode
            //不足6位自动补位
            String hexCode = "";
            // The code is left-padded with zeros to six characters or cut to its first six, so
            // 12AB becomes 0012AB and 1234567 becomes 123456.
            if (value.length() <= 6) {
                int i = value.length();
                while (i < 6) {
                    hexCode += "0";
                    i++;
                }
                hexCode += value;
            } else {
                hexCode = value.substring(0,6);
            }

            if (hexCode.length() >= 6) {
                // Code characters go, front first, into slots moving backwards from the marker,
                // the reverse of the read order. With the marker at 15 and code 0012AB, slot 14
                // gets 00, 13 gets 12 and 12 gets AB. Six characters fill only three slots, so
                // freqNum must be at most 4.
                for (int i = 1; i < freqNum; i++) {
                    int offset = mAddress - i;
                    if(offset < 16 && offset >= 0){
                        RadioUtil.setByte(mDataByteBean,offset,hexCode.substring(2*(i-1),2*(i-1)+2));
                    }
                }
            }
        }

        // The caller gets its own input back, not the padded or truncated code that was stored.
        return value;
    }

}
