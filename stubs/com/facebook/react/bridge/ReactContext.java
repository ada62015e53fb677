// Stand-in for React Native's ReactContext and its bridge: no JavaScript engine runs here (see README).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public Collection<NativeModule> getNativeModules() {
        return mNativeModules.values();
    }

    /** Calls a module's @ReactMethod by name, as a call from JavaScript crosses the bridge. */
    public void callNativeMethod(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = mNativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }

    /** With no JavaScript to reach, each call on a JavaScript module is logged. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Every call returns null, so a JavaScript module method with a primitive return type
        // would fail here.
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    Log.i("ReactNativeJS", jsInterface.getSimpleName() + "." + method.getName() + Arrays.toString(args));
                    return null;
                }));
    }
}
