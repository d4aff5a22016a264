/*
 * Plays a frame animation cut from one sprite-sheet texture. The Builder stores the sheet, the
 * frame size and an inclusive range of frame indices, and build turns each index into a
 * TextureRegion. After that, update moves the current frame forward on elapsed time, and draw and
 * the edge getters delegate to whichever region is current. A MeshSprite that rereads the edges
 * after each update therefore samples the new frame.
 */
package com.zaldarel.core;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class AnimatedSprite implements Drawable {

    Texture texture;
    int frameWidth;
    int frameHeight;
    int firstFrame;
    int lastFrame;
    long frameDuration = 500;
    /**
     * Holds one TextureRegion per index from firstFrame to lastFrame. All of them share the sheet
     * texture, so releasing any one region deletes it for every frame.
     */
    List<Drawable> frames;
    int currentFrame = 0;
    long elapsed = 0;
    GL10 gl;

    private AnimatedSprite(GL10 gl) {
        this.gl = gl;
    }

    private void buildFrames() {
        frames = new ArrayList<Drawable>();

        // The range is inclusive: first 2 and last 5 give four frames. A lastFrame below
        // firstFrame leaves the list empty; the getters then report 0 and draw does nothing.
        for (int i = firstFrame; i <= lastFrame; i++) {
            Point p = framePosition(i);
            TextureRegion region = new TextureRegion(texture, p.x, p.y, frameWidth, frameHeight);
            frames.add(region);
        }

        currentFrame = 0;
    }

    /**
     * Frames are numbered row by row across the sheet. Columns are counted from the image width,
     * not the padded texture width: a 256-pixel sheet of 64-pixel frames has 4 columns, so index 5
     * sits at (64, frameHeight). A frameWidth of 0 throws ArithmeticException here.
     */
    private Point framePosition(int index) {
        int cols = texture.getWidth() / frameWidth;

        Point p = new Point();
        p.x = (index % cols) * frameWidth;
        p.y = (index / cols) * frameHeight;
        return p;
    }

    @Override
    public void draw(GL10 gl) {
        if (currentFrame < frames.size()) {
            frames.get(currentFrame).draw(gl);
        }

    }

    @Override
    public float getLeft() {
        return currentFrame < frames.size() ? frames.get(currentFrame).getLeft() : 0;
    }

    @Override
    public float getRight() {
        return currentFrame < frames.size() ? frames.get(currentFrame).getRight() : 0;
    }

    @Override
    public float getTop() {
        return currentFrame < frames.size() ? frames.get(currentFrame).getTop() : 0;
    }

    @Override
    public float getBottom() {
        return currentFrame < frames.size() ? frames.get(currentFrame).getBottom() : 0;
    }

    @Override
    public void update(long delayMilis) {
        elapsed += delayMilis;
        // Elapsed time is reset, not reduced, so one long step moves at most one frame. With 500
        // ms frames, a 1200 ms step moves one frame and drops the remaining 700 ms.
        if (elapsed >= frameDuration) {
            elapsed = 0;
            currentFrame++;
            if (currentFrame >= frames.size()) {
                currentFrame = 0;
            }
        }
    }

    @Override
    public void release() {
        if (texture != null) {
            texture.release();
        }
    }

    public static class Builder {

        AnimatedSprite sprite;

        public Builder(GL10 gl) {
            sprite = new AnimatedSprite(gl);
        }

        public Builder setRegion(Texture texture, int frameWidth, int frameHeight, int firstFrame, int lastFrame) {
            sprite.texture = texture;
            sprite.frameWidth = frameWidth;
            sprite.frameHeight = frameHeight;
            sprite.firstFrame = firstFrame;
            sprite.lastFrame = lastFrame;
            return this;
        }

        public Builder setFrameDuration(long millis) {
            sprite.frameDuration = millis;
            return this;
        }

        /**
         * setRegion must be called first. Without it the texture is null, and framePosition fails
         * on the default range of 0 to 0.
         */
        public AnimatedSprite build() {
            sprite.buildFrames();
            return sprite;
        }
    }
}
