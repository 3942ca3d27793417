/*
 * Holds integer protocol settings, int[] check and lock arrays, and a handCode array whose
 * elements can each be an int[] or a List of numbers. getHandCode turns the element at a given
 * index into a byte[]. Whenever that conversion can't be done, it falls back to the two-byte
 * {0x00, 0x00}. Every int field is 0 until it is set.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

import java.util.List;

public class RadioAgreement {
    private int type, encry, readPackDataNum, writePackDataNum, start, crc, delayTime;
    /**
     * Kept as Object[] so that each element can be either a primitive int[] or a List;
     * getRawHandCode returns it as stored.
     */
    private Object[] handCode;

    private int[] dataCheck, readDataCheck, lockPassword;

    public int getCrc() {
        return crc;
    }

    public int[] getDataCheck() {
        return dataCheck;
    }

    public int getDelayTime() {
        return delayTime;
    }

    /**
     * True for any value above 0. Both 0 and negative values give false; getEncryValue keeps the
     * exact number.
     */
    public boolean getEncry() {
        return encry > 0;
    }

    public int getEncryValue() {
        return encry;
    }

    /**
     * Returns the default {0x00, 0x00} when handCode is null, when the index is past the end, or
     * when the element is null or of another type. A negative index gets past the bounds check,
     * but the array access then throws, the catch block prints the trace, and the method returns
     * the default.
     */
    public byte[] getHandCode(int position) {
        if (handCode == null || position >= handCode.length) {
            return new byte[]{0x00, 0x00}; // 默认值
        }

        try {
            Object element = handCode[position];

            if (element instanceof int[]) {
                int[] intArray = (int[]) element;
                byte[] result = new byte[intArray.length];
                for (int i = 0; i < intArray.length; i++) {
                    // The narrowing cast keeps only the low 8 bits. For example, 170 (0xAA)
                    // becomes -86, and 256 becomes 0.
                    result[i] = (byte) intArray[i];
                }
                return result;
            } else if (element instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) element;
                byte[] result = new byte[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    // An item that is not a Number leaves its slot at 0, so the result always has
                    // list.size() bytes.
                    Object item = list.get(i);
                    if (item instanceof Integer) {
                        result[i] = ((Integer) item).byteValue();
                    } else if (item instanceof Number) {
                        result[i] = ((Number) item).byteValue();
                    }
                }
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[]{0x00, 0x00}; // 解析失败返回默认值
    }

    public int[] getLockPassword() {
        return lockPassword;
    }

    /**
     * The elements are returned unconverted, so the caller must handle both the int[] and the List
     * form.
     */
    public Object[] getRawHandCode() {
        return handCode;
    }

    public int[] getReadDataCheck() {
        return readDataCheck;
    }

    public int getReadPackDataNum() {
        return readPackDataNum;
    }

    public int getStart() {
        return start;
    }

    public int getType() {
        return type;
    }

    public int getWritePackDataNum() {
        return writePackDataNum;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public void setDataCheck(int[] dataCheck) {
        this.dataCheck = dataCheck;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setEncry(int encry) {
        this.encry = encry;
    }

    public void setHandCode(Object[] handCode) {
        this.handCode = handCode;
    }

    public void setLockPassword(int[] lockPassword) {
        this.lockPassword = lockPassword;
    }

    public void setReadDataCheck(int[] readDataCheck) {
        this.readDataCheck = readDataCheck;
    }

    public void setReadPackDataNum(int readPackDataNum) {
        this.readPackDataNum = readPackDataNum;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWritePackDataNum(int writePackDataNum) {
        this.writePackDataNum = writePackDataNum;
    }

    public RadioAgreement() {
    }

    /**
     * The parameter order differs from the field declaration order: handCode comes second, and
     * encry comes before the three arrays and crc.
     */
    public RadioAgreement(int type, Object[] handCode, int encry, int[] dataCheck, int[] readDataCheck, int[] lockPassword, int crc, int readPackDataNum, int writePackDataNum, int start, int delayTime) {
        this.type = type;
        this.handCode = handCode;
        this.encry = encry;
        this.dataCheck = dataCheck;
        this.readDataCheck = readDataCheck;
        this.lockPassword = lockPassword;
        this.crc = crc;
        this.readPackDataNum = readPackDataNum;
        this.writePackDataNum = writePackDataNum;
        this.start = start;
        this.delayTime = delayTime;
    }
}
