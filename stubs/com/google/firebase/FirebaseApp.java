// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): keeps the application
// context that the database and remote config stand-ins read their files with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;
	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FirebaseApp initializeApp(Context context) {
		return instance = new FirebaseApp(context);
	}

	public static FirebaseApp getInstance() {
		if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
