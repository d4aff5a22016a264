// Stand-in for the FloatingActionMenu of com.github.clans:fab: a vertical column whose own "Share" button
// (added under the layout's buttons) opens and closes the menu; the layout's buttons show only while open.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.taiwan_ovoy.iwp.R;

public class FloatingActionMenu extends LinearLayout {
	private boolean opened;

	public FloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.END);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Button menuButton = new Button(getContext());
		menuButton.setText(R.string.share);
		menuButton.setOnClickListener(v -> {
			if (opened) a(true);
			else open(true);
		});
		addView(menuButton);
		set(false);
	}

	/** isOpened */
	public boolean b() { return opened; }

	public void open(boolean animate) { set(true); }

	/** close; no animation in this stand-in. */
	public void a(boolean animate) { set(false); }

	// Every child but the menu button (the last one) is shown only while open.
	private void set(boolean open) {
		opened = open;
		for (int i = 0; i < getChildCount() - 1; i++) getChildAt(i).setVisibility(open ? VISIBLE : GONE);
	}
}
