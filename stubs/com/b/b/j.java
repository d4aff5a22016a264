// Stand-in for the Ion download library (com.koushikdutta.ion.Ion) under the obfuscated name the app
// calls; builder, request and future in one: a(Context) = with, b(String) = load,
// b(ImageView) = intoImageView, b(File) = write, a(f_2) = setCallback. The URL (http, https or file)
// is fetched on a background thread; results reach the view or callback on the main looper.
package com.b.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.b.a.b.f_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class j {
	private String url;
	private f_2<File> callback;

	public static j a(Context context) {
		return new j();
	}

	public j b(String url) {
		this.url = url;
		return this;
	}

	public void b(ImageView view) {
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				onMain(() -> view.setImageBitmap(bitmap));
			} catch (IOException e) {
				Log.w("Ion", "Cannot load " + url, e);
			}
		}).start();
	}

	// Streams the URL into the file; a failed download deletes the partial file.
	public j b(File file) {
		new Thread(() -> {
			Exception error = null;
			try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			} catch (Exception e) {
				file.delete();
				error = e;
			}
			Exception e = error;
			onMain(() -> {
				if (callback != null) callback.a(e, e == null ? file : null);
			});
		}).start();
		return this;
	}

	public void a(f_2<File> callback) {
		this.callback = callback;
	}

	private static void onMain(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
