/*
 * Copies a bitmap and draws up to three lines of dark grey, anti-aliased text onto the copy, then
 * returns it. The first line's size sets where all the lines start, and the caller's bitmap is
 * left as it was.
 */
package com.c.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextImageDrawer{

    public static Bitmap drawText(Bitmap bitmap, String text) {
        // getConfig can return null, so the code falls back to ARGB_8888 to give copy a valid
        // config.
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // The copy is made mutable, because Canvas needs a mutable bitmap.
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.rgb(61, 61, 61));
        paint.setTextSize(70);

        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect bounds = new Rect();

        // Text without a newline gives one line, and "" gives [""], so lines[0] always exists.
        String[] lines = text.split("\n");

        paint.getTextBounds(lines[0], 0, lines[0].length(), bounds);
        // For example, a 640x320 bitmap with a first line measuring 200x50 gives x = 220 and
        // baseline y = 185. Every line reuses this x.
        int x = (bitmap.getWidth() - bounds.width())/2;
        int y = (bitmap.getHeight() + bounds.height())/2;

        // Draw at most three lines, stacked below the first
        int spacing = 0;
        for(int i = 0; (i < lines.length) && (i < 3); ++i) {
            canvas.drawText(lines[i], x, y + spacing, paint);
            // Each next baseline drops by the height of the line just drawn, with no added
            // leading.
            paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            spacing += bounds.height();
        }

        return bitmap;
    }
}
