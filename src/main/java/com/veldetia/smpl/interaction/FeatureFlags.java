package com.veldetia.smpl.interaction;

public final class FeatureFlags {
    public final boolean flagA;
    public final boolean flagB;
    public final boolean flagC;
    public final boolean flagD;
    public final boolean flagE;
    public final boolean flagF;

    public FeatureFlags(final boolean first, final boolean second, final boolean third, final boolean fourth, final boolean fifth, final boolean sixth) {
        this.flagA = first;
        this.flagB = second;
        this.flagC = third;
        this.flagD = fourth;
        this.flagE = fifth;
        this.flagF = sixth;
    }
}
