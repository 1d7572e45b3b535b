package com.veldetia.smpl.pojo;

/**
 * The poke shown (or to be shown) as a notification, with its state.
 */
public class NotificationPoke {

    private Poke poke;

    private boolean shown;

    private boolean interacted;

    public NotificationPoke() {
        this(new Poke(), false, false);
    }

    public NotificationPoke(Poke poke, boolean shown, boolean interacted) {
        this.poke = poke;
        this.shown = shown;
        this.interacted = interacted;
    }

    public boolean isEmpty() {
        return poke == null || poke.isEmpty();
    }

    public Poke getPoke() {
        return poke;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isInteracted() {
        return interacted;
    }

    public void setInteracted(boolean interacted) {
        this.interacted = interacted;
    }
}
