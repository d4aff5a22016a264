/*
 * Runs on the GL thread for drawing, while touch and setter calls arrive from other threads, so
 * shared state is guarded by synchronized methods. Setters mostly raise flags such as
 * backgroundChanged that the next onDrawFrame acts on. Each change to the view matrix goes through
 * placeModel so the manager's model sees the same offset and scale used for drawing. Before
 * onSurfaceChanged reports a size, pixel conversions fall back to ScreenMetrics.
 */
package com.character.live2d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import app.display.metrics.ScreenMetrics;

import c.a.p.e_2;

import com.c.effects.OverlayEffect;
import com.c.live2d.Live2DManager;
import com.c.live2d.Live2DModel;
import com.c.live2d.PlatformBridge;
import com.zaldarel.core.Matrix4;
import com.zaldarel.core.SceneNode;
import com.zaldarel.mesh.MeshSprite;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws background, model and overlays for a Live2DManager, and turns touches into its calls. View
 * units: x runs -1..1 across the surface, y runs from height/width at the top to -height/width at
 * the bottom. The view matrix places the model (scale at [0] and [5], offset at [12] and [13]); the
 * background fills the width at its aspect ratio (height / width); an overlay sits at its offset, in
 * screen pixels. One finger turns the gaze, a tap (moved at most TAP_SLOP px) calls onTap, a drag
 * past FLICK_DISTANCE px calls onFlick once; two fingers move and scale the model.
 */
public class Live2DRenderer implements GLSurfaceView.Renderer {
    /**
     * The scales bound the matrix during a pinch; the two distances are in screen pixels from the
     * down point.
     */
    static final float MIN_SCALE = 0.5f, MAX_SCALE = 2f, TAP_SLOP = 20, FLICK_DISTANCE = 100;

    public static class ViewMatrix extends Matrix4 {
        public float[] toArray() {
            // Returns a copy of values, so writing to the result leaves the matrix as it is.
            return values.clone();
        }
    }

    private final Live2DManager manager;
    private final ViewMatrix matrix = new ViewMatrix();
    private final SceneNode backgroundNode = new SceneNode();
    private String background;
    /**
     * backgroundChanged starts true so the first frame loads the background.
     */
    private boolean backgroundFromAssets, backgroundChanged = true;
    private boolean matrixChanged, paused;
    private int width, height;
    private long lastTime;
    private float downX, downY, lastDistance, lastCenterX, lastCenterY;
    /**
     * moved: finger went past TAP_SLOP; flicked: onFlick already sent for this touch; pinching:
     * two fingers active.
     */
    private boolean moved, flicked, pinching;

    public Live2DRenderer(Live2DManager manager) {
        this.manager = manager;
    }

    public void init(Context context) {
        PlatformBridge.init(context);
    }

    public void setBackground(String path) {
        setBackground(path, false);
    }

    /** A null path from the assets is the default background. */
    public synchronized void setBackground(String path, boolean fromAssets) {
        // setBackground(null, true) picks the default image; setBackground(null, false) leaves no
        // background drawn.
        background = path == null && fromAssets ? "image/background.png" : path;
        backgroundFromAssets = fromAssets;
        backgroundChanged = true;
    }

    public String getBackground() {
        return background;
    }

    public void setBackgroundAspectRatio(float ratio) {
        backgroundNode.scaleBy(1, ratio);
    }

    public float getBackgroundAspectRatio() {
        return backgroundNode.getScaleY();
    }

    public synchronized void refreshBackgroundEffect() {
        backgroundChanged = true;
    }

    public synchronized void setMatrix(float[] values) {
        matrix.setValues(values);
        placeModel();
    }

    public ViewMatrix getMatrix() {
        return matrix;
    }

    public boolean isMatrixChanged() {
        return matrixChanged;
    }

    public void setMatrixChanged(boolean changed) {
        matrixChanged = changed;
    }

    public synchronized void resume() {
        paused = false;
        // Zero lastTime makes the first frame after resume report a delta of 0, so overlays don't
        // advance by the paused time.
        lastTime = 0;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void release() {
        backgroundNode.release();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Source factor GL_ONE blends colours that already carry their alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // The model is loaded here on the GL thread for each new surface, and the background is
        // reloaded with it.
        manager.loadModel(gl);
        backgroundChanged = true;
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        manager.onSurfaceChanged(gl, width, height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // On 1080x1920, ratio is about 1.778, so y spans -1.778..1.778 to match viewY.
        float ratio = height / (float) width;
        gl.glOrthof(-1, 1, -ratio, ratio, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /** Nothing is drawn while paused, and no model while none is loaded. */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (paused) return;
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        manager.onDrawFrame(gl);
        long now = e_2.c();
        // Time since the previous frame in e_2.c() units, 0 on the first frame.
        long delta = lastTime == 0 ? 0 : now - lastTime;
        lastTime = now;

        if (backgroundChanged) {
            backgroundChanged = false;
            // The old sprite is released first, so a failed read leaves no background until the
            // next change.
            backgroundNode.release();
            if (background != null) {
                try (InputStream in = c.a.q.a.c_2.a(background, backgroundFromAssets)) {
                    backgroundNode.setDrawable(new MeshSprite(gl, in, -1, -1, 1, 1));
                } catch (IOException e) {
                    Log.e("Live2DRenderer", "Cannot read background " + background);
                }
            }
        }
        backgroundNode.draw(gl, 1);

        Live2DModel model = manager.getModel();
        // With no modelSetting (not loaded, released or failed) the model is neither updated nor
        // drawn.
        if (model.modelSetting != null) {
            model.update(manager.getAutoBlink(), manager.getLipSync(), manager.getIdleMotion());
            gl.glPushMatrix();
            // Push and pop keep the model matrix from reaching overlays drawn after it.
            gl.glMultMatrixf(matrix.getValues(), 0);
            model.draw(gl);
            gl.glPopMatrix();
        }

        // Overlays update and draw even when no model is loaded.
        for (OverlayEffect effect : new OverlayEffect[] {manager.getBalloon(), manager.getBubble()}) {
            effect.update(delta);
            gl.glPushMatrix();
            gl.glTranslatef(viewX(effect.getOffsetX()), viewY(effect.getOffsetY()), 0);
            effect.draw(gl, 1);
            gl.glPopMatrix();
        }
    }

    public synchronized void onTouchDown(float x, float y) {
        downX = x;
        downY = y;
        moved = flicked = pinching = false;
        manager.setDragPoint(viewX(x), viewY(y));
    }

    public synchronized void onTouchMove(float x, float y) {
        float distance = (float) Math.hypot(x - downX, y - downY);
        // Once past TAP_SLOP, moved stays true even if the finger returns.
        moved |= distance > TAP_SLOP;
        // Sends the down point, not the current one, and only once per touch.
        if (!flicked && !pinching && distance > FLICK_DISTANCE) {
            flicked = true;
            manager.onFlick(viewX(downX), viewY(downY));
        }
        manager.setDragPoint(viewX(x), viewY(y));
    }

    public synchronized void onTouchDown(float x1, float y1, float x2, float y2) {
        pinching = true;
        // Coinciding fingers give 0, and the next move then keeps the old scale.
        lastDistance = (float) Math.hypot(x2 - x1, y2 - y1);
        lastCenterX = (x1 + x2) / 2;
        lastCenterY = (y1 + y2) / 2;
    }

    /** The first two-finger move starts the pinch: the second finger's own down is not delivered. */
    public synchronized void onTouchMove(float x1, float y1, float x2, float y2) {
        if (!pinching) {
            onTouchDown(x1, y1, x2, y2);
            return;
        }
        float distance = (float) Math.hypot(x2 - x1, y2 - y1);
        float centerX = (x1 + x2) / 2, centerY = (y1 + y2) / 2;
        float old = matrix.getScaleX();
        // old 1, lastDistance 200, distance 300 gives 1.5; distance 500 would give 2.5, clamped to
        // 2.
        float scale = lastDistance > 0 ? Math.max(MIN_SCALE, Math.min(MAX_SCALE, old * distance / lastDistance)) : old;
        float[] m = matrix.getValues();
        matrix.setScale(scale, scale, 1);
        // The model shifts by the centre's movement in view units; z is kept.
        matrix.setTranslation(m[12] + viewX(centerX) - viewX(lastCenterX), m[13] + viewY(centerY) - viewY(lastCenterY), m[14]);
        lastDistance = distance;
        lastCenterX = centerX;
        lastCenterY = centerY;
        matrixChanged = true;
        placeModel();
        // These fire only when the scale crosses a limit, not on every move held there.
        if (scale >= MAX_SCALE && old < MAX_SCALE) manager.onPinchOut();
        if (scale <= MIN_SCALE && old > MIN_SCALE) manager.onPinchIn();
    }

    /** A tap needs one finger that stayed within TAP_SLOP; the gaze returns to the model's centre. */
    public synchronized void onTouchUp() {
        // pinching is cleared after the check, so a later one-finger touch can tap again.
        if (!moved && !pinching) manager.onTap(viewX(downX), viewY(downY));
        pinching = false;
        float[] m = matrix.getValues();
        // The model's own offset maps to 0, 0 in setDragPoint, so the gaze returns ahead.
        manager.setDragPoint(m[12], m[13]);
    }

    private void placeModel() {
        float[] m = matrix.getValues();
        manager.setDragVector(m[12], m[13], m[0]);
    }

    private float surfaceWidth() {
        // Before onSurfaceChanged, width is 0 and ScreenMetrics.width stands in.
        return width > 0 ? width : ScreenMetrics.width;
    }

    private float viewX(float px) {
        // With a width of 1080, px 0, 540 and 1080 give -1, 0 and 1.
        return px / surfaceWidth() * 2 - 1;
    }

    private float viewY(float py) {
        // With 1080x1920, py 0, 960 and 1920 give about 1.778, 0 and -1.778.
        return ((height > 0 ? height : ScreenMetrics.height) - 2 * py) / surfaceWidth();
    }
}
