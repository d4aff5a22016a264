// Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager) under the obfuscated
// name the app calls; a_2.a() = CallbackManager.Factory.create.
package com.facebook;

public class e_2 {
	public static class a_2 {
		public static e_2 a() {
			return new e_2();
		}
	}
}
