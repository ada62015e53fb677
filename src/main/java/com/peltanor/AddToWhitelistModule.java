/*
 * Exposes a React Native module named "AndroidAddToWhitelist"; its addAppToWhitelist method starts
 * AddToWhitelistActivity.
 */
package com.peltanor;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AddToWhitelistModule extends ReactContextBaseJavaModule {
    public AddToWhitelistModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AndroidAddToWhitelist";
    }

    @ReactMethod
    public void addAppToWhitelist() {
        ReactApplicationContext context = getReactApplicationContext();
        Intent addAppToWhitelist = new Intent(context, AddToWhitelistActivity.class);
        // Needed because startActivity is called on an application context rather than an
        // activity.
        addAppToWhitelist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(addAppToWhitelist);
    }
}
