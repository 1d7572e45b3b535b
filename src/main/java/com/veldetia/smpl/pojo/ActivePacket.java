package com.veldetia.smpl.pojo;

public class ActivePacket extends PacketCommon {

    private String packetid;

    private String activation;

    public String getPacketid() {
        return packetid;
    }

    public void setPacketid(String packetid) {
        this.packetid = packetid;
    }

    public String getActivation() {
        return activation;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }

}
