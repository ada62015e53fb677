/*
 * React Native module "BrandReader"; showBrand passes Build.MANUFACTURER, the device manufacturer
 * string, to the JavaScript callback.
 */
package com.peltanor;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BrandReaderModule extends ReactContextBaseJavaModule {
    public BrandReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "BrandReader";
    }

    @ReactMethod
    public void showBrand(Callback stringCallback) {
        stringCallback.invoke(Build.MANUFACTURER);
    }
}
