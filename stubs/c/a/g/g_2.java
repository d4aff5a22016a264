// Stand-in for the Live2D framework's motion manager (L2DMotionManager) under the obfuscated name the
// app calls. It keeps the playing motion's priority, start and length (from a .mtn stream: "$fps=N" and
// the longest "PARAM=v0,v1,..." line) on the engine clock p.e_2; it moves no parameters.
package c.a.g;

import c.a.p.e_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class g_2 {
	private int priority;
	private long start, duration;

	/** startMotionPrio: plays the motion read from mtn at this priority. */
	public void a(InputStream mtn, int priority) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(mtn));
		float fps = 30;
		int frames = 0;
		for (String l; (l = r.readLine()) != null; ) {
			l = l.trim();
			if (l.startsWith("$fps=")) fps = Float.parseFloat(l.substring(5));
			else if (!l.startsWith("#") && !l.startsWith("$") && l.contains("=")) frames = Math.max(frames, l.split(",").length);
		}
		this.priority = priority;
		start = e_2.c();
		duration = (long) (frames * 1000 / fps);
	}

	/** current priority, 0 once the motion has ended */
	public int a() { return b() ? 0 : priority; }

	/** finished */
	public boolean b() { return e_2.c() - start >= duration; }
}
