package com.instabug.chat.model;

/**
 * A button under a chat message: its title and the URL it opens.
 */
public class Action {

    private final String title;
    private final String url;

    public Action(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
