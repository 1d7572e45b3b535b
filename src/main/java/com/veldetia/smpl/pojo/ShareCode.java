/*
 * Immutable wrapper around one share code string, set only through the constructor.
 */
package com.veldetia.smpl.pojo;

public final class ShareCode {
    private final String sharecode;

    public ShareCode(String sharecode) {
        this.sharecode = sharecode;
    }

    public final String getSharecode() {
        return this.sharecode;
    }
}
