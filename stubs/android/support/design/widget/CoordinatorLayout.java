// Stand-in for the design library's CoordinatorLayout (android.support.design.widget.CoordinatorLayout):
// a FrameLayout whose children may carry an app:layout_behavior; a behavior's child is told (c) about each
// sibling it depends on (b) when that sibling is added, laid out, or moved (dispatchDependentViewsChanged).
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.taiwan_ovoy.iwp.R;

public class CoordinatorLayout extends FrameLayout {

	/** Behavior */
	public static abstract class a_2 {
		/** layoutDependsOn */
		public boolean b(CoordinatorLayout parent, View child, View dependency) { return false; }
		/** onDependentViewChanged */
		public boolean c(CoordinatorLayout parent, View child, View dependency) { return false; }
	}

	public static class LayoutParams extends FrameLayout.LayoutParams {
		final a_2 behavior;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoordinatorLayout_Layout);
			String name = a.getString(R.styleable.CoordinatorLayout_Layout_layout_behavior);
			a.recycle();
			try {
				behavior = name == null ? null : (a_2) Class.forName(name, true, context.getClassLoader())
						.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
			}
		}
	}

	public CoordinatorLayout(Context context) { super(context); }
	public CoordinatorLayout(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

	/** Tells every child whose behavior depends on the given view that it has changed. */
	public void dispatchDependentViewsChanged(View dependency) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != dependency && child.getLayoutParams() instanceof LayoutParams lp && lp.behavior != null
					&& lp.behavior.b(this, child, dependency)) lp.behavior.c(this, child, dependency);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		dispatchDependentViewsChanged(child);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) dispatchDependentViewsChanged(getChildAt(i));
	}
}
