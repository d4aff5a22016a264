/*
 * Checks that Texture pads a bitmap to power-of-two sizes and exposes the texture coordinates as
 * Drawable edges. It also checks which grid cells AnimatedSprite picks and how it steps through
 * them as time is fed to update.
 */
package com.zaldarel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.c.live2d.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {
	private final GL10 gl = Fixtures.gl(new ArrayList<>());

	private Texture texture(int w, int h) {
		return new Texture(gl, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	private static float[] edges(Drawable d) {
		return new float[] {d.getLeft(), d.getRight(), d.getTop(), d.getBottom()};
	}

	@Test
	public void texturePadsToPowerOfTwo() {
		// 100x60 pads to 128x64, so the right edge is 100/128 = 0.78125 and the bottom is 60/64 =
		// 0.9375. 64x32 needs no padding, so its edges span the whole texture.
		Texture t = texture(100, 60);
		assertEquals(128, t.getTextureWidth());
		assertEquals(64, t.getTextureHeight());
		assertArrayEquals(new float[] {0, 0.78125f, 0, 0.9375f}, edges(t), 0);
		assertArrayEquals(new float[] {0, 1, 0, 1}, edges(texture(64, 32)), 0);
	}

	@Test
	public void framesAreCutRowByRowAndAdvanceOnePerDuration() {
		// 96x64 pads to 128x64, giving a grid of 32-pixel cells, 3 across and 2 down. The first
		// frame is cell 2 (x 64 to 96), then cell 3 and cell 4 on the second row, then back to
		// cell 2. The 250 ms update still moves on only one cell.
		Texture t = texture(96, 64);
		AnimatedSprite a = new AnimatedSprite.Builder(gl).setRegion(t, 32, 32, 2, 4).setFrameDuration(100).build();
		float[] first = {0.5f, 0.75f, 0, 0.5f};
		assertArrayEquals(first, edges(a), 0);
		a.update(99);
		assertArrayEquals(first, edges(a), 0);
		a.update(1);
		assertArrayEquals(new float[] {0, 0.25f, 0.5f, 1}, edges(a), 0);
		a.update(250);
		assertArrayEquals(new float[] {0.25f, 0.5f, 0.5f, 1}, edges(a), 0);
		a.update(100);
		assertArrayEquals(first, edges(a), 0);
		// This region with no frame duration is expected to give all-zero edges.
		assertArrayEquals(new float[4], edges(new AnimatedSprite.Builder(gl).setRegion(t, 32, 32, 3, 2).build()), 0);
	}
}
