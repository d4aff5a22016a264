// Stand-in for the Facebook SDK's ShareLinkContent (com.facebook.share.model.ShareLinkContent) under
// the obfuscated name the app calls; builder a_2: a(Uri) = setContentUrl, a(String) = setQuote, a() = build.
package com.facebook.d.b;

import android.net.Uri;

public class b_2 {
	private final Uri contentUrl;
	private final String quote;

	private b_2(Uri contentUrl, String quote) {
		this.contentUrl = contentUrl;
		this.quote = quote;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getQuote() {
		return quote;
	}

	public static class a_2 {
		private Uri contentUrl;
		private String quote;

		public a_2 a(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public a_2 a(String quote) {
			this.quote = quote;
			return this;
		}

		public b_2 a() {
			return new b_2(contentUrl, quote);
		}
	}
}
