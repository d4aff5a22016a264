// Stand-in for the support library's ActionBarDrawerToggle (android.support.v7.app.ActionBarDrawerToggle)
// under the obfuscated name the app calls: the toolbar's navigation button toggles the START drawer.
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Toolbar;

import org.taiwan_ovoy.iwp.R;

public class b_2 implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawer;
	private final Toolbar toolbar;
	private final int openDesc, closeDesc;

	public b_2(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openDesc, int closeDesc) {
		this.drawer = drawer;
		this.toolbar = toolbar;
		this.openDesc = openDesc;
		this.closeDesc = closeDesc;
		toolbar.setNavigationOnClickListener(v -> {
			if (drawer.isDrawerOpen(Gravity.START)) drawer.f(Gravity.START);
			else drawer.openDrawer(Gravity.START);
		});
	}

	/** syncState: shows the drawer icon, described by the action a tap would take. */
	public void a() {
		toolbar.setNavigationIcon(R.drawable.ic_drawer);
		toolbar.setNavigationContentDescription(drawer.isDrawerOpen(Gravity.START) ? closeDesc : openDesc);
	}

	@Override public void onDrawerOpened(View drawerView) { toolbar.setNavigationContentDescription(closeDesc); }
	@Override public void onDrawerClosed(View drawerView) { toolbar.setNavigationContentDescription(openDesc); }
}
