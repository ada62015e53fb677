/*
 * Checks the view-tree helpers on a small real view hierarchy shown in a Robolectric activity. The
 * checks cover text dumps, searches, hit-testing, JSON snapshots and text lookup. Most tests share
 * the fixture built in setUp. The hit-testing test builds its own absolutely placed layout,
 * because it needs known coordinates.
 */
package com.lanviza.viewtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    private Activity activity;
    private FrameLayout root;
    private LinearLayout group;
    private TextView label;
    private EditText password;
    private TextView hidden;

    /** root > (group > (label, password), hidden), shown in an activity's window. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        group = new LinearLayout(activity);
        label = new TextView(activity);
        label.setText("Hello");
        // The label and the hidden view share id 11 on purpose, so that one search by id finds two
        // views and one masked id affects two nodes.
        label.setId(11);
        password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        hidden = new TextView(activity);
        hidden.setId(11);
        // GONE makes this view report visibility 8 and fail isShown, which the dump and the
        // visible-tree tests rely on.
        hidden.setVisibility(View.GONE);
        group.addView(label);
        group.addView(password);
        root.addView(group);
        root.addView(hidden);
        activity.setContentView(root);
    }

    @Test
    public void dumpViewTreeIndentsEachLevelAndFlagsHiddenViews() {
        // There is one line per view in pre-order: root, group, label, password, hidden. Each
        // level adds four spaces of indent, so lines[3] is the password field and lines[4] is the
        // hidden view at depth 1.
        String[] lines = ViewUtils.dumpViewTree(root).split("\n");
        assertEquals(5, lines.length);
        assertTrue(lines[0].startsWith("class android.widget.FrameLayout #-1 "));
        assertTrue(lines[1].startsWith("    class android.widget.LinearLayout #-1 "));
        assertTrue(lines[2].startsWith("        class android.widget.TextView #11 "));
        assertTrue(lines[2].endsWith(" TextView.text='Hello'"));
        assertTrue(lines[4].startsWith("    class android.widget.TextView #11 "));
        assertTrue(lines[4].endsWith(" visibility=8 !isShown"));
    }

    @Test
    public void visibleViewTreeSkipsHiddenChildren() {
        // The result is a list with the root's class name first and then the dumps of its shown
        // children. The hidden sibling is skipped, which leaves only the group's dump.
        List tree = ViewUtils.getVisibleViewTree(root);
        assertEquals(FrameLayout.class.getName(), tree.get(0));
        assertEquals(Collections.singletonList(ViewUtils.dumpViewTree(group)), tree.get(1));
        assertTrue(ViewUtils.getVisibleViewTree(hidden).isEmpty());
    }

    @Test
    public void findsViewsByClassPrefixAndIdInTreeOrder() {
        // EditText is a TextView subclass, so the password field counts. The results follow tree
        // order, not order of distance from the root.
        assertEquals(Arrays.asList(label, password, hidden), ViewUtils.findViewsOfClass(root, TextView.class));
        // The prefix is matched against the full class name, so every android.widget view matches,
        // the root included. The "android.widget.Edit" prefix matches only the EditText.
        assertEquals(Arrays.asList(root, group, label, password, hidden), ViewUtils.findViewsByPrefix(root, "android.widget."));
        assertEquals(Collections.singletonList(password), ViewUtils.findViewsByPrefix(root, "android.widget.Edit"));
        assertEquals(Arrays.asList(label, hidden), ViewUtils.findViewsById(root, 11));
        assertSame(label.getRootView(), ViewUtils.findRootView(label));
        assertTrue(ViewUtils.containsView(root, password));
        // This is false because the hidden view is a sibling of the group, not a descendant of it.
        assertFalse(ViewUtils.containsView(group, hidden));
        assertEquals(1, ViewUtils.indexInParent(password));
    }

    /**
     * Adds a plain View to the parent with a fixed size and with top-left margins that act as its
     * position inside a FrameLayout.
     */
    private static View placed(ViewGroup parent, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        View view = new View(parent.getContext());
        parent.addView(view, params);
        return view;
    }

    @Test
    public void viewAtAPointIsTheFirstChildHoldingItWithHalfOpenBounds() {
        FrameLayout screen = new FrameLayout(activity);
        View first = placed(screen, 10, 20, 100, 50);
        View overlapping = placed(screen, 50, 30, 100, 100);
        activity.setContentView(screen, new ViewGroup.LayoutParams(200, 200));
        // Running the main looper lets layout happen, so the children get their real bounds before
        // any hit-testing.
        shadowOf(Looper.getMainLooper()).idle();
        int[] origin = new int[2];
        // findViewAt works in screen coordinates, so every probe is offset by the screen view's
        // own on-screen origin.
        screen.getLocationOnScreen(origin);
        int x = origin[0];
        int y = origin[1];
        // first covers x 10..109 and y 20..69 (half-open), and overlapping covers x 50..149 and y
        // 30..129. At (109,69) both contain the point, and the earlier child wins.
        assertSame(first, ViewUtils.findViewAt(screen, x + 109, y + 69));
        // x = 110 is one past first's right edge, so only overlapping holds the point.
        assertSame(overlapping, ViewUtils.findViewAt(screen, x + 110, y + 69));
        // y = 70 is past first's bottom, and x = 10 is left of overlapping, so no child holds the
        // point and the container itself is returned.
        assertSame(screen, ViewUtils.findViewAt(screen, x + 10, y + 70));
        // x = 200 is one past the 200-pixel-wide screen, so nothing is hit and the result is null.
        assertNull(ViewUtils.findViewAt(screen, x + 200, y));
    }

    @Test
    public void viewTreeSnapshotMasksIdsAndPasswords() throws Exception {
        // The string in the list is not a view and is skipped, which leaves one root. Id 11 is
        // masked, so the label shows stars even though its text is not a password.
        ViewNode app = ViewUtils.buildViewTree(Arrays.asList(root, "not a view"), Collections.singleton(11), 320, 480);
        assertEquals("app", app.getString("name"));
        assertEquals(320, app.getInt("width"));
        JSONArray roots = app.getJSONArray("children");
        assertEquals(1, roots.length());
        // The path goes from the root node to the group node and then to its children, the label
        // and the password field.
        JSONArray fields = roots.getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children");
        assertEquals("*****", fields.getJSONObject(0).getString("text"));
        assertEquals("*****", fields.getJSONObject(1).getString("text"));
        // With no masked ids, the label's real text and its visibility name come through unmasked.
        JSONObject plain = ViewUtils.buildViewTree(Collections.singletonList(label), Collections.emptySet(), 1, 1)
                .getJSONArray("children").getJSONObject(0);
        assertEquals("Hello", plain.getString("text"));
        assertEquals("VISIBLE", plain.getString("visibility"));
    }

    @Test
    public void viewTextFallsBackToTheContentDescription() {
        assertEquals("Hello", ViewUtils.getViewText(label));
        hidden.setContentDescription("Decline");
        assertEquals("Decline", ViewUtils.getViewText(hidden));
        // A LinearLayout has no text, and the group has no content description, so the result is
        // null.
        assertNull(ViewUtils.getViewText(group));
        assertNull(ViewUtils.getViewText(null));
        assertNotEquals(ViewUtils.nextViewId(), ViewUtils.nextViewId());
    }
}
