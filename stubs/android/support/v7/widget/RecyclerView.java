// Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView) under the
// obfuscated names the app calls: a LinearLayout showing one view holder per adapter item (no recycling);
// rows are rebuilt on setAdapter. A horizontal list keeps its items at their own
// width and scrolls sideways on drag.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	/** ViewHolder */
	public static class w {
		public final View itemView;
		public w(View itemView) { this.itemView = itemView; }
	}

	/** Adapter */
	public static abstract class a_2 {
		/** onCreateViewHolder */
		public abstract w b(ViewGroup parent, int viewType);
		/** onBindViewHolder */
		public abstract void a(w holder, int position);
		/** getItemCount */
		public abstract int a();
	}

	private a_2 adapter;
	private LinearLayoutManager layout;
	private int contentWidth;
	private float downX, lastX;

	public RecyclerView(Context context) { super(context); }
	public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

	/** A size hint only; this stand-in always measures its rows. */
	public void setHasFixedSize(boolean fixed) {}

	public void setLayoutManager(LinearLayoutManager lm) {
		layout = lm;
		lm.view = this;
		setOrientation(lm.orientation);
		rebuild();
	}

	public void setAdapter(a_2 a) {
		adapter = a;
		rebuild();
	}

	void rebuild() {
		removeAllViews();
		if (adapter == null) return;
		boolean reverse = layout != null && layout.reverse;
		for (int i = 0, n = adapter.a(); i < n; i++) {
			w holder = adapter.b(this, 0);
			adapter.a(holder, i);
			addView(holder.itemView, reverse ? 0 : -1);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (getOrientation() != HORIZONTAL) { super.onMeasure(widthSpec, heightSpec); return; }
		super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		contentWidth = getMeasuredWidth();
		setMeasuredDimension(resolveSize(contentWidth, widthSpec), getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (getOrientation() != HORIZONTAL) return false;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downX = lastX = e.getX();
		return e.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(e.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getOrientation() != HORIZONTAL) return super.onTouchEvent(e);
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int max = Math.max(0, contentWidth - getWidth());
			scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - e.getX()))), 0);
		}
		lastX = e.getX();
		return true;
	}
}
