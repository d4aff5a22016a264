/*
 * Drives Live2DManager through a recording GL and Robolectric's clock. It checks the fallback when
 * a model fails to load, speech-bubble drawing, and which motion priority a tap starts. Each test
 * writes model folders under the app's files directory with Fixtures and points the manager at
 * them with setModelPath. It then goes through tap, which draws a frame before tapping.
 */
package com.c.live2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.character.live2d.Live2DRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Live2DManagerTest {
	private final List<String> calls = new ArrayList<>();
	private final GL10 gl = Fixtures.gl(calls);
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
	private final Live2DManager m = new Live2DManager();
	private final String body = "{'name':'body','bounds':[-0.5,0.5,0.5,-1]}";

	{
		// Runs for each test, because JUnit builds a fresh instance per test method.
		PlatformBridge.init(RuntimeEnvironment.getApplication());
	}

	/** A frame after any motion has ended (loading a pending model), then a tap in view units; the priority it left playing. */
	private int tap(float x, float y) {
		// Five seconds is longer than any motion written here: the longest, 10 frames at 10 fps,
		// lasts 1 s.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		m.onDrawFrame(gl);
		m.onTap(x, y);
		return m.getModel().getMotionManager().a();
	}

	@Test
	public void modelThatFailsToLoadFallsBackToGraychan() throws Exception {
		String badTexture = Fixtures.model(new File(dir, "b"), "B", "");
		Fixtures.write(new File(dir, "b/t.png"), "not an image");
		Live2DRenderer r = new Live2DRenderer(m);
		// The two failing paths are a truncated JSON file ("{") and a model whose t.png was
		// overwritten with text. After either one, the first frame leaves no setting, and the next
		// frame must hold a model whose first group is "idle".
		for (String path : new String[] {Fixtures.write(new File(dir, "j.model.json"), "{"), badTexture}) {
			m.setModelPath(path);
			r.onDrawFrame(gl);
			assertNull(m.getModel().modelSetting);
			r.onDrawFrame(gl);
			assertEquals("idle", m.getModel().modelSetting.getMotionGroupNames()[0]);
		}
	}

	@Test
	public void bubbleShownAgainDrawsOneLabel() {
		m.getBubble().load(gl, null, "Hi");
		m.getBubble().load(gl, null, "Hi");
		// Clearing here counts only the draw's calls, not the two loads.
		calls.clear();
		m.getBubble().draw(gl, 1);
		assertEquals(2, Fixtures.count(calls, "glBindTexture"));
	}

	@Test
	public void tapPrefixComesFromEachModelsGroups() throws Exception {
		m.setModelPath(Fixtures.model(new File(dir, "a"), "A", body, "idle:10", "tap:10"));
		// The body bounds span x from -0.5 to 0.5 and y from 0.5 to -1. So (0.9, 0.9) misses the
		// body and (0, 0) hits it.
		assertEquals(3, tap(0.9f, 0.9f));
		m.setModelPath(Fixtures.model(new File(dir, "t"), "T", body, "touch_body:10"));
		assertEquals(0, tap(0.9f, 0.9f));
		assertEquals(3, tap(0, 0));
		m.setModelPath(Fixtures.model(new File(dir, "n"), "N", body, "null:10"));
		assertEquals(3, tap(0.9f, 0.9f));
	}

	@Test
	public void hitMotionIsTheFirstHitAreasGroupWhereTheModelStands() throws Exception {
		// The head is listed first and spans y from 0.8 to 0.2. Point (0, 0.3) lies in both head
		// and body, while (0, 0) lies only in the body.
		m.setModelPath(Fixtures.model(new File(dir, "h"), "H", "{'name':'head','bounds':[-0.3,0.8,0.3,0.2]}," + body, "tap_body:10"));
		assertEquals(0, tap(0, 0.3f));
		assertEquals(3, tap(0, 0));
		// After this call the test expects the body to be hit at (1.8, -1.8) but not at (-0.3, 0).
		m.setDragVector(1, 0, 2);
		assertEquals(0, tap(-0.3f, 0));
		assertEquals(3, tap(1.8f, -1.8f));
	}
}
