// Stand-in for the uCrop library's UCrop (com.yalantis.ucrop.UCrop): starts the stand-in crop screen
// UCropActivity for result (request 69); it answers RESULT_OK with the output Uri or 96 with the error.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Collects the source and destination Uris, aspect ratio, size limit and option extras in one
 * Bundle, then starts UCropActivity for result; getOutput and getError read the returned Intent.
 */
public class UCrop {
	public static final int REQUEST_CROP = 69;
	public static final int RESULT_ERROR = 96;
	static final String INPUT = "com.yalantis.ucrop.InputUri", OUTPUT = "com.yalantis.ucrop.OutputUri",
			ERROR = "com.yalantis.ucrop.Error", ASPECT_X = "com.yalantis.ucrop.AspectRatioX",
			ASPECT_Y = "com.yalantis.ucrop.AspectRatioY", MAX_X = "com.yalantis.ucrop.MaxSizeX",
			MAX_Y = "com.yalantis.ucrop.MaxSizeY", QUALITY = "com.yalantis.ucrop.CompressionQuality";

	private final Bundle extras = new Bundle();

	public static UCrop of(Uri source, Uri destination) {
		UCrop crop = new UCrop();
		crop.extras.putParcelable(INPUT, source);
		crop.extras.putParcelable(OUTPUT, destination);
		return crop;
	}

	public UCrop withAspectRatio(float x, float y) {
		extras.putFloat(ASPECT_X, x);
		extras.putFloat(ASPECT_Y, y);
		return this;
	}

	public UCrop withMaxResultSize(int width, int height) {
		extras.putInt(MAX_X, width);
		extras.putInt(MAX_Y, height);
		return this;
	}

	public UCrop withOptions(Options options) {
		extras.putAll(options.extras);
		return this;
	}

	public void start(Activity activity) {
		activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(ERROR);
	}

	public static class Options {
		final Bundle extras = new Bundle();

		// setCompressionQuality (0-100, default 90)
		public void a(int quality) {
			extras.putInt(QUALITY, quality);
		}
	}
}
