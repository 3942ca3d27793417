/*
 * Describes one saved case: a model id, a case name, the case data string, a case id and a time
 * string. fromStrings parses both ids with parseLongSafely, so bad text turns into 0. The static
 * jsonToMap and mapToJson use fastjson to convert between JSON text and a HashMap that maps
 * Integer keys to DataByteBean values.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.nornefen.kdh.uniplugin_kdh.data.DataByteBean;

import java.util.HashMap;

public class RadioCase {
    private long modelId;
    private String caseName;
    private String caseData;
    private long caseId;
    private String caseTime;

    public RadioCase() {
    }

    public static RadioCase fromStrings(String mac, String modelId,
                                        String caseName, String caseData,
                                        String caseId, String caseTime) {
        RadioCase radioCase = new RadioCase();
        // A missing or non-numeric modelId becomes 0L instead of stopping the build; caseId below
        // is handled the same way.
        radioCase.setModelId(parseLongSafely(modelId, 0L));
        radioCase.setCaseName(caseName);
        radioCase.setCaseData(caseData);
        radioCase.setCaseId(parseLongSafely(caseId, 0L));
        radioCase.setCaseTime(caseTime);
        return radioCase;
    }

    /**
     * The anonymous TypeReference subclass keeps the full generic type, so keys come back as
     * Integer and values as DataByteBean objects.
     */
    public static HashMap<Integer, DataByteBean> jsonToMap(String json) {
        return JSON.parseObject(json, new TypeReference<HashMap<Integer, DataByteBean>>() {
        });
    }

    /**
     * Each DataByteBean is written through its getByte00 to getByte15 getters.
     */
    public static String mapToJson(HashMap<Integer, DataByteBean> map) {
        return JSON.toJSONString(map);
    }

    /**
     * Long.parseLong throws NumberFormatException on null, empty, non-numeric or out-of-long-range
     * text; each of those cases returns defaultValue.
     */
    public static long parseLongSafely(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getCaseData() {
        return caseData;
    }

    public long getCaseId() {
        return caseId;
    }

    /**
     * After a failed parse this gives "0"; getModelIdString behaves the same way for modelId.
     */
    public String getCaseIdString() {
        return String.valueOf(caseId);
    }

    public String getCaseName() {
        return caseName;
    }

    public String getCaseTime() {
        return caseTime;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelIdString() {
        return String.valueOf(modelId);
    }

    public void setCaseData(String caseData) {
        this.caseData = caseData;
    }

    public void setCaseId(long caseId) {
        this.caseId = caseId;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public void setCaseTime(String caseTime) {
        this.caseTime = caseTime;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public RadioCase(long modelId, String caseName, String caseData, long caseId, String caseTime) {
        this.modelId = modelId;
        this.caseName = caseName;
        this.caseData = caseData;
        this.caseId = caseId;
        this.caseTime = caseTime;
    }
}
