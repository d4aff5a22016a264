/*
 * Static switches. debugEnabled controls Live2DManager's Log.d debug output.
 */
package com.c.live2d;

public class DebugConfig {
    public static boolean debugEnabled = true;
    public static boolean traceEnabled = false;
}
