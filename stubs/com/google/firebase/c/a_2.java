// Stand-in for Firebase Remote Config (FirebaseRemoteConfig) under the obfuscated name the app calls.
// Its "server" is remote_config.json (a flat JSON object of strings) in the app's files directory.
// a() = getInstance (one per FirebaseApp), a(f_2) = setConfigSettings, a(int) = setDefaults from an
// XML resource, c() = getInfo, a(long) = fetch, b() = activateFetched, a(String) = getString.
package com.google.firebase.c;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.g.e_2;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
	private static a_2 instance;
	private final FirebaseApp app = FirebaseApp.getInstance();
	private final Map<String, String> defaults = new HashMap<>();
	private Map<String, String> active = new HashMap<>();
	private Map<String, String> fetched;
	private f_2 settings = new f_2.a_2().a();

	public static synchronized a_2 a() {
		if (instance == null || instance.app != FirebaseApp.getInstance()) instance = new a_2();
		return instance;
	}

	public void a(f_2 settings) {
		this.settings = settings;
	}

	// <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
	public void a(int xmlRes) {
		try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(xmlRes)) {
			String key = null;
			for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (event != XmlPullParser.START_TAG) continue;
				if ("key".equals(parser.getName())) key = parser.nextText();
				else if ("value".equals(parser.getName())) defaults.put(key, parser.nextText());
			}
		} catch (Exception e) {
			Log.e("RemoteConfig", "Bad defaults resource", e);
		}
	}

	public Info c() {
		return new Info(settings);
	}

	// Every fetch reads the file; the cache time is not kept (the app fetches with 0).
	public e_2<Void> a(long cacheSeconds) {
		Context context = app.getApplicationContext();
		try {
			fetched = new ObjectMapper().readValue(new File(context.getFilesDir(), "remote_config.json"),
					new TypeReference<Map<String, String>>() {});
			return new e_2<>(null);
		} catch (Exception e) {
			return new e_2<>(e);
		}
	}

	public boolean b() {
		if (fetched == null) return false;
		active = fetched;
		fetched = null;
		return true;
	}

	public String a(String key) {
		String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
		return value != null ? value : "";
	}

	// FirebaseRemoteConfigInfo: a() = getConfigSettings.
	public static class Info {
		private final f_2 settings;

		Info(f_2 settings) {
			this.settings = settings;
		}

		public f_2 a() {
			return settings;
		}
	}
}
