/*
 * Runs the app's onCreate again under chosen process names by faking the ActivityManager's process
 * list. It counts IWPApplication log lines and compares Firebase instances to see whether set-up
 * ran. Remote config is fed from remote_config.json in the files folder.
 * RemoteConfigHelper.fetchRemoteConfig is expected to read it only after developer-mode settings
 * are applied, logging each outcome under RemoteConfigUtils.
 */
package com.briviLin.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.briviLin.analytics.RemoteConfigHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.c.a_2;
import com.google.firebase.c.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The app's start: set-up outside the ":vm" process, remote config fetched only in developer mode. */
@RunWith(RobolectricTestRunner.class)
public class IWPApplicationTest {
	private final IWPApplication app = (IWPApplication) RuntimeEnvironment.getApplication();

	@Test
	public void setsUpOutsideTheVmProcessAndFetchesOnlyInDeveloperMode() throws Exception {
		a_2 config = a_2.a();
		assertSame(app, FirebaseApp.getInstance().getApplicationContext());
		// Before any fetch the value is the built-in default.
		assertEquals("http://wallpaper-blog.example/tutorial", config.a("tutorial_uri"));
		File server = new File(app.getFilesDir(), "remote_config.json");
		Files.writeString(server.toPath(), "{\"tutorial_uri\":\"http://t.example/\"}");
		// The file is present, yet without developer mode the fetch keeps the default and logs
		// nothing.
		RemoteConfigHelper.fetchRemoteConfig(config);
		assertEquals("http://wallpaper-blog.example/tutorial", config.a("tutorial_uri"));
		config.a(new f_2.a_2().a(true).a());
		RemoteConfigHelper.fetchRemoteConfig(config);
		assertEquals("http://t.example/", config.a("tutorial_uri"));
		server.delete();
		// With the file deleted the fetch fails and keeps the last fetched value, so the log holds
		// exactly one success and one failure.
		RemoteConfigHelper.fetchRemoteConfig(config);
		assertEquals("http://t.example/", config.a("tutorial_uri"));
		assertEquals(List.of("Fetch Succeeded", "Fetch Failed"), logs("RemoteConfigUtils"));

		FirebaseApp firebase = FirebaseApp.getInstance();
		int starts = logs("IWPApplication").size();
		// In the ":vm" process onCreate skips set-up: the Firebase instance stays the same and no
		// log lines are added.
		process(app.getPackageName() + ":vm");
		assertSame(firebase, FirebaseApp.getInstance());
		assertEquals(starts, logs("IWPApplication").size());
		// In the main process set-up runs again, giving a new Firebase instance, a new config back
		// at its default, and two more log lines.
		process(app.getPackageName());
		assertNotSame(firebase, FirebaseApp.getInstance());
		assertNotSame(config, a_2.a());
		assertEquals("http://wallpaper-blog.example/tutorial", a_2.a().a("tutorial_uri"));
		assertEquals(starts + 2, logs("IWPApplication").size());
	}

	private void process(String name) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The fake process uses this process's own pid, so the app finds its name by matching that
		// pid.
		shadowOf(am).setProcesses(List.of(new RunningAppProcessInfo(name, Process.myPid(), null)));
		app.onCreate();
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).toList();
	}
}
