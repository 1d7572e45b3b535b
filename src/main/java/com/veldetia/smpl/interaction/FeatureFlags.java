package com.veldetia.smpl.interaction;

public final class FeatureFlags {
    public final boolean first;
    public final boolean second;
    public final boolean third;
    public final boolean fourth;
    public final boolean fifth;
    public final boolean sixth;

    public FeatureFlags(final boolean first, final boolean second, final boolean third, final boolean fourth, final boolean fifth, final boolean sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }
}
