// Stand-in for Google+ PlusShare (com.google.android.gms.plus.PlusShare) under the obfuscated name
// the app calls. Builder a_3(Activity): a(String) = setType, a(CharSequence) = setText, a() = getIntent,
// an ACTION_SEND intent for the Google+ app.
package com.google.android.gms.e;

import android.app.Activity;
import android.content.Intent;

public class a_2 {
	public static class a_3 {
		private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public a_3(Activity activity) {
		}

		public a_3 a(String type) {
			intent.setType(type);
			return this;
		}

		public a_3 a(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent a() {
			return intent;
		}
	}
}
