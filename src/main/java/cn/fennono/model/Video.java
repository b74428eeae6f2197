package cn.fennono.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A video item as JS passes it: a numeric id, the address to play and the position in
 * milliseconds to start from. A missing key leaves 0 or null.
 */
public class Video {
    private final int id;
    private final String url;
    private int currentPosition;

    public Video(JSONObject json) {
        id = json.getIntValue("id");
        url = json.getString("url");
        currentPosition = json.getIntValue("currentPosition");
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * The same keys JS passed in, with the position as it stands now.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("url", url);
        json.put("currentPosition", currentPosition);
        return json;
    }

    @Override
    public String toString() {
        return "Video" + toJSONObject();
    }
}
