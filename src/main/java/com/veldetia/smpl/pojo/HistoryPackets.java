package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

public class HistoryPackets {

    private List<HistoryPacket> list = new ArrayList<>();

    public List<HistoryPacket> getList() {
        return list;
    }

    /**
     * A past purchase; tag is "paid", "share", "trial" or another kind.
     */
    public static class HistoryPacket extends Packet {

        private String tag;

        public String getTag() {
            return tag;
        }
    }
}
