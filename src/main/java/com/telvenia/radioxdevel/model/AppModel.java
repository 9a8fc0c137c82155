package com.telvenia.radioxdevel.model;

import java.io.Serializable;

/**
 * A podcast episode, the one playing when RadioTelveniaApplication.appModel is set. song is set
 * when the episode is a chart track played from its detail screen.
 */
public class AppModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String coverUrl = "";
    public String shareUrl = "";
    public String streamUrl = "";
    /**
     * Sent as an "Authorization: OAuth" header with the stream request; "" for none.
     */
    public String oauthToken = "";
    public ChartItem song;

    public AppModel() {
    }

    /**
     * Everything not passed in keeps its default: shareUrl and oauthToken stay "", so no
     * Authorization header is sent, and song stays null.
     */
    public AppModel(String title, String streamUrl, String coverUrl) {
        this.title = title;
        this.streamUrl = streamUrl;
        this.coverUrl = coverUrl;
    }
}
