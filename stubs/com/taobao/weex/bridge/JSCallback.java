package com.taobao.weex.bridge;

/**
 * Stand-in for the weex bridge's JS callback (the uni-app runtime is not served here): invoke
 * answers once, invokeAndKeepAlive leaves the callback open for later answers.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
