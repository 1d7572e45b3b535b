package com.veldetia.smpl.pojo;

public class PokeAction {

    private String type = "";

    private String link = "";

    public boolean isEmpty() {
        return type == null || type.isEmpty();
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
