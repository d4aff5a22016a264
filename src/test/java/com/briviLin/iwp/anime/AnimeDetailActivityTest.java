/*
 * Opens AnimeDetailActivity without an intent and checks, in order, its WebView, its link
 * handling, its toolbar menu and its Up button. The Up button comes last because clicking it
 * finishes the activity.
 */
package com.briviLin.iwp.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.taiwan_ovoy.iwp.R;

@RunWith(RobolectricTestRunner.class)
public class AnimeDetailActivityTest {

	@Test
	public void showsBlogPostKeepsLinksAndUpFinishes() {
		AnimeDetailActivity activity = Robolectric.buildActivity(AnimeDetailActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.anime_webview);
		ShadowWebView shadow = shadowOf(web);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(shadow.getLastLoadedUrl().endsWith("/2016/11/blog-post_70.html"));
		String link = "http://anime-blog.example/2016/12/next.html";
		// Returning true says the client handled the link itself, and the next check shows it
		// loaded the link into the same WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadow.getLastLoadedUrl());

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The toolbar menu is filled by posted work, so the looper is idled before the menu is
		// read.
		ShadowLooper.idleMainLooper();
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) assertTrue(shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId()));
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The navigation (Up) button is an ImageButton child of the toolbar, so clicking every
		// such child includes it.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		assertTrue(activity.isFinishing());
	}
}
