package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for DCloud's uni-app SDK instance, which no registry serves. It holds the context the
 * module runs in and hands each global event to the host that embeds the module, which says where
 * the event goes by implementing fireGlobalEventCallback.
 */
public abstract class AbsSDKInstance {

    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
