// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget.ShareDialog) under the
// obfuscated name the app calls. a(b_2) = show: opens Facebook's web share page for the link and quote
// through the activity; a(e_2, f_2) = registerCallback (kept; the web page reports no result).
package com.facebook.d.c;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.d.b.b_2;
import com.facebook.e_2;
import com.facebook.f_2;

public class a_2 {
	private final Activity activity;
	private e_2 callbackManager;
	private f_2<?> callback;

	public a_2(Activity activity) {
		this.activity = activity;
	}

	public void a(b_2 content) {
		Uri page = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
				.appendQueryParameter("u", String.valueOf(content.getContentUrl()))
				.appendQueryParameter("quote", content.getQuote())
				.build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}

	public void a(e_2 callbackManager, f_2<?> callback) {
		this.callbackManager = callbackManager;
		this.callback = callback;
	}
}
