package com.aliyun.player.source;

/**
 * Stand-in for the Aliyun player's URL source (the player is not served here): the address to play.
 */
public class UrlSource {
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
