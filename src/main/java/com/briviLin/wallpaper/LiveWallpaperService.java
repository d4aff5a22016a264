/*
 * Runs a Live2D wallpaper. The service builds one Live2DManager and one Live2DRenderer in
 * onCreate, and every engine it creates draws with that shared renderer. Settings live in the
 * "WALLPAPER" preferences, and per-model view and effect transforms live in "WALLPAPER_MARIX",
 * keyed by a model key. The load methods read these into the manager and renderer, and
 * saveL2DViewMatrix writes them back when an engine is destroyed, when the service ends, and on
 * hide if the renderer reports a change. A broadcast receiver reapplies single settings as their
 * actions arrive, and onDestroy releases and nulls the shared objects, which later callbacks
 * check.
 */
package com.briviLin.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.display.metrics.ScreenMetrics;

import com.c.live2d.Live2DManager;
import com.character.live2d.Live2DRenderer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briviLin.analytics.AnalyticsBundles;
import com.briviLin.iwp.media.FileUtils;

import app.messenger.client.ClientMessengerConnection;

import app.gl.wallpaper.RendererWallpaperService;

public class LiveWallpaperService extends RendererWallpaperService {

    private BroadcastReceiver mBroadcastReceiver;
    private GestureDetector mGesture;

    // live 2d
    private Live2DManager mL2dManager;
    private Live2DRenderer mL2dRenderer;
    private Context mContext;
    /**
     * Set on every surface change, and cleared once onVisibilityChanged has reloaded the model and
     * background on a visible engine that is not a preview.
     */
    private boolean mNeedReloadModel = false;


    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Connection kept by onStartCommand; while it is set, every hide of the wallpaper sends a
     * disconnect through it.
     */
    private ClientMessengerConnection mProviderConnection;

    /**
     * Lock shared by onCreateEngine and WallpaperEngine.onCreate, so that screen-metrics set-up
     * and engine renderer set-up never run at the same time.
     */
    private Object mCriticalSection = new Object();

    @Override
    public WallpaperService.Engine onCreateEngine() {
        WallpaperEngine engine = new WallpaperEngine();
        // ScreenMetrics is initialised again with the current display size for every new engine,
        // inside the shared lock.
        synchronized (mCriticalSection) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ScreenMetrics.init(this, dm.widthPixels, dm.heightPixels);
        }
        return engine;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        SharedPreferences prefsEnable = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);

        // The manager and renderer are created once per service and shared by all engines.
        // Background and view matrix are loaded now; the model itself is loaded only when an
        // engine is created.
        mL2dManager = new Live2DManager();
        mL2dRenderer = new Live2DRenderer(mL2dManager);
        mL2dRenderer.init(mContext);

        loadL2dRenderer();
        loadL2DViewMatrix();

        // load toggle states
        mL2dManager.setLipSync(prefsEnable.getBoolean("SOUND_EFFECT", false));
        // These defaults (false, true, false, true) match the ones the receiver uses for the same
        // keys, so a first broadcast before any save applies the same state.
        mL2dManager.setAutoBlink(prefsEnable.getBoolean("BACKGROUND_EFFECT", true));
        mL2dManager.setIdleMotion(prefsEnable.getBoolean("AVATAR_ADJUST_LOCK", false));
        mL2dManager.setTapEnabled(prefsEnable.getBoolean("MOTION_COMPLETE", true));

        // Double taps and confirmed single taps are consumed with no further action; drags and
        // pinches go to the renderer in the engine's onTouchEvent.
        mGesture = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                /* double tap*/
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (mL2dManager != null && event != null) {
                }
                return true;
            }
        });

        setupReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // establishTunnel gets the start intent, the main looper and an event reporter that logs
        // provider callbacks to analytics. When it returns no connection, the start is handled as
        // a normal service start.
        ClientMessengerConnection connection = WallpaperProviderService.establishTunnel(new WallpaperProviderService.ProviderEventReporter(mContext, mFirebaseAnalytics), getMainLooper(), intent, null);
        if (connection == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // With a connection, it is kept, this start request is stopped, and the service is not
        // restarted if it is killed.
        mProviderConnection = connection;
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * reload L2D model
     */
    private void loadL2dModel(){
        // load model path
        SharedPreferences prefsImagePath = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String modelPath = prefsImagePath.getString("AVATAR", null);
        // Without a saved avatar path the model at index 0 is selected; otherwise the stored path
        // is loaded.
        if (modelPath == null) {
            mL2dManager.selectModel(0);
        } else {
            mL2dManager.setModelPath(modelPath);
        }
    }

    private void loadL2dRenderer(){
        SharedPreferences prefsImagePath = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String backgroundName = prefsImagePath.getString("BACKGROUND", null);

        // The stored background name only decides whether an image is set. The image itself always
        // comes from temp_image.jpg in the app's files directory. With no name, the renderer gets
        // a null background and the flag true.
        if (backgroundName != null) {
            String path = mContext.getFileStreamPath("temp_image.jpg").getPath();
            mL2dRenderer.setBackground(path);
        } else {
            mL2dRenderer.setBackground(null, true);
        }

        // The aspect ratio defaults to 2 when none was saved.
        float backgroundAspectRatio = prefsImagePath.getFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 2f);
        mL2dRenderer.setBackgroundAspectRatio(backgroundAspectRatio);
    }


    /**
     * load view matrix
     */
    private void loadL2DViewMatrix() {
        SharedPreferences prefsModelPath = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String avatarPath = prefsModelPath.getString("AVATAR", null);
        // Transforms are stored per model. The key is the base name of the avatar file matched by
        // "model.json", or "graychan" when there is no avatar, so an entry key looks like
        // "MTX_IDX3_graychan".
        String modelKey = avatarPath != null ? FileUtils.getFileBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json")) : "graychan";
        SharedPreferences prefsMatrixInfo = getSharedPreferences("WALLPAPER_MARIX", Context.MODE_PRIVATE);
        // The length is written by saveL2DViewMatrix from the renderer's matrix, so the array
        // matches what was saved; when nothing has been saved it is 16.
        int nMatrixArrayLength = prefsMatrixInfo.getInt("MATRIX_ARRAY_LENGTH", 16); // number of array list; just in case that here is different with matrix array length
        float[] mtxTransform = new float[nMatrixArrayLength]; // allocate size same as mtxView
        for (int i = 0; i < nMatrixArrayLength; i++){
            // Missing entries default to 1 where i % 5 == 0 and to 0 elsewhere. For length 16 that
            // sets indices 0, 5, 10 and 15, which is a 4x4 identity matrix.
            mtxTransform[i] = prefsMatrixInfo.getFloat("MTX_IDX" +
                    i + "_" + modelKey, i % 5 == 0 ? 1f : 0f);
        }

        mL2dRenderer.setMatrix(mtxTransform);
        // effect position
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each effect has six parameters. The same array is filled first for the balloon and then
        // for the bubble, and each pass writes all six entries.
        final int EFFECT_PMT_ARR_LENGTH = 6;
        float[] animationTransform = new float[EFFECT_PMT_ARR_LENGTH];
        // update animation matrix parameters
        if (mL2dManager.getBalloon() != null) {
            // Defaults: entry 0 is half the screen width, entry 1 is half the screen height,
            // entries 2 and 3 are 1, and entries 4 and 5 are 0. On a 1080x2340 screen that gives
            // {540, 1170, 1, 1, 0, 0}.
            for (int i = 0; i < animationTransform.length; i++) {
                String keyToRetrieve = "AMT_PMT_IDX" + i + "_" + modelKey;
                if (i == 0) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, metrics.widthPixels / 2.0f);
                } else if (i == 1) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, metrics.heightPixels / 2.0f);
                } else if (i == 2 || i == 3) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, 1.0f);
                } else {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, 0.0f);
                }
            }

            mL2dManager.setEffectTransform(mL2dManager.getBalloon(), animationTransform);
        } else {
            Log.e("LiveWallpaperService", "mL2dManager.getAnimation() = null!");
        }
        // update dialog matrix parameters
        if (mL2dManager.getBubble() != null) {
            // Uses the same defaults as the balloon, read from keys prefixed "DLG_PMT_IDX" instead
            // of "AMT_PMT_IDX".
            for (int i = 0; i < animationTransform.length; i++) {
                String keyToRetrieve = "DLG_PMT_IDX" + i + "_" + modelKey;
                if (i == 0) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, metrics.widthPixels / 2.0f);
                } else if (i == 1) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, metrics.heightPixels / 2.0f);
                } else if (i == 2 || i == 3) {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, 1.0f);
                } else {
                    animationTransform[i] = prefsMatrixInfo.getFloat(keyToRetrieve, 0.0f);
                }
            }

            mL2dManager.setEffectTransform(mL2dManager.getBubble(), animationTransform);
        } else {
            Log.e("LiveWallpaperService", "mL2dManager.getDialog() = null!");
        }
    }

    /**
     * save view matrix
     */
    private void saveL2DViewMatrix() {
        // save matrix array
        float[] mtxView = mL2dRenderer.getMatrix().toArray();

        // Uses the same model-key rule as loadL2DViewMatrix, so the saved keys are the ones read
        // back for the current avatar.
        SharedPreferences prefsModelPath = getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        String avatarPath = prefsModelPath.getString("AVATAR", null);
        String modelKey = avatarPath != null ? FileUtils.getFileBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json")) : "graychan";
        SharedPreferences prefsMatrixInfo = getSharedPreferences("WALLPAPER_MARIX", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceMatrixEditor = prefsMatrixInfo.edit();

        // The length is saved along with the values, so loading allocates an array of the same
        // size.
        preferenceMatrixEditor.putInt("MATRIX_ARRAY_LENGTH", mtxView.length);
        for (int i = 0; i < mtxView.length; i++) {
            preferenceMatrixEditor.putFloat("MTX_IDX" + i + "_" + modelKey, mtxView[i]);
        }

        // Effect parameters are saved only for effects the manager currently has; when an effect
        // is absent, its earlier stored values stay as they were.
        if (mL2dManager.getBalloon() != null) {
            float[] animationTransform = mL2dManager.getEffectTransform(mL2dManager.getBalloon());
            for (int i = 0; i < animationTransform.length; i++) {
                preferenceMatrixEditor.putFloat("AMT_PMT_IDX" + i + "_" + modelKey, animationTransform[i]);
            }
        } else {
            Log.e("LiveWallpaperService", "mL2dManager.getAnimation() = null!");
        }

        if (mL2dManager.getBubble() != null) {
            float[] animationTransform = mL2dManager.getEffectTransform(mL2dManager.getBubble());
            for (int i = 0; i < animationTransform.length; i++) {
                preferenceMatrixEditor.putFloat("DLG_PMT_IDX" + i + "_" + modelKey, animationTransform[i]);
            }
        } else {
            Log.e("LiveWallpaperService", "mL2dManager.getDialog() = null!");
        }

        // Every value goes through one editor, and apply writes them asynchronously.
        preferenceMatrixEditor.apply();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // An engine still attached is detached only after this, when the renderer is gone, so the
        // matrix is saved here.
        saveL2DViewMatrix();
        // The receiver is unregistered before the manager is released, and its onReceive also
        // returns early when the manager is null.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = null;

        // The shared objects are nulled after release; engine visibility and destroy callbacks and
        // the receiver check for null before using them.
        if (mL2dManager != null) {
            mL2dManager.release();
        }
        mL2dManager = null;

        if (mL2dRenderer != null) {
            mL2dRenderer.release();
        }
        mL2dRenderer = null;

        mGesture = null;
    }

    /**
     * Registers for six wallpaper actions; WallpaperReceiver.onReceive handles each one by
     * rereading the matching preference.
     */
    private void setupReceiver() {
        mBroadcastReceiver = new WallpaperReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.wallpaper.change_charat");
        filter.addAction("android.wallpaper.change_background");
        filter.addAction("android.wallpaper.change_background_effect");
        filter.addAction("android.wallpaper.change_sound_effect");
        filter.addAction("android.wallpaper.change_avatar_adjust_lock");
        filter.addAction("android.wallpaper.change_motion_action");

        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Engine that draws with the service's shared renderer; touches and transform saves from any
     * engine act on the same manager and renderer state.
     */
    class WallpaperEngine extends RendererWallpaperService.RendererEngine {

        public WallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Under the shared lock, the base engine is created, the model and its saved
            // transforms are loaded, and the shared renderer is attached and set to draw
            // continuously.
            synchronized (mCriticalSection){
                super.onCreate(surfaceHolder);
                loadL2dModel();
                loadL2DViewMatrix();

                setRenderer(mL2dRenderer);
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }


        @Override
        public void onTouchEvent(MotionEvent event) {
            mGesture.onTouchEvent(event);
            try {
                // Only down and move events with one or two pointers reach the renderer, plus up
                // events; other pointer counts are ignored, and any exception is printed instead
                // of leaving the touch callback.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        int count = event.getPointerCount();
                        if (count == 1) {
                            mL2dRenderer.onTouchDown(event.getX(), event.getY());
                        } else if (count == 2) {
                            mL2dRenderer.onTouchDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        int count = event.getPointerCount();
                        if (count == 1) {
                            mL2dRenderer.onTouchMove(event.getX(), event.getY());
                        } else if (count == 2) {
                            mL2dRenderer.onTouchMove(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mL2dRenderer.onTouchUp();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Does nothing once the service has released the renderer.
            if (mL2dRenderer != null) {
                if (visible) {
                    // After a surface change, the model and background are reloaded from
                    // preferences on the next show. In preview the reload is skipped and the flag
                    // stays set.
                    if (mNeedReloadModel && !isPreview()) {
                        loadL2dModel();
                        loadL2dRenderer();
                        mNeedReloadModel = false;
                    }
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    mL2dRenderer.resume();
                    mFirebaseAnalytics.logEvent("app_open", AnalyticsBundles.contentTypeBundle(isPreview()? "Preview" : "Launcher"));
                } else {
                    // While hidden, the engine draws only on request and the renderer is paused.
                    // The matrix is saved only when the renderer reports a change, and the flag is
                    // reset so the next hide does not save again.
                    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    mL2dRenderer.pause();

                    // save view matrix
                    if (mL2dRenderer.isMatrixChanged()){
                        saveL2DViewMatrix();
                        mL2dRenderer.setMatrixChanged(false);
                    }
                    mFirebaseAnalytics.logEvent("app_close", null);
                    if (mProviderConnection != null) mProviderConnection.sendDisconnect();
                }
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Marks the model for reload, which onVisibilityChanged performs the next time the
            // engine becomes visible.
            mNeedReloadModel = true;
        }

        @Override
        public void onDestroy() {
            // The matrix is saved here, before the base class tears down the engine, unless the
            // service has gone first and saved it.
            if (mL2dRenderer != null) saveL2DViewMatrix();
            super.onDestroy();
        }
    }


    class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts without an action, and those that arrive after the service has
            // released the manager.
            if (intent == null || intent.getAction() == null) return;

            Log.i("LiveWallpaperService", "intent.getAction() = " + intent.getAction());
            if (mL2dManager == null) {
                Log.e("LiveWallpaperService", "mL2dManager = null");
                return;
            }

            SharedPreferences sharedPreferences = getSharedPreferences("WALLPAPER",
                    Context.MODE_PRIVATE);
            // A character change reloads the model and that model's saved transforms. It then logs
            // the model name and sets it, together with the stored author (default "Others"), as
            // user properties.
            if ("android.wallpaper.change_charat".equals(intent.getAction())) {
                loadL2dModel();
                loadL2DViewMatrix();

                String modelPath = sharedPreferences.getString("AVATAR", null);
                String modelName = modelPath != null? FileUtils.getFileBaseName(FileUtils.getFileNameContaining(modelPath, "model.json")) : "graychan";

                mFirebaseAnalytics.logEvent("iwp_apply", AnalyticsBundles.characterWithValue(modelName));
                mFirebaseAnalytics.setUserProperty("iwp_ip_type", modelName);
                mFirebaseAnalytics.setUserProperty("iwp_author", sharedPreferences.getString("AUTHOR", "Others"));
            } else if ("android.wallpaper.change_background".equals(intent.getAction())) {
                loadL2dRenderer();
                mFirebaseAnalytics.logEvent("iwp_background", null);
            } else if ("android.wallpaper.change_background_effect".equals(intent.getAction())) {
                // Each toggle is read with the same default as in onCreate and applied to the
                // manager; only the background effect also asks the renderer to refresh.
                boolean backgroundEffect = sharedPreferences.getBoolean("BACKGROUND_EFFECT", true);
                mL2dManager.setAutoBlink(backgroundEffect);
                mL2dRenderer.refreshBackgroundEffect();
                mFirebaseAnalytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Background effect", backgroundEffect));
            } else if ("android.wallpaper.change_sound_effect".equals(intent.getAction())) {
                boolean soundEffect = sharedPreferences.getBoolean("SOUND_EFFECT", false);
                mL2dManager.setLipSync(soundEffect);

                mFirebaseAnalytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Sound effect", soundEffect));
            } else if ("android.wallpaper.change_avatar_adjust_lock".equals(intent.getAction())) {
                boolean avatarAdjustLock = sharedPreferences.getBoolean("AVATAR_ADJUST_LOCK", false);
                mL2dManager.setIdleMotion(avatarAdjustLock);

                mFirebaseAnalytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Avatar adjust lock", avatarAdjustLock));
            } else if ("android.wallpaper.change_motion_action".equals(intent.getAction())) {
                boolean motionComplete = sharedPreferences.getBoolean("MOTION_COMPLETE", true);
                mL2dManager.setTapEnabled(motionComplete);
                mFirebaseAnalytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Motion complete", motionComplete));
            }
        }
    }

}
