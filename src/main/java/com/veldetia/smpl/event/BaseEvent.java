/*
 * Holds one raw Enum type; only same-package subclasses can construct it.
 */
package com.veldetia.smpl.event;

public abstract class BaseEvent {
    public Enum type;

    BaseEvent(Enum type)
    {
        this.type = type;
    }

    public final Enum getType()
    {
        return type;
    }
}
