/*
 * Reaches screens the way a user does, from the Information activity's drawer. fromDrawer builds
 * that activity, clicks each drawer row whose text equals the given string resource, and returns
 * the intent the click started; each test then builds its target activity from that intent. One
 * test clicks the four Settings checkboxes in turn and checks that each one flips, is stored in
 * the WALLPAPER preferences, and reaches a boolean field of the manager inside a running
 * LiveWallpaperService. The other checks that the acknowledgments intent resolves to
 * AcknowledgeActivity and that its WebView loads an asset page.
 */
package com.briviLin.iwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briviLin.wallpaper.LiveWallpaperService;
import com.c.live2d.Live2DManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.taiwan_ovoy.iwp.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	@Test
	public void eachCheckBoxReachesTheRunningEngine() throws Exception {
		// The service is started before Settings so that its manager already exists to receive the
		// toggles; the manager is then read through its private field.
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		Settings settings = Robolectric.buildActivity(Settings.class, fromDrawer(R.string.nav_settings)).setup().get();
		Field f = LiveWallpaperService.class.getDeclaredField("mL2dManager");
		f.setAccessible(true);
		Live2DManager manager = (Live2DManager) f.get(service);
		String[] keys = {"BACKGROUND_EFFECT", "SOUND_EFFECT", "AVATAR_ADJUST_LOCK", "MOTION_COMPLETE"};
		String[] flags = {"autoBlink", "lipSync", "idleMotion", "tapEnabled"};
		// keys[i] and flags[i] are paired by index, and list position i is clicked for keys[i], so
		// both arrays must follow the order of the checkboxes on the settings screen.
		for (int i = 0; i < 4; i++) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(keys[i]);
			boolean was = box.isChecked();
			settings.getListView().performItemClick(null, i, 0);
			// Idling the main looper lets the click's work, including anything posted towards the
			// service, run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(!was, box.isChecked());
			// The default is the old value, so a missing key fails the check instead of passing.
			assertEquals(!was, settings.getSharedPreferences("WALLPAPER", 0).getBoolean(keys[i], was));
			Field flag = Live2DManager.class.getDeclaredField(flags[i]);
			flag.setAccessible(true);
			assertEquals(keys[i], !was, flag.get(manager));
		}
	}

	@Test
	public void acknowledgmentsShowTheBuiltOnPage() throws Exception {
		Intent intent = fromDrawer(R.string.nav_acknowledgments);
		Activity activity = Robolectric.buildActivity(AcknowledgeActivity.class, intent).setup().get();
		assertEquals("android.intent.action.AcknowledgeActivity", intent.getAction());
		assertEquals(AcknowledgeActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		String url = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertEquals("file:///android_asset/acknowledge.html", url);
		try (InputStream in = activity.getAssets().open(url.substring(22))) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// page as one token.
			String page = new Scanner(in).useDelimiter("\\A").next();
			assertTrue(page.contains("Live2D") && page.contains("Firebase"));
		}
	}

	private static Intent fromDrawer(int title) {
		Information info = Robolectric.buildActivity(Information.class).setup().get();
		ViewGroup nav = info.findViewById(R.id.nav_view);
		for (int i = 0; i < nav.getChildCount(); i++) {
			TextView row = (TextView) nav.getChildAt(i);
			// A title that matches no row clicks nothing, and then no started activity is found.
			if (row.getText().toString().equals(info.getString(title))) row.performClick();
		}
		return shadowOf(info).getNextStartedActivity();
	}
}
