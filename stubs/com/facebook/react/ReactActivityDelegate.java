// Stand-in for React Native's ReactActivityDelegate: no JavaScript engine runs here (see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Starts the activity's component in a root view that becomes the activity's content. */
public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName != null) {
            ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
            ReactRootView rootView = new ReactRootView(mActivity);
            // Native modules are created here, synchronously, and no JavaScript runs; React Native
            // instead starts its instance manager in the background.
            rootView.startReactApplication(host.getReactContext(), mMainComponentName, getLaunchOptions());
            mActivity.setContentView(rootView);
        }
    }
}
