/*
 * Builds outgoing ask packets and checks incoming replies for a radio read/write handshake that is
 * driven by the read and write agreements held in Json. Hand codes in each agreement come in
 * pairs: entry askNo * 2 is the ask, with its type at [0], its code length at [1] and its code
 * bytes from [2], and entry askNo * 2 + 1 describes the expected reply. wrTxDataGet builds the
 * packet for an ask by type and can wrap it with a CRC marker, a length byte and two CRC bytes
 * from RadioDataCheck. wrRxDataCheck then tests the reply's hex text against the paired entry. The
 * shared Random and Encryption.encry are static state, and each type 2 ask overwrites encry.
 */
package com.nornefen.kdh.uniplugin_kdh.radio;

import android.text.TextUtils;

import com.nornefen.kdh.uniplugin_kdh.model.RadioWRAgreement;
import com.nornefen.kdh.uniplugin_kdh.util.Encryption;
import com.nornefen.kdh.uniplugin_kdh.util.Json;
import com.nornefen.kdh.uniplugin_kdh.util.MathUtil;

import java.util.Random;

public class RadioWRUtil {

    /**
     * 获取读询问时发送的长度
     *
     * @param askno
     * @return
     */
    public static int wrReadAskLenGet(int askno) {
        // 读询问码(不含质询码)长度
        int wrNum = Json.radioReadAgreement.getHandCode(askno * 2).length - 2 + Json.radioAgreement.getReadPackDataNum();// 不考虑后几个，但考虑包数据
        // There are two hex characters per byte. A hand code of 7 entries, which is 5 code bytes
        // after the two header bytes, plus 8 pack data bytes gives (5 + 8) * 2 = 26.
        return wrNum * 2;
    }

    /**
     * Shared across calls. It supplies the marker byte and filler bytes of type 2 challenge
     * packets.
     */
    private static Random random = new Random();

    /**
     * 返回数据长度监测
     *
     * @return
     */
    public static boolean wrRxDataCheck(boolean isRead, String hData, int replyIndex) {
        // The reply entry is the odd index right after ask replyIndex * 2.
        replyIndex = replyIndex * 2 + 1;
        RadioWRAgreement rwAgreement;
        // isRead true selects the read agreement, false the write agreement.
        if (isRead)
            rwAgreement = Json.radioReadAgreement;
        else
            rwAgreement = Json.radioWriteAgreement;

        // Byte [1] of the reply entry is the expected reply length in bytes. Byte [0] is not read
        // here.
        int dataLen = rwAgreement.getHandCode(replyIndex)[1];
        if (dataLen == 0)
            return true;// 0个数据位对任何数据均认可
        else if (rwAgreement.getHandCode(replyIndex).length == 2) {// 只有1个数据长度位，1个数据长度位对正好读到此数量的或更多的均认可
            // dataLen counts bytes, and hData holds two hex characters per byte.
            if (hData.length() >= dataLen * 2)
                return true;
            else
                return false;
        } else {// 有具体数据位
            // A reply entry that lists fewer code bytes than dataLen rejects every reply. In this
            // branch hData must hold at least dataLen * 2 characters, or substring throws.
            if (rwAgreement.getHandCode(replyIndex).length < dataLen + 2)
                return false;
            for (int i = 0; i < dataLen; i++) {
                // The & 0xff turns a negative code byte into 128..255 so it can match the parsed
                // hex pair, and an expected 0 acts as a wildcard. Example: the entry {t, 3, 0x10,
                // 0, 0x20} accepts "10AB20" but rejects "11AB20".
                int expected = rwAgreement.getHandCode(replyIndex)[i + 2] & 0xff;
                if (expected == 0)
                    continue;
                int actual = Integer.valueOf(hData.substring(i * 2, i * 2 + 2), 16);
                if (actual != expected) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 获取要是读询问时发送数据。　
     *
     * @param dataNum 写数据数量(或第几个数据)(仅对读询问读多个数据块时有用)
     * @return
     */
    public static byte[] wrTxDataGet(boolean isRead, int askNo, int dataNum) {// 读询问时为第几个数据
        RadioWRAgreement rwData;
        if (isRead)
            rwData = Json.radioReadAgreement;
        else
            rwData = Json.radioWriteAgreement;

        int dataLen = rwData.getHandCode(askNo * 2)[1];// 写询问组中 读询问质询码(不含质询码)长度
        // A non-positive length, or an entry shorter than its declared length, gives the one-byte
        // {0}, the same value as an unknown type.
        if (dataLen <= 0 || rwData.getHandCode(askNo * 2).length < dataLen + 2) {
            return new byte[]{0};
        }
        // 第一个询问延迟1秒
        if (askNo == 0) {
            // Blocks the calling thread for one second on the first ask only. An interrupt is
            // printed and the build carries on.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        byte[] data = null;
        int type = rwData.getHandCode(askNo * 2)[0];
        switch (type) {// 询问码类型
            // 质询包
            case 2: {// 加密
                // Layout: code bytes at 0..dataLen-1, the marker byte at dataLen, then 19 random
                // bytes of 0..19, with the last byte left 0.
                data = new byte[dataLen + 21];// 质询码固定20个位，其中加密位为N
                // 装入质询码
                for (int i = 0; i < dataLen; i++) {
                    data[i] = rwData.getHandCode(askNo * 2)[i + 2];
                }
                // 20位中的随机加密位
                byte rand1 = (byte) random.nextInt(2), rand2 = (byte) random.nextInt(5);
                rand1 += 1;
                rand1 = (byte) (rand1 << 4);
                // rand1 puts 1 or 2 in the high nibble and rand2 puts 0..4 in the low nibble, so
                // the marker is 0x10..0x14 or 0x20..0x24.
                rand1 = (byte) (rand2 | rand1);
                data[dataLen] = rand1;
                int keyPos = 0;
                // keyPos is 2k for marker 0x1k and 2k + 1 for 0x2k, so 0..9; marker 0x23 gives 7.
                if ((rand1 & 0x20) == 0x20) {// 加密在0x20中
                    keyPos = (rand1 - 0x20) * 2 + 1;
                } else {
                    keyPos = (rand1 - 0x10) * 2;
                }
                // 质询码20个,不含N个
                for (int i = 0; i < 19; i++) {
                    data[i + 1 + dataLen] = (byte) random.nextInt(20);
                }
                // 保存加密字节
                Encryption.encry = data[keyPos + 5];
                // The saved key byte is data[keyPos + 5], counted from the buffer start, so index
                // 5..14.
                if (Json.radioAgreement.getCrc() != 0) {
                    byte[] crc = RadioDataCheck.radioCrcValidation(data);
                    // The frame is dataLen + 24 bytes: the CRC marker, the length byte 22 +
                    // dataLen, the first dataLen + 20 bytes of data, then the two CRC bytes.
                    byte[] frame = new byte[(5 + dataLen) + 1 + 18];
                    frame[0] = (byte) Json.radioAgreement.getCrc();
                    frame[1] = (byte) (2 + dataLen + 20);
                    for (int i = 0; i < dataLen + 20; i++) {
                        frame[i + 2] = data[i];
                    }
                    frame[2 + dataLen + 20] = crc[0];
                    frame[3 + dataLen + 20] = crc[1];
                    data = frame;
                } else {
                    return data;
                }
                return data;
            }
            case 3: {
                data = new byte[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    data[i] = rwData.getHandCode(askNo * 2)[i + 2];
                }
                // The data number goes in as a 16-bit address. 300 = 0x012C puts 0x01 at dataLen -
                // 3 and 0x2C at dataLen - 2, overwriting those code bytes, so dataLen must be at
                // least 3. The last code byte keeps its value.
                String dataNumHex = MathUtil.decimal2Hex(dataNum, 4);
                int addrHigh = Integer.parseInt(dataNumHex.substring(0, 2), 16);
                int addrLow = Integer.parseInt(dataNumHex.substring(2), 16);
                data[dataLen - 3] = (byte) addrHigh;
                data[dataLen - 2] = (byte) addrLow;
                // The CRC wrapper is the marker, then a length byte that counts every byte after
                // itself, then the packet and the two CRC bytes. Case 2 and case 4 keep the same
                // rule.
                if (Json.radioAgreement.getCrc() != 0) {
                    byte[] crc = RadioDataCheck.radioCrcValidation(data);
                    byte[] crcData = new byte[2 + 2 + dataLen];
                    crcData[0] = (byte) Json.radioAgreement.getCrc();
                    crcData[1] = (byte) (2 + dataLen);
                    for (int i = 0; i < dataLen; i++) {
                        crcData[i + 2] = data[i];
                    }
                    crcData[crcData.length - 2] = crc[0];
                    crcData[crcData.length - 1] = crc[1];
                    data = crcData;
                }
                return data;
            }
            case 4: { // 使用第一个询问码取组数据，第2个询问码中修改此组中第几个数据。
                // Code bytes are followed by writePackDataNum payload bytes, built from hex text
                // stored in Json.allDataMap.
                data = new byte[dataLen + Json.radioAgreement.getWritePackDataNum()];
                for (int i = 0; i < dataLen; i++) {
                    data[i] = rwData.getHandCode(askNo * 2)[i + 2];
                }
                String dataNumHex = MathUtil.decimal2Hex(dataNum, 4);
                int addrHigh = Integer.parseInt(dataNumHex.substring(0, 2), 16);
                int addrLow = Integer.parseInt(dataNumHex.substring(2), 16);
                data[dataLen - 3] = (byte) addrHigh;
                data[dataLen - 2] = (byte) addrLow;
                String payload = "";
                // With 8 data bytes, the first 16 hex characters of entry dataNum are sent.
                // Otherwise writePackDataNum / 16 entries at dataNum, dataNum + 16 and so on are
                // joined, so 32 takes the entries dataNum and dataNum + 16.
                if (Json.radioAgreement.getWritePackDataNum() == 8)// 8个数据位
                    payload = Json.allDataMap.get(dataNum).toString().substring(0, 16);
                else {// 未确定（默认16个数据位）
                    int blockCount = Json.radioAgreement.getWritePackDataNum() / 16;
                    for (int i = 0; i < blockCount; i++) {
                        payload = payload + Json.allDataMap.get(i * 16 + dataNum).toString();
                    }
                }
                // An empty payload gives {0}, the same value as the other rejections.
                if (TextUtils.isEmpty(payload))
                    return new byte[]{0};
                // When the agreement enables encryption, the hex text goes to
                // Encryption.SetDataToEncry with its byte count, 16 characters giving 8, before
                // packing.
                if (Json.radioAgreement.getEncry())
                    payload = Encryption.SetDataToEncry(payload,
                            payload.length() / 2);
                int pos = dataLen;// 添加数据位
                // Each hex pair becomes one byte after the code bytes, so payload may hold at most
                // writePackDataNum bytes.
                for (int i = 0; i < payload.length(); i++) {
                    if (i % 2 == 0) {
                        data[pos] = (byte) Integer.parseInt(
                                payload.substring(i, i + 2), 16);
                        pos++;
                    }
                }
                if (Json.radioAgreement.getCrc() != 0) {
                    byte[] crc = RadioDataCheck.radioCrcValidation(data);
                    byte[] crcData = new byte[2 + 2 + data.length];
                    crcData[0] = (byte) Json.radioAgreement.getCrc();
                    crcData[1] = (byte) (2 + data.length);
                    for (int i = 0; i < data.length; i++) {
                        crcData[i + 2] = data[i];
                    }
                    crcData[crcData.length - 2] = crc[0];
                    crcData[crcData.length - 1] = crc[1];
                    data = crcData;
                }
                return data;
            }
            case 1:// 取单个数据
            case 0:// 取一个数据 不设个数
            case 9:
                // Types 0, 1 and 9 send the code bytes unchanged, with no address and no CRC
                // wrapper even when a CRC is configured.
                data = new byte[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    data[i] = rwData.getHandCode(askNo * 2)[i + 2];
                }
                return data;
            default:
                return new byte[]{0};
        }
    }

    /**
     * Returns byte [0] of ask entry askNo * 2, the same type value that picks the branch in
     * wrTxDataGet.
     */
    public static int wrTypeGet(boolean isRead, int askNo) {
        if (isRead)
            return Json.radioReadAgreement.getHandCode(askNo * 2)[0];
        else
            return Json.radioWriteAgreement.getHandCode(askNo * 2)[0];
    }
}
