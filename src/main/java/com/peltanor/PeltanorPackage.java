/*
 * Creates the three native modules that JavaScript calls by name: whitelisting, brand reading and
 * the unlock screen. Each module gets the same React context, and the framework creates them again
 * for each new context.
 */
package com.peltanor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, handed to JavaScript by MainApplication's host.
 */
public class PeltanorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The order of the list is only the order in which the framework receives the modules;
        // JavaScript looks them up by name.
        return Arrays.<NativeModule>asList(
                new AddToWhitelistModule(reactContext),
                new BrandReaderModule(reactContext),
                new UnlockScreenReactActivity(reactContext));
    }
}
