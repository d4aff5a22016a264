/*
 * Drives the wallpaper provider service end to end under Robolectric. Binding the provider starts
 * the live engine service with a tunnel intent that carries a Messenger and a hash. The test then
 * attaches wallpaper windows through the IWallpaperService binder and watches what reaches the
 * engine. Two shadows let the test steer memory checks and screen-off handling: one sets the
 * memory the engine process reports, and the other makes the display's committed state follow its
 * state. Helpers read the provider's recorded attach requests by reflection and can swap each
 * request's engine for a recording proxy. Tests that use the binder, tunnel or live fields call
 * start first, and destroy then checks that the provider's worker thread has ended.
 */
package app.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.view.Display;
import android.view.WindowManager;

import com.briviLin.wallpaper.LiveWallpaperService;
import com.briviLin.wallpaper.WallpaperProviderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrace;

import wallpaper.engine.ipc.WallpaperEngineCallback;
import wallpaper.engine.ipc.WallpaperWindow;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperEngineServiceTest.Memory.class, WallpaperEngineServiceTest.Screen.class})
public class WallpaperEngineServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WallpaperProviderService provider;
	private IBinder binder;
	private final Conn conn = new Conn();
	private Intent tunnel;
	private LiveWallpaperService live;

	/** The engine process's private dirty memory, as the host reports it. */
	@Implements(ActivityManager.class)
	public static class Memory extends ShadowActivityManager {
		/**
		 * Volatile so that a value set by the test is seen by whichever thread runs the provider's
		 * memory check.
		 */
		static volatile int kb;
		/**
		 * Returns a single MemoryInfo whatever pids are asked for. Only otherPrivateDirty is set,
		 * so every other figure reads zero.
		 */
		@Implementation protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.otherPrivateDirty = kb;
			return new Debug.MemoryInfo[] {info};
		}
	}

	/** The display's committed state follows its state, as on a device. */
	@Implements(Display.class)
	public static class Screen extends ShadowDisplay {
		@RealObject Display display;
		/**
		 * Without this, setting the shadow display to STATE_OFF would not change what the provider
		 * reads as the committed screen state.
		 */
		@Implementation protected int getCommittedState() {
			return display.getState();
		}
	}

	// Stands in for the system side of a window: it keeps the engine handed back by attachEngine
	// and counts the calls it receives.
	static class Conn extends IWallpaperConnection.Stub {
		volatile IWallpaperEngine engine;
		/**
		 * attach waits on shown. memoryRestartOnlyPastThresholdWithScreenOff checks that attached
		 * stays 1, which shows the system connection is not attached again after the engine
		 * restarts.
		 */
		volatile int attached, shown;
		@Override public void attachEngine(IWallpaperEngine e, int displayId) { engine = e; attached++; }
		@Override public void engineShown(IWallpaperEngine e) { shown++; }
		/**
		 * Returned as-is by setWallpaper, so a test sets it before asking a window to open a file
		 * and can assertSame on the result.
		 */
		volatile ParcelFileDescriptor file;
		@Override public ParcelFileDescriptor setWallpaper(String name) { return file; }
		@Override public void onWallpaperColorsChanged(WallpaperColors c, int d) {}
		@Override public void onLocalWallpaperColorsChanged(RectF a, WallpaperColors c, int d) {}
	}

	// Polls up to 2000 times, idling the main looper before each read and sleeping 10 ms after a
	// miss, which is about 20 s of wall time. Null and Boolean.FALSE count as not ready; any other
	// value, even 0, is returned.
	private <T> T await(Supplier<T> s) throws Exception {
		for (int i = 0; i < 2000; i++) {
			idle();
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Counts every matching line logged so far in the test, so callers either compare against a
	// count taken earlier or expect a known total.
	private static long logs(String tag, String start) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(start)).count();
	}

	// start turns off the disconnect callback on unbind, so this count is how tests see the
	// provider dropping the engine, for example on a restart.
	private int unbinds() {
		return shadowOf(app).getUnboundServiceConnections().size();
	}

	// Each call uses a new token, so every attach makes a separate window. The token is returned
	// so detach can target that window.
	private IBinder attach(Conn c, boolean preview) throws Exception {
		IBinder token = new Binder();
		IWallpaperService.Stub.asInterface(binder).attach(c, token, WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 1920, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		await(() -> c.shown > 0);
		return token;
	}

	/** The windows the provider has recorded. */
	private app.util.RingBuffer<?> recorded() throws Exception {
		// state is looked up on WallpaperEngineService because the provider under test inherits
		// it. The buffer that comes back is the live one, so its size keeps tracking later calls.
		java.lang.reflect.Field state = WallpaperEngineService.class.getDeclaredField("state"), windows = WallpaperEngineService.ServiceState.class.getDeclaredField("requests");
		state.setAccessible(true);
		windows.setAccessible(true);
		return (app.util.RingBuffer<?>) windows.get(state.get(provider));
	}

	/** A field of the recorded windows. */
	private static java.lang.reflect.Field windowField(String name) throws Exception {
		// The nested class is looked up by its binary name because the test cannot name it in
		// code.
		java.lang.reflect.Field f = Class.forName(WallpaperEngineService.class.getName() + "$AttachRequest").getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Puts a recorder in place of each recorded window's engine: "call [args]". */
	private List<String> recordEngines() throws Exception {
		// Thread-safe because the proxy may be called on the provider's threads while the test
		// reads the list.
		List<String> calls = new CopyOnWriteArrayList<>();
		Object engine = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WallpaperEngineCallback.class},
				(p, m, a) -> {
					calls.add(m.getName() + " " + Arrays.toString(a));
					return null;
				});
		// Only requests recorded at this moment get the proxy; windows attached later keep their
		// real engine.
		for (int i = 0; i < recorded().size; i++) windowField("engineWindow").set(recorded().get(i), engine);
		return calls;
	}

	/** Sends a message to the provider's messenger and waits until its thread handled it. */
	private void send(int what, int hashDelta, Object obj) throws Exception {
		// arg1 carries the tunnel's hash plus hashDelta. A delta of 1 sends a hash that does not
		// match, which tests use to show such messages are ignored.
		int hash = tunnel.getIntExtra(WallpaperEngineService.ServiceState.class.getCanonicalName(), 0);
		((Messenger) tunnel.getParcelableExtra("Messenger")).send(Message.obtain(null, what, hash + hashDelta, 0, obj));
		// The provider handles messages on its "Messenger" HandlerThread, so that thread's looper
		// must be idled before asserting.
		syncMessenger();
	}

	// Idles every live thread named "Messenger", treating each one as a HandlerThread.
	private static void syncMessenger() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Messenger") && t.isAlive()) shadowOf(((HandlerThread) t).getLooper()).idle();
		}
	}

	// The broadcast reaches receivers on the main looper, which may pass the work on to the
	// messenger thread. Both loopers are therefore idled.
	private void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		syncMessenger();
	}

	// Consumes started-service intents until one carries a "Messenger" extra; any started before
	// it are dropped.
	private Intent nextTunnel() throws Exception {
		return await(() -> {
			Intent i = shadowOf(app).getNextStartedService();
			return i != null && i.hasExtra("Messenger") ? i : null;
		});
	}

	// Memory is reset first because kb is static and would otherwise carry over between tests.
	private void start() throws Exception {
		Memory.kb = 0;
		ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		live = Robolectric.setupService(LiveWallpaperService.class);
		// Makes every bindService to the live service component get the real live binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveWallpaperService.class), live.onBind(new Intent(WallpaperEngineService.SERVICE_INTERFACE)));
		provider = Robolectric.buildService(WallpaperProviderService.class).create().get();
		binder = provider.onBind(new Intent(WallpaperEngineService.SERVICE_INTERFACE));
		tunnel = nextTunnel();
		// The tunnel is handed to the live service by hand because Robolectric only records
		// startService calls.
		live.onStartCommand(tunnel, 0, 1);
		attach(conn, false);
		syncMessenger();
	}

	@After
	public void destroy() throws Exception {
		// After onDestroy, each thread named "IWPprSrvice" gets up to 3 s to end before the
		// assertion.
		provider.onDestroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("IWPprSrvice")) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
		}
	}

	@Test
	public void bindAttachAndVisibilityReachEngine() throws Exception {
		start();
		assertEquals(1, conn.attached);
		assertTrue(conn.engine instanceof wallpaper.engine.ipc.WallpaperEngineCallback.EngineCallbackStub);
		long open = logs("FA", "logEvent app_open");
		conn.engine.setVisibility(true);
		idle();
		assertEquals(open + 1, logs("FA", "logEvent app_open Bundle[{content_type=Launcher}]"));
		// Hiding the wallpaper after 31 s of simulated time is what leads to the single memory
		// check asserted below.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		conn.engine.setVisibility(false);
		idle();
		syncMessenger();
		assertEquals(1, logs("IWPprSrvice", "memory check"));
		List<String> engine = recordEngines();
		// A command from the system reaches the recorded engine's dispatchCommand with its
		// arguments unchanged.
		conn.engine.dispatchWallpaperCommand("android.wallpaper.tap", 1, 2, 0, null);
		assertEquals(List.of("dispatchCommand [android.wallpaper.tap, 1, 2, 0, null]"), engine);
		conn.file = ParcelFileDescriptor.open(File.createTempFile("wallpaper", null), ParcelFileDescriptor.MODE_READ_ONLY);
		assertSame(conn.file, ((WallpaperWindow) windowField("listenerStub").get(recorded().get(0))).openFile("wallpaper"));
	}

	@Test
	public void memoryRestartOnlyPastThresholdWithScreenOff() throws Exception {
		start();
		// 150 s pass before any request. Of the two what=3 messages with the right hash, only one
		// produces a memory check.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(150));
		Memory.kb = 300000;
		send(3, 0, null);
		send(3, 0, null);
		assertEquals(1, logs("IWPprSrvice", "memory check"));
		attach(new Conn(), true); // the loop has run that check with the screen on
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
		// At 150000 KB with the screen off the engine stays bound; at 300000 KB it is unbound.
		Memory.kb = 150000;
		screenOff();
		attach(new Conn(), true);
		assertEquals(0, unbinds());
		Memory.kb = 300000;
		List<String> engines = recordEngines();
		screenOff();
		await(() -> unbinds() == 1);
		// Three engines get release: start's window plus the two preview windows.
		assertEquals(3, engines.stream().filter(c -> c.startsWith("release")).count());
		Memory.kb = 1000;
		await(() -> logs("FA", "logEvent iwp_out_of_memory") == 1);
		assertEquals(1, logs("FA", "logEvent iwp_out_of_memory Bundle[{value=2, character=graychan}]"));
		assertEquals(1, unbinds());
		assertEquals(1, conn.attached);
	}

	@Test
	public void lostEngineRestartsUnlessItReconnects() throws Exception {
		start();
		int[] foreign = new int[1];
		// This registration uses a mismatched hash, and foreign stays 0 at the end, so its
		// Messenger is never called.
		send(2, 1, new Messenger(new Handler(Looper.getMainLooper(), m -> ++foreign[0] > 0)));
		ComponentName name = new ComponentName(app, LiveWallpaperService.class);
		android.content.ServiceConnection c = shadowOf(app).getBoundServiceConnections().get(0);
		// A disconnect followed soon by a reconnect starts a new tunnel without unbinding. A
		// disconnect 150 s later with no reconnect logs a recovery and unbinds.
		c.onServiceDisconnected(name);
		c.onServiceConnected(name, live.onBind(new Intent(WallpaperEngineService.SERVICE_INTERFACE)));
		nextTunnel();
		assertEquals(0, unbinds());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(150));
		c.onServiceDisconnected(name);
		await(() -> logs("FA", "logEvent iwp_error_recovery") == 1);
		assertEquals(1, logs("FA", "logEvent iwp_error_recovery Bundle[{value=2, character=graychan}]"));
		assertEquals(1, unbinds());
		assertEquals(0, foreign[0]);
	}

	@Test
	public void restartRequestNeedsTunnelHash() throws Exception {
		start();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		// Neither what=3 nor what=4 sent with a wrong hash triggers a check or a restart.
		send(3, 1, null);
		send(4, 1, null);
		assertEquals(0, logs("IWPprSrvice", "memory check"));
		Conn p = new Conn(), q = new Conn();
		attach(p, true);
		assertEquals(0, unbinds());
		p.engine.destroy();
		attach(q, true);
		q.engine.destroy();
		// A what=4 message with the right hash, sent after both previews are destroyed, restarts
		// the engine once. Attaching afterwards logs no failure and no further iwp_ event.
		send(4, 0, null);
		await(() -> unbinds() == 1);
		nextTunnel();
		attach(new Conn(), true);
		assertEquals(0, logs("IWPprSrvice", "IWP engine online failure"));
		assertEquals(0, logs("FA", "logEvent iwp_"));
		assertEquals(1, unbinds());
	}

	@Test
	public void systemDetachDestroysThatWindowOnly() throws Exception {
		start();
		IBinder token = attach(new Conn(), false);
		IWallpaperService service = IWallpaperService.Stub.asInterface(binder);
		// A token the service never saw changes nothing: two windows stay recorded and no
		// preference is written.
		service.detach(new Binder());
		idle();
		assertEquals(2, recorded().size);
		assertFalse(app.getSharedPreferences("WALLPAPER_MARIX", 0).contains("MTX_IDX0_graychan"));
		service.detach(token);
		idle();
		assertEquals(1, recorded().size);
		assertTrue(app.getSharedPreferences("WALLPAPER_MARIX", 0).contains("MTX_IDX0_graychan"));
		// Detaching a token that is already gone leaves the count at one.
		service.detach(token);
		assertEquals(1, recorded().size);
	}

	/** Names a preference key that holds no class. */
	public static class Keyed extends WallpaperProviderService {
		/**
		 * The test relies on no preference holding this key, so the provider falls back to
		 * LiveWallpaperService.
		 */
		@Override public String getServiceClassFromPreference() { return "ENGINE_CLASS"; }
	}

	@Test
	public void serviceClassKeyNotStoredBindsTheDefault() throws Exception {
		provider = Robolectric.buildService(Keyed.class).create().get();
		provider.onBind(new Intent(WallpaperEngineService.SERVICE_INTERFACE));
		assertEquals(LiveWallpaperService.class.getName(), nextTunnel().getComponent().getClassName());
	}

	@Test
	public void engineUnboundWhenLastClientLeavesOrOnDestroy() throws Exception {
		start();
		Intent bind = new Intent(WallpaperEngineService.SERVICE_INTERFACE);
		// The provider is now bound twice, counting start's bind, so the engine is unbound only on
		// the second onUnbind.
		provider.onBind(bind);
		provider.onUnbind(bind);
		assertEquals(0, unbinds());
		provider.onUnbind(bind);
		assertEquals(1, unbinds());
		provider.onBind(bind);
		// Start's window is still recorded after the rebind. onDestroy clears the recorded
		// windows, unbinds again and leaves no IntentReceiver registered.
		app.util.RingBuffer<?> recorded = recorded();
		assertEquals(1, recorded.size);
		provider.onDestroy();
		assertEquals(0, recorded.size);
		assertEquals(2, unbinds());
		assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof app.util.IntentReceiver));
	}
}
