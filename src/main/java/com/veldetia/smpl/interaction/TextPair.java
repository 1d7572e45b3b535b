package com.veldetia.smpl.interaction;

public final class TextPair {
    public final String first;
    public final String second;

    private String third = "";
    private String fourth = "";
    private String fifth = "";

    public TextPair(final String operatorName, final String phoneNumber) {
        this.first = operatorName;
        this.second = phoneNumber;
    }

    public TextPair(final String operatorName, final String phoneNumber, final String third, final String fourth, final String fifth) {
        this.first = operatorName;
        this.second = phoneNumber;

        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public final String getSecond() {
        return second;
    }
}
