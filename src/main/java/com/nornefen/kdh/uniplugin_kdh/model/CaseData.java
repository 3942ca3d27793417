/*
 * Holds a 2-D string array of channels and two 1-D string arrays, freq and optional. The getters
 * return the stored arrays themselves, not copies.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

public class CaseData {
    private String[][] channel;
    private String[] freq;

    private String[] optional;

    public CaseData() {

    }

    public String[][] getChannel() {
        return channel;
    }

    /**
     * Counts only the outer rows; for example, a 3x5 array gives 3. channel must be set first,
     * because after the no-arg constructor it is null and this call throws NullPointerException.
     */
    public int getChannelNum() {
        return channel.length;
    }

    public String[] getFreq() {
        return freq;
    }

    public String[] getOptional() {
        return optional;
    }

    public void setChannel(String[][] channel) {
        this.channel = channel;
    }

    public void setFreq(String[] freq) {
        this.freq = freq;
    }

    public void setOptional(String[] optional) {
        this.optional = optional;
    }

    public CaseData(String[][] channel, String[] freq, String[] optional) {
        this.channel = channel;
        this.freq = freq;
        this.optional = optional;
    }

}
