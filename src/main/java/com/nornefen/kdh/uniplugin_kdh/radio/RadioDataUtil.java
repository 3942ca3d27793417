/*
 * Builds, reads and frames radio memory held as 16-byte blocks of two-digit hex strings, keyed by
 * address. defaultData walks the address pairs from Json.radioData with getAddr to create filled
 * blocks, then overlays defaults from the channel, frequency and option descriptors loaded into
 * Json. getPackNum turns address pairs into a packet count. readData and writeData build fixed
 * request frames for protocol types 0, 1 and 3. sendAgreementData builds handshake and write
 * frames from the hand codes in Json.radioAgreement, taking block text from Json.allDataMap, and
 * setReadData turns a hex reply back into blocks. Every method reads the static Json
 * configuration, so it must be loaded before any call.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import android.text.TextUtils;

import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.model.RadioOptional;
import com.nornefen.kdh.uniplugin_kdh.util.Encryption;
import com.nornefen.kdh.uniplugin_kdh.util.Json;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import java.util.HashMap;
import java.util.Random;

/**
 * Only static helpers; the one piece of shared state is the Random used by handshake format 3, so
 * concurrent callers share its sequence.
 */
public class RadioDataUtil {
    // 静态变量
    private static Random random = new Random();

    /**
     * 功能描述：
     * 1. 按地址段创建初始数据对象（byte04、byte05、byte12、byte13 为 "00"，其余为 "ff"）
     * 2. 根据信道、频率和可选项配置填充默认值
     * 3. 最终返回存储数据的 HashMap
     *
     * @param endAddr 地址上限，只生成小于该地址的数据块
     * @return 返回填充后的数据集合，Key为地址，Value为数据对象
     */
    public static HashMap<Integer, DataByteBean> defaultData(int endAddr) {
        // 准备存放最终结果的 HashMap
        HashMap<Integer, DataByteBean> allData = new HashMap<>();
        // 获取收音机设备需要的地址数组
        int[] radioClassWriteAddrs = Json.radioData.getAddr();
        // 地址偏移量
        int addrStep = Json.radioData.getAddrAddLength();
        // 从地址 0 开始按地址段逐块生成，直到地址达到上限
        for (int startAddr = 0; startAddr < endAddr; startAddr = getAddr(radioClassWriteAddrs, startAddr, addrStep)) {
            // 创建一个数据块 DataByteBean
            DataByteBean data = new DataByteBean();
            // startAddr comes from getAddr: pairs {0, 0x20, 0x100, 0x120} with step 16 give keys
            // 0, 16, 0x100 and 0x110. Once startAddr falls outside every pair, getAddr returns
            // 0xffff, which ends the loop when endAddr is at most 0xffff.
            data.setByte00("ff");
            data.setByte01("ff");
            data.setByte02("ff");
            data.setByte03("ff");
            data.setByte04("ff");
            data.setByte05("ff");
            data.setByte06("ff");
            data.setByte07("ff");
            data.setByte08("ff");
            data.setByte09("ff");
            data.setByte10("ff");
            data.setByte11("ff");
            data.setByte12("ff");
            data.setByte13("ff");
            data.setByte14("ff");
            data.setByte15("ff");
            data.setByte00("ff");
            data.setByte01("ff");
            data.setByte02("ff");
            data.setByte03("ff");
            // byte04、byte05 设为 00
            data.setByte04("00");
            data.setByte05("00");
            // byte06 到 byte11 置 ff
            data.setByte06("ff");
            data.setByte07("ff");
            data.setByte08("ff");
            data.setByte09("ff");
            data.setByte10("ff");
            data.setByte11("ff");
            data.setByte12("00");
            data.setByte13("00");
            data.setByte14("ff");
            data.setByte15("ff");
            // 若某些byte为空，则强制赋值 ff
            isDefDataFF(data);
            // 放入集合
            allData.put(startAddr, data);
        }
        // 信道相关数据的处理
        for (int i = 0; i <= Json.radioData.getChannelNum(); i++) {
            // 循环信道，取出每个信道对应的RadioOptional
            for (RadioOptional radio : Json.radioChannel) {
                // 若当前radio信息不完整，跳过
                if (radio.getType().length == 0 || radio.getData().length < 4) {
                    // data[0] to data[3] are read below: data[0] is the block address, data[1] the
                    // byte position for most types, and data[2] and data[3] the two positions for
                    // type 8. Shorter entries are skipped so that these reads stay in bounds.
                    continue;
                }
                // 信道数据偏移地址
                int address = radio.getData()[0] + addrStep * i;
                // 取出对应address的 DataByteBean
                DataByteBean dataByteBean = allData.get(address);
                // Channel i's copy lies addrStep bytes further on; e.g. data[0] = 0x10, step 16
                // and i = 2 give 0x30. Addresses the first loop did not build are skipped. The
                // outer loop runs channelNum + 1 times, from i = 0.
                if (dataByteBean == null) {
                    continue;
                }
                // 根据radio的类型填充数据
                switch (radio.getType()[0]) {
                    // These types keep the values the block was filled with.
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                        break;
                    case 8:
                        // Json.radioData.getCtcssType() 为1则置ff，否则置 00
                        if (Json.radioData.getCtcssType() == 1) {
                            // Type 8 sets two byte positions together, both "ff" or both "00",
                            // chosen by the global ctcssType rather than by the descriptor.
                            RadioUtil.setByte(dataByteBean, radio.getData()[2], "ff");
                            RadioUtil.setByte(dataByteBean, radio.getData()[3], "ff");
                        } else {
                            RadioUtil.setByte(dataByteBean, radio.getData()[2], "00");
                            RadioUtil.setByte(dataByteBean, radio.getData()[3], "00");
                        }
                        break;
                    default:
                        // 处理其他类型
                        if (radio.getType().length > 1) {
                            // 默认值在可选范围内时才写入
                            if (radio.getType()[1] < radio.getSelects(0).length) {
                                // The default index type[1] is written only when it is below the
                                // number of choices in selects(0). For example, type {4, 2} with
                                // three choices writes the hex text of 2, while type {4, 5} leaves
                                // the fill value in place.
                                RadioUtil.setByte(dataByteBean, radio.getData()[1], MathUtil.decimal2Hex(radio.getType()[1]));
                            }
                        } else {
                            // 若 radio.getType() 只有1，则置00
                            RadioUtil.setByte(dataByteBean, radio.getData()[1], "00");
                        }
                        break;
                }
                // 最后回填到 allData
                allData.put(address, dataByteBean);
            }
        }
        // 频率相关数据
        for (RadioOptional radio:Json.radioFreqs){
            if (radio.getType().length==0||radio.getData().length<4){
                continue;
            }
            // Frequency descriptors use data[0] directly with no per-channel offset, so each one
            // changes at most one block.
            DataByteBean dataByteBean = allData.get(radio.getData()[0]);
            if (dataByteBean==null){
                continue;
            }
            switch (radio.getType()[0]){
                case 1:
                case 2:
                case 3:
                case 7:
                case 9:
                case 10:
                case 11:
                    break;
                case 8:
                    // Unlike the channel loop, type 8 here is always cleared to "00", whatever
                    // ctcssType is.
                    RadioUtil.setByte(dataByteBean,radio.getData()[2],"00");
                    RadioUtil.setByte(dataByteBean,radio.getData()[3],"00");
                    break;
                default:
                    // Any other type writes "00" at data[1] and ignores type[1], even when it is
                    // present.
                    RadioUtil.setByte(dataByteBean,radio.getData()[1],"00");
                    break;
            }
            allData.put(radio.getData()[0], dataByteBean);
        }
        // Option descriptors run last, so when one of them targets the same address and byte as a
        // channel or frequency entry, its value is the one kept.
        for (RadioOptional radio : Json.radioOptionals) {
            // 同样检查 radio 信息是否完整
            if (radio.getType().length == 0 || radio.getData().length < 4) {
                continue;
            }
            DataByteBean dataByteBean = allData.get(radio.getData()[0]);
            if (dataByteBean == null) {
                continue;
            }
            // 针对 Optional 类型的数据，按类型填充默认值
            switch (radio.getType()[0]) {
                case 1:
                case 2:
                case 3:
                case 7:
                // In this list type 8 is left unchanged, unlike in the two loops above.
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                case 5:
                    if (radio.getType().length > 1) {
                        // Type 5 writes type[1] with no check against the selects range, unlike
                        // the default branch below.
                        RadioUtil.setByte(dataByteBean, radio.getData()[1], MathUtil.decimal2Hex(radio.getType()[1]));
                    } else {
                        RadioUtil.setByte(dataByteBean, radio.getData()[1], "00");
                    }
                    break;
                default:
                    if (radio.getType().length > 1) {
                        if (radio.getType()[1] < radio.getSelects(0).length) {
                            RadioUtil.setByte(dataByteBean, radio.getData()[1], MathUtil.decimal2Hex(radio.getType()[1]));
                        }
                    } else {
                        RadioUtil.setByte(dataByteBean, radio.getData()[1], "00");
                    }
                    break;
            }
            // 回填到 allData
            allData.put(radio.getData()[0], dataByteBean);
        }
        // 返回最终填充好的数据
        return allData;
    }

    /**
     * 计算下一个地址；超出当前地址段时跳到下一段起始地址，不在任何地址段内时返回 0xffff
     */
    public static int getAddr(int[] addr, int startAddr, int addrStep) {
        if (addr == null || addr.length == 0) {
            return 65535;// 0xffff
        }
        // Even indices hold inclusive starts and odd indices exclusive ends. With an odd length
        // the last entry belongs to no pair but can still be returned as the next pair's start.
        int num = addr.length / 2;
        int retStartAddr = 65535;
        // The first pair that contains startAddr decides the result; later pairs are not examined.
        for (int i = 0; i < num; i++) {
            int pairStart = 2 * i;
            // Inside a pair the address steps by addrStep, and reaching the pair's end jumps to
            // the next pair's start; e.g. pairs {0, 0x20, 0x100, 0x120} with step 16 go 0, 16,
            // 0x100.
            if (startAddr >= addr[pairStart] && startAddr < addr[pairStart + 1]) {
                retStartAddr = startAddr + addrStep;
                if (retStartAddr >= addr[pairStart + 1]) {
                    // Leaving the last pair reads addr[pairStart + 2], so the array needs one entry
                    // past its last pair.
                    return addr[pairStart + 2];
                }
                break;
            }
        }
        // Stays 0xffff when no pair contains startAddr; callers use this as the end marker.
        return retStartAddr;
    }

    /**
     * 同 getAddr，结束标记为 0xffffff
     */
    public static int getAddrAprs(int[] addr, int startAddr, int addrStep) {
        if (addr == null || addr.length == 0) {
            return 16777215;// 0xffffff
        }
        // The stepping matches getAddr, including the entry read one past the last pair. The
        // 0xffffff marker is the value getPackNum skips as a pair start when type is 5.
        int num = addr.length / 2;
        int retStartAddr = 16777215;
        for (int i = 0; i < num; i++) {
            int pairStart = 2 * i;
            if (startAddr >= addr[pairStart] && startAddr < addr[pairStart + 1]) {
                retStartAddr = startAddr + addrStep;
                if (retStartAddr >= addr[pairStart + 1]) {
                    return addr[pairStart + 2];
                }
                break;
            }
        }
        return retStartAddr;
    }

    /**
     * Counts whole 16-byte blocks over all [start, end) pairs and returns the byte total divided
     * by packSize, the packet count for packSize-byte packets. For example, pairs
     * {0, 0x100, 0x200, 0x280} with packSize = 32 give 24 blocks, 384 bytes and 12 packets.
     * packSize must not be 0.
     */
    public static int getPackNum(int[] writeAddrs, int packSize, int type) {
        int packNum = 0;
        // Type 6 returns a fixed count of 246 without reading the addresses or packSize.
        if (type == 6) {
            return 246;
        }
        if (writeAddrs == null || writeAddrs.length == 0) {
            return 0;
        }
        int num = writeAddrs.length / 2;
        for (int j = 0; j < num; j++) {
            if (type == 5) {
                // For type 5, a pair that starts at the 0xffffff marker is skipped; for all other
                // types the 0xffff marker is skipped instead.
                if (writeAddrs[j*2] == 16777215) {
                    continue;
                }
                // Pairs with end below start are skipped rather than subtracting from the total.
                if (writeAddrs[j * 2 + 1] < writeAddrs[j*2]) {
                    continue;
                }
                // Integer division drops a partial block; a 0x18-byte range counts as one block.
                packNum += (writeAddrs[j * 2 + 1] - writeAddrs[j*2]) / 16;
            } else {
                if (writeAddrs[j*2] == 65535) {
                    continue;
                }
                if (writeAddrs[j * 2 + 1] < writeAddrs[j*2]) {
                    continue;
                }
                packNum += (writeAddrs[j * 2 + 1] - writeAddrs[j*2]) / 16;
            }
        }
        // Multiplying before dividing keeps whole bytes, but a remainder of fewer than packSize
        // bytes is dropped; for example, 3 blocks with packSize 32 give 48 / 32 = 1.
        return packNum*16/packSize;
    }

    /**
     * Replaces each null or empty field with "ff" and leaves fields that already hold a value
     * unchanged. The argument is cast to DataByteBean, so any other type throws
     * ClassCastException.
     */
    public static void isDefDataFF(Object object) {
        DataByteBean bean=(DataByteBean) object;
        if (TextUtils.isEmpty(bean.getByte00())) {
            bean.setByte00("ff");
        }
        if (TextUtils.isEmpty(bean.getByte01())) {
            bean.setByte01("ff");
        }
        if (TextUtils.isEmpty(bean.getByte02())) {
            bean.setByte02("ff");
        }
        if (TextUtils.isEmpty(bean.getByte03())) {
            bean.setByte03("ff");
        }
        if (TextUtils.isEmpty(bean.getByte04())) {
            bean.setByte04("ff");
        }
        if (TextUtils.isEmpty(bean.getByte05())) {
            bean.setByte05("ff");
        }
        if (TextUtils.isEmpty(bean.getByte06())) {
            bean.setByte06("ff");
        }
        if (TextUtils.isEmpty(bean.getByte07())) {
            bean.setByte07("ff");
        }
        if (TextUtils.isEmpty(bean.getByte08())) {
            bean.setByte08("ff");
        }
        if (TextUtils.isEmpty(bean.getByte09())) {
            bean.setByte09("ff");
        }
        if (TextUtils.isEmpty(bean.getByte10())) {
            bean.setByte10("ff");
        }
        if (TextUtils.isEmpty(bean.getByte11())) {
            bean.setByte11("ff");
        }
        if (TextUtils.isEmpty(bean.getByte12())) {
            bean.setByte12("ff");
        }
        if (TextUtils.isEmpty(bean.getByte13())) {
            bean.setByte13("ff");
        }
        if (TextUtils.isEmpty(bean.getByte14())) {
            bean.setByte14("ff");
        }
        if (TextUtils.isEmpty(bean.getByte15())) {
            bean.setByte15("ff");
        }
    }

    public static byte[] readData(int addr) {
        switch (Json.radioAgreement.getType()) {
            case 0:
            case 3:
                // A 4-byte read request: 0x52, then the address high and low bytes, then 0x08.
                byte[] data = new byte[4];
                data[0] = 0x52;
                data[3] = 0x08;
                // The four hex digits are split into two bytes; for example, "1230" gives 0x12 and
                // then 0x30.
                String dataAddress = MathUtil.decimal2Hex(addr, 4);
                int address1 = Integer.parseInt(dataAddress.substring(0, 2), 16);
                int address2 = Integer.parseInt(dataAddress.substring(2), 16);
                data[1] = (byte) address1;
                data[2] = (byte) address2;
                return data;
            case 1:
                // A 5-byte request: 0x06, 0x53, the address high and low bytes, then 0x40.
                byte[] dataBuf = new byte[5];
                dataBuf[0] = 0x06;
                dataBuf[1] = 0x53;
                dataBuf[4] = 0x40;
                dataAddress = MathUtil.decimal2Hex(addr, 4);
                address1 = Integer.parseInt(dataAddress.substring(0, 2), 16);
                address2 = Integer.parseInt(dataAddress.substring(2), 16);
                dataBuf[2] = (byte) address1;
                dataBuf[3] = (byte) address2;
                return dataBuf;
        }
        // Any other agreement type returns null, so callers must check before sending.
        return null;
    }

    /**
     * 根据握手码的第二个字节选择报文格式，组装要发送的数据；
     * 协议带校验时，在前面加上校验头和长度，末尾追加两字节校验值
     */
    public static byte[] sendAgreementData(int type, int addr) {
        // For type 0, the calling thread blocks for one second before the frame is built; an
        // interruption is printed and the build continues.
        if (type == 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        byte[] data = null;
        String editString = "";
        // Byte 1 of the hand code picks the frame format and bytes from index 2 onward form the
        // template. A code of length 0 or 1 falls through to the single-zero result.
        if (Json.radioAgreement.getHandCode(type).length > 1) {
            switch (Json.radioAgreement.getHandCode(type)[1]) {
                case 0:
                    // Format 0 sends the template unchanged and ignores addr.
                    int count = Json.radioAgreement.getHandCode(type).length - 2;
                    data = new byte[count];
                    for (int i = 0; i < count; i++) {
                        data[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                    }
                    return data;
                case 1:
                    // count is the full hand-code length, so deData holds count - 2 template bytes
                    // and the address goes into its third- and second-to-last bytes. For example,
                    // an 8-byte code gives a 6-byte template with the address at indices 3 and 4.
                    count = Json.radioAgreement.getHandCode(type).length;
                    byte[] deData = new byte[count-2];
                    //发送的数据中去掉前两个字节
                    for (int i = 0; i < count-2; i++) {
                        deData[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                    }
                    editString = MathUtil.decimal2Hex(addr, 4);
                    int deAddress1 = Integer.parseInt(editString.substring(0, 2), 16);
                    int deAddress2 = Integer.parseInt(editString.substring(2), 16);
                    deData[count - 5] = (byte) deAddress1;
                    deData[count - 4] = (byte) deAddress2;
                    //是否带校验
                    if (Json.radioAgreement.getCrc() != 0) {
                        byte[] crc = RadioDataCheck.radioCrcValidation(deData);
                        // The checked frame is the check byte from getCrc, a length byte equal to
                        // count (the template plus two), the template, and the two check bytes
                        // computed over the template only.
                        data = new byte[count + 2];
                        data[0] = (byte) Json.radioAgreement.getCrc();
                        data[1] = (byte) count;
                        for (int i = 0; i < count-2; i++) {
                            data[i + 2] = deData[i];
                        }
                        data[count] = crc[0];
                        data[count + 1] = crc[1];
                        return data;
                    } else {
                        return deData;
                    }
                case 2:
                    int dataCount = Json.radioAgreement.getHandCode(type).length - 2;
                    // The buffer holds the template followed by writePackDataNum payload bytes;
                    // both start zeroed, so any unfilled payload bytes stay 0.
                    byte[] dataBuf = new byte[dataCount + Json.radioAgreement.getWritePackDataNum()];
                    //发送的数据中去掉前两个字节
                    for (int i = 0; i < dataCount; i++) {
                        dataBuf[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                    }
                    String addrString = MathUtil.decimal2Hex(addr, 4);
                    int address1 = Integer.parseInt(addrString.substring(0, 2), 16);
                    int address2 = Integer.parseInt(addrString.substring(2), 16);
                    // dataCount + 2 - 5 equals dataCount - 3, so the address takes the same third-
                    // and second-to-last template bytes as in format 1.
                    dataBuf[dataCount + 2 - 5] = (byte) address1;
                    dataBuf[dataCount + 2 - 4] = (byte) address2;
                    // With an 8-byte pack the first 8 bytes of the block at addr are used, as in
                    // writeData. Otherwise writePackDataNum / 16 consecutive blocks are joined;
                    // e.g. 64 joins addr, addr + 16, addr + 32 and addr + 48.
                    if (Json.radioAgreement.getWritePackDataNum() == 8) {
                        editString = Json.allDataMap.get(addr).toString().substring(0, 16);
                    } else {
                        int num = Json.radioAgreement.getWritePackDataNum() / 16;
                        for (int i = 0; i < num; i++) {
                            editString += Json.allDataMap.get(addr + i * 16).toString();
                        }
                    }
                    // An empty block text returns {0} instead of a frame.
                    if (TextUtils.isEmpty(editString)) {
                        return new byte[]{0};
                    }
                    if (Json.radioAgreement.getEncry()) {
                        // Encryption runs on the hex text, with its byte count given as half the
                        // digit count.
                        editString = Encryption.SetDataToEncry(editString, editString.length() / 2);
                    }
                    int count2 = dataCount;
                    // Each even index starts a hex pair that becomes one byte after the template;
                    // for example, "ff00" adds 0xff and then 0x00.
                    for (int i = 0; i < editString.length(); i++) {
                        if (i % 2 == 0) {
                            dataBuf[count2] = (byte) Integer.parseInt(editString.substring(i, i + 2), 16);
                            count2++;
                        }
                    }
                    if (Json.radioAgreement.getCrc() != 0) {
                        // The check covers the template and the whole payload, and the length byte
                        // counts them plus two.
                        byte[] crc_2 = RadioDataCheck.radioCrcValidation(dataBuf);
                        data = new byte[4 + dataCount + Json.radioAgreement.getWritePackDataNum()];
                        data[0] = (byte) Json.radioAgreement.getCrc();
                        data[1] = (byte) (dataCount + Json.radioAgreement.getWritePackDataNum() + 2);
                        for (int i = 0; i < dataCount + Json.radioAgreement.getWritePackDataNum(); i++) {
                            data[i + 2] = dataBuf[i];
                        }
                        data[dataCount + Json.radioAgreement.getWritePackDataNum() + 2] = crc_2[0];
                        data[dataCount + Json.radioAgreement.getWritePackDataNum() + 3] = crc_2[1];
                        return data;
                    } else {
                        return dataBuf;
                    }
                case 3:
                    dataCount = Json.radioAgreement.getHandCode(type).length - 2;
                    // A 3-byte template gets a 23-byte array, exactly the template, one selector
                    // byte and 19 random bytes. Any other length gets one extra trailing zero
                    // byte, which is included in the check but not copied into the framed form.
                    if (dataCount == 3) {
                        data = new byte[dataCount + 18 + 2];
                    } else {
                        data = new byte[dataCount + 19 + 2];
                    }
                    for (int i = 0; i < dataCount; i++) {
                        data[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                    }
                    byte rdata = (byte) (random.nextInt(2) + 1);
                    // rdata is 1 or 2 and the low nibble is 0 to 4, so rnd lies in 0x10 to 0x14 or
                    // 0x20 to 0x24 and is sent as the byte after the template.
                    byte rnd = (byte) ((rdata << 4) | (byte) random.nextInt(5));
                    data[dataCount] = rnd;
                    // The selector is turned into an index: 0x2n becomes 2n + 1 and 0x1n becomes
                    // 2n. For example, 0x23 gives 7 and 0x12 gives 4, so the index is between 0
                    // and 9.
                    if ((rnd & 0x20) == 0x20) {
                        rnd -= 0x20;
                        rnd *= 2;
                        rnd += 1;
                    } else {
                        rnd -= 0x10;
                        rnd *= 2;
                    }
                    // Each random byte is between 0 and 19, so the key chosen below also lies in
                    // that range.
                    for (int i = 0; i < 19; i++)
                        data[i + dataCount + 1] = (byte) random.nextInt(20);
                    // 随机字节之后按计算出的位置取加密密钥
                    Encryption.encry = data[rnd + 1 + dataCount];
                    if (Json.radioAgreement.getCrc() != 0) {
                        // The check covers the whole data array. The frame copies only template +
                        // 20 bytes, and its length byte is that count plus two.
                        byte[] crc = RadioDataCheck.radioCrcValidation(data);
                        byte[] frame = new byte[dataCount + 20 + 4];
                        frame[0] = (byte) Json.radioAgreement.getCrc();
                        frame[1] = (byte) (dataCount + 20 + 2);
                        for (int i = 0; i < dataCount + 20; i++) {
                            frame[i + 2] = data[i];
                        }
                        frame[dataCount + 20 + 2] = crc[0];
                        frame[dataCount + 20 + 3] = crc[1];
                        return frame;
                    } else {
                        return data;
                    }
                case 4:
                    dataCount = Json.radioAgreement.getHandCode(type).length - 2;
                    data = new byte[dataCount + Json.radioAgreement.getWritePackDataNum()];
                    for (int i = 0; i < dataCount; i++) {
                        data[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                    }
                    addrString = MathUtil.decimal2Hex(addr, 4);
                    int addr1 = Integer.parseInt(addrString.substring(0, 2), 16);
                    int addr2 = Integer.parseInt(addrString.substring(2), 16);
                    // Unlike formats 1 and 2, the address always goes into template bytes 1 and 2,
                    // counted from the start.
                    data[1] = (byte) addr1;
                    data[2] = (byte) addr2;
                    int k = Json.radioAgreement.getWritePackDataNum() / 16;
                    for (int i = 0; i < k; i++) {
                        // k consecutive 16-byte blocks from addr form the payload; a missing block
                        // makes get return null.
                        editString += Json.allDataMap.get(i * 16 + addr).toString();
                    }
                    if (TextUtils.isEmpty(editString)) {
                        return new byte[]{0};
                    }
                    if (Json.radioAgreement.getEncry()) {
                        editString = Encryption.SetDataToEncry(editString, editString.length() / 2);
                    }
                    int count3 = dataCount;
                    for (int i = 0; i < editString.length(); i++) {
                        if (i % 2 == 0) {
                            data[count3] = (byte) Integer.parseInt(editString.substring(i, i + 2), 16);
                            count3++;
                        }
                    }
                    // 此格式始终带校验
                    byte[] crc_4 = RadioDataCheck.radioCrcValidation(data);
                    dataBuf = new byte[4 + dataCount + Json.radioAgreement.getWritePackDataNum()];
                    // This format is framed whatever getCrc returns, so a check byte of 0 is still
                    // written as the header.
                    dataBuf[0] = (byte) Json.radioAgreement.getCrc();
                    dataBuf[1] = (byte) (dataCount + Json.radioAgreement.getWritePackDataNum() + 2);
                    for (int i = 0; i < dataCount + Json.radioAgreement.getWritePackDataNum(); i++) {
                        dataBuf[i + 2] = data[i];
                    }
                    dataBuf[dataCount + Json.radioAgreement.getWritePackDataNum() + 2] = crc_4[0];
                    dataBuf[dataCount + Json.radioAgreement.getWritePackDataNum() + 3] = crc_4[1];
                    return dataBuf;
                case 5:
                    // The template is split into two halves of count3 bytes. The first half is
                    // used for addresses below 0xffff, and the second half for higher addresses
                    // after subtracting 65535; for example, 0x10010 becomes 17, written as 0x00
                    // and 0x11.
                    count3 = (Json.radioAgreement.getHandCode(type).length - 2) / 2;
                    dataBuf = new byte[count3];
                    if (addr < 65535) {
                        for (int i = 0; i < count3; i++) {
                            dataBuf[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                        }
                        editString = MathUtil.decimal2Hex(addr, 4);
                    } else {
                        for (int i = 0; i < count3; i++) {
                            dataBuf[i] = Json.radioAgreement.getHandCode(type)[i + count3 + 2];
                        }
                        editString = MathUtil.decimal2Hex(addr - 65535, 4);
                    }
                    int address3 = Integer.parseInt(editString.substring(0, 2), 16);
                    int address4 = Integer.parseInt(editString.substring(2), 16);
                    // The address overwrites bytes 1 and 2 of the chosen half.
                    dataBuf[1] = (byte) address3;
                    dataBuf[2] = (byte) address4;
                    if (Json.radioAgreement.getCrc() != 0) {
                        byte[] crc2 = RadioDataCheck.radioCrcValidation(dataBuf);
                        data = new byte[4 + count3];
                        data[0] = (byte) Json.radioAgreement.getCrc();
                        data[1] = (byte) (count3 + 2);
                        for (int i = 0; i < count3; i++) {
                            data[i + 2] = dataBuf[i];
                        }
                        data[count3 + 2] = crc2[0];
                        data[count3 + 3] = crc2[1];
                        return data;
                    } else {
                        return dataBuf;
                    }
                case 6:
                    count3 = (Json.radioAgreement.getHandCode(type).length - 2) / 2;
                    // Only the address frame has half-template handling plus a payload here; the
                    // buffer starts zeroed.
                    dataBuf = new byte[count3 + Json.radioAgreement.getWritePackDataNum()];
                    if (addr < 65535) {
                        for (int i = 0; i < count3; i++) {
                            dataBuf[i] = Json.radioAgreement.getHandCode(type)[i + 2];
                        }
                        addrString = MathUtil.decimal2Hex(addr, 4);
                    } else {
                        for (int i = 0; i < count3; i++) {
                            dataBuf[i] = Json.radioAgreement.getHandCode(type)[i + count3 + 2];
                        }
                        addrString = MathUtil.decimal2Hex(addr - 65535, 4);
                    }
                    int address5 = Integer.parseInt(addrString.substring(0, 2), 16);
                    int address6 = Integer.parseInt(addrString.substring(2), 16);
                    dataBuf[1] = (byte) address5;
                    dataBuf[2] = (byte) address6;
                    int num = Json.radioAgreement.getWritePackDataNum() / 16;
                    for (int i = 0; i < num; i++) {
                        // Blocks missing from allDataMap are skipped, so the payload can be
                        // shorter than writePackDataNum, with the gap left as zero bytes before
                        // the check is computed.
                        if (Json.allDataMap.get(addr + i * 16) != null) {
                            editString += Json.allDataMap.get(addr + i * 16).toString();
                        }
                    }
                    if (TextUtils.isEmpty(editString)) {
                        return new byte[]{0};
                    }
                    if (Json.radioAgreement.getEncry()) {
                        editString = Encryption.SetDataToEncry(editString, editString.length() / 2);
                    }
                    int count4 = count3;
                    // This loop steps two digits at a time; it does the same as the even-index
                    // test used in the other formats.
                    for (int i = 0; i < editString.length(); i += 2) {
                        dataBuf[count4] = (byte) Integer.parseInt(editString.substring(i, i + 2), 16);
                        count4++;
                    }
                    if (Json.radioAgreement.getCrc() != 0) {
                        byte[] crc_3 = RadioDataCheck.radioCrcValidation(dataBuf);
                        data = new byte[4 + count3 + Json.radioAgreement.getWritePackDataNum()];
                        data[0] = (byte) Json.radioAgreement.getCrc();
                        data[1] = (byte) (count3 + Json.radioAgreement.getWritePackDataNum() + 2);
                        for (int i = 0; i < count3 + Json.radioAgreement.getWritePackDataNum(); i++) {
                            data[i + 2] = dataBuf[i];
                        }
                        data[count3 + Json.radioAgreement.getWritePackDataNum() + 2] = crc_3[0];
                        data[count3 + Json.radioAgreement.getWritePackDataNum() + 3] = crc_3[1];
                        return data;
                    } else {
                        return dataBuf;
                    }
                default:
                    // Unknown format codes return the single-zero result, the same as a hand code
                    // with no format byte.
                    return new byte[]{0};
            }
        }
        return new byte[]{0};
    }

    /**
     * reply is the radio's answer as hex text, start is the header length in hex digits and size
     * is the payload length. Each 32 digits become one 16-byte block, keyed addr, addr + 16 and so on;
     * e.g. size 64 gives two blocks.
     */
    public static HashMap<Integer, DataByteBean> setReadData(int addr, String reply, int start, int size, boolean decrypt) {
        HashMap<Integer, DataByteBean> data = new HashMap<>();
        // When the reply starts with "06", those two digits are skipped before the start offset is
        // applied; for example, start 8 and size 64 read digits 10 to 73.
        if (reply.startsWith("06")) {
            String addrData = reply.substring(2 + start, 2 + start + size);
            // Digits left over after the last whole 32-digit block are ignored.
            int addrDataNum = size / 32;
            String[] addrStr = new String[addrDataNum];
            if (decrypt) {
                // Decryption runs on the whole payload before it is split, with its byte count
                // given as half the digit count.
                addrData = Encryption.SetDataToEncry(addrData, addrData.length() / 2);
            }
            for (int i = 0; i < addrStr.length; i++) {
                addrStr[i] = addrData.substring(i * 32, 32 + i * 32);
            }
            for (String block : addrStr) {
                DataByteBean bean = new DataByteBean();
                // Digits 2k and 2k + 1 of the block become byte k, so the first pair is byte00 and
                // the last pair is byte15.
                bean.setByte00(block.substring(0, 2));
                bean.setByte01(block.substring(2, 4));
                bean.setByte02(block.substring(4, 6));
                bean.setByte03(block.substring(6, 8));
                bean.setByte04(block.substring(8, 10));
                bean.setByte05(block.substring(10, 12));
                bean.setByte06(block.substring(12, 14));
                bean.setByte07(block.substring(14, 16));
                bean.setByte08(block.substring(16, 18));
                bean.setByte09(block.substring(18, 20));
                bean.setByte10(block.substring(20, 22));
                bean.setByte11(block.substring(22, 24));
                bean.setByte12(block.substring(24, 26));
                bean.setByte13(block.substring(26, 28));
                bean.setByte14(block.substring(28, 30));
                bean.setByte15(block.substring(30, 32));
                // The first block is keyed addr and each later block 16 higher; addr is the
                // parameter copy, so the caller's value does not change.
                data.put(addr, bean);
                addr += 16;
            }
        } else {
            // Any other reply has no prefix to skip and is read from start directly.
            String addrData = reply.substring(start, start + size);
            int addrDataNum = size / 32;
            String[] addrStr = new String[addrDataNum];
            if (decrypt) {
                addrData = Encryption.SetDataToEncry(addrData, addrData.length() / 2);
            }
            for (int i = 0; i < addrStr.length; i++) {
                addrStr[i] = addrData.substring(i * 32, 32 + i * 32);
            }
            for (String block : addrStr) {
                DataByteBean bean = new DataByteBean();
                bean.setByte00(block.substring(0, 2));
                bean.setByte01(block.substring(2, 4));
                bean.setByte02(block.substring(4, 6));
                bean.setByte03(block.substring(6, 8));
                bean.setByte04(block.substring(8, 10));
                bean.setByte05(block.substring(10, 12));
                bean.setByte06(block.substring(12, 14));
                bean.setByte07(block.substring(14, 16));
                bean.setByte08(block.substring(16, 18));
                bean.setByte09(block.substring(18, 20));
                bean.setByte10(block.substring(20, 22));
                bean.setByte11(block.substring(22, 24));
                bean.setByte12(block.substring(24, 26));
                bean.setByte13(block.substring(26, 28));
                bean.setByte14(block.substring(28, 30));
                bean.setByte15(block.substring(30, 32));
                data.put(addr, bean);
                addr += 16;
            }
        }
        return data;
    }

    public static byte[] writeData(int currentAddr, HashMap<Integer, DataByteBean> allData) {
        switch (Json.radioAgreement.getType()) {
            case 0:
            case 3:
                // A 12-byte write request: 0x57, the address high and low bytes, 0x08, then eight
                // data bytes.
                byte[] data = new byte[12];
                data[0] = 0x57;
                data[3] = 0x08;
                String addrData = MathUtil.decimal2Hex(currentAddr, 4);
                int addr1 = Integer.parseInt(addrData.substring(0, 2), 16);
                int addr2 = Integer.parseInt(addrData.substring(2), 16);
                data[1] = (byte) addr1;
                data[2] = (byte) addr2;
                addrData = allData.get(currentAddr).toString();
                if (TextUtils.isEmpty(addrData)) {
                    return new byte[]{0};
                } else {
                    int count = 4;
                    // Only the first 16 hex digits of the block text are used, giving eight bytes
                    // at indices 4 to 11; the block's last eight bytes are not sent.
                    for (int i = 0; i < 16; i++) {
                        if (i % 2 == 0) {
                            data[count] = (byte) Integer.parseInt(addrData.substring(i, i + 2), 16);
                            count++;
                        }
                    }
                }
                return data;
            case 1:
                // A 20-byte write request: 0x58, the address high and low bytes, 0x10, then all 16
                // bytes of the block taken from its 32 hex digits.
                byte[] dataBuf = new byte[20];
                dataBuf[0] = 0x58;
                dataBuf[3] = 0x10;
                addrData = MathUtil.decimal2Hex(currentAddr, 4);
                addr1 = Integer.parseInt(addrData.substring(0, 2), 16);
                addr2 = Integer.parseInt(addrData.substring(2), 16);
                dataBuf[1] = (byte) addr1;
                dataBuf[2] = (byte) addr2;
                addrData = allData.get(currentAddr).toString();
                if (TextUtils.isEmpty(addrData)) {
                    return new byte[]{0};
                } else {
                    for (int i = 0, count = 4; i < addrData.length(); i++) {
                        if (i % 2 == 0) {
                            dataBuf[count] = (byte) Integer.parseInt(addrData.substring(i, i + 2), 16);
                            count++;
                        }
                    }
                }
                return dataBuf;
        }
        // Agreement types other than 0, 1 and 3 return null, as in readData.
        return null;
    }
}
