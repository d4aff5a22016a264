// Stand-in for the design library's Snackbar (android.support.design.widget.Snackbar) under the obfuscated
// names the app calls: a text bar added at the bottom of the CoordinatorLayout at or above the given view,
// replacing a bar already shown there, and dismissed after its duration on the main looper.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
	public static final int LENGTH_SHORT = -1;
	public static final int LENGTH_LONG = 0;

	/** The bar's view. */
	public static class SnackbarLayout extends LinearLayout {
		Snackbar owner;

		public SnackbarLayout(Context context) {
			super(context);
			setBackgroundColor(0xFF323232);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
			setPadding(pad, pad, pad, pad);
		}
	}

	private final CoordinatorLayout parent;
	private final SnackbarLayout view;
	private final int duration;

	private Snackbar(CoordinatorLayout parent, CharSequence text, int duration) {
		this.parent = parent;
		this.duration = duration;
		view = new SnackbarLayout(parent.getContext());
		view.owner = this;
		TextView tv = new TextView(parent.getContext());
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(14);
		view.addView(tv);
	}

	/** make */
	public static Snackbar a(View view, CharSequence text, int duration) {
		for (View v = view; v != null; v = v.getParent() instanceof View p ? p : null) {
			if (v instanceof CoordinatorLayout c) return new Snackbar(c, text, duration);
		}
		throw new IllegalArgumentException("No CoordinatorLayout at or above the given view");
	}

	/** show */
	public void a() {
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			if (parent.getChildAt(i) instanceof SnackbarLayout s) s.owner.dismiss();
		}
		parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, duration == LENGTH_LONG ? 2750 : 1500);
	}

	// Slides out (translated by its own height), lets the dependents follow, then leaves the layout.
	private void dismiss() {
		if (view.getParent() != parent) return;
		view.setTranslationY(view.getHeight());
		parent.dispatchDependentViewsChanged(view);
		parent.removeView(view);
	}
}
