// Stand-in for React Native's ReactNativeHost: no JavaScript engine runs here (see README).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Holds the application's packages and, once a component starts, the modules they create. */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /** Creates the packages' native modules on the first call, with one context for all of them. */
    public synchronized ReactApplicationContext getReactContext() {
        // React Native builds its context on a background thread through its instance manager;
        // this stub builds it on the first caller's thread.
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    mReactContext.addNativeModule(module);
                }
            }
        }
        return mReactContext;
    }
}
