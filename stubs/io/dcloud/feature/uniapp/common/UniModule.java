package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's native module base (the runtime is not served here). The
 * runtime creates each module through its page's UniSDKInstance, which fills mUniSDKInstance.
 */
public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;
}
