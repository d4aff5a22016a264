// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.FacebookSdk) under the obfuscated name the
// app calls: a(Context) = sdkInitialize, which keeps the application context.
package com.facebook;

import android.content.Context;

public class k {
	static Context applicationContext;

	public static synchronized void a(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
