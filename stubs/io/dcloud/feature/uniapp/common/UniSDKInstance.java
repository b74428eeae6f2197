package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's page instance: it holds the page's context and creates the
 * native modules that the page calls.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public <T extends UniModule> T createModule(Class<T> type) throws ReflectiveOperationException {
        T module = type.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = this;
        return module;
    }
}
