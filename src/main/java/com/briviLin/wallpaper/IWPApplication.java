/*
 * Initialises the app once per process, but onCreate returns right after the base call in a
 * process whose name ends in ":vm". Otherwise it sets up the database tree config with prefix
 * "v1", then Firebase, turns on on-disk persistence for the database and sets up remote config.
 * getProcessName finds the current process by matching its pid in the list of running processes.
 */
package com.briviLin.wallpaper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import app.database.tree.DatabaseTreeConfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.briviLin.analytics.RemoteConfigHelper;

public class IWPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        String currentProcessName = getProcessName(this);

        // Skip initialization when running in the ":vm" process
        if (currentProcessName.endsWith(":vm")){
            return;
        }

        Log.d("IWPApplication", "IWPApplication onCreate");

        String databaseTree = "v1";
        Log.d("IWPApplication", "BuildConfig.DATABASE_TREE_PREFIX:" + databaseTree);

        DatabaseTreeConfig.init(this, databaseTree);
        FirebaseApp.initializeApp(this);

        // keep a local copy of the database on disk
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        RemoteConfigHelper.setUpRemoteConfig();
    }

    /**
     * Returns an empty string when no running process matches the pid, and onCreate treats that as
     * a process not ending in ":vm".
     */
    private static String getProcessName(Context context) {
        int currentPid = Process.myPid();
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == currentPid) {
                return process.processName;
            }
        }
        return "";
    }
}
