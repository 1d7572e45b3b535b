/*
 * Holds registration data: key, id, share code, hash, salt and several flags. Besides its
 * accessors, it judges from string length whether the key and the id are in encrypted form, and
 * copy makes a field-by-field duplicate.
 */
package com.veldetia.smpl.pojo;

public class RegInfo {

    /**
     * Lengths of the plain forms; a longer stored value is treated as encrypted.
     */
    private static final int DECRYPTED_REG_KEY_LENGTH = 88;
    private static final int DECRYPTED_REG_ID_LENGTH = 24;

    private String regkey;

    private String regid;

    private String sharecode;

    private boolean isfwd;

    private boolean ispostpaid;

    private boolean restrictclient;

    private String tchash;

    private boolean unqualified;

    private String salt;

    public String getRegkey() {
        return regkey;
    }

    public void setRegkey(String regkey) {
        this.regkey = regkey;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public boolean getIsfwd() {
        return isfwd;
    }

    public void setIsfwd(boolean isfwd) {
        this.isfwd = isfwd;
    }

    public boolean getIspostpaid() {
        return ispostpaid;
    }

    public void setIspostpaid(boolean ispostpaid) {
        this.ispostpaid = ispostpaid;
    }

    public boolean getRestrictclient() {
        return restrictclient;
    }

    public void setRestrictclient(boolean restrictclient) {
        this.restrictclient = restrictclient;
    }

    public String getTchash() {
        return tchash;
    }

    public void setTchash(String tchash) {
        this.tchash = tchash;
    }

    public boolean getUnqualified() {
        return unqualified;
    }

    public void setUnqualified(boolean unqualified) {
        this.unqualified = unqualified;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public Boolean isRegKeyUsingEncryption() {
        // Null gives false; otherwise only a length above 88 counts, so 88 characters gives false
        // and 89 gives true, boxed as a Boolean.
        return this.regkey != null ? this.regkey.length() > DECRYPTED_REG_KEY_LENGTH : false;
    }

    public Boolean isRegIdUsingEncryption() {
        // Same rule with a limit of 24: a 25-character regid gives true, and a null one gives
        // false.
        return this.regid != null ? this.regid.length() > DECRYPTED_REG_ID_LENGTH : false;
    }

    public RegInfo copy() {
        // Copies all nine fields. String references are shared, which is enough because strings
        // are immutable, so later setter calls on the copy leave this object unchanged.
        RegInfo copy = new RegInfo();
        copy.regkey = regkey;
        copy.regid = regid;
        copy.sharecode = sharecode;
        copy.isfwd = isfwd;
        copy.ispostpaid = ispostpaid;
        copy.restrictclient = restrictclient;
        copy.tchash = tchash;
        copy.unqualified = unqualified;
        copy.salt = salt;
        return copy;
    }
}
