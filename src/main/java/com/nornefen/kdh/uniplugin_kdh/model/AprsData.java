/*
 * Holds one set of APRS connection settings: address, numeric port, call sign and sign code.
 * fromStrings builds one from raw strings, and parseIntSafely turns a bad port into 0 instead of
 * throwing.
 */
package com.nornefen.kdh.uniplugin_kdh.model;

public class AprsData {
    private String aprsIp;
    private int aprsPort;
    private String callSign;
    private String signCode;

    public AprsData() {
    }

    // 静态工厂方法
    public static AprsData fromStrings(String aprsIp, String aprsPort,
                                       String callSign, String signCode) {
        AprsData data = new AprsData();
        data.setAprsIp(aprsIp);
        // Example: "8080" gives 8080, while "abc", "" or null each give 0.
        data.setAprsPort(parseIntSafely(aprsPort, 0));
        data.setCallSign(callSign);
        data.setSignCode(signCode);
        return data;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
     * out-of-int-range text; each of those cases returns defaultValue here.
     */
    public static int parseIntSafely(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Getter方法
    public String getAprsIp() {
        return aprsIp;
    }

    public int getAprsPort() {
        return aprsPort;
    }

    /**
     * After a failed parse in fromStrings, this returns "0", not the text that was passed in.
     */
    public String getAprsPortString() {
        return String.valueOf(aprsPort);
    }

    public String getCallSign() {
        return callSign;
    }

    public String getSignCode() {
        return signCode;
    }

    // Setter方法
    public void setAprsIp(String aprsIp) {
        this.aprsIp = aprsIp;
    }

    public void setAprsPort(int aprsPort) {
        this.aprsPort = aprsPort;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public void setSignCode(String signCode) {
        this.signCode = signCode;
    }

    // 带参数的构造函数
    public AprsData(String aprsIp, int aprsPort,String callSign, String signCode) {
        this.aprsIp = aprsIp;
        this.aprsPort = aprsPort;
        this.callSign = callSign;
        this.signCode = signCode;
    }
}
