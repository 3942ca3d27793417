package com.nornefen.kdh.uniplugin_kdh.model;

/**
 * Argument of initConfig. An empty configJson means the configuration stored for modelId.
 */
public class DeviceConfig {
    private String configJson;
    private long modelId;

    public DeviceConfig() {
    }

    public String getConfigJson() {
        return configJson;
    }

    public long getModelId() {
        return modelId;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
