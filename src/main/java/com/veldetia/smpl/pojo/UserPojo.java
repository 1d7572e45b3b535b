package com.veldetia.smpl.pojo;

public class UserPojo {

    private String phoneNumber;

    private String imsi;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getImsi() {
        return imsi;
    }
}
