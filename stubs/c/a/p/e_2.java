// Stand-in for the Live2D engine's clock (UtSystem user time) under the obfuscated name the app calls:
// d() takes SystemClock.uptimeMillis(), a(long) sets the time, c() reads it.
package c.a.p;

import android.os.SystemClock;

public class e_2 {
	private static long time;

	public static void d() { time = SystemClock.uptimeMillis(); }

	public static long c() { return time; }

	public static void a(long t) { time = t; }
}
