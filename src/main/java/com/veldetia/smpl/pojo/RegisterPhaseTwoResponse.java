/*
 * Pairs a RegInfo with a SyncInfo; both stay null until their setters run.
 */
package com.veldetia.smpl.pojo;

public class RegisterPhaseTwoResponse {
    private RegInfo reginfo;
    private SyncInfo syncinfo;

    public RegInfo getReginfo() {
        return reginfo;
    }

    public void setReginfo(RegInfo reginfo) {
        this.reginfo = reginfo;
    }

    public SyncInfo getSyncinfo() {
        return syncinfo;
    }

    public void setSyncinfo(SyncInfo syncinfo) {
        this.syncinfo = syncinfo;
    }
}
