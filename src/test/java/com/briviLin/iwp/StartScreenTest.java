/*
 * Finds the launcher activity through the package manager rather than by class name and builds it
 * with the launch intent. It checks the texts and views shown, then clicks the toolbar's drawer
 * toggle and checks that the drawer opens with five text rows. texts and findByDescription are
 * depth-first walks of the decor view. screenshot draws the laid-out decor into a bitmap, and the
 * native graphics mode turns that drawing into real pixels.
 */
package com.briviLin.iwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviLin.wallpaper.IWPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.taiwan_ovoy.iwp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app as Android starts it, its launcher activity's main screen saved to
 * target/start.png with the texts on it printed; then the toolbar button opens the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

	@Test
	public void launcherShowsAvatarChooserAndDrawer() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof IWPApplication);

		// Restricting the query to this package keeps other installed launchers out, so exactly
		// one match means the manifest declares one launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		// Loading the class by its manifest name keeps the test on whichever activity the manifest
		// marks as launcher.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Work posted during setup runs here, before the view tree is read.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();

		List<String> texts = texts(decor, new ArrayList<>());
		screenshot(decor, new File("target/start.png"));
		System.out.println("Start screen texts: " + texts);
		assertTrue(texts.contains(activity.getString(R.string.avatar_choose_your_avatar)));
		assertTrue(texts.contains(activity.getString(R.string.share)));
		assertNotNull(decor.findViewById(R.id.avatar_icon));
		assertTrue(decor.findViewById(R.id.category_recyclerview).isShown());

		View drawer = decor.findViewById(R.id.nav_view);
		// isShown is false while the drawer is closed, so its rows are also absent from the texts
		// gathered above.
		assertFalse(drawer.isShown());
		View toggle = findByDescription(decor, activity.getString(R.string.navigation_drawer_open));
		assertNotNull(toggle);
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(drawer.isShown());
		List<String> items = texts(drawer, new ArrayList<>());
		System.out.println("Drawer items: " + items);
		// Only non-empty TextViews that are shown count, so this is the number of visible labelled
		// rows, not the drawer's child count.
		assertEquals(5, items.size());
	}

	private static List<String> texts(View view, List<String> out) {
		// isShown also checks every ancestor, so a hidden view ends the walk for its whole
		// subtree.
		if (!view.isShown()) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	private static View findByDescription(View view, String description) {
		// A missing description becomes the text "null" through String.valueOf and so does not
		// match a real label. The first match in depth-first order wins, and an ImageButton, as
		// used for toolbar navigation buttons, counts as an ImageView.
		if (view instanceof ImageView && description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void screenshot(View view, File file) throws Exception {
		// The size comes from the last layout; a zero width or height makes createBitmap throw, so
		// the decor must be laid out first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder may not exist yet; mkdirs' result is ignored because an existing
		// folder is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
