// Stand-in for Instabug's chat model class of this name: no Instabug version served on Maven Central
// holds com.instabug.chat.model, so MessageListAdapter gets this one with only the members it calls.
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
