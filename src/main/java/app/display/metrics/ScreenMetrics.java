package app.display.metrics;

import android.content.Context;

/**
 * Display size in pixels, kept for code that needs it before a surface reports its own.
 */
public class ScreenMetrics {
    public static int width;
    public static int height;

    public static void init(Context context, int width, int height) {
        ScreenMetrics.width = width;
        ScreenMetrics.height = height;
    }
}
