// Stand-in for android.app.wallpaper.WallpaperDescription (SDK 36), which SDK 35's android-all lacks
// while Robolectric 4.18.1's WallpaperManager shadow names it; empty, only its presence is needed.
package android.app.wallpaper;

public final class WallpaperDescription {}
