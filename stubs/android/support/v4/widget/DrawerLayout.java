// Stand-in for the support library's DrawerLayout (android.support.v4.widget.DrawerLayout): a FrameLayout
// whose child with a START/END layout_gravity is a drawer, hidden (GONE) until opened, drawn over the rest.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);
		void onDrawerClosed(View drawerView);
	}

	private final List<DrawerListener> listeners = new ArrayList<>();

	public DrawerLayout(Context context) { super(context); }
	public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

	/** addDrawerListener */
	public void a(DrawerListener listener) { listeners.add(listener); }

	public void openDrawer(int gravity) { set(gravity, true); }

	/** closeDrawer */
	public void f(int gravity) { set(gravity, false); }

	public boolean isDrawerOpen(int gravity) {
		View d = drawer(gravity);
		return d != null && d.getVisibility() == VISIBLE;
	}

	private void set(int gravity, boolean open) {
		View d = drawer(gravity);
		if (d == null || isDrawerOpen(gravity) == open) return;
		d.setVisibility(open ? VISIBLE : GONE);
		for (DrawerListener l : new ArrayList<>(listeners)) {
			if (open) l.onDrawerOpened(d);
			else l.onDrawerClosed(d);
		}
	}

	// Absolute horizontal side of a gravity (LEFT or RIGHT for a drawer), 0 when unset.
	private int side(int gravity) {
		return gravity == -1 ? 0 : Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private int childSide(View child) {
		return child.getLayoutParams() instanceof LayoutParams lp ? side(lp.gravity) : 0;
	}

	private View drawer(int gravity) {
		int s = side(gravity);
		for (int i = 0; i < getChildCount(); i++) {
			if (s != 0 && childSide(getChildAt(i)) == s) return getChildAt(i);
		}
		return null;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		int s = childSide(child);
		if (s == Gravity.LEFT || s == Gravity.RIGHT) child.setVisibility(GONE);
	}
}
