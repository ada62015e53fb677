// Stand-in for React Native's WritableMap (see README): the project only hands it on.
package com.facebook.react.bridge;

/**
 * Empty, unlike React Native's, which has put methods.
 */
public interface WritableMap {
}
