/*
 * Holds the radio configuration as shared static state and fills it from a JSON configuration
 * string. parseConfigDataJson and parseConfigDataJsonNew parse the root object and replace
 * radioData and radioAgreement. They then refill the channel, freq and optional lists in place and
 * derive allMute, addrFinal, pageNum and a rebuilt allDataMap from the parsed data, resetting
 * curZone and curChannel to 0. parseJson and parseJsonArray wrap fastjson so that failures are
 * logged and give null or an empty list instead of an exception. generateUniqueId and the
 * time-string helpers do not touch the configuration fields.
 */
package com.nornefen.kdh.uniplugin_kdh.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;
import com.nornefen.kdh.uniplugin_kdh.data.Mute;
import com.nornefen.kdh.uniplugin_kdh.model.RadioAgreement;
import com.nornefen.kdh.uniplugin_kdh.model.RadioData;
import com.nornefen.kdh.uniplugin_kdh.model.RadioOptional;
import com.nornefen.kdh.uniplugin_kdh.model.RadioWRAgreement;
import com.nornefen.kdh.uniplugin_kdh.radio.RadioDataUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static, so all callers share one copy of the configuration; only
 * generateUniqueId is synchronized.
 */
public class Json {


    //总的 原始data数据
    public static RadioData radioData = new RadioData();
    //总的 原始配置数据
    public static RadioAgreement radioAgreement = new RadioAgreement();
    //addr和数据type解析
    public static ArrayList<RadioOptional> radioChannel = new ArrayList<>();
    //addr和数据type解析
    public static ArrayList<RadioOptional> radioFreqs = new ArrayList<>();
    //addr和数据type解析
    public static ArrayList<RadioOptional> radioOptionals = new ArrayList<>();
    //addr和数据对应
    public static HashMap<Integer, DataByteBean> allDataMap = new HashMap<>();
    //所有的亚音分类
    public static ArrayList<String> allMute = new ArrayList<>();
    /**
     * Cleared on each config parse that yields a non-null radioData; nothing in this class adds to
     * it.
     */
    public static ArrayList<String> channelNameList = new ArrayList<>();
    /**
     * 总页数
     */
    public static int pageNum = 0;

    /**
     * Set to the last element of radioData.getAddr() and passed to RadioDataUtil.defaultData to
     * rebuild allDataMap.
     */
    public static int addrFinal = 0; // 添加存储最大addr的变量

    public static int curZone = 0;
    public static int curChannel = 0;
    /**
     * Taken from type[2] of the last channel entry whose type[0] is 1; if no entry matches, it
     * keeps its previous value.
     */
    public static int zoneChNum = 0;

    /**
     * Replaced only by parseConfigDataJsonNew, and only when the matching key holds an object.
     */
    public static RadioWRAgreement radioReadAgreement = new RadioWRAgreement();
    public static RadioWRAgreement radioWriteAgreement = new RadioWRAgreement();


    /**
     * Starting at -1 makes the first call take the new-millisecond branch, so that call's sequence
     * is 0.
     */
    private static long lastTimestamp = -1L;
    private static int sequence = 0;

    /**
     * The ID is the millisecond timestamp shifted left 12 bits, OR'd with a per-millisecond
     * sequence, which allows 4096 IDs per millisecond. For example, two calls in the same
     * millisecond T return T<<12 and (T<<12)|1. The method is synchronized because it reads and
     * writes lastTimestamp and sequence together.
     */
    public static synchronized long generateUniqueId() {
        long currentTimestamp = System.currentTimeMillis();

        if (currentTimestamp == lastTimestamp) {
            // 在同一毫秒内，增加序列号
            sequence = (sequence + 1) & 0xFFF; // 12 bits for sequence

            // 如果序列号已用尽，等待下一毫秒
            if (sequence == 0) {
                // The mask wrapped sequence from 4095 to 0, so this busy-waits until the clock
                // passes lastTimestamp; the new timestamp part keeps the ID distinct even though
                // sequence is 0.
                while (currentTimestamp <= lastTimestamp) {
                    currentTimestamp = System.currentTimeMillis();
                }
            }
        } else {
            // 新的毫秒，重置序列号
            sequence = 0;
        }

        // Recorded so that the next call in the same millisecond continues the sequence instead of
        // restarting it.
        lastTimestamp = currentTimestamp;

        // 组合时间戳和序列号形成唯一ID
        return (currentTimestamp << 12) | sequence;
    }


    public static String getCurrentTimeString() {
        return getCurrentTimeString("yyyy-MM-dd HH:mm:ss");
    }
    /**
     * 获取当前时间字符串
     *
     * @param format
     *         时间格式，例如：yyyy-MM-dd HH:mm:ss
     * @return 格式化后的时间字符串
     */
    public static String getCurrentTimeString(String format) {
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // threads; it uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date());
    }
    /**
     * Returns null for null input, for text that does not start with { or [ after trimming and
     * removing one pair of outer quotes, and for any parse error. For example, "{"a":1}" wrapped
     * in quotes becomes {"a":1}. Escaped quotes inside are not unescaped here, unlike in
     * parseJsonArray.
     */
    public static <T> T parseJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // 清理和验证JSON
            String cleanedJson = json.trim();

            // 移除可能的包装双引号
            if (cleanedJson.length() >= 2 &&
                    cleanedJson.startsWith("\"") &&
                    cleanedJson.endsWith("\"")) {
                // The length check above keeps a lone " from reaching substring(1, 0), which would
                // throw.
                cleanedJson = cleanedJson.substring(1, cleanedJson.length() - 1);
            }

            // 验证是否是有效的JSON
            if (!cleanedJson.startsWith("{") && !cleanedJson.startsWith("[")) {
                // Throwing routes this case into the catch, so it is logged and returns null like
                // any parse error.
                throw new Exception("Invalid JSON format");
            }

            return JSON.parseObject(cleanedJson, clazz);
        } catch (Exception e) {
            Log.e("KDH_Radio", "Failed to parse JSON to " +
                    clazz.getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null: a parse error, a null result or a null argument all give an empty list.
     * In a JSON array sent as a quoted string, escaped quotes and backslashes are unescaped before
     * the outer quotes are removed; an unquoted array is parsed as it is.
     */
    public static <T> List<T> parseJsonArray(String json, Class<T> clazz) {
        try {
            // 清理JSON字符串
            String cleanedJson = json.trim();
            // Unescaping is done before the outer quotes are removed. For example, "[{\"a\":1}]"
            // becomes "[{"a":1}]", and then [{"a":1}].
            if (cleanedJson.startsWith("\"")) {
                // 替换转义的双引号
                cleanedJson = cleanedJson.replace("\\\"", "\"");
                // 替换转义的反斜杠
                cleanedJson = cleanedJson.replace("\\\\", "\\");
            }

            // 如果整个字符串被双引号包围，移除外层双引号
            if (cleanedJson.startsWith("\"") && cleanedJson.endsWith("\"")) {
                cleanedJson = cleanedJson.substring(1, cleanedJson.length() - 1);
            }

            List<T> result = JSON.parseArray(cleanedJson, clazz);
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            Log.e("KDH_Radio", "Failed to parse JSON array to List<" +
                    clazz.getSimpleName() + ">: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Any exception is logged and swallowed. Fields assigned before the failure keep their new
     * values, and the later ones keep their old values, so the shared state can end up partly
     * updated.
     */
    public static void parseConfigDataJson(String data) {
        try {
            JSONObject rootObject = JSON.parseObject(data);

            // 解析基础数据
            com.alibaba.fastjson.JSON dataObject = rootObject.getJSONObject("data");
            com.alibaba.fastjson.JSON agreementObject = rootObject.getJSONObject("agreement");

            if (dataObject != null) {
                // Because parseJson returns null on failure rather than throwing, a bad data
                // object sets radioData to null. The derived-settings block below is then skipped,
                // while the lists are still refilled.
                radioData = parseJson(dataObject.toJSONString(), RadioData.class);
            }
            if (agreementObject != null) {
                // Unlike data, a malformed agreement throws straight into the outer catch, so the
                // arrays and derived settings are not updated.
                radioAgreement = JSON.parseObject(agreementObject.toJSONString(),
                        RadioAgreement.class);
            }

            // 解析各种数组
            if (rootObject.containsKey("channel")) {
                List<RadioOptional> channelData = JSON.parseArray(
                        rootObject.getJSONArray("channel").toJSONString(),
                        RadioOptional.class);
                if (channelData != null) {
                    // The list objects are cleared and refilled rather than reassigned, so any
                    // reference to radioChannel sees the new contents.
                    radioChannel.clear();
                    radioChannel.addAll(channelData);
                    // 计算zoneChNum
                    for (int i = 0; i < channelData.size(); i++) {
                        // The length check makes index 2 safe. For example, types [0,4,8] then
                        // [1,5,16] give zoneChNum 16, and a later matching entry would override
                        // it.
                        if (channelData.get(i).getType() != null &&
                                channelData.get(i).getType().length >= 3 &&
                                channelData.get(i).getType()[0] == 1) {
                            zoneChNum = channelData.get(i).getType()[2];
                        }
                    }
                }
            }

            if (rootObject.containsKey("freq")) {
                List<RadioOptional> freqData = JSON.parseArray(
                        rootObject.getJSONArray("freq").toJSONString(),
                        RadioOptional.class);
                if (freqData != null) {
                    radioFreqs.clear();
                    radioFreqs.addAll(freqData);
                }
            }

            if (rootObject.containsKey("optional")) {
                List<RadioOptional> optionalData = JSON.parseArray(
                        rootObject.getJSONArray("optional").toJSONString(),
                        RadioOptional.class);
                if (optionalData != null) {
                    radioOptionals.clear();
                    radioOptionals.addAll(optionalData);
                }
            }

            // 设置其他配置
            if (radioData != null) {
                allMute = Mute.getMuteList(radioData.getCtcssType());
                // An empty address array throws here. By then allMute is already replaced, but
                // pageNum, allDataMap and the current zone and channel stay unchanged.
                addrFinal = radioData.getAddr()[radioData.getAddr().length - 1];
                pageNum = radioData.getPageNum();

                // 重置数据存储
                channelNameList.clear();
                allDataMap.clear();
                // allDataMap is cleared and refilled in place with defaults sized by addrFinal, so
                // it depends on addrFinal being set on the line above.
                allDataMap.putAll(RadioDataUtil.defaultData(addrFinal));

                // 重置当前通道信息
                curZone = 0;
                curChannel = 0;
            }

        } catch (Exception e) {
            Log.e("KDH_Radio", "Config parse error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same steps as parseConfigDataJson, preceded by the read and write agreements. Those are
     * replaced first, so a later failure leaves them updated.
     */
    public static void parseConfigDataJsonNew(String data) {
        try {
            JSONObject rootObject = JSON.parseObject(data);

            com.alibaba.fastjson.JSON readAgreementObject = rootObject.getJSONObject("readAgreement");
            com.alibaba.fastjson.JSON writeAgreementObject = rootObject.getJSONObject("writeAgreement");

            // Each agreement is replaced only when its key holds an object; otherwise the previous
            // value stays.
            if (readAgreementObject != null) {
                radioReadAgreement = JSON.parseObject(readAgreementObject.toJSONString(), RadioWRAgreement.class);
            }
            if (writeAgreementObject != null) {
                radioWriteAgreement = JSON.parseObject(writeAgreementObject.toJSONString(), RadioWRAgreement.class);
            }

            // 解析基础数据
            com.alibaba.fastjson.JSON dataObject = rootObject.getJSONObject("data");
            com.alibaba.fastjson.JSON agreementObject = rootObject.getJSONObject("agreement");

            if (dataObject != null) {
                // As in parseConfigDataJson, a failed data parse sets radioData to null and skips
                // the derived settings below.
                radioData = parseJson(dataObject.toJSONString(), RadioData.class);
            }
            if (agreementObject != null) {
                radioAgreement = JSON.parseObject(agreementObject.toJSONString(),
                        RadioAgreement.class);
            }

            // 解析各种数组
            if (rootObject.containsKey("channel")) {
                List<RadioOptional> channelData = JSON.parseArray(
                        rootObject.getJSONArray("channel").toJSONString(),
                        RadioOptional.class);
                if (channelData != null) {
                    radioChannel.clear();
                    radioChannel.addAll(channelData);
                    // 计算zoneChNum
                    for (int i = 0; i < channelData.size(); i++) {
                        if (channelData.get(i).getType() != null &&
                                channelData.get(i).getType().length >= 3 &&
                                channelData.get(i).getType()[0] == 1) {
                            zoneChNum = channelData.get(i).getType()[2];
                        }
                    }
                }
            }

            if (rootObject.containsKey("freq")) {
                List<RadioOptional> freqData = JSON.parseArray(
                        rootObject.getJSONArray("freq").toJSONString(),
                        RadioOptional.class);
                if (freqData != null) {
                    radioFreqs.clear();
                    radioFreqs.addAll(freqData);
                }
            }

            if (rootObject.containsKey("optional")) {
                List<RadioOptional> optionalData = JSON.parseArray(
                        rootObject.getJSONArray("optional").toJSONString(),
                        RadioOptional.class);
                if (optionalData != null) {
                    radioOptionals.clear();
                    radioOptionals.addAll(optionalData);
                }
            }

            // 设置其他配置
            if (radioData != null) {
                allMute = Mute.getMuteList(radioData.getCtcssType());
                // An empty address array throws here, leaving allMute replaced but pageNum,
                // allDataMap and the current positions unchanged.
                addrFinal = radioData.getAddr()[radioData.getAddr().length - 1];
                pageNum = radioData.getPageNum();

                // 重置数据存储
                channelNameList.clear();
                allDataMap.clear();
                allDataMap.putAll(RadioDataUtil.defaultData(addrFinal));

                // 重置当前通道信息
                curZone = 0;
                curChannel = 0;
            }

        } catch (Exception e) {
            Log.e("KDH_Radio", "Config parse error: " + e.getMessage());
            e.printStackTrace();
        }
    }


}
