package com.veldetia.smpl.pojo;

public class MetaInfo {

    private String pokeid;

    public String getPokeid() {
        return pokeid;
    }

    public void setPokeid(String pokeid) {
        this.pokeid = pokeid;
    }

}
