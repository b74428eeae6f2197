package cn.fennono.model;

import com.alibaba.fastjson.JSONObject;

/**
 * An audio item as JS passes it: a numeric id and the cover image's address. A missing key leaves
 * 0 or null.
 */
public class Audio {
    private final int id;
    private final String cover;

    public Audio(JSONObject json) {
        id = json.getIntValue("id");
        cover = json.getString("cover");
    }

    public int getId() {
        return id;
    }

    public String getCover() {
        return cover;
    }
}
