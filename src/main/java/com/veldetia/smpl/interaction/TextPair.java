/*
 * Holds an unchangeable code and message pair, plus operator, SIM and SIM name strings that
 * default to empty when the two-argument constructor is used.
 */
package com.veldetia.smpl.interaction;

public final class TextPair {
    public final String code;
    public final String message;

    private String operator = "";
    private String sim = "";
    private String simName = "";

    public TextPair(final String code, final String message) {
        this.code = code;
        this.message = message;
    }

    public TextPair(final String code, final String message, final String operator, final String sim, final String simName) {
        this.code = code;
        this.message = message;

        this.operator = operator;
        this.sim = sim;
        this.simName = simName;
    }

    public final String getMessage() {
        return message;
    }
}
