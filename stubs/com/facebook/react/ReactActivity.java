// Stand-in for React Native's ReactActivity: no JavaScript engine runs here (see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** An activity whose content is the React component that its delegate starts. */
public abstract class ReactActivity extends Activity {
    private final ReactActivityDelegate mDelegate;

    protected ReactActivity() {
        mDelegate = createReactActivityDelegate();
    }

    /** The name of the component to start; null starts none. */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate.onCreate(savedInstanceState);
    }
}
