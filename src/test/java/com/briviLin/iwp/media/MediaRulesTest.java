/*
 * Archives are made with ChooserScreenTest's zip helper, and extraction targets the "avatar"
 * folder under the app's data directory, held in the avatar field. The extraction test places a
 * stale model in that folder first, which shows the folder is cleared before unpacking.
 */
package com.briviLin.iwp.media;

import static com.briviLin.iwp.ChooserScreenTest.zip;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** FileUtils' names, extensions, hidden paths and zip checks; MediaUtils' powers of two. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final File avatar = new File(app.getApplicationInfo().dataDir, "avatar");

	@Test
	public void namesExtensionsAndHiddenPaths() throws IOException {
		// The base name is lower-cased and cut at the first dot, so "Hero.v2.ZIP" gives "hero".
		// The extension is lower-cased from the last dot, giving "zip". A name with no dot yields
		// "" for both.
		assertEquals("hero", FileUtils.getFileBaseName("Hero.v2.ZIP"));
		assertEquals("", FileUtils.getFileBaseName("README"));
		assertEquals("zip", FileUtils.getFileExtension("Hero.v2.ZIP"));
		assertEquals("", FileUtils.getFileExtension("README"));
		// Only the file name decides: a name starting with "._" is hidden, but a directory
		// starting with a dot is not.
		assertTrue(FileUtils.isHiddenPath("a/._model.json"));
		assertFalse(FileUtils.isHiddenPath(".a/model.json"));
		// A directory whose own name contains "model.json" must not be mistaken for a match.
		File dir = new File(app.getCacheDir(), "x.model.json");
		dir.mkdirs();
		File file = zip(new File(dir, "Hero.model.json"));
		assertEquals("Hero.model.json", FileUtils.getFileNameContaining(file.getPath(), "model.json"));
		assertEquals("", FileUtils.getFileNameContaining(file.getPath(), "motion"));
		assertEquals("", FileUtils.getFileNameContaining(dir.getPath(), "model.json"));
		// A path that does not exist and a null path both give "" rather than throwing.
		assertEquals("", FileUtils.getFileNameContaining(dir.getPath() + "/none.model.json", "model.json"));
		assertEquals("", FileUtils.getFileNameContaining(null, "model.json"));
	}

	@Test
	public void zipsUnpackInsideTheAvatarFolderOnly() throws IOException {
		File old = new File(avatar, "old/old.model.json");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// The archive holds a directory entry, a nested texture and a macOS resource-fork copy of
		// the model; the returned path must be the real model, not the "._" copy.
		String found = FileUtils.extractAvatarArchive(app, zip(new File(app.getCacheDir(), "a.zip"),
				"hero/", "hero/hero.model.json", "hero/tex/t.png", "__MACOSX/hero/._hero.model.json").getPath());
		assertEquals(avatar + "/hero/hero.model.json", found);
		assertTrue(new File(avatar, "hero/tex/t.png").isFile());
		assertFalse(old.exists());
		// When the only model entry is a hidden "._" file, no model is found and the result is
		// null.
		assertNull(FileUtils.extractAvatarArchive(app, zip(new File(app.getCacheDir(), "b.zip"), "._x.model.json", "a.txt").getPath()));
		// "../avatar2" catches a containment check done by plain string prefix, since "avatar2"
		// starts with "avatar". Both entries must be refused with an IOException and leave nothing
		// outside the folder.
		for (String outside : new String[]{"../x.model.json", "../avatar2/x.model.json"}) {
			try {
				FileUtils.extractAvatarArchive(app, zip(new File(app.getCacheDir(), "c.zip"), outside).getPath());
				fail(outside);
			} catch (IOException expected) {
				assertFalse(new File(avatar.getParentFile(), "x.model.json").exists());
				assertFalse(new File(avatar.getParentFile(), "avatar2").exists());
			}
		}
	}

	@Test
	public void powersOfTwoStayBelowTheSize() throws Exception {
		// "Below" is strict for sizes above one, so 1024 gives 512, while 1 gives 1 because no
		// smaller power exists. 0 has no answer and must throw.
		assertEquals(1, MediaUtils.largestPowerOfTwoBelow(1));
		assertEquals(1024, MediaUtils.largestPowerOfTwoBelow(1080));
		assertEquals(512, MediaUtils.largestPowerOfTwoBelow(1024));
		try {
			MediaUtils.largestPowerOfTwoBelow(0);
			fail();
		} catch (Exception expected) {
		}
	}
}
