// Stand-in for de.hdodenhof's CircleImageView: an ImageView drawn inside a circle, with a black ring of
// the border width around it when that width is above 0.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();
	private int borderWidth;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.BLACK);
	}

	public void setBorderWidth(int width) {
		if (width == borderWidth) return;
		borderWidth = width;
		invalidate();
	}

	public int getBorderWidth() { return borderWidth; }

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			ring.setStrokeWidth(borderWidth);
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, ring);
		}
	}
}
