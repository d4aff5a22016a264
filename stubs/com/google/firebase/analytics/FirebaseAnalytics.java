// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): each call is
// written as one log line under the tag "FA".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FA", "logEvent " + name + " " + params);
	}

	public void setUserProperty(String name, String value) {
		Log.i("FA", "setUserProperty " + name + "=" + value);
	}
}
