/*
 * Derives a 32-byte key from a 32-byte source block with fixed integer arithmetic, and provides
 * helpers that build source blocks and log self-tests. generateSourceData yields a fixed 4-byte
 * header followed by 28 random bytes. generateKey copies that header into the key and computes the
 * other 28 bytes from the source and from key bytes it has already computed. generateKey keeps no
 * state, so equal inputs give equal keys. testEncryption checks one fixed input against the table
 * in getExpectedValue, and testEncryptionRandom runs 100 random blocks.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Random;

public class UsbEncryption {
    private static final int U8_MAX = 255;
    // 生成密钥
    public static byte[] generateKey(byte[] sourceData) {
        // Any length other than 32 is rejected before work starts, because the formulas read fixed
        // indices up to 31.
        if (sourceData == null || sourceData.length != 32) {
            throw new IllegalArgumentException("源数据必须是32字节");
        }

        byte[] key = new byte[32];
        // Slots 0 and 1 first hold two running sums over the source; slots 1 to 4 are then
        // overwritten with derived values used by the key formulas.
        int[] variables = new int[5];

        // 第一阶段：数据预处理
        variables[0] = 0;  // 累加和
        variables[1] = 0;  // 特殊累加和
        
        // 第一次遍历：计算基础累加和
        for (int i = 0; i < 32; i++) {
            // Bytes are read through & 0xFF so values above 127 count as 128 to 255, not
            // negatives. Once the sum passes 97 the index is subtracted: 0xA0 at i = 0 gives 160,
            // then adding 0xB1 at i = 1 gives 337 - 1 = 336. Each subtraction is at most 31 and
            // only happens above 97, so this sum never goes negative.
            variables[0] += (sourceData[i] & 0xFF);
            if (variables[0] > 97) {
                variables[0] = variables[0] - i;
            }
        }

        // 第二次遍历：处理特殊条件
        for (int i = 0; i < 32; i++) {
            // A byte of 88 adds its own value, and a byte equal to the code of 'À' adds its index
            // rather than its value. A byte of 30 subtracts another source byte only while the sum
            // exceeds 100, and otherwise adds nothing. Every other byte adds its value.
            if ((sourceData[i] & 0xFF) == 88) {
                variables[1] += (sourceData[i] & 0xFF);
            } else if ((sourceData[i] & 0xFF) == 'À') {
                variables[1] += i;
            } else if ((sourceData[i] & 0xFF) == 30) {
                if (variables[1] > 100) {
                    // (i + 5) % 30 stays in 0 to 29 and wraps for late indices, e.g. i = 27 reads
                    // sourceData[2]. This subtraction can push the second sum below zero.
                    variables[1] = variables[1] - (sourceData[(i+5)%30] & 0xFF);
                }
            }else {
                variables[1] += (sourceData[i] & 0xFF);
            }   
        }

        // 生成基础变量
        variables[1] = variables[0] % 47 + (variables[0]/1000) + variables[1];
        // Each derived value is divided and masked to a byte, which bounds it regardless of the
        // sums' sign: variables[2] ≤ (76 + 255) / 3 = 110, variables[3] ≤ (83 + 255) / 5 = 67,
        // variables[4] ≤ (255 + 255) / 13 = 39, and NewVariables_1 ≤ (255 + 222) / 17 = 28, so
        // NewVariables_1 % 240 + 19 always equals NewVariables_1 + 19.
        variables[2] = (((sourceData[9] & 0xFF) % 77 + (variables[0] & 0xFF)) / 3) & 0xFF;
        variables[3] = (((sourceData[25] & 0xFF) % 84 + ((variables[0] >> 8) & 0xFF)) / 5) & 0xFF;
        variables[4] = (((variables[1] & 0xFF) + (sourceData[6] & 0xFF | sourceData[14] & 0xFF)) / 13) & 0xFF;
        int NewVariables_1 = ((((variables[1] >> 8) & 0xFF) + (sourceData[25] & 0xDE)) / 17) & 0xFF;
        // 第四阶段：关键字节生成
        // 前4字节直接从源数据复制
        key[0] = sourceData[0];
        // Key bytes 0 to 3 equal the source header, so blocks from generateSourceData always give
        // A0 B1 C2 D3 there.
        key[1] = sourceData[1];
        key[2] = sourceData[2];
        // Each later key byte is an int sum cast to byte, keeping its low 8 bits. Their order
        // matters because formulas read earlier key bytes: key[5] reads key[4], key[24] reads
        // key[8], key[12] and key[14], and key[30] reads key[5], key[21] and key[29].
        key[3] = sourceData[3];

        // 关键字节1
        key[4] = (byte) (variables[2] + (sourceData[6] & 0xFF | (sourceData[3] & 0xFF) + (sourceData[8] & 0xFF) | 'A') % (sourceData[21] & 0xFF | 28)
                + (sourceData[30] & 0xFF) % 7 + (sourceData[3] & 0xFF | 8));

        // 关键字节2
        key[5] = (byte) ((key[4] & 0xFF | 0x77) / 11 + variables[4] * variables[2] + (sourceData[18] & 0xFF) % (sourceData[25] & 0xFF | 17) / 3
                + (sourceData[17] & 0xFF) % 89 / 6);

        // 关键字节3
        key[6] = (byte) ((key[4] & 0xFF | 0x34) / 5 + variables[3] + ((key[2] & 0xFF) + 0x7E | sourceData[2] & 0xFF) / 6
                + (sourceData[17] & 0xFF) % 159 + (sourceData[13] & 0xFF) / (NewVariables_1 % 240 + 19));

        // 关键字节4
        key[7] = (byte) ((key[5] & 0xFF | 0x69) / 13 + NewVariables_1 + (sourceData[9] & 0xFF & (sourceData[30] & 0xFF))
                + (sourceData[17] & 0xFF) % 47);

        // 关键字节5
        key[8] = (byte) ((variables[3] *variables[3]/7 + (key[6] & 0xFF | 0x77)/4 +(sourceData[4] & 0xFF | (sourceData[31] &0xFF))/5 )  + (sourceData[17] & 0xFF) % 78);

        // 关键字节6
        key[9] = (byte) ((key[4] & 0xFF | 0x77) / 9 + variables[4] + (sourceData[12] & 0xFF) / (NewVariables_1 % 240 + 19) + (NewVariables_1 | 0x22)
                + (sourceData[17] & 0xFF) % 99);

        // 关键字节7
        key[10] = (byte) (variables[3] * NewVariables_1 + (key[4] & 0xFF | 0x85) / 3 + ((sourceData[15] & 0xFF) + 5) * (sourceData[18] & 0xFF) / 4
                + (sourceData[17] & 0xFF) % 46);

        // 关键字节8
        key[11] = (byte) (((((key[4] & 0xFF | 0x77)/4) + NewVariables_1) + (sourceData[11]&0xFF&key[8]&0xFF)%(sourceData[14] &0xFF|34))
           + (sourceData[17] &0xFF)%47 );

        // 关键字节9
        key[12] = (byte) ((sourceData[31] & 0xFF) * variables[4] / 75 + (key[6] & 0xFF | 0x77) + (sourceData[12] & 0xFF)
                + (sourceData[17] & 0xFF) % 147);


        // 关键字节10
        key[13] = (byte) (((sourceData[6] & 0xFF) + (sourceData[13] & 0xFF) | 0x41) % (sourceData[21] & 0xFF | 0x30) + variables[4]
                + (sourceData[30] & 0xFF) % 7 + (sourceData[3] & 0xFF | 8));

        // 关键字节11
        key[14] = (byte) (NewVariables_1 * variables[4] / 26 + (sourceData[3] & 0xFF | 0x69) / 7 + (sourceData[15] & 0xFF)
                + (sourceData[8] & 0xFF) % (NewVariables_1 | 0x14) + (sourceData[17] & 0xFF) % 214);


        // 关键字节12
        key[15] = (byte) (NewVariables_1 + (key[7] & 0xFF | 0x68) + (sourceData[19] & 0xFF) % (sourceData[14] & 0xFF | 0x41)
                + (sourceData[17] & 0xFF) % 189);

        // 关键字节13
        key[16] = (byte) ((key[4] & 0xFF | 0x77) / 3 + variables[3] * variables[3]
                + ((sourceData[8] & 0xFF) % 99 + (sourceData[14] & 0xFF) + (sourceData[20] & 0xFF)) / 3
                + (sourceData[17] & 0xFF) % 250 / 7);

        // 关键字节14
        key[17] = (byte) ((sourceData[1] & 0xFF | 0x37) / 3 + variables[4]
                + ((sourceData[10] & 0xFF) + 11) * ((sourceData[9] & 0xFF) * (sourceData[22] & 0xFF)) / 19
                + (sourceData[17] & 0xFF) % 69 / 13);

        // 关键字节15
        key[18] = (byte) (((variables[4] *variables[2]/18+(key[4] & 0xFF | 0x77)/19 + ((sourceData[3] & 0xFF | variables[3] |variables[4]))+(sourceData[17]&0xFF)%236
                  +(sourceData[10] & 0xFF)/((sourceData[20]&0xFF)%180+23) )));

        // 关键字节16
        key[19] = (byte) ((key[11] & 0xFF | 0x27) / 14 + variables[2]
                + (NewVariables_1 + (sourceData[22] & 0xFF) + 4) * (sourceData[5] & 0xFF)
                + (sourceData[17] & 0xFF) % 89);

        // 关键字节17
        key[20] = (byte) ((key[4] & 0xFF | 0x77) / 4 + (variables[2] & 0x44) * variables[3] + (sourceData[9] & 0xFF)
                + (sourceData[26] & 0xFF) % (key[6] & 0xFF | 0x24) + (sourceData[17] & 0xFF) % 97);

        // 关键字节18
        key[21] = (byte) ((((key[4]&0xFF|0x77)/49) +variables[2] + (((sourceData[7]&0xFF)%(variables[2]&0xFF|17))&(sourceData[17]&0xFF)%(sourceData[26]&0xFF|49) +54) )
                 + (sourceData[17] &0xFF)%38);

        // 关键字节19
        key[22] = (byte) (((sourceData[14] & 0xFF) % (variables[2] | 0x12) + variables[3]) / 3
                + ((sourceData[6] & 0xFF) + (sourceData[2] & 0xFF) | 0x41) % (sourceData[21] & 0xFF | 0x30)
                + (sourceData[30] & 0xFF) % 7 + (sourceData[3] & 0xFF | 8));

        // 关键字节20
        key[23] = (byte) (variables[2] * NewVariables_1 / 123 + (key[21] & 0xFF | 0x77)
                + variables[3] % (sourceData[26] & 0xFF | 0x23) * (sourceData[5] & 0xFF)
                + (sourceData[17] & 0xFF) % 89);

        // 关键字节21
        key[24] = (byte) ((key[14] & 0xFF | 0x77) / 18 + variables[2] + (key[8] & 0xFF & (sourceData[7] & 0xFF) & (key[12] & 0xFF))
                + (sourceData[17] & 0xFF) % 238 + ((sourceData[17] & 0xFF) + 46) / ((sourceData[7] & 0xFF) % 190 + 32));

        // 关键字节22
        key[25] = (byte) (variables[3] * variables[3] / 91 + (key[4] & 0xFF | 0x77) / 5 + (sourceData[3] & 0xFF) + (sourceData[9] & 0xFF)
                + NewVariables_1 % 16 + (sourceData[17] & 0xFF) % 108);

        // 关键字节23
        key[26] = (byte) ((sourceData[18] & 0xFF) % (NewVariables_1 | 0x63) * ((sourceData[9] & 0xFF) / 2) + variables[3] + (key[22] & 0xFF | 0x42)
                + (sourceData[17] & 0xFF) % 106);

        // 关键字节24
        key[27] = (byte) (variables[2] + variables[3] + 3 + (key[4] & 0xFF | 0x77) / 4 + variables[2] * variables[4] / 41 + (sourceData[11] & 0xFF)
                + (sourceData[17] & 0xFF) % 79);

        // 关键字节25
        key[28] = (byte) ((key[9] & 0xFF | 0x67) / 12 + variables[3] + (sourceData[8] & 0xFF & variables[2] & (sourceData[14] & 0xFF))
                + (sourceData[17] & 0xFF) % 76);

        // 关键字节26
        key[29] = (byte) ((key[4] & 0xFF | 0x97) / 9 + variables[4] + (sourceData[19] & 0xFF & variables[4])
                + (sourceData[17] & 0xFF) % ((key[17] & 0xFF) + 93 | 0x52));

        // 关键字节27
        key[30] = (byte) ((key[21] & 0xFF | 0x77) / 7 + variables[2] + (sourceData[31] & 0xFF) + (key[29] & 0xFF | key[5] & 0xFF)
                + (sourceData[17] & 0xFF) % 98 + ((sourceData[20] & 0xFF) + 12) / ((sourceData[7] & 0xFF) % 80 + 55));

        // Reads key[24], so it must follow that byte. Here and in the formulas above, + binds
        // before &, which binds before |. So key[4] groups as s6 | (s3 + s8) | 'A', and in key[21]
        // the & takes all of y % z + 54. Every divisor or modulus is nonzero, via an OR with a
        // constant, such as sourceData[21] | 0x7B here, or an added offset.
        int NewVariables_2 = ((key[24] & 0xFF) + (sourceData[30] & 0xFF) | 0x87) % (sourceData[21] & 0xFF | 0x7B) + variables[3];

        key[31] = (byte) (NewVariables_2 + (sourceData[31] & 0xFF) % 7 + (sourceData[5] & 0xFF | 9));

        return key;
    }

    // 生成源数据：固定的4字节头加28个随机字节
    public static byte[] generateSourceData() {
        // The block always meets generateKey's length precondition; only bytes 4 to 31 vary
        // between calls.
        byte[] sourceData = new byte[32];
        // 前4个字节使用固定值 0xA0 0xB1 0xC2 0xD3
        sourceData[0] = (byte) 0xA0;
        sourceData[1] = (byte) 0xB1;
        sourceData[2] = (byte) 0xC2;
        sourceData[3] = (byte) 0xD3;
        
        // nextInt(256) yields 0 to 255, and the byte cast wraps 128 to 255 to negatives, which
        // generateKey undoes by reading with & 0xFF.
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 4; i < 32; i++) {
            // 生成0-255范围内的随机数
            sourceData[i] = (byte) (random.nextInt(256) & 0xFF);
        }
        
        return sourceData;
    }

    // 辅助方法：返回期望的密钥值
    private static int getExpectedValue(int index) {
        // The index must be 0 to 31, or the access throws ArrayIndexOutOfBoundsException. The
        // first four entries equal the fixed header, matching the direct copy in generateKey.
        int[] expectedValues = {
            0xA0, 0xB1, 0xC2, 0xD3, 0x35, 0x4C, 0x59, 0x2B,
            0x54, 0x68, 0x6C, 0x3C, 0x89, 0x0D, 0x55, 0xCE,
            0x36, 0x9C, 0x8C, 0xE1, 0xAE, 0x57, 0xF3, 0x8C,
            0x54, 0xF7, 0x74, 0xC1, 0x0E, 0x5B, 0xD4, 0x83
        };
        return expectedValues[index];
    }

    // 用固定测试数据生成密钥并与期望值比较
    public static void testEncryption() {
        // 测试数据
        byte[] sourceData = {
        (byte) 0xA0,(byte) 0xB1,(byte) 0xC2,(byte) 0xD3,(byte) 0xFE,0x06,(byte) 0xFE,0x08,0x09,(byte) 0xFE,0x11,0x12,(byte) 0xFE,0x14,0x15,
        0x16,(byte) 0xFE,0x02,0x03,(byte) 0xFE,0x05,0x06,0x07,(byte) 0xFE,
        0x09,(byte) 0xFE,0x11,(byte) 0xFE,0x13,(byte) 0xFE,0x15,0x17
        };

        // The fixed input starts with the same header, so only key bytes 4 to 31 actually test the
        // formulas.
        byte[] key = generateKey(sourceData);
        String keyResult;
        // 显示生成的密钥
        StringBuilder keyResult2 = new StringBuilder("生成的密钥 (全部):\n");
        for (int i = 0; i < key.length; i++) {
            keyResult2.append(String.format("%02X ", key[i] & 0xFF));
            // A newline after i = 7, 15, 23 and 31 prints the 32 bytes as four rows of eight.
            if ((i + 1) % 8 == 0) keyResult2.append("\n");
        }
        keyResult = keyResult2.toString();
        Log.e("KDH_Radio","keyResult:"+keyResult);
        // 显示期望的密钥值
        String expectedStr;
        StringBuilder expected = new StringBuilder("期望的密钥值:\n");
        for (int i = 0; i < 32; i++) {
            expected.append(String.format("%02X ", getExpectedValue(i)));
            if ((i + 1) % 8 == 0) expected.append("\n");
        }
        expectedStr = expected.toString();
        Log.e("KDH_Radio","expectedStr:"+expectedStr);
        // 比较并显示结果
        String compareResult;
        StringBuilder comparison = new StringBuilder("比较结果 (仅显示不匹配的项):\n");
        // Only mismatching indices are appended; when all 32 match, the comparison text is not
        // logged, only the success line.
        boolean allMatch = true;
        for (int i = 0; i < key.length; i++) {
            int generated = key[i] & 0xFF;
            int expectedVal = getExpectedValue(i);
            if (generated != expectedVal) {
                allMatch = false;
                comparison.append(String.format("key[%d]: 生成=%02X, 期望=%02X\n", 
                    i, generated, expectedVal));
            }
        }
        if (allMatch) {
            Log.e("KDH_Radio","验证结果: 所有值都与期望值匹配!:");
        } else {
            compareResult = comparison.toString();
            Log.e("KDH_Radio","compareResult:"+compareResult);
        }
    }

    // 用随机源数据批量测试密钥生成
    public static void testEncryptionRandom() {
        Random random = new SecureRandom();
        int successCount = 0;
        int totalTests = 100;
        
        Log.e("KDH_Radio", "开始随机测试，共" + totalTests + "组...");
        
        // Each round builds a block the way generateSourceData does and counts a success when
        // generateKey neither throws nor returns a wrong-length array; an exception is logged and
        // the loop goes on.
        for (int testNum = 0; testNum < totalTests; testNum++) {
            // 生成随机测试数据
            byte[] sourceData = new byte[32];
            sourceData[0] = (byte) (0xA0 & 0xFF);
            sourceData[1] = (byte) (0xB1 & 0xFF);
            sourceData[2] = (byte) (0xC2 & 0xFF);
            sourceData[3] = (byte) (0xD3 & 0xFF);
            
            // 填充剩余28个字节为随机数
            // 生成0-255范围内的随机数
            for (int i = 4; i < 32; i++) {
                sourceData[i] = (byte) (random.nextInt(256) & 0xFF);
            }
            
            // 尝试生成密钥
            try {
                byte[] key = generateKey(sourceData);
                if (key != null && key.length == 32) {
                    successCount++;
                }
                
                // 每10组显示一次进度
                if ((testNum + 1) % 10 == 0) {
                    Log.e("KDH_Radio", String.format("已完成 %d/%d 组测试", testNum + 1, totalTests));
                }
                
            } catch (Exception e) {
                Log.e("KDH_Radio", "测试组 " + (testNum + 1) + " 发生异常: " + e.getMessage());
            }
        }
        
        // The rate is computed in floating point, so 97 successes out of 100 print as 97.00%.
        Log.e("KDH_Radio", String.format("\n测试完成！成功生成密钥: %d/%d (%.2f%%)", 
            successCount, totalTests, (successCount * 100.0 / totalTests)));
    }
}
