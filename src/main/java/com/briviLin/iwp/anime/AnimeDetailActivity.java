/*
 * Shows a screen with a toolbar, whose navigation button finishes the activity, above a WebView
 * that has JavaScript enabled and loads one fixed blog page. Links clicked inside the page also
 * load in the same WebView.
 */
package com.briviLin.iwp.anime;

import android.os.Bundle;
import android.support.v7.a.f_2;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.taiwan_ovoy.iwp.R;

public class AnimeDetailActivity extends f_2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anime_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		a(toolbar);

		f().b(true);
		f().a(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.anime_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without this client, clicked links would leave the app for an outside browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView that the URL was handled here, after loading it
				// into the same view.
				return true;
			}
		});
		webView.loadUrl("http://anime-blog.example/2016/11/blog-post_70.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_anime_detail, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// Every item id falls to the default case, which reports the item as handled and does
			// nothing.
			default:
				return true;
		}
	}
}
