package com.lanviza;

/**
 * The log tag of the view-tree library.
 */
public final class e_2 {
    public static final String a = "ViewTree";
}
