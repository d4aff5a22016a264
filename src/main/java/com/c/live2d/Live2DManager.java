/*
 * Drives one Live2D model and two overlay effects from the GL render loop. Setters and gesture
 * handlers only change fields or start motions. Each onDrawFrame call advances a scaled clock,
 * reloads the model when needsReload is set, loads any effect with a pending request, and hides
 * both effects when the motion manager's b() returns true. Taps, flicks, pinches and shakes map to
 * motion groups by name, and are started with startMotion(group, 3).
 */
package com.c.live2d;

import android.text.TextUtils;
import android.util.Log;

import c.a.g.m;
import c.a.p.e_2;

import com.c.effects.BalloonEffect;
import com.c.effects.BubbleEffect;
import com.c.effects.OverlayEffect;

import javax.microedition.khronos.opengles.GL10;

public class Live2DManager {
	/**
	 * Set by selectModel, setModelPath and setNeedsReload, and consumed by onDrawFrame, so model
	 * loads run on the render thread with its gl.
	 */
	private boolean needsReload = false;

    private long elapsedTime;
    private long lastFrameTime;
    private float timeScale;
    /**
     * Passed to model.load: true after selectModel, false after setModelPath.
     */
    private boolean isBuiltinModel = true;
    private boolean autoBlink = true;

    private Live2DModel model;
    private String modelJsonPath;
    private int modelIndex;
    
    /* 消息气球 */
    private BalloonEffect balloon;

    /* 对话框 */
    private BubbleEffect bubble;
    
	private String motionGroupName;
    private boolean lipSync = false;
    private boolean idleMotion = false;
    private boolean tapEnabled = true;

    /**
     * balloonPath, bubblePath and bubbleText are read only when onDrawFrame loads an effect. A
     * null path selects the bundled image.
     */
    private String balloonPath = null;
    private String bubblePath = null;
    private String bubbleText = null;

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Cached by onTap and reset to null whenever the model changes, so the next tap rescans the
     * new model's motion groups.
     */
    private String tapPrefix;

    /**
     * The default path equals the index-0 path. The effects exist from here on but get drawables
     * only when load runs.
     */
    public Live2DManager() {
        c.a.c_2.a();
        m.a(new PlatformBridge());
        model = new Live2DModel();
        modelJsonPath = "graychan/graychan.model.json";
        elapsedTime = 0;
        lastFrameTime = 0;
        balloon = new BalloonEffect();
        bubble = new BubbleEffect();
    }
	
	/**
	 * A failure here is only logged. Unlike a reload in onDrawFrame, it does not fall back to
	 * index 0.
	 */
	public void loadModel(GL10 gl) {
        try {
            model.load(gl, modelJsonPath, isBuiltinModel);
            model.prepare();
        } catch (Exception e) {
            Log.e("Live2DManager", "Failed to load.");
        }
	}

    /**
     * 是否自动眨眼
     *
     * @return
     */
    public boolean getAutoBlink() {
        return autoBlink;
    }

    /**
     * 是否唇部同步
     *
     * @return
     */
    public boolean getLipSync() {
        return lipSync;
    }

    /**
     * 是否自动动作
     *
     * @return
     */
    public boolean getIdleMotion() {
        return idleMotion;
    }

    public void setAutoBlink(boolean autoBlink) {
        this.autoBlink = autoBlink;
    }

    public void setLipSync(boolean lipSync) {
        this.lipSync = lipSync;
    }

    public void setIdleMotion(boolean idleMotion) {
        this.idleMotion = idleMotion;
    }

    public void setTapEnabled(boolean tapEnabled) {
        this.tapEnabled = tapEnabled;
    }

    public void selectModel(int index) {
        isBuiltinModel = true;
        setModelIndex(index);
        needsReload = true;
        tapPrefix = null;
    }

    public void setModelIndex(int index) {
        modelIndex = index;

        // Indices other than 0 leave modelJsonPath unchanged, so selectModel(1) reloads whatever
        // path was set before, flagged as built-in.
        switch(modelIndex) {
            case 0:
                modelJsonPath = "graychan/graychan.model.json";
                break;
            default:
                break;
        }
    }

    public void setModelPath(String path) {
        isBuiltinModel = false;
        modelJsonPath = path;
        needsReload = true;
        tapPrefix = null;
    }

    /**
     * onDrawFrame calls this before every reload, so both overlay drawables are released along
     * with the model.
     */
    public void release() {
        model.release();
        if(balloon != null) {
            balloon.release();
        }
        if(bubble != null) {
            bubble.release();
        }
    }

    public void onDrawFrame(GL10 gl) {
        e_2.d();
        long now = e_2.c();
        if(timeScale != 0) {
            // The frame gap is divided by 1000 and scaled: a gap of 16000 with timeScale 1 adds
            // 16. While timeScale is 0, lastFrameTime is not updated, so the next scaled step
            // counts the whole paused gap.
            elapsedTime += (long)((now - lastFrameTime)/1000.0f*timeScale);
            lastFrameTime = now;
            e_2.a(elapsedTime);
        }

        if (needsReload) {
            // The flag is cleared before loading, so a failing load is not retried every frame.
            // A failing custom model is replaced by the index-0 model on the next frame.
            needsReload = false;
            try {
                release();
                model.load(gl, modelJsonPath, isBuiltinModel);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Live2DManager", "Failed to load.");
                // A failing built-in model only resets the index and path without setting
                // needsReload, so no retry happens. A custom one goes through selectModel, which
                // sets needsReload.
                if (isBuiltinModel) setModelIndex(0);
                else selectModel(0);
            }
        }

        // A load request is one-shot: the effect loads once with this frame's GL instance, then
        // the request is cleared and the effect shown.
        if(balloon != null && balloon.isLoadRequested()) {
            // Path and text are read now, not when the request was made, so changes made before
            // this frame still apply.
            balloon.load(gl, balloonPath);
            balloon.setLoadRequested(false);
            balloon.setVisible(true);
        }

        if(bubble != null && bubble.isLoadRequested()) {
            bubble.load(gl, bubblePath, bubbleText);
            bubble.setLoadRequested(false);
            bubble.setVisible(true);
        }

        // This hides both overlays with SceneNode's setVisible, which does not touch the load
        // request.
        if(model.getMotionManager().b()) {
            stopBalloon();
            stopBubble();
        }
    }

    public Live2DModel getModel() {
        return model;
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "onSurfaceChanged " + w + " " + h);
        }
        surfaceWidth = w;
        surfaceHeight = h;
    }

    public boolean onTap(final float x, final float y) {
        // With tapEnabled false this gate is skipped entirely, and taps proceed whatever a()
        // returns.
        if(tapEnabled && model.getMotionManager().a() >= 3) {
            return false;
        }

        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "tapEvent view x:" + x + " y:" + y);
        }

        // Find which motion-group prefix this model uses for taps
        if(tapPrefix == null) {
            final String[] names = model.modelSetting.getMotionGroupNames();
            // Names are scanned in order, and the first name matching any prefix decides. "tap_"
            // is tested before "tap", so "tap_body" yields "tap_". If no name matches, tapPrefix
            // stays null, the scan repeats on every tap, and no motion plays.
            for(int i = 0; i < names.length; ++i) {
                if(names[i].length() >= "tap_".length() && TextUtils.equals("tap_", names[i].subSequence(0, "tap_".length()))) {
                    tapPrefix = "tap_";
                    break;
                }
                if(names[i].length() >= "tap".length() && TextUtils.equals("tap", names[i].subSequence(0, "tap".length()))) {
                    tapPrefix = "tap";
                    break;
                }

                if(names[i].length() >= "touch_".length()
                        && TextUtils.equals("touch_", names[i].subSequence(0, "touch_".length()))) {
                    tapPrefix = "touch_";
                    break;
                }
                if(names[i].length() >= "null".length()
                        && TextUtils.equals("null", names[i].subSequence(0, "null".length()))) {
                    tapPrefix = "null";
                    break;
                }
            }
        }

        // "tap_" and "touch_" are combined with the hit area name, for example "tap_head". "tap"
        // and "null" name a single group that is played directly.
        if (TextUtils.equals(tapPrefix, "tap_") || TextUtils.equals(tapPrefix, "touch_")) {
            playHitMotion(tapPrefix, x, y);
        } else if (TextUtils.equals(tapPrefix, "tap") || TextUtils.equals(tapPrefix, "null")) {
            playMotion(tapPrefix);
        }
        // Returns true even when no motion was found or started.
        return true;
    }

    public void onFlick(final float x, final float y) {
        if(tapEnabled && model.getMotionManager().a() >= 3) {
            return;
        }

        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "flick x:" + x + " y:" + y);
        }

        // Uses the same hit-area lookup as taps, with group names such as "flick_head".
        playHitMotion("flick_", x, y);
    }

    public void onPinchOut() {
        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "Max scale event.");
        }

        playMotion("pinch_out");
    }

    public void onPinchIn() {
        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "Min scale event.");
        }

        playMotion("pinch_in");
    }

    public void onShake() {
        if(DebugConfig.debugEnabled) {
            Log.d("Live2DManager", "Shake event.");
        }

        playMotion("shake");
    }

    public void setDragVector(float dragX, float dragY, float scale) {
        model.setDragVector(dragX, dragY, scale);
    }

    public void setDragPoint(float x,float y) {
        model.setDragPoint(x, y);
    }

    /**
     * Hit areas are tested in setting order. The first one hit ends the search even if its group
     * has no motions, so an overlapping later area is never tried.
     */
    public void playHitMotion(final String prefix, final float x, final float y) {
        if(model == null || model.modelSetting == null) {
            return;
        }
        final int groupCount = model.modelSetting.getHitAreaCount();
        for(int i = 0; i < groupCount; ++i) {
            if(model.hitTest(model.modelSetting.getHitAreaName(i), x, y)) {
                String motionGroup = prefix + model.modelSetting.getHitAreaName(i);
                if(DebugConfig.debugEnabled) {
                    Log.d("Live2DManager", "motionGroup=" + motionGroup);
                }
                if(model.modelSetting.getMotionCount(motionGroup) != 0) {
                    model.startMotion(motionGroup, 3);
                }
                break;
            }
        }
    }

    public void playMotion(final String group) {
        // A group missing from the model has zero motions and is ignored. For example, onShake
        // does nothing without a "shake" group.
        if(model.modelSetting.getMotionCount(group) != 0) {
            model.startMotion(group, 3);
        }
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    /**
     * Layout of matrix, which needs at least six entries: [0,1] offset, [2,3] passed to scaleBy,
     * [4,5] passed to translate.
     */
    public void setEffectTransform(OverlayEffect effect, float[] matrix) {
        effect.setOffset(matrix[0], matrix[1]);
        effect.scaleBy(matrix[2], matrix[3]);
        effect.translate(matrix[4], matrix[5]);
    }

    public float[] getEffectTransform(OverlayEffect effect) {

        // Uses the same index layout as setEffectTransform, filled from the effect's current
        // offset, scale and position.
        float[]matrix = new float[6];
        matrix[0] = effect.getOffsetX();
        matrix[1] = effect.getOffsetY();
        matrix[2] = effect.getScaleX();
        matrix[3] = effect.getScaleY();
        matrix[4] = effect.getX();
        matrix[5] = effect.getY();

        return matrix;
    }

    public BalloonEffect getBalloon() {
        return balloon;
    }

    public BubbleEffect getBubble() {
        return bubble;
    }

    /**
     * setVisible here is SceneNode's, so it does not cancel a pending load requested through
     * setLoadRequested.
     */
    public void stopBalloon() {
        // balloon is assigned in the constructor, so this branch is reached only if the field is
        // later set to null.
        if(balloon == null) {
            Log.e("Live2DManager", "mAnimation = null in stopAnimation()!");
        } else {
            balloon.setVisible(false);
        }
    }

    public void stopBubble() {
        if(bubble == null) {
            Log.e("Live2DManager", "mDialog = null in stopDialog()!");
        } else {
            bubble.setVisible(false);
        }
    }

}
