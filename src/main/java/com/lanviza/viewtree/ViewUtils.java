/*
 * Walks an Android view hierarchy recursively, in child index order, to describe, search and
 * snapshot it. describeView produces text dumps. The searches share one pattern: a public method
 * supplies a new list and a private recursive helper fills it depth-first. buildViewTree turns
 * each root view into a ViewNode tree with sensitive text masked. Hit-testing combines on-screen
 * location with measured size, and nextViewId hands out view ids from a shared atomic counter on
 * older platforms.
 */
package com.lanviza.viewtree;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View tree traversal and inspection helpers.
 */
public class ViewUtils {
    
    /**
     * Shared by every caller of nextViewId; it starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(1);

    /**
     * Returns one line for this view, then the lines of its whole subtree, each level indented
     * four spaces more. For example, a root with one child gives the root line at indent 0 and the
     * child line starting with four spaces.
     */
    private static String describeView(View view, int indent) {
        
        StringBuilder b = new StringBuilder(32);
        // The builder starts empty, so this loop adds exactly indent spaces.
        while (b.length() < indent) {
            b.append(' ');
        }
        
        b.append(view.getClass().toString());
        b.append(" #");
        b.append(view.getId());
        b.append(' ');

        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        
        // Flags are collected here and appended after the bounds, while the surface-type tags go
        // straight into b, so those tags appear before the bounds.
        String props = "";

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            props += " TextView.text=\'" + textView.getText() + "\'"; 
        }
        if (view.willNotCacheDrawing()) {
            props += " willNotCacheDrawing";
        }
        if (view.willNotDraw()) {
            props += " willNotDraw";
        }
        if (view.getVisibility() != View.VISIBLE) {
            props += " visibility=" + view.getVisibility();
        }
        if (! view.isShown()) {
            props += " !isShown";
        }
        if (view instanceof GLSurfaceView) {
            b.append(" GLSurfaceView");
        }
        if (view instanceof SurfaceView) {
            b.append(" SurfaceView");
            // A SurfaceView whose class name starts with "maps." gets an extra map tag.
            if (view.getClass().getName().startsWith("maps.")) {
                b.append(" GoogleMaps");
            }
        }       
        // TextureView exists only from API 14, so the check is guarded by version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof TextureView) {
                b.append(" TextureView");
            }
        }
        // Bounds print as "(x,y WxH)" from the screen position and the measured size, for example
        // " (0,75 1080x1920)".
        b.append(" (" + xy[0] + "," + xy[1] + " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + ")");
        b.append(props);
        
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            b.append(" url: ");
            b.append(webView.getUrl());
        }
        b.append("\n");
        
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0; i < v.getChildCount(); i++) {
                b.append(describeView(v.getChildAt(i), indent + 4));
            }
        }
        return b.toString();
    }

    public static String dumpViewTree(View view) {
        return describeView(view, 0);
    }

    /**
     * Returns a list whose first element is the view's class name. For a ViewGroup, the second
     * element is a list with one entry per shown child: a ViewGroup child adds its full
     * dumpViewTree text, and any other child adds its class name. A view that is not shown yields
     * an empty list.
     */
    public static List getVisibleViewTree(View view) {
        List tree = new ArrayList();
        if (view.isShown()) {
            tree.add(view.getClass().getName());
            if (view instanceof ViewGroup) {
                ViewGroup v = (ViewGroup) view;
                List list = new ArrayList();
                for (int i = 0; i < v.getChildCount(); i++) {
                    View child = v.getChildAt(i);
                    if (child.isShown()) {
                        if (child instanceof ViewGroup) {
                            list.add(dumpViewTree(child));
                        } else {
                            list.add(child.getClass().getName());
                        }
                    }
                }
                tree.add(list);
            }
        }
        return tree;
    }
    
    /**
     * Adds the view itself before its descendants, so results come in depth-first pre-order.
     * Because clazz.isInstance is used, subclasses match too.
     */
    private static List collectViewsOfClass(View view, Class clazz, List list) {
        if (clazz.isInstance(view)) {
            list.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0, n = v.getChildCount(); i < n; i++) {
                collectViewsOfClass(v.getChildAt(i), clazz, list);
            }
        }
        return list;
    }

    public static List findViewsOfClass(View view, Class clazz) {
        return collectViewsOfClass(view, clazz, new ArrayList());
    }

    private static List collectViewsByPrefix(View view, String prefix, List list) {
        // Matches on the fully qualified class name, so a package-name prefix selects every view
        // class in that package.
        if (view.getClass().getName().startsWith(prefix)) {
            list.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0, n = v.getChildCount(); i < n; i++) {
                collectViewsByPrefix(v.getChildAt(i), prefix, list);
            }
        }
        return list;
    }

    public static List findViewsByPrefix(View view, String prefix) {
        return collectViewsByPrefix(view, prefix, new ArrayList());
    }

    /**
     * A null parent throws NullPointerException, and a parent that is not a ViewGroup throws
     * ClassCastException. If the view is not among the children, the result is 0, the same as for
     * the first child.
     */
    public static int indexInParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = 0, n = parent.getChildCount(); i < n; ++i) {
            if (parent.getChildAt(i) == view) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True when view is parent itself or any descendant, compared by identity. The search is
     * depth-first and stops at the first hit.
     */
    public static boolean containsView(View parent, View view) {
        if (parent == view) {
            return true;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) parent;
            for (int i = 0, n = v.getChildCount(); i < n; ++i) {
                if (containsView(v.getChildAt(i), view)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows getRootView until a view is its own root or getRootView returns null.
     */
    public static View findRootView(View view) {
        while (view.getRootView() != null && view != view.getRootView()) {
            view = view.getRootView();
        }
        return view;
    }

    public static List findViewsById(View view, int id) {
        List list = new ArrayList();
        collectViewsById(view, id, list);
        
        return list;
    }

    /**
     * Uses the same pre-order walk as collectViewsOfClass but matches on getId. Several views may
     * share an id, and all of them are returned.
     */
    private static List collectViewsById(View view, int id, List list) {
        if (view.getId() == id) {
            list.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0, n = v.getChildCount(); i < n; i++) {
                collectViewsById(v.getChildAt(i), id, list);
            }
        }
        return list;
    }

    /**
     * Wraps all root views under one synthetic "app" node sized width by height. Each root is
     * converted on its own: an exception during one root's conversion drops that root and its
     * subtree, while the other roots are kept. maskedViewsIds must hold Integer ids, because
     * toViewNode looks them up with an autoboxed int.
     */
    public static ViewNode buildViewTree(List rootViews,  Set maskedViewsIds, int width, int height) {
        ViewNode view = new ViewNode();
        view.setName("app");
        view.setWidth(width);
        view.setHeight(height);

        for(Object rootView: rootViews) {
            try {
                view.addChild(ViewUtils.toViewNode((View) rootView, maskedViewsIds));
            } catch (Exception ex) {
                //no-op
            }
        }
        return view;
    }

    /**
     * Copies the class name, visibility, screen position, measured size, content description
     * (empty string when absent), id, alpha, focusable and enabled flags. It then recurses into
     * the children in index order.
     */
    private static ViewNode toViewNode(View view, Set maskedIds) {
        ViewNode viewNode = new ViewNode();
        viewNode.setName(view.getClass().toString());
        viewNode.setVisibility(view.getVisibility());
        
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        viewNode.setX(xy[0]);
        viewNode.setY(xy[1]);
        
        viewNode.setHeight(view.getMeasuredHeight());
        viewNode.setWidth(view.getMeasuredWidth());
        viewNode.setContentDescription(view.getContentDescription() != null ? view.getContentDescription().toString() : "");
        viewNode.setId(view.getId());
        // Below API 14, alpha is reported as fully opaque, 1.
        viewNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1);
        viewNode.setFocusable(view.isFocusable());
        viewNode.setEnabled(view.isEnabled());
        
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // masked views and text password fields are hidden
            if(maskedIds.contains(view.getId()) || (textView.getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                // Worked example of the test above: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD
                // is 0x81, and 0x81 & 0x81 equals 0x81, so the text is masked. An email field,
                // 0x21, gives 0x21 & 0x81 = 0x01, so its text is kept.
                viewNode.setText("*****");
            } else {
                viewNode.setText(textView.getText() != null ? textView.getText().toString() : "");
            }
        }
        
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0; i < v.getChildCount(); i++) {
                viewNode.addChild(toViewNode(v.getChildAt(i), maskedIds));
            }
        }
        return viewNode;
    }
    
    /**
     * Bounds are half-open. For a view at x 100 with measured width 50, sx from 100 to 149 hits
     * and sx 150 misses. Measured size is used, matching what describeView and toViewNode report.
     */
    private static boolean isPointInView(View view, int sx, int sy) {
        // Origin is top-left corner of the screen.
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        if ((sx >= xy[0]) && (sy >= xy[1])) {
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            if ((sx < xy[0] + w) && (sy < xy[1] + h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the deepest view that contains the point. At each level it descends into the first
     * child in index order whose bounds contain the point, and later siblings are not checked once
     * one matches. The result is null only when the starting view itself misses the point.
     */
    public static View findViewAt(View view, int x, int y) {
        // If point is not in view bounds, return null
        if (!isPointInView(view, x, y)) {
            return null;
        }
        // If point is in view bounds, see if we can find a more precise child view
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0, n = v.getChildCount(); i < n; ++i) {
                View v2 = v.getChildAt(i);
                // recurse into the first child containing the point
                if (isPointInView(v2, x, y)) {
                    return findViewAt(v2, x, y);
                }
            }
        }
        return view;
    }

    /**
     * Prefers a TextView's text, then falls back to the content description. An empty value at
     * either step counts as missing, so the result is either null or non-empty. A null view also
     * gives null.
     */
    public static String getViewText(View view) {
        CharSequence text = null;
        if (view == null) {
            return null;
        }
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
            if (text != null && text.length() == 0) {
                text = null;
            }
        }
        if (text == null) {
            text = view.getContentDescription();
            if (text != null && text.length() == 0) {
                text = null;
            }
        }
        return text != null ? text.toString() : null;
    }

    /**
     * Below API 17, ids come from the shared counter, and compare-and-set ensures concurrent
     * callers never get the same value. From API 17 the platform generator is used instead. The
     * counter returns its current value and advances, wrapping to 1 past 0x00FFFFFF, the same
     * upper bound View.generateViewId keeps. For example, at 0x00FFFFFF it returns 0x00FFFFFF and
     * stores 1.
     */
    public static int nextViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int next;
            int result;
            do {
                result = ID_COUNTER.get();
                next = result + 1;
                if(next > 0x00FFFFFF) {
                    next = 1;
                }
            } while (!ID_COUNTER.compareAndSet(result, next));
            return result;
        } else {
            return View.generateViewId();
        }
    }
}
