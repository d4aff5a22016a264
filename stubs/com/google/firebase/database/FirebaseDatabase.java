// Stand-in for Firebase's realtime database (com.google.firebase.database.FirebaseDatabase): the
// "server" is a JSON tree kept on the device in database.json in the app's files directory.
package com.google.firebase.database;

public class FirebaseDatabase {
	private static final FirebaseDatabase instance = new FirebaseDatabase();

	public static FirebaseDatabase getInstance() {
		return instance;
	}

	// The tree always lives on the device, so there is nothing to switch.
	public void setPersistenceEnabled(boolean enabled) {
	}

	public DatabaseReference getReference() {
		return new DatabaseReference("");
	}
}
