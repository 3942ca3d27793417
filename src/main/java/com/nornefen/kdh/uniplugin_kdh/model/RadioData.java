/*
 * Holds integer layout settings and an int[] addr array for a radio. The two constructors and the
 * setters store values with no checks, and every field not set stays 0 or null. Radio holds one
 * instance of it.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

public class RadioData {
    private int pageNum, channelNum, channelLength, ctcssType, addrAddLength, baudrate, channelStart, izZone;
    /**
     * The array is stored and returned by reference, so changes made through getAddr show here
     * too.
     */
    private int[] addr;

    public RadioData() {
    }

    public int[] getAddr() {
        return addr;
    }

    public int getAddrAddLength() {
        return addrAddLength;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public int getChannelLength() {
        return channelLength;
    }

    public int getChannelNum() {
        return channelNum;
    }

    public int getChannelStart() {
        return channelStart;
    }

    public int getCtcssType() {
        return ctcssType;
    }

    /**
     * Returns izZone, which is set by setIzZone or by the last constructor argument; the getter
     * and setter names differ.
     */
    public int getIsZone() {
        return izZone;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setAddr(int[] addr) {
        this.addr = addr;
    }

    public void setAddrAddLength(int addrAddLength) {
        this.addrAddLength = addrAddLength;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public void setChannelLength(int channelLength) {
        this.channelLength = channelLength;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

    public void setChannelStart(int channelStart) {
        this.channelStart = channelStart;
    }

    public void setCtcssType(int ctcssType) {
        this.ctcssType = ctcssType;
    }

    public void setIzZone(int izZone) {
        this.izZone = izZone;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * addr is the fifth parameter, between ctcssType and addrAddLength, which is not where the
     * fields are declared. Callers passing arguments by position must follow this order.
     */
    public RadioData(int pageNum, int channelNum, int channelLength, int ctcssType, int[] addr, int addrAddLength, int baudrate, int channelStart, int izZone) {
        this.pageNum = pageNum;
        this.channelNum = channelNum;
        this.channelLength = channelLength;
        this.ctcssType = ctcssType;
        this.addr = addr;
        this.addrAddLength = addrAddLength;
        this.baudrate = baudrate;
        this.channelStart = channelStart;
        this.izZone = izZone; // 是否区分区码
    }
}
