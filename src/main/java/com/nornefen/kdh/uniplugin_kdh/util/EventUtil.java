package com.nornefen.kdh.uniplugin_kdh.util;

import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Sends global events to the JS side.
 */
public class EventUtil {

    /**
     * Fires eventName as a global event with the value under the key "data". A null instance
     * does nothing.
     */
    public static void fireGlobalEvent(AbsSDKInstance instance, String eventName, Object data) {
        if (instance == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        instance.fireGlobalEventCallback(eventName, params);
    }
}
