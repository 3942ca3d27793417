package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for DCloud's uni-app callback, which no registry serves: answers one JS call.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
