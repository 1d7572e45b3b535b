package com.veldetia.smpl.support;

/**
 * Cycles through a fixed set of strings, e.g. one text in every configured language.
 */
public final class StringRotator {

    private final String[] values;

    private int index;

    public StringRotator(String[] values) {
        this.values = values;
        this.index = 0;
    }

    /** @return the next string, starting over after the last */
    public String next() {
        index = (index + 1) % values.length;
        return values[index];
    }

    /** @return the first string, from which rotation starts again */
    public String restart() {
        index = 0;
        return values[index];
    }

    public boolean hasMultiple() {
        return values.length > 1;
    }
}
