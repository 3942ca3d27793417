package com.nornefen.kdh;

import com.alibaba.fastjson.JSONObject;

/**
 * Small model configurations for the tests, in the form the app loads them.
 */
final class Models {

    private Models() {
    }

    /**
     * Two channels of one 16-byte block each (receive frequency at bytes 0-3, name at bytes 4-9,
     * CTCSS/DCS tone at bytes 10-11) and one option ("power", byte 0 of block 32).
     */
    static final String BASIC = "{"
            + "\"data\":{\"pageNum\":1,\"channelNum\":2,\"channelLength\":16,\"ctcssType\":0,"
            + "\"addr\":[0,48,65535],\"addrAddLength\":16},"
            + "\"agreement\":{\"type\":0,\"readPackDataNum\":8,\"writePackDataNum\":8},"
            + "\"channel\":["
            + "{\"titleEn\":\"RX\",\"type\":[7,0,136,174,400,480],\"data\":[0,0,4,0,1,2,3]},"
            + "{\"titleEn\":\"Name\",\"type\":[9],\"data\":[0,0,4,6]},"
            + "{\"titleEn\":\"Tone\",\"type\":[8],\"data\":[0,0,10,11]}],"
            + "\"optional\":[{\"titleEn\":\"Power\",\"selectsCn\":[\"L\",\"M\",\"H\"],\"type\":[0,1],"
            + "\"data\":[32,0,8,0]}]}";

    /** The argument initConfig takes: a model id and its configuration ("" for the stored one). */
    static String deviceConfig(long modelId, String configJson) {
        JSONObject config = new JSONObject();
        config.put("modelId", modelId);
        config.put("configJson", configJson);
        return config.toJSONString();
    }
}
