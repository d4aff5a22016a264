// Stand-in for the design library's NavigationView (android.support.design.widget.NavigationView): inflates
// its app:menu into a real Menu and shows each item as a clickable row reporting the item to the listener.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.taiwan_ovoy.iwp.R;

public class NavigationView extends LinearLayout {

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private final Menu menu;
	private OnNavigationItemSelectedListener listener;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		menu = new PopupMenu(context, this).getMenu();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
		int menuRes = a.getResourceId(R.styleable.NavigationView_menu, 0);
		a.recycle();
		if (menuRes != 0) new MenuInflater(context).inflate(menuRes, menu);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		// Rows are built once here, so items added to getMenu() later never show, unlike the
		// library view, which redraws on menu changes.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			TextView row = new TextView(context);
			row.setText(item.getTitle());
			row.setTextSize(16);
			row.setPadding(pad, pad, pad * 2, pad);
			row.setOnClickListener(v -> {
				// The listener's result is ignored, whereas the library view checks the item when
				// it returns true.
				if (listener != null) listener.onNavigationItemSelected(item);
			});
			addView(row);
		}
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener l) { listener = l; }

	public Menu getMenu() { return menu; }

	/** getHeaderView(index); this stand-in has no header views. */
	public View c(int index) { return null; }
}
