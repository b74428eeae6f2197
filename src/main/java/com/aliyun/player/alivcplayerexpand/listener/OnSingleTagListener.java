/*
 * Callback interface whose single method receives an int position when a single-tag event occurs.
 */
package com.aliyun.player.alivcplayerexpand.listener;

public interface OnSingleTagListener {
    void onSingleTag(int position);
}
