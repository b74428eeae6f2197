package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app runtime's callback into the calling page's JS.
 */
public interface UniJSCallback extends JSCallback {
}
