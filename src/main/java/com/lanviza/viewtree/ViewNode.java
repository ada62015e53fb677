/*
 * Builds a JSON object that describes one view for a view-tree snapshot. Each setter stores one
 * property under a fixed key. addChild appends another node to the "children" array that the
 * constructor creates, so nodes nest into a tree that serializes through the inherited toString.
 * Every JSONException is logged at debug level under ViewTreeLog.TAG and then swallowed, so a
 * failed write leaves the object as it was and the caller sees no error.
 */
package com.lanviza.viewtree;

import android.util.Log;
import android.view.View;

import com.lanviza.ViewTreeLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject{
    
    /**
     * These key names form the JSON schema that readers of the snapshot depend on, so renaming one
     * changes the output format.
     */
    private final static String KEY_CHILDREN = "children";
    private final static String KEY_NAME = "name";
    private final static String KEY_X = "x";
    private final static String KEY_Y = "y";
    private final static String KEY_WIDTH = "width";
    private final static String KEY_HEIGHT = "height";
    private final static String KEY_VISIBILITY = "visibility";
    private final static String KEY_TEXT = "text";
    private final static String KEY_CONTENT_DESCRIPTION = "contentDescription";
    private final static String KEY_ID = "id";
    private final static String KEY_ALPHA = "alpha";
    private final static String KEY_FOCUSABLE = "focusable";
    private final static String KEY_ENABLED = "enabled";

    /**
     * Maps the three View visibility constants to readable names. The keys are boxed Integers,
     * which match the autoboxed int that setVisibility passes to get. The map is built as an
     * anonymous subclass, so each node holds its own copy.
     */
    HashMap visibilityNames = new HashMap() {{
        put(View.VISIBLE, "VISIBLE");
        put(View.GONE, "GONE");
        put(View.INVISIBLE, "INVISIBLE");
    }};

    /**
     * Seeds an empty children array so that addChild can always fetch it. Without it, getJSONArray
     * would throw and every child would be lost to the log.
     */
    public ViewNode() {
        super();
        try {
            this.put(KEY_CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }
    
    public void setName(String name){
        try {
            this.put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }
    
    public void setX(int x){
        try {
            this.put(KEY_X, x);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }
    
    public void setY(int y){
        try {
            this.put(KEY_Y, y);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width){
        try {
            this.put(KEY_WIDTH, width);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height){
        try {
            this.put(KEY_HEIGHT, height);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    /**
     * Stores the name rather than the number, so View.GONE becomes "GONE". A value outside the
     * three constants maps to null, and putting null removes the key, so the node then has no
     * visibility entry.
     */
    public void setVisibility(int visibility){
        try {
            this.put(KEY_VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setText(String text){
        try {
            this.put(KEY_TEXT, text);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    /**
     * getJSONArray returns the array held inside this object, so the append already changes it and
     * the put stores the same instance again. Children keep the order of the addChild calls.
     */
    public void addChild(JSONObject node){
        try {
            JSONArray children = this.getJSONArray(KEY_CHILDREN);
            children.put(node);
            this.put(KEY_CHILDREN, children);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            this.put(KEY_CONTENT_DESCRIPTION, contentDescription);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            this.put(KEY_ID, id);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    /**
     * The float is widened to double. A NaN or infinite alpha makes put throw, which is logged and
     * leaves the key unset.
     */
    public void setAlpha(float alpha) {
        try {
            this.put(KEY_ALPHA, alpha);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable) {
        try {
            this.put(KEY_FOCUSABLE, focusable);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            this.put(KEY_ENABLED, enabled);
        } catch (JSONException e) {
            Log.d(ViewTreeLog.TAG, "ViewNode error", e);
        }
    }
}
