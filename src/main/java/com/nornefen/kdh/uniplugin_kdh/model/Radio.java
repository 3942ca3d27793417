/*
 * Groups one radio description: a name, one RadioData, one RadioAgreement and three lists of
 * RadioOptional entries (channel, freq and optional). It is a plain holder; the setters store what
 * they get with no checks, and the getters hand back the same list objects.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

import java.util.List;

public class Radio {
    private String name;
    private RadioData data;
    private RadioAgreement agreement;
    private List<RadioOptional> channel;
    private List<RadioOptional> freq;
    private List<RadioOptional> optional;

    public RadioAgreement getAgreement() {
        return agreement;
    }

    public List<RadioOptional> getChannel() {
        return channel;
    }

    public RadioData getData() {
        return data;
    }

    public List<RadioOptional> getFreq() {
        return freq;
    }

    public String getName() {
        return name;
    }

    public List<RadioOptional> getOptional() {
        return optional;
    }

    public void setAgreement(RadioAgreement agreement) {
        this.agreement = agreement;
    }

    public void setChannel(List<RadioOptional> channel) {
        this.channel = channel;
    }

    public void setData(RadioData data) {
        this.data = data;
    }

    public void setFreq(List<RadioOptional> freq) {
        this.freq = freq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptional(List<RadioOptional> optional) {
        this.optional = optional;
    }

    @Override
    public String toString() {
        // RadioData, RadioAgreement and RadioOptional don't override toString, so those parts
        // print as the default class name and hash code; a null member prints as "null".
        return "Radio{" +
                "name='" + name + '\'' +
                ", data=" + data +
                ", agreement=" + agreement +
                ", channel=" + channel +
                ", freq=" + freq +
                ", optional=" + optional +
                '}';
    }
}
