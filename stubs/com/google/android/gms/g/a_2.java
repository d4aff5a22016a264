// Stand-in for Play services' OnCompleteListener (com.google.android.gms.tasks.OnCompleteListener)
// under the obfuscated name the app calls: a(task) = onComplete.
package com.google.android.gms.g;

public interface a_2<T> {
	void a(e_2<T> task);
}
