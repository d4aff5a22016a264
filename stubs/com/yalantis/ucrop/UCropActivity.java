// Stand-in for the uCrop library's crop screen (com.yalantis.ucrop.UCropActivity), without UI: it
// decodes the source, center-crops it to the aspect ratio, scales it down to fit the max size, writes
// a JPEG to the destination (a file Uri, as uCrop requires) and finishes with RESULT_OK and the
// output Uri, or with UCrop.RESULT_ERROR and the Throwable.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Uri output = request.getParcelableExtra(UCrop.OUTPUT);
		try {
			Bitmap source;
			try (InputStream in = getContentResolver().openInputStream(request.getParcelableExtra(UCrop.INPUT))) {
				source = BitmapFactory.decodeStream(in);
			}
			if (source == null) throw new IOException("Cannot decode the source image");
			int width = source.getWidth(), height = source.getHeight();
			float ax = request.getFloatExtra(UCrop.ASPECT_X, 0), ay = request.getFloatExtra(UCrop.ASPECT_Y, 0);
			if (ax > 0 && ay > 0) {
				if (width * ay > height * ax) width = Math.round(height * ax / ay);
				else height = Math.round(width * ay / ax);
			}
			int maxX = request.getIntExtra(UCrop.MAX_X, 0), maxY = request.getIntExtra(UCrop.MAX_Y, 0);
			float scale = maxX > 0 && maxY > 0 ? Math.min(1f, Math.min((float) maxX / width, (float) maxY / height)) : 1f;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
					(source.getHeight() - height) / 2, width, height, matrix, true);
			try (OutputStream out = new FileOutputStream(output.getPath())) {
				cropped.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(UCrop.QUALITY, 90), out);
			}
			setResult(RESULT_OK, new Intent().putExtra(UCrop.OUTPUT, output));
		} catch (Exception e) {
			setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.ERROR, e));
		}
		finish();
	}
}
