// Stand-in for React Native's Callback (see README).
package com.facebook.react.bridge;

/** A JavaScript function handed to a native method. */
public interface Callback {
    void invoke(Object... args);
}
