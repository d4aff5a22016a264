package com.c.live2d;

import android.content.Context;

import c.a.g.m;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The engine's platform: opens its files from the app's assets or the file system. The context is
 * set by Live2DRenderer.init.
 */
public class PlatformBridge implements m.Platform {
    static Context context;

    public static void init(Context context) {
        PlatformBridge.context = context.getApplicationContext();
    }

    @Override
    public InputStream open(String path, boolean fromAssets) throws IOException {
        if (!fromAssets) {
            return new FileInputStream(path);
        }
        if (context == null) {
            throw new IOException("No context for assets");
        }
        return context.getAssets().open(path);
    }
}
