package com.veldetia.smpl.pojo;

import java.util.List;

public class ClientProperties {

    private String hash;

    private List<PropertyItem> properties;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public List<PropertyItem> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyItem> properties) {
        this.properties = properties;
    }

}
