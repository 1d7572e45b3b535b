package com.veldetia.smpl.pojo;

import java.util.List;

public class ClientConfig {

    private int version;

    private List<ConfigItem> configs;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<ConfigItem> getConfigs() {
        return configs;
    }

    public void setConfigs(List<ConfigItem> configs) {
        this.configs = configs;
    }

}
