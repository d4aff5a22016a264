/*
 * Prepares the instance returned by com.google.firebase.c.a_2.a(). setUpRemoteConfig applies an
 * f_2 built with a(false), then the remote_config_defaults XML resource, and only then passes the
 * instance to fetchRemoteConfig. fetchRemoteConfig calls a(0L) and registers a listener only when
 * remoteConfig.c().a().a() is true.
 */
package com.briviLin.analytics;

import android.util.Log;

import com.google.android.gms.g.e_2;
import com.google.firebase.c.f_2;

import org.taiwan_ovoy.iwp.R;

public class RemoteConfigHelper {

    public static void setUpRemoteConfig() {
        final com.google.firebase.c.a_2 remoteConfig = com.google.firebase.c.a_2.a();
        f_2 configSettings = new f_2.a_2()
                .a(false)
                .a();
        remoteConfig.a(configSettings);
        remoteConfig.a(R.xml.remote_config_defaults);
        fetchRemoteConfig(remoteConfig);

    }

    public static void fetchRemoteConfig(final com.google.firebase.c.a_2 remoteConfig) {
        if (remoteConfig.c().a().a()) {
            remoteConfig.a(0L)
                    .a(new com.google.android.gms.g.a_2<Void>() {
                        @Override
                        public void a(e_2<Void> task) {
                            if (task.a()) {
                                Log.d("RemoteConfigUtils", "Fetch Succeeded");
                                // b() is called only on the success branch, and a failed task is
                                // just logged under the RemoteConfigUtils tag.
                                remoteConfig.b();
                            } else {
                                Log.d("RemoteConfigUtils", "Fetch Failed");
                            }
                        }
                    });
        }

    }
}
