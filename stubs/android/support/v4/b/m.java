// Stand-in for the support library's Fragment (android.support.v4.app.Fragment) under the obfuscated
// name the app calls: an android.app.Fragment whose framework callbacks call the obfuscated ones.
package android.support.v4.b;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * This extends the framework Fragment, unlike the support library class, so it must be added
 * through the activity's framework FragmentManager.
 */
public class m extends Fragment {

	@Override public final void onAttach(Context context) { super.onAttach(context); a(context); }
	@Override public final View onCreateView(LayoutInflater i, ViewGroup g, Bundle b) { return a(i, g, b); }
	@Override public final void onActivityCreated(Bundle b) { super.onActivityCreated(b); d(b); }
	@Override public final void onResume() { super.onResume(); t(); }
	@Override public final void onPause() { super.onPause(); u(); }
	@Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { a(menu, inflater); }
	@Override public final boolean onOptionsItemSelected(MenuItem item) { return a(item); }
	@Override public final void onActivityResult(int req, int res, Intent data) { a(req, res, data); }
	@Override public final void onRequestPermissionsResult(int req, String[] p, int[] r) { a(req, p, r); }

	public void a(Context context) {}
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
	public void d(Bundle savedInstanceState) {}
	public void t() {}
	public void u() {}
	public void a(Menu menu, MenuInflater inflater) {}
	public boolean a(MenuItem item) { return false; }
	public void a(int requestCode, int resultCode, Intent data) {}
	public void a(int requestCode, String[] permissions, int[] grantResults) {}

	public final void e(boolean hasMenu) { setHasOptionsMenu(hasMenu); }
	public final android.app.Activity j() { return getActivity(); }
	public final String a(int resId) { return getString(resId); }
	public final void a(Intent intent) { startActivity(intent); }
	public final void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
	public final void a(String[] permissions, int requestCode) { requestPermissions(permissions, requestCode); }
}
