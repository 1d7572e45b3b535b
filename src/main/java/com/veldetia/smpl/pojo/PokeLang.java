package com.veldetia.smpl.pojo;

public class PokeLang {

    private String language = "";

    private String title = "";

    private String subtitle = "";

    public boolean isEmpty() {
        return title == null || title.isEmpty();
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
