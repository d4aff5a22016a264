// Stand-in for the Facebook SDK's FacebookCallback (com.facebook.FacebookCallback) under the
// obfuscated name the app calls.
package com.facebook;

public interface f_2<T> {
	void onSuccess(T result);

	void onCancel();

	void onError(j_2 error);
}
