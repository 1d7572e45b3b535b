package com.veldetia.smpl.pojo;

public class Packet extends PacketCommon {

    private String id;

    private String created;

    private boolean affordable;

    private boolean hidden;

    // set on the client, not sent by the server
    private Poke poke;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean getAffordable() {
        return affordable;
    }

    public void setAffordable(boolean affordable) {
        this.affordable = affordable;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Poke getPoke() {
        return poke;
    }

    public void setPoke(Poke poke) {
        this.poke = poke;
    }

    // packets of the same kind, duration and quota are the same offer
    public String getKey() {
        return getType() + getDuration() + getFuq();
    }
}
