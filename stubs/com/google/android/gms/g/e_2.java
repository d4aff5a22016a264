// Stand-in for Play services' Task (com.google.android.gms.tasks.Task) under the obfuscated name the
// app calls: a task that is already complete. a() = isSuccessful, a(a_2) = addOnCompleteListener.
package com.google.android.gms.g;

public class e_2<T> {
	private final Exception failure;

	public e_2(Exception failure) {
		this.failure = failure;
	}

	public boolean a() {
		return failure == null;
	}

	// The task is complete, so the listener runs at once.
	public e_2<T> a(a_2<T> listener) {
		listener.a(this);
		return this;
	}
}
