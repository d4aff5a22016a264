/*
 * Prepares a cropped wallpaper background. startCrop launches a UCrop screen sized to the device
 * display. scaleAndSaveCropResult decodes the crop output, records its height-to-width ratio in
 * the WALLPAPER preferences, shrinks each side to a power of two and saves it as temp_image.jpg in
 * the app's private files. loadBitmapFromUri and saveBitmapToTempFile do the decoding and the JPEG
 * writing.
 */
package com.briviLin.iwp.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
Responsibilities
- Image crop
 */

public class MediaUtils {

    public static String saveBitmapToTempFile(Context context, Bitmap bitmap) {
        try {
            // Writes files-directory temp_image.jpg, the same file startCrop names as the crop
            // destination, so the saved image replaces it; quality 100 is the highest JPEG
            // setting.
            FileOutputStream fos = context.openFileOutput("temp_image.jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // The bitmap is recycled, so the caller must not use it after this call. A failed
            // write returns null.
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The path is built from the same name, so it matches the file just written.
        return context.getFileStreamPath("temp_image.jpg").getPath();
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;

        String filePath = uri == null ? null : uri.getAuthority();
        // A missing URI or one without an authority is not opened, and the method returns null. It
        // also returns null if the stream cannot be opened or decoded.
        if (filePath != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    public static void startCrop(Activity activity, Uri source) {

        Context context = activity.getApplicationContext();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point deviceDisplaySize = new Point();
        display.getSize(deviceDisplaySize);
        int displayWidth = deviceDisplaySize.x;
        int displayHeight = deviceDisplaySize.y;
        // For example, a 1080 by 1920 display gives an aspect ratio of 1080:1920 and a maximum
        // result of 1920 by 1920.
        int displayMaxEdge = (displayWidth > displayHeight)? displayWidth: displayHeight;

        Uri destinationUri = Uri.fromFile(new File(context.getFilesDir(), "temp_image.jpg"));

        UCrop.Options options = new UCrop.Options();
        options.a(100);

        // UCrop starts its screen from the given activity, so the crop result arrives in that
        // activity's onActivityResult.
        UCrop.of(source, destinationUri)
                .withAspectRatio(displayWidth, displayHeight)
                .withMaxResultSize(displayMaxEdge, displayMaxEdge)
                .withOptions(options)
                .start(activity);

    }

    public static String scaleAndSaveCropResult(Context context, Intent result) {

        Uri croppedImageUri = UCrop.getOutput(result);
        Bitmap originalBitmap = loadBitmapFromUri(context, croppedImageUri);
        // No output URI, or an output that cannot be opened or decoded, ends the method with null.
        if (originalBitmap == null) return null;
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        SharedPreferences preferences = context.getSharedPreferences("WALLPAPER",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Height over width, taken before scaling. A 1080 by 1920 crop stores about 1.78, the only
        // record of the original shape once both sides are rounded independently.
        float imageAspectRatio = (float) originalHeight / originalWidth;
        editor.putFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", imageAspectRatio);
        editor.apply();

        int scaledWidth;
        int scaledHeight;
        try {
            // Both sides shrink separately, so 1080 by 1920 becomes 1024 by 1024; the catch is
            // reached only for a side of zero or less.
            scaledWidth = largestPowerOfTwoBelow(originalWidth);
            scaledHeight = largestPowerOfTwoBelow(originalHeight);
        } catch (Exception exception) {
            Log.e("MediaUtils", exception.getMessage());
            return null;
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                scaledWidth,
                scaledHeight,
                true);
        return saveBitmapToTempFile(context, scaledBitmap);
    }

    public static int largestPowerOfTwoBelow(int target) throws Exception{
        int pow2 = 1;
        if(!(target > 0)) {
            throw new Exception("The value <= 0 in largestPowerOfTwoBelow()! ");
        }
        // Doubles while the next power is still below target, so the result is strictly below
        // target when target exceeds 2. For example, 1080 gives 1024, 1024 gives 512, and 1 or 2
        // give 1.
        while (pow2 * 2 < target) {
            pow2 *= 2;
        }
        return pow2;
    }
}
