package com.veldetia.smpl.pojo;

public class DeviceInfo {

    private String model;

    private String manufacturer;

    private String osversion;

    private String osrelease;

    private String multisim;

    private String uniqueid;

    private String deviceidhash;

    private String androididhash;

    private String serialnumberhash;

    private boolean isrooted;

    private String buildsource;

    private boolean isonwifi;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public String getOsrelease() {
        return osrelease;
    }

    public void setOsrelease(String osrelease) {
        this.osrelease = osrelease;
    }

    public String getMultisim() {
        return multisim;
    }

    public void setMultisim(String multisim) {
        this.multisim = multisim;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String getDeviceidhash() {
        return deviceidhash;
    }

    public void setDeviceidhash(String deviceidhash) {
        this.deviceidhash = deviceidhash;
    }

    public String getAndroididhash() {
        return androididhash;
    }

    public void setAndroididhash(String androididhash) {
        this.androididhash = androididhash;
    }

    public String getSerialnumberhash() {
        return serialnumberhash;
    }

    public void setSerialnumberhash(String serialnumberhash) {
        this.serialnumberhash = serialnumberhash;
    }

    public boolean isIsrooted() {
        return isrooted;
    }

    public void setIsrooted(boolean isrooted) {
        this.isrooted = isrooted;
    }

    public String getBuildsource() {
        return buildsource;
    }

    public void setBuildsource(String buildsource) {
        this.buildsource = buildsource;
    }

    public boolean isIsonwifi() {
        return isonwifi;
    }

    public void setIsonwifi(boolean isonwifi) {
        this.isonwifi = isonwifi;
    }

}
