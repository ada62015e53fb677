/*
 * Holds the one tag string that the view-tree library logs under.
 */
package com.lanviza;

/**
 * The log tag of the view-tree library.
 */
public final class ViewTreeLog {
    public static final String TAG = "ViewTree";
}
