package com.veldetia.smpl.interaction;

public final class TextPair {
    public final String code;
    public final String message;

    private String third = "";
    private String fourth = "";
    private String fifth = "";

    public TextPair(final String operatorName, final String phoneNumber) {
        this.code = operatorName;
        this.message = phoneNumber;
    }

    public TextPair(final String operatorName, final String phoneNumber, final String third, final String fourth, final String fifth) {
        this.code = operatorName;
        this.message = phoneNumber;

        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public final String getSecond() {
        return message;
    }
}
