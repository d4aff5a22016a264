// Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings) under the obfuscated
// name the app calls: a() = isDeveloperModeEnabled; builder a_2: a(boolean) = developer mode, a() = build.
package com.google.firebase.c;

public class f_2 {
	private final boolean developerMode;

	private f_2(boolean developerMode) {
		this.developerMode = developerMode;
	}

	public boolean a() {
		return developerMode;
	}

	public static class a_2 {
		private boolean developerMode;

		public a_2 a(boolean enabled) {
			developerMode = enabled;
			return this;
		}

		public f_2 a() {
			return new f_2(developerMode);
		}
	}
}
