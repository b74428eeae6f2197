/*
 * Receives JSON action messages that a floating service's binder forwards.
 */
package cn.fennono.service;

import com.alibaba.fastjson.JSONObject;

public interface Callback {
    void onDataReceived(JSONObject data);
}
