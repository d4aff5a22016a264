/*
 * Supplies the shared test helpers. gl returns a GL10 that logs every call into the caller's list,
 * and count tallies those log lines by prefix. model writes a model folder that can be loaded: a
 * blank PNG texture, one motion file per group and a model JSON. It writes them through write,
 * which turns single quotes into JSON double quotes. Tests read the list after driving code with
 * the GL, so entries appear in call order.
 */
package com.c.live2d;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 recording each call as "name args" (arrays, buffers by content), texture ids 1, 2, ...; model files. */
public final class Fixtures {
	/**
	 * Every GL10 method lands in the one handler below. The id counter lives in a one-element
	 * array so the lambda can bump it, and ids start at 1 for each proxy.
	 */
	public static GL10 gl(List<String> calls) {
		int[] ids = {0};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
			// The new id is stored before the arguments are logged, so the logged int[] already
			// shows it.
			if (m.getName().equals("glGenTextures")) ((int[]) a[1])[(int) a[2]] = ++ids[0];
			StringBuilder s = new StringBuilder(m.getName());
			for (Object o : a == null ? new Object[0] : a) {
				if (o instanceof FloatBuffer) {
					// Reading a duplicate leaves the caller's buffer position untouched. The
					// remaining floats are then logged as a float[].
					FloatBuffer b = ((FloatBuffer) o).duplicate();
					b.get((float[]) (o = new float[b.remaining()]));
				}
				s.append(' ').append(o instanceof float[] ? Arrays.toString((float[]) o) : o instanceof int[] ? Arrays.toString((int[]) o) : o);
			}
			calls.add(s.toString());
			// A primitive int return gets 0 because a null there would fail on unboxing.
			return m.getReturnType() == int.class ? 0 : null;
		});
	}

	public static long count(List<String> calls, String prefix) {
		return calls.stream().filter(c -> c.startsWith(prefix)).count();
	}

	/** dir/name.model.json, a 64x64 texture; group "g:N" plays N * 100 ms. Quotes written as '. */
	public static String model(File dir, String name, String hitAreas, String... groups) throws IOException {
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "t.png"))) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder motions = new StringBuilder();
		for (String g : groups) {
			String[] p = g.split(":");
			// "idle:10" gives m10.mtn with "$fps=10" and ten comma-separated zeros. Ten frames at
			// 10 fps last 1 s, which is N * 100 ms. Groups with the same N share one file.
			write(new File(dir, "m" + p[1] + ".mtn"), "$fps=10\nPARAM_ANGLE_X=0" + ",0".repeat(Integer.parseInt(p[1]) - 1));
			motions.append(motions.length() > 0 ? "," : "").append("'").append(p[0]).append("':[{'file':'m").append(p[1]).append(".mtn'}]");
		}
		// hitAreas is inserted raw, so it must already be comma-separated JSON objects written
		// with single quotes.
		return write(new File(dir, name + ".model.json"), "{'textures':['t.png'],'motions':{" + motions + "},'hit_areas':[" + hitAreas + "]}");
	}

	public static String write(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text.replace('\'', '"'));
		return file.getPath();
	}
}
