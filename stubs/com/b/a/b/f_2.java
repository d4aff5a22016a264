// Stand-in for AndroidAsync's FutureCallback (com.koushikdutta.async.future.FutureCallback) under the
// obfuscated name the app calls: a(e, result) = onCompleted (e null on success).
package com.b.a.b;

public interface f_2<T> {
	void a(Exception e, T result);
}
