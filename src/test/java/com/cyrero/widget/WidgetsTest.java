/*
 * Drives the tree view and its adapter, the name/value row helper, BaseListAdapter and the
 * pull-to-refresh layout inside Robolectric activities, checking what is shown or reported. The
 * tree tests build a fixed tree of two roots and read the visible rows back through their caption
 * views. A custom inflater builds each row, so no layout resource is needed for it. The pull tests
 * send synthetic drags to a BaseActivity subclass that counts refresh and load calls. They then
 * draw the layout to check the bar colour at its top and bottom edges.
 */
package com.cyrero.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.todays.beans.Describle;
import com.cyrero.widget.adapter.BaseListAdapter;
import com.cyrero.widget.adapter.SimpleTreeAdapter;
import com.cyrero.wiseface.BaseActivity;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.helper.NameValueLayoutHelper;
import com.cyrero.wiseface.helper.ValueInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/** The tree view, name/value rows, the list adapter and pull to refresh, as callers use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/** The caller's row layout (built by the inflater in rowsBuiltHere) and the ids of its views. */
	private static final int ROW = 0x7f7f0001, ARROW = 1001, CHECK = 1002, CAPTION = 1003;

	/**
	 * Runs pending main-looper work so that layout passes and posted updates finish before any
	 * view is read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- tree ----

	private final List<String> told = new ArrayList<String>();
	/**
	 * Set by tree() and read by the tree tests; told keeps "name=checked" for each listener call.
	 */
	private TreeNode<Map<String, String>> a, a1, a1a, a2, b;
	/**
	 * Read by tree() to set touch mode, so a test sets it to false before building the tree.
	 */
	private boolean touch = true;

	/**
	 * The node data is a map whose "name" entry the adapter binds to the caption view.
	 */
	private static TreeNode<Map<String, String>> node(String name) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("name", name);
		return new TreeNode<Map<String, String>>(m);
	}

	/** A caller's context whose inflater builds the caller's row: place holder, arrow, check view, caption. */
	private static Context rowsBuiltHere(final Activity act, final boolean imageCheck) {
		// cloneInContext returns this inflater, so any clone made from the wrapped context still
		// builds these rows. inflate accepts only ROW and ignores root and attach.
		final LayoutInflater inflater = new LayoutInflater(act) {
			@Override
			public LayoutInflater cloneInContext(Context c) {
				return this;
			}

			@Override
			public View inflate(int layout, ViewGroup root, boolean attach) {
				assertEquals(ROW, layout);
				LinearLayout row = new LinearLayout(act);
				View[] views = { new TextView(act), new ImageView(act),
						imageCheck ? new ImageView(act) : new CheckBox(act), new TextView(act) };
				// textViewPlaceHolder is the app's own id, which the adapter finds without being
				// told; the other three ids are the ones handed to the adapter.
				int[] ids = { R.id.textViewPlaceHolder, ARROW, CHECK, CAPTION };
				for (int i = 0; i < views.length; i++) {
					views[i].setId(ids[i]);
					row.addView(views[i]);
				}
				return row;
			}
		};
		return new ContextWrapper(act) {
			@Override
			public Object getSystemService(String name) {
				// Only the layout inflater service is replaced; every other service comes from the
				// activity.
				return LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : super.getSystemService(name);
			}
		};
	}

	/** Roots A (A1 (A1a), A2) and B, in a TreeView shown by an activity, on a touch screen unless touch is false. */
	private TreeView tree(boolean imageCheck, boolean onlyLeafChecks) {
		// Touch mode is set before the activity is built so that the tree starts in that mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(touch);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		a = node("A");
		a1 = a.addChildNode(node("A1"));
		a1a = a1.addChildNode(node("A1a"));
		a2 = a.addChildNode(node("A2"));
		b = node("B");
		TreeView tree = new TreeView(act);
		tree.setOnTreeNodeCheckedListener(new TreeView.OnTreeNodeCheckedListener() {
			@Override
			public void onTreeNodeChecked(View view, TreeNode<?> node, boolean checked) {
				told.add(((Map<?, ?>) node.getNodeData()).get("name") + "=" + checked);
			}
		});
		// The adapter receives the wrapped context, the two roots, the row layout, the arrow and
		// check ids, and the caption view bound to the "name" key.
		SimpleTreeAdapter adapter = new SimpleTreeAdapter(rowsBuiltHere(act, imageCheck),
				new ArrayList<TreeNode<Map<String, String>>>(Arrays.asList(a, b)), ROW, ARROW, CHECK,
				new int[] { CAPTION }, new String[] { "name" });
		adapter.setOnlyShowLeafCheckBox(onlyLeafChecks);
		tree.setAdapter(adapter);
		act.setContentView(tree);
		idle();
		return tree;
	}

	/**
	 * Joins the captions of the laid-out rows, for example "A,A1,A2,B".
	 */
	private static String rows(TreeView tree) {
		idle();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tree.getChildCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(((TextView) tree.getChildAt(i).findViewById(CAPTION)).getText());
		}
		return sb.toString();
	}

	private static void clickRow(TreeView tree, int i) {
		// The row index serves as both position and id.
		tree.performItemClick(tree.getChildAt(i), i, i);
	}

	private static View in(TreeView tree, int row, int id) {
		idle();
		return tree.getChildAt(row).findViewById(id);
	}

	/**
	 * Drawables loaded from the same resource share a constant state, which tells which resource
	 * the image view is showing.
	 */
	private static boolean shows(View v, int drawable) {
		return ((ImageView) v).getDrawable().getConstantState()
				== v.getContext().getDrawable(drawable).getConstantState();
	}

	@Test
	public void treeShowsExpandedNodesDepthFirstAndClicksToggleThem() {
		TreeView tree = tree(false, false);
		assertEquals("A,B", rows(tree));
		// A has children, so it shows the right arrow. B has none, so its arrow is invisible but
		// still takes space. A root's placeholder is gone, while a child's is visible.
		assertTrue(shows(in(tree, 0, ARROW), R.drawable.arrowhead_right));
		assertEquals(View.INVISIBLE, in(tree, 1, ARROW).getVisibility());
		assertEquals(View.GONE, in(tree, 0, R.id.textViewPlaceHolder).getVisibility());

		clickRow(tree, 0);
		assertEquals("A,A1,A2,B", rows(tree));
		assertTrue(shows(in(tree, 0, ARROW), R.drawable.arrowhead_down));
		assertEquals(View.VISIBLE, in(tree, 1, R.id.textViewPlaceHolder).getVisibility());
		// Indentation grows by 25 per level: 25 at depth one and 50 at depth two.
		assertEquals(25, in(tree, 1, ARROW).getPaddingLeft());
		clickRow(tree, 1);
		assertEquals("A,A1,A1a,A2,B", rows(tree));
		assertEquals(50, in(tree, 2, ARROW).getPaddingLeft());

		// Clicking a leaf row toggles its check, while clicking a parent row expands or collapses
		// it.
		clickRow(tree, 3); // leaf A2: checked by a click
		assertTrue(a2.isChecked());
		assertTrue(((CheckBox) in(tree, 3, CHECK)).isChecked());
		in(tree, 2, CHECK).performClick(); // A1a's check box
		in(tree, 0, CHECK).performClick(); // A's
		// Only check-box clicks reach the listener; the row click that checked A2 is not reported.
		assertEquals(Arrays.asList("A1a=true", "A=true"), told);
		// Checked nodes come back in depth-first tree order (A, A1a, A2), not in the order they
		// were clicked.
		assertEquals(Arrays.<TreeNode<?>>asList(a, a1a, a2), tree.getCheckedTreeNodes());

		clickRow(tree, 0); // collapsing hides A's rows but keeps their checks
		assertEquals("A,B", rows(tree));
		assertEquals(Arrays.<TreeNode<?>>asList(a, a1a, a2), tree.getCheckedTreeNodes());
		clickRow(tree, 1); // leaf B
		// Two clicks on leaf B check it and then uncheck it.
		clickRow(tree, 1);
		assertFalse(b.isChecked());
	}

	@Test
	public void withoutTouchSelectingTogglesNothing() {
		touch = false;
		TreeView tree = tree(false, false);
		assertEquals("A,B", rows(tree));
		tree.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		idle();
		// Without touch mode, the d-pad moves the selection to B but does not check it.
		assertEquals(1, tree.getSelectedItemPosition());
		assertFalse(b.isChecked());
	}

	@Test
	public void imageCheckViewTogglesAndLeafOnlyHidesItOnParents() {
		TreeView tree = tree(true, true);
		clickRow(tree, 0);
		clickRow(tree, 1);
		assertEquals("A,A1,A1a,A2,B", rows(tree));
		// With only leaf checks shown, the parents A and A1 hide their check views, while the
		// leaves A1a, A2 and B show them.
		int[] visible = { View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE };
		for (int i = 0; i < visible.length; i++) {
			assertEquals("row " + i, visible[i], in(tree, i, CHECK).getVisibility());
		}
		// The image check view swaps between its off and on drawables, and the listener hears both
		// changes.
		assertTrue(shows(in(tree, 2, CHECK), R.drawable.caiyun_checkbox_off));
		in(tree, 2, CHECK).performClick();
		assertTrue(shows(in(tree, 2, CHECK), R.drawable.caiyun_checkbox_on));
		in(tree, 2, CHECK).performClick();
		assertTrue(shows(in(tree, 2, CHECK), R.drawable.caiyun_checkbox_off));
		assertEquals(Arrays.asList("A1a=true", "A1a=false"), told);

		tree = tree(true, false);
		clickRow(tree, 0);
		// Without the leaf-only rule, parent A's check view is visible.
		assertEquals(View.VISIBLE, in(tree, 0, CHECK).getVisibility());
	}

	// ---- name/value rows ----

	public static class Record {
		/**
		 * When value names a string resource, that string becomes the caption and the caption
		 * attribute is not used. When value is 0, caption is used. order sorts the rows.
		 */
		@Describle(value = R.string.login_phone, caption = "unused", order = 1)
		public String getMobile() {
			return "13800000000";
		}

		@Describle(value = 0, caption = "Since", order = 3)
		public Date getSince() {
			// Calendar months start at 0, so month 2 is shown as 03.
			return new GregorianCalendar(2015, 2, 7, 9, 5, 30).getTime();
		}

		@Describle(value = 0, caption = "Price", order = 2)
		public double getPrice() {
			return 3.14159;
		}

		@Describle(value = 0, caption = "Weight", order = 4)
		public Float getWeight() {
			return 2.5f;
		}

		@Describle(value = 0, caption = "Visits", order = 5)
		public long getVisits() {
			return 7;
		}

		@Describle(value = 0, caption = "Note", order = 6)
		public String getNote() {
			return null;
		}

		/**
		 * No order is given here, and the test expects this getter not to appear.
		 */
		@Describle(value = 0, caption = "Hidden")
		public String getHidden() {
			return "h";
		}

		/**
		 * Without the annotation this getter is not listed.
		 */
		public String getPlain() {
			return "p";
		}
	}

	@Test
	public void nameValueRowsListDescribedGettersInOrder() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		List<ValueInfo> values = NameValueLayoutHelper.populate(act, new Record());
		LinearLayout parent = new LinearLayout(act);
		NameValueLayoutHelper.inflaterNameValuePropertyLayout(act, values, parent);

		// Rows follow order, not declaration order, so Price (2) comes before Since (3). The
		// double is cut to two decimals, the Float and long are shown as they are, and null
		// becomes empty text.
		String[][] expected = { { "Phone number", "13800000000" }, { "Price", "3.14" },
				{ "Since", "2015/03/07 09:05:30" }, { "Weight", "2.5" }, { "Visits", "7" }, { "Note", "" } };
		assertEquals(expected.length, parent.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			View row = parent.getChildAt(i);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.textCaption)).getText().toString());
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.textValue)).getText().toString());
		}
	}

	// ---- list adapter ----

	@Test
	public void listAdapterKeepsItsOwnItemsAndNotifiesChanges() {
		final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> given = new ArrayList<String>(Arrays.asList("a", "b", "a"));
		BaseListAdapter<String> adapter = new BaseListAdapter<String>(act, given) {
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				TextView tv = new TextView(getContext());
				tv.setText(getItem(pos));
				return tv;
			}
		};
		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Clearing the caller's list leaves the count at 3, so the adapter keeps its own copy,
		// including the duplicate "a".
		given.clear();
		assertEquals(3, adapter.getCount());

		adapter.addAll(Arrays.asList("c", "d"));
		adapter.addAll(Collections.<String>emptyList());
		assertEquals(5, adapter.getCount());
		// Adding an empty list sends no change, so two addAll calls give one notification.
		assertEquals(1, changes[0]);
		adapter.remove("b");
		adapter.removeAll(Arrays.asList("a", "d"));
		assertEquals(1, adapter.getCount());
		assertEquals("c", adapter.getItem(0));
		// remove takes "b" (5 to 4), and removeAll takes both "a" entries and "d" (4 to 1),
		// leaving "c". Each call notifies once, giving 3 changes.
		assertEquals(3, changes[0]);
	}

	// ---- pull to refresh ----

	/** A caller's list screen: its refresh and load run until it calls the base's stop. */
	public static class ListScreen extends BaseActivity {
		/**
		 * doRefresh and doLoad only count calls and do not call the base, so the layout stays
		 * refreshing or loading until done runs.
		 */
		int refreshes, loads;
		ListView list;
		SwipeRefreshLayout layout;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			layout = new SwipeRefreshLayout(this, null);
			layout.setId(View.generateViewId());
			list = new ListView(this);
			layout.addView(list);
			setContentView(layout);
			// Called after setContentView so that the layout can be found by its generated id.
			initRefreshLayout(layout.getId());
		}

		void show(int rows) {
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < rows; i++) {
				items.add("row " + i);
			}
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		}

		@Override
		protected void doRefresh() {
			refreshes++;
		}

		@Override
		protected void doLoad() {
			loads++;
		}

		/**
		 * Calls the base versions, which the test relies on to end both the refresh and the load.
		 */
		void done() {
			super.doRefresh();
			super.doLoad();
		}
	}

	private static ListScreen screen(int rows) {
		ListScreen s = Robolectric.buildActivity(ListScreen.class).setup().get();
		s.show(rows);
		idle();
		return s;
	}

	private static void pull(View v, float dy) {
		// A downward drag starts at the upper quarter and an upward drag at the lower
		// three-quarters, so the full distance stays inside the view. The drag moves in five steps
		// 20 ms apart.
		float x = v.getWidth() / 2f, y = dy > 0 ? v.getHeight() / 4f : v.getHeight() * 3 / 4f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	private static final int BAR = 0xff33b5e5;

	/** The colours of the layout's top and bottom pixel rows, as drawn. */
	private static int[] edges(View v) {
		// Draws the view into a bitmap and samples the middle pixel of its top and bottom rows.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return new int[] { bm.getPixel(v.getWidth() / 2, 0), bm.getPixel(v.getWidth() / 2, v.getHeight() - 1) };
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullDownRefreshesAndPullUpLoadsUntilTheScreenStopsThem() {
		// Three rows cannot fill the screen, so the list cannot scroll and every pull reaches the
		// layout.
		ListScreen s = screen(3); // rows that do not fill the screen
		pull(s.layout, 300);
		assertEquals(1, s.refreshes);
		assertEquals(BAR, edges(s.layout)[0]);
		// A second pull while the refresh is still running does not call doRefresh again.
		pull(s.layout, 300); // still refreshing
		assertEquals(1, s.refreshes);
		s.done();
		assertFalse(edges(s.layout)[0] == BAR);

		// A pull up on a list that does not fill the screen still loads, because loading on a
		// short list stays allowed until setLoadNoFull(false).
		pull(s.layout, -300);
		assertEquals(1, s.loads);
		assertEquals(BAR, edges(s.layout)[1]);
		pull(s.layout, -300); // still loading
		assertEquals(1, s.loads);
		s.done();
		assertFalse(edges(s.layout)[1] == BAR);
		pull(s.layout, 300);
		// Once done has ended the refresh, a new pull starts another one.
		assertEquals(2, s.refreshes);
	}

	@Test
	public void pullsGoToAScrollingListExceptAtItsEnds() {
		ListScreen s = screen(100);
		// With 100 rows, a pull up at the top scrolls the list instead of loading, and a later
		// pull down scrolls back instead of refreshing.
		pull(s.layout, -200); // at the top: the list scrolls
		assertEquals(0, s.loads);
		assertTrue(s.list.getFirstVisiblePosition() > 0);
		pull(s.layout, 200); // no longer at the top: the list scrolls back
		assertEquals(0, s.refreshes);

		s.list.setSelection(99);
		idle();
		assertFalse(s.list.canScrollVertically(1));
		// At the last row the list cannot scroll further, so the pull up loads.
		pull(s.layout, -200);
		assertEquals(1, s.loads);
		s.done();

		s = screen(3);
		// Loading on a short list is turned off, so a pull up does nothing there while a pull down
		// still refreshes.
		s.layout.setLoadNoFull(false);
		pull(s.layout, -200);
		assertEquals(0, s.loads);
		pull(s.layout, 200);
		assertEquals(1, s.refreshes);
	}
}
