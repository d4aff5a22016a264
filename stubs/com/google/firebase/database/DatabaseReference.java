// Stand-in for Firebase's DatabaseReference (com.google.firebase.database.DatabaseReference): a path
// into the JSON tree of database.json in the app's files directory (see FirebaseDatabase).
package com.google.firebase.database;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;

public class DatabaseReference {
	private final String path;

	DatabaseReference(String path) {
		this.path = path;
	}

	public DatabaseReference child(String pathString) {
		return new DatabaseReference(path + "/" + pathString);
	}

	// The node at this path now; a missing file or node gives a MissingNode.
	public JsonNode read() throws IOException {
		File file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "database.json");
		if (!file.exists()) return MissingNode.getInstance();
		return new ObjectMapper().readTree(file).at(JsonPointer.compile(path));
	}
}
