/*
 * Drives LiveWallpaperService under Robolectric with a recording GL10 from Fixtures, which appends
 * each GL call as text to calls; checks then read which textures, matrices and draws a frame used.
 * Helpers run in a fixed order: start creates the service and takes its manager and renderer by
 * reflection, engine or attach creates an engine, and surface gives the renderer a 1080x2340
 * surface and draws a first frame. After that, frame clears calls and draws one more frame.
 * Service and tests share state through the WALLPAPER preferences (toggles, background, avatar)
 * and WALLPAPER_MARIX (saved matrix and effect values per model). Analytics are read back from the
 * FA log tag.
 */
package com.briviLin.wallpaper;

import static com.c.live2d.Fixtures.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.gl.wallpaper.RendererWallpaperService.RendererEngine;

import com.c.effects.BalloonEffect;
import com.c.effects.BubbleEffect;
import com.c.live2d.Fixtures;
import com.c.live2d.Live2DManager;
import com.character.live2d.Live2DRenderer;
import com.zaldarel.core.Matrix4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LiveWallpaperServiceTest {
	private final List<String> calls = new ArrayList<>();
	private final GL10 gl = Fixtures.gl(calls);
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The renderer reports this path as its background whenever a BACKGROUND preference is set;
	 * one test writes a real JPEG here.
	 */
	private final String temp = app.getFileStreamPath("temp_image.jpg").getPath();
	private ServiceController<LiveWallpaperService> sc;
	private LiveWallpaperService svc;
	private RendererEngine eng;
	private Live2DRenderer r;
	private Live2DManager m;
	private String hero;

	@Before
	public void setUp() throws Exception {
		// A fresh model fixture named Hero, with a body hit area and three motion groups. Saved
		// matrix keys end in the lower-cased name, as in MTX_IDX0_hero, or in graychan when no
		// avatar is set.
		hero = Fixtures.model(new File(app.getFilesDir(), "hero"), "Hero", "{'name':'body','bounds':[-0.5,0,0.5,-1]}", "tap_body:10", "pinch_out:20", "pinch_in:30");
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	private SharedPreferences.Editor prefs(String name) {
		return app.getSharedPreferences(name, 0).edit();
	}

	private float matrixPref(String key) {
		// -1 is returned for a key that was never saved, so such a key cannot pass any check here.
		return app.getSharedPreferences("WALLPAPER_MARIX", 0).getFloat(key, -1);
	}

	private void start() throws Exception {
		sc = Robolectric.buildService(LiveWallpaperService.class).create();
		svc = sc.get();
		m = get(svc, "mL2dManager");
		r = get(svc, "mL2dRenderer");
	}

	private void engine() {
		eng = (RendererEngine) svc.onCreateEngine();
		// The engine is created directly rather than through binding, so it is neither attached
		// nor made visible.
		eng.onCreate(eng.getSurfaceHolder());
	}

	/** Attaches an engine the way the system does; returns the system's handle on it. */
	private IWallpaperEngine attach(boolean preview) throws Exception {
		IWallpaperEngine[] got = new IWallpaperEngine[1];
		IWallpaperService.Stub.asInterface(svc.onBind(new Intent())).attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine e, int displayId) { got[0] = e; }
			public void engineShown(IWallpaperEngine e) {}
			public ParcelFileDescriptor setWallpaper(String name) { return null; }
			public void onWallpaperColorsChanged(WallpaperColors c, int d) {}
			public void onLocalWallpaperColorsChanged(RectF a, WallpaperColors c, int d) {}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 2340, new Rect(), 0, WallpaperManager.FLAG_SYSTEM, null);
		// The engine is created by a posted message, so got[0] is filled only after the looper
		// idles; the test's engine is then read from the wrapper's mEngine field.
		ShadowLooper.idleMainLooper();
		eng = get(got[0], "mEngine");
		return got[0];
	}

	private void surface() {
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 1080, 2340);
		// A zero advance draws the first frame at the current clock, before any model has loaded.
		frame(0);
	}

	private void frame(long ms) {
		// Advancing the clock first lets timed motions and effects move on, and clearing calls
		// leaves only this frame's calls.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		calls.clear();
		r.onDrawFrame(gl);
	}

	private void touch(int action, float... xy) {
		// Coordinates come in x, y pairs and pointer ids run from 0. The action is passed as
		// given, so a second finger first appears in a MOVE event with no pointer-down.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		eng.onTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers spread from 200 to 400 px, centre 108 px right: scale 2, offset +0.2. */
	private void pinchOut() {
		touch(MotionEvent.ACTION_DOWN, 440, 1170);
		touch(MotionEvent.ACTION_MOVE, 440, 1170, 640, 1170);
		// The spans are 640 - 440 = 200, then 848 - 448 = 400, so the scale is 2. The centres are
		// 540, then 648: a 108 px shift, which is 108 / 540 = 0.2 of the half width.
		touch(MotionEvent.ACTION_MOVE, 448, 1170, 848, 1170);
	}

	private int priority() {
		return m.getModel().getMotionManager().a();
	}

	private String groups() {
		// Group names are joined in the model setting's order, so the checks compare that order
		// too.
		return String.join(",", m.getModel().modelSetting.getMotionGroupNames());
	}

	private static String fa() {
		// All FA messages are joined so that one contains check can find an event in any of them.
		return ShadowLog.getLogsForTag("FA").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	@Test
	public void startPutsTogglesBackgroundMatrixAndModelInPlace() throws Exception {
		// Preferences are written before start so the service reads them while it is being
		// created.
		prefs("WALLPAPER").putBoolean("SOUND_EFFECT", true).putBoolean("BACKGROUND_EFFECT", false).putBoolean("AVATAR_ADJUST_LOCK", true)
				.putString("BACKGROUND", "bg").putFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 1.5f).putString("AVATAR", hero).commit();
		start();
		engine();
		// SOUND_EFFECT true turns lip sync on and BACKGROUND_EFFECT false turns blinking off,
		// while AVATAR_ADJUST_LOCK true leaves idle motion on.
		assertTrue(m.getLipSync());
		assertFalse(m.getAutoBlink());
		assertTrue(m.getIdleMotion());
		assertEquals(temp, r.getBackground());
		assertEquals(1.5f, r.getBackgroundAspectRatio(), 0);
		// With no saved matrix entries the renderer starts from the identity matrix.
		assertArrayEquals(new Matrix4().getValues(), r.getMatrix().toArray(), 0);
		// With nothing saved, the balloon sits at the screen centre (540, 1170) with scale 1 and
		// no offset.
		assertArrayEquals(new float[] {540, 1170, 1, 1, 0, 0}, m.getEffectTransform(m.getBalloon()), 0);
		assertSame(r, eng.getRenderer());
		assertEquals(1, eng.getRenderMode());
		surface();
		// Motion groups exist only after the surface is created, because the model loads on the GL
		// side.
		assertEquals("tap_body,pinch_out,pinch_in", groups());
	}

	@Test
	public void framesDrawBackgroundAtItsRatioAndFallBackToGraychan() throws Exception {
		try (FileOutputStream out = new FileOutputStream(temp)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The avatar path points to a file that does not exist, so the fallback model is expected.
		prefs("WALLPAPER").putString("BACKGROUND", "bg").putFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 0.5f)
				.putString("AVATAR", new File(app.getFilesDir(), "gone/Gone.model.json").getPath()).commit();
		start();
		engine();
		surface();
		float[] scale = new Matrix4().getValues();
		// Index 5 is the Y scale of the column-major matrix, so the background is drawn with Y
		// scaled by the stored ratio 0.5.
		scale[5] = 0.5f;
		assertTrue(calls.contains("glMultMatrixf " + Arrays.toString(scale) + " 0"));
		assertTrue(calls.contains("glBindTexture 3553 1"));
		assertEquals(1, count(calls, "glDrawElements"));
		// The first frame makes one draw, and the model setting is still unset.
		assertNull(m.getModel().modelSetting);
		frame(16);
		// One frame later the fallback model has loaded, with groups beginning idle,tap_body, and
		// it binds texture 2 next to the background's texture 1.
		assertTrue(groups().startsWith("idle,tap_body"));
		assertTrue(calls.contains("glBindTexture 3553 1") && calls.contains("glBindTexture 3553 2"));
		m.setNeedsReload(true);
		frame(16);
		// A reload deletes model texture 2 and makes texture 3 in its place.
		assertTrue(calls.contains("glDeleteTextures 1 [2] 0") && calls.contains("glGenTextures 1 [3] 0"));
		prefs("WALLPAPER").remove("BACKGROUND").commit();
		// Removing BACKGROUND and then broadcasting makes the next frame load a new background
		// texture, number 4.
		app.sendBroadcast(new Intent("android.wallpaper.change_background"));
		ShadowLooper.idleMainLooper();
		frame(16);
		assertTrue(calls.contains("glGenTextures 1 [4] 0") && calls.contains("glBindTexture 3553 4"));
	}

	@Test
	public void touchesTurnGazePlayTapMotionAndPinch() throws Exception {
		prefs("WALLPAPER").putString("AVATAR", hero).commit();
		start();
		engine();
		surface();
		touch(MotionEvent.ACTION_DOWN, 540, 1170);
		// Dragging from the centre to the top-right corner turns the head to 30, and lifting the
		// finger returns it to 0 on the next frame.
		touch(MotionEvent.ACTION_MOVE, 1080, 0);
		frame(16);
		assertEquals(30, m.getModel().getParam("PARAM_ANGLE_X"), 0);
		touch(MotionEvent.ACTION_UP, 1080, 0);
		frame(16);
		assertEquals(0, m.getModel().getParam("PARAM_ANGLE_X"), 0);
		assertEquals(0, priority());
		// A tap inside the body hit area starts a motion, raising the priority to 3.
		tap(540, 1500);
		assertEquals(3, priority());
		frame(600);
		tap(540, 1500);
		frame(600);
		assertEquals(0, priority());

		// The pinch is applied to the renderer matrix at once, before any frame, and marks the
		// matrix as changed.
		pinchOut();
		float[] v = r.getMatrix().toArray();
		assertEquals(2, v[0], 0);
		assertEquals(0.2f, v[12], 1e-6);
		assertTrue(r.isMatrixChanged());
		// The pinch also starts a motion, which is still running 1500 ms later.
		frame(1500);
		assertEquals(3, priority());
		// The span drops from 400 to 698 - 598 = 100, a factor of 1/4, so scale 2 becomes 0.5.
		touch(MotionEvent.ACTION_MOVE, 598, 1170, 698, 1170);
		touch(MotionEvent.ACTION_UP, 598, 1170);
		assertEquals(0.5f, r.getMatrix().getScaleX(), 0);
		frame(2500);
		assertEquals(3, priority());
	}

	@Test
	public void visibilityReloadsResumesPausesSavesAndDisconnects() throws Exception {
		start();
		List<Integer> sent = new ArrayList<>();
		Messenger provider = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { sent.add(msg.what); }
		});
		// The start command hands the service a Messenger, and the message codes the service sends
		// are collected in sent.
		svc.onStartCommand(new Intent().putExtra("Messenger", provider).putExtra("app.messenger.WallpaperEngineService.ServiceState", 7), 0, 1);
		attach(false);
		surface();
		prefs("WALLPAPER").putString("BACKGROUND", "bg").putString("AVATAR", hero).commit();
		// Becoming visible before any surface size is known keeps the default background; only
		// after onSurfaceChanged does the next visibility change load the BACKGROUND preference.
		eng.onVisibilityChanged(true);
		assertEquals("image/background.png", r.getBackground());
		eng.onSurfaceChanged(eng.getSurfaceHolder(), 0, 1080, 2340);
		eng.onVisibilityChanged(true);
		assertEquals(temp, r.getBackground());
		frame(16);
		assertEquals("tap_body,pinch_out,pinch_in", groups());
		assertTrue(fa().contains("logEvent app_open Bundle[{content_type=Launcher}]"));

		pinchOut();
		// Hiding stops rendering: the mode drops to 0 and a frame draws nothing. The pinched scale
		// 2 is saved, the changed mark clears and app_close is logged. After the looper runs,
		// codes 2 and 3 reach the messenger.
		eng.onVisibilityChanged(false);
		assertEquals(0, eng.getRenderMode());
		frame(16);
		assertTrue(calls.isEmpty());
		assertEquals(2, matrixPref("MTX_IDX0_hero"), 0);
		assertFalse(r.isMatrixChanged());
		assertTrue(fa().contains("logEvent app_close null"));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(2, 3), sent);
		eng.onVisibilityChanged(true);
		assertEquals(1, eng.getRenderMode());
		frame(16);
		assertFalse(calls.isEmpty());

		// Attaching a preview engine replaces eng, and its visibility change logs the Preview
		// content type.
		attach(true);
		prefs("WALLPAPER").remove("BACKGROUND").commit();
		eng.onSurfaceChanged(eng.getSurfaceHolder(), 0, 1080, 2340);
		eng.onVisibilityChanged(true);
		assertEquals(temp, r.getBackground());
		assertTrue(fa().contains("logEvent app_open Bundle[{content_type=Preview}]"));
	}

	@Test
	public void broadcastsReloadAndToggleWithAnalytics() throws Exception {
		start();
		engine();
		surface();
		// The preferences change after the surface exists, so only the broadcasts below make the
		// service pick them up.
		prefs("WALLPAPER").putString("AVATAR", hero).putString("AUTHOR", "Ann").putString("BACKGROUND", "bg").putBoolean("BACKGROUND_EFFECT", false)
				.putBoolean("SOUND_EFFECT", true).putBoolean("AVATAR_ADJUST_LOCK", true).putBoolean("MOTION_COMPLETE", false).commit();
		prefs("WALLPAPER_MARIX").putFloat("MTX_IDX12_hero", 0.25f).commit();
		for (String a : new String[] {"charat", "background", "background_effect", "sound_effect", "avatar_adjust_lock", "motion_action"}) {
			app.sendBroadcast(new Intent("android.wallpaper.change_" + a));
		}
		// Broadcasts are delivered on the main looper, so it is idled before the frame.
		ShadowLooper.idleMainLooper();
		frame(16);
		assertEquals("tap_body,pinch_out,pinch_in", groups());
		// The avatar reload reads hero's saved X translation, 0.25, into the renderer matrix.
		assertEquals(0.25f, r.getMatrix().toArray()[12], 0);
		assertEquals(temp, r.getBackground());
		assertFalse(m.getAutoBlink());
		assertTrue(m.getLipSync());
		assertTrue(m.getIdleMotion());
		String fa = fa();
		for (String s : new String[] {"iwp_apply", "character=hero", "iwp_ip_type=hero", "iwp_author=Ann", "iwp_background",
				"Background effect", "Sound effect", "Avatar adjust lock", "Motion complete"}) {
			assertTrue(s, fa.contains(s));
		}
		// With MOTION_COMPLETE false, the same tap, wait, tap, wait that ends at priority 0 in the
		// touch test leaves the priority at 3.
		tap(540, 1500);
		frame(600);
		tap(540, 1500);
		frame(600);
		assertEquals(3, priority());
	}

	@Test
	public void destroySavesUnregistersReleasesAndLaterBroadcastOnlyLogs() throws Exception {
		start();
		IWallpaperEngine system = attach(false);
		surface();
		// The receiver is taken before destroy so it can still be called after it is unregistered.
		BroadcastReceiver receiver = get(svc, "mBroadcastReceiver");
		// Destroying the engine through the system handle saves the fallback model's matrix and
		// values under graychan keys.
		system.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals(1, matrixPref("MTX_IDX0_graychan"), 0);
		assertEquals(1170, matrixPref("DLG_PMT_IDX1_graychan"), 0);
		calls.clear();
		// Destroying the service frees model texture 2, clears the model setting and unregisters
		// the receiver.
		sc.destroy();
		assertTrue(calls.contains("glDeleteTextures 1 [2] 0"));
		assertNull(m.getModel().modelSetting);
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == receiver));
		int events = ShadowLog.getLogsForTag("FA").size();
		// Calling the receiver after destroy adds no analytics event and only logs that the
		// manager is null.
		receiver.onReceive(app, new Intent("android.wallpaper.change_background"));
		assertEquals(events, ShadowLog.getLogsForTag("FA").size());
		assertTrue(ShadowLog.getLogsForTag("LiveWallpaperService").stream().anyMatch(l -> l.msg.equals("mL2dManager = null")));
	}

	@Test
	public void serviceGoingWithAnEngineAttachedSavesItsMatrix() throws Exception {
		start();
		attach(false);
		surface();
		pinchOut();
		// Only the service is destroyed here, with the engine still attached, and the pinched
		// scale 2 is still saved.
		sc.destroy();
		ShadowLooper.idleMainLooper();
		assertEquals(2, matrixPref("MTX_IDX0_graychan"), 0);
		assertEquals(1170, matrixPref("DLG_PMT_IDX1_graychan"), 0);
	}

	@Test
	public void effectsLoadOnTheirFlagDrawAndHideWhenTheMotionEnds() throws Exception {
		start();
		engine();
		surface();
		tap(540, 1500);
		assertEquals(3, priority());
		// Both effects are asked to load while the tap motion runs, and the next frame makes three
		// draws. After 1000 ms the motion has ended and only one draw is left.
		m.getBalloon().setLoadRequested(true);
		m.getBubble().setLoadRequested(true);
		frame(16);
		assertEquals(3, count(calls, "glDrawElements"));
		frame(1000);
		assertEquals(1, count(calls, "glDrawElements"));

		BalloonEffect balloon = new BalloonEffect();
		balloon.load(gl, null);
		for (int i = 0; i <= 6; i++) {
			calls.clear();
			balloon.draw(gl, 1);
			// Each 300 ms update moves the balloon one frame along a strip of eighths. Frame i
			// uses u from (i % 6) / 8 to that value plus 1/8: i = 2 gives 0.25 to 0.375, and i = 6
			// wraps back to 0.
			float l = i % 6 / 8f, e = l + 1 / 8f;
			assertTrue(calls.contains("glTexCoordPointer 2 5126 0 " + Arrays.toString(new float[] {l, 1, e, 1, e, 0, l, 0})));
			balloon.update(300);
		}
		BubbleEffect bubble = new BubbleEffect();
		calls.clear();
		// A missing image path still gives the bubble two textures and two draws.
		bubble.load(gl, "/missing.png", "Hi");
		assertEquals(2, count(calls, "glGenTextures"));
		calls.clear();
		bubble.draw(gl, 1);
		assertEquals(2, count(calls, "glDrawElements"));
	}

	@Test
	public void matrixKeysArePerModelAndTransformsRoundTrip() throws Exception {
		prefs("WALLPAPER").putString("AVATAR", hero).commit();
		// Keys are per model: hero's 0.5 applies, while graychan's 3 is ignored and later left
		// unchanged, and AMT_PMT_IDX0_hero moves the balloon's x to 100.
		prefs("WALLPAPER_MARIX").putFloat("MTX_IDX0_hero", 0.5f).putFloat("MTX_IDX0_graychan", 3).putFloat("AMT_PMT_IDX0_hero", 100).commit();
		start();
		engine();
		assertEquals(0.5f, r.getMatrix().getScaleX(), 0);
		assertEquals(1, r.getMatrix().getScaleY(), 0);
		assertArrayEquals(new float[] {100, 1170, 1, 1, 0, 0}, m.getEffectTransform(m.getBalloon()), 0);
		// The bubble transform set here is saved when the engine and service are destroyed, and
		// the next service reads it back whole.
		m.getBubble().setOffset(10, 20);
		m.getBubble().scaleBy(2, 3);
		m.getBubble().translate(4, 5);
		eng.onDestroy();
		sc.destroy();
		start();
		engine();
		assertArrayEquals(new float[] {10, 20, 2, 3, 4, 5}, m.getEffectTransform(m.getBubble()), 0);
		assertEquals(0.5f, r.getMatrix().getScaleX(), 0);
		assertEquals(3, matrixPref("MTX_IDX0_graychan"), 0);
	}
}
