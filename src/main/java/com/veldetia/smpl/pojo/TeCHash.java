/*
 * Immutable holder of a single tchash string, fixed at construction.
 */
package com.veldetia.smpl.pojo;

public final class TeCHash {
    private final String tchash;

    public TeCHash(String tchash) {
        this.tchash = tchash;
    }

    public final String getTchash() {
        return this.tchash;
    }
}
