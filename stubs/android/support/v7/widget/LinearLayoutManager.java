// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget.LinearLayoutManager):
// holds the orientation (and reverse order) its RecyclerView lays its rows out in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	int orientation;
	final boolean reverse;
	RecyclerView view;

	public LinearLayoutManager(Context context) { this(context, VERTICAL, false); }

	public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		this.orientation = orientation;
		this.reverse = reverseLayout;
	}

	/** setOrientation */
	public void b(int orientation) {
		this.orientation = orientation;
		if (view != null) view.setOrientation(orientation);
	}
}
