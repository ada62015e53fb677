// Stand-in for React Native's ReactRootView: no JavaScript engine runs here (see README).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

/** The view that a started component would draw into; it keeps the component's name and properties. */
public class ReactRootView extends FrameLayout {
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * Only stores these; React Native's version also starts the component through its instance
     * manager.
     */
    public void startReactApplication(ReactContext reactContext, String moduleName, Bundle initialProperties) {
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
