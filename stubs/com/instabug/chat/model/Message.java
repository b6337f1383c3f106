// Stand-in for Instabug's chat model class of this name: no Instabug version served on Maven Central
// holds com.instabug.chat.model, so MessageListAdapter gets this one with only the members it calls.
package com.instabug.chat.model;

import java.util.ArrayList;

/**
 * One row of a chat: a text, image, audio or video message, its sender's avatar and its actions.
 */
public class Message {

    public enum Type {MESSAGE, IMAGE, AUDIO, VIDEO}

    public enum AudioPlayingState {NONE, PLAYING}

    private final Type type;
    private final boolean mine;
    private final String text;
    private final String localPath;
    private final String remoteUrl;
    private final String url;
    private final long date;
    private final ArrayList<Action> actions;
    private AudioPlayingState audioPlayingState = AudioPlayingState.NONE;

    public Message(Type type, boolean mine, String text, String localPath, String remoteUrl, String url,
                   long date, ArrayList<Action> actions) {
        this.type = type;
        this.mine = mine;
        this.text = text;
        this.localPath = localPath;
        this.remoteUrl = remoteUrl;
        this.url = url;
        this.date = date;
        this.actions = actions;
    }

    public Type getType() {
        return type;
    }

    public boolean isMine() {
        return mine;
    }

    public String getText() {
        return text;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * The sender's avatar URL.
     */
    public String getUrl() {
        return url;
    }

    public long getDate() {
        return date;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public boolean hasActions() {
        return actions != null && !actions.isEmpty();
    }

    public AudioPlayingState getAudioPlayingState() {
        return audioPlayingState;
    }

    public void setAudioPlayingState(AudioPlayingState audioPlayingState) {
        this.audioPlayingState = audioPlayingState;
    }
}
