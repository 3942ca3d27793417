/*
 * Holds a handCode array whose elements can each be an int[] or a List of numbers, two int[]
 * interval arrays and an int isInterval flag. getHandCode converts one element to a byte[] the
 * same way RadioAgreement does, and returns {0x00, 0x00} when it can't.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

import java.util.List;

public class RadioWRAgreement {
    private Object[] handCode;
    private int[] intervalTx;
    private int[] intervalRx;
    private int isInterval;

    public RadioWRAgreement() {
    }

    /**
     * Returns the default when handCode is null, when the index is past the end, or when the
     * element is null or of another type. A negative index throws inside the try, the trace is
     * printed, and the default is returned.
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
                    // Only the low 8 bits are kept: 255 becomes -1 and 300 becomes 44.
                    result[i] = (byte) intArray[i];
                }
                return result;
            } else if (element instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) element;
                byte[] result = new byte[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    // Items that are not Numbers leave 0 in their slot, so a list of three items
                    // always gives three bytes.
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

    public int[] getIntervalRx() {
        return intervalRx;
    }

    public int[] getIntervalTx() {
        return intervalTx;
    }

    public int getIsInterval() {
        return isInterval;
    }

    /**
     * Returns the stored elements unconverted, so both the int[] and the List form can appear.
     */
    public Object[] getRawHandCode() {
        return handCode;
    }

    public void setHandCode(Object[] handCode) {
        this.handCode = handCode;
    }

    public void setIntervalRx(int[] intervalRx) {
        this.intervalRx = intervalRx;
    }

    public void setIntervalTx(int[] intervalTx) {
        this.intervalTx = intervalTx;
    }

    public void setIsInterval(int isInterval) {
        this.isInterval = isInterval;
    }

    public RadioWRAgreement(Object[] handCode, int[] intervalTx, int[] intervalRx, int isInterval) {
        this.handCode = handCode;
        this.intervalTx = intervalTx;
        this.intervalRx = intervalRx;
        this.isInterval = isInterval;
    }
}
