package com.veldetia.smpl.support;

public final class FloatUtil {

    private static final float EPSILON = 0.0001f;

    public static boolean isNearZero(float value) {
        return Math.abs(value) < EPSILON;
    }
}
