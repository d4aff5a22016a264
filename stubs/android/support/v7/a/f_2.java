// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity) under
// the obfuscated name the app calls, over the framework Activity, its FragmentManager and ActionBar.
package android.support.v7.a;

import android.app.Activity;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.b.m;
import android.support.v7.widget.Toolbar;

public class f_2 extends Activity {

	/** e() = getSupportFragmentManager. */
	public Manager e() { return new Manager(getFragmentManager()); }

	/** a(Toolbar) = setSupportActionBar. */
	public void a(Toolbar toolbar) { setActionBar(toolbar); }

	/** f() = getSupportActionBar. */
	public Bar f() { return new Bar(getActionBar()); }

	public static class Manager {
		private final FragmentManager fm;
		Manager(FragmentManager fm) { this.fm = fm; }
		/** beginTransaction */
		public Transaction a() { return new Transaction(fm.beginTransaction()); }
		/** findFragmentByTag */
		public m a(String tag) { return (m) fm.findFragmentByTag(tag); }
	}

	public static class Transaction {
		private final FragmentTransaction ft;
		Transaction(FragmentTransaction ft) { this.ft = ft; }
		/** replace */
		public Transaction b(int containerId, m fragment, String tag) { ft.replace(containerId, fragment, tag); return this; }
		/** commit */
		public int a() { return ft.commit(); }
	}

	public static class Bar {
		private final ActionBar bar;
		Bar(ActionBar bar) { this.bar = bar; }
		/** setDisplayHomeAsUpEnabled */
		public void a(boolean on) { bar.setDisplayHomeAsUpEnabled(on); }
		/** setDisplayShowHomeEnabled */
		public void b(boolean on) { bar.setDisplayShowHomeEnabled(on); }
	}
}
