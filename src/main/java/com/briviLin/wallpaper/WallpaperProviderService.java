/*
 * Supplies the engine service base with this instance as the exported service,
 * LiveWallpaperService as the default service class, and no class from preferences.
 * ProviderEventReporter is handed to establishTunnel by LiveWallpaperService. It logs
 * out-of-memory and error-recovery callbacks to analytics, tagged with the current model name.
 */
package com.briviLin.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import app.messenger.client.ClientMessengerConnection;
import app.messenger.WallpaperEngineService;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.briviLin.analytics.AnalyticsBundles;
import com.briviLin.iwp.media.FileUtils;

public class WallpaperProviderService extends WallpaperEngineService {
    private static final boolean DEVELOPMENT_DEBUG = false;

    @Override
    public Object getExportedServiceInstance() {
        return this;
    }

    @Override
    public Class getDefaultServiceClass() {
        return LiveWallpaperService.class;
    }

    @Override
    public String getServiceClassFromPreference() {
        return null;
    }

    private static String useLogTag() {
        return "LiveWallpaperService";
    }


    public static class ProviderEventReporter extends ClientMessengerConnection {
        private Context context;
        private FirebaseAnalytics analytics;

        public ProviderEventReporter(Context context, FirebaseAnalytics analytics) {
            this.context = context;
            this.analytics = analytics;
        }

        @Override
        public void onOutOfMemory(int memoryKb, int lastActiveSince) {
            super.onOutOfMemory(memoryKb, lastActiveSince);
            // Time values are divided by 60 with integer division before logging, so 150 becomes
            // 2.
            analytics.logEvent("iwp_out_of_memory", AnalyticsBundles.characterValueBundle(getCurrentModelName(context), memoryKb, lastActiveSince / 60));
        }

        @Override
        public void onErrorRecovery(int noTraceSince) {
            super.onErrorRecovery(noTraceSince);
            analytics.logEvent("iwp_error_recovery", AnalyticsBundles.characterIntBundle(getCurrentModelName(context), noTraceSince / 60));
        }
    }

    /**
     * Follows the same rule as the wallpaper service's model key: the base name of the avatar file
     * matched by "model.json", or "graychan" when no avatar is saved.
     */
    private static String getCurrentModelName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String avatarPath = preferences.getString("AVATAR", null);
        return avatarPath != null? FileUtils.getFileBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json")) : "graychan";
    }

}
