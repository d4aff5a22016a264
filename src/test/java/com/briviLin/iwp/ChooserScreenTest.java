/*
 * Launches the Information activity from the launcher intent under Robolectric and drives each
 * feature through views, menu items and simulated activity results. The features are the drawer
 * links, the theme list read from database.json in the files dir with its downloads and zips,
 * avatar picking, background cropping, resume reporting, sharing, and the snackbar's effect on the
 * share menu. Results show up in the "WALLPAPER" preferences, files under the files and cache
 * dirs, broadcasts the shadow records, and "FA" log lines. active switches whether the provider
 * service is the live wallpaper and then resumes the activity, so the screen reads that state
 * again.
 */
package com.briviLin.iwp;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briviLin.wallpaper.WallpaperProviderService;
import com.github.clans.fab.FloatingActionMenu;
import com.yalantis.ucrop.UCropActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.taiwan_ovoy.iwp.R;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The chooser screen's jobs, each from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File files = app.getFilesDir();
	/**
	 * The screen keeps AVATAR, AUTHOR, BACKGROUND and the other settings checked here in these
	 * preferences.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
	/**
	 * The action the avatar picking intent is expected to carry.
	 */
	private static final String PICKER = "android.intent.action.DEFAULT_PICKER";
	private ActivityController<Information> controller;
	private Information activity;

	@Test
	public void drawerOpensPagesAndClosesButForSettings() {
		launch();
		// With activity checking on, starting an intent that no activity handles fails, so handle
		// registers a handler for each scheme a link needs.
		shadowOf(app).checkActivities(true);
		handle(new ComponentName("web.app", "web.app.Main"), "https", "http");
		assertEquals("https://www.facebook.com/examplewallpaperpage", nav("Fans page", true).getDataString());
		// Once an app handles the second scheme, the same drawer item opens that scheme's address
		// instead of the https one.
		handle(new ComponentName("fb.app", "fb.app.Main"), "fb");
		assertEquals("fb://page/000000000000000", nav("Fans page", true).getDataString());
		assertEquals("http://wallpaper-blog.example/", nav("Blog", true).getDataString());
		assertEquals("http://wallpaper-blog.example/tutorial", nav("Tutorial", true).getDataString());
		// Settings is the only item tried that leaves the drawer open.
		assertEquals(Settings.class.getName(), nav("Settings", false).getComponent().getClassName());
		Intent ack = nav("Acknowledgments", true);
		assertEquals(AcknowledgeActivity.class.getName(), app.getPackageManager().resolveActivity(ack, 0).activityInfo.name);
		// Fans page logs twice and Blog once, Tutorial logs tutorial_begin, and Settings and
		// Acknowledgments log nothing outside the app_ events filtered out.
		assertEquals(List.of("logEvent select_content Bundle[{content_type=button, item_id=fans page}]",
				"logEvent select_content Bundle[{content_type=button, item_id=fans page}]",
				"logEvent select_content Bundle[{content_type=button, item_id=blog}]", "logEvent tutorial_begin null"),
				fa().stream().filter(l -> !l.contains("app_")).toList());
	}

	@Test
	public void onlineListDownloadsThenAppliesAndRefusesOutsideTitles() throws Exception {
		File src = zip(new File(app.getCacheDir(), "src.zip"), "alpha/alpha.model.json");
		// Beta.zip already sits in the files dir, so Beta's image shows at full alpha while Alpha,
		// not yet downloaded, shows at 0.3.
		zip(new File(files, "Beta.zip"), "beta.model.json");
		String png = png(20, 10).toURI().toString();
		// The third title points outside the files dir. Clicking it reports a download error and
		// writes nothing in the parent dir.
		db(theme("a", "Alpha", png, src) + "," + theme("b", "Beta", png, src) + "," + theme("c", "../Out", png, src));
		launch();
		assertEquals(List.of("Alpha", "Beta", "../Out"), titles());
		ImageView alpha = image("Alpha"), beta = image("Beta");
		await(() -> alpha.getDrawable() != null && beta.getDrawable() != null);
		assertEquals(0.3f, alpha.getAlpha(), 0);
		assertEquals(1f, beta.getAlpha(), 0);
		image("../Out").performClick();
		assertEquals("Error downloading file", bar());
		assertFalse(new File(files.getParent(), "Out.zip").exists());
		beta.performClick();
		// Applying a stored zip points AVATAR at the model inside the unpacked folder and copies
		// the theme's author_id into AUTHOR.
		assertTrue(avatar().endsWith("/avatar/beta.model.json"));
		assertEquals("Ann", prefs.getString("AUTHOR", null));
		active(true);
		alpha.performClick();
		// The progress bar shows while Alpha downloads and hides when done. Then the zip exists
		// under its title and the image turns fully opaque.
		View progress = card("Alpha").findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		await(() -> progress.getVisibility() == View.INVISIBLE);
		assertTrue(new File(files, "Alpha.zip").exists());
		assertEquals(1f, alpha.getAlpha(), 0);
		assertTrue(avatar().endsWith("/avatar/alpha/alpha.model.json"));
		assertEquals("Ann", prefs.getString("AUTHOR", null));
	}

	@Test
	public void offlineListRestoresTheBuiltInAvatar() {
		prefs.edit().putString("AVATAR", "/x/a.model.json").putString("AUTHOR", "Ann").apply();
		// With no network, the list holds only the built-in entry, whatever the database lists.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		db(theme("a", "Alpha", "x", files));
		launch();
		assertEquals(List.of("Grayちゃん"), titles());
		image("Grayちゃん").performClick();
		assertFalse(prefs.contains("AVATAR") || prefs.contains("AUTHOR"));
		assertEquals(s(R.string.avatar_path_change), bar());
		// The provider is not the live wallpaper here, so applying also opens the system's live
		// wallpaper chooser for it.
		assertChooser();
	}

	@Test
	public void applyingZipsUnpacksSavesAndTellsTheWallpaper() throws Exception {
		// The model is found under g/, and neither the directory entry nor the __MACOSX copy is
		// taken as the avatar.
		zip(new File(files, "Good.zip"), "g/", "g/good.model.json", "__MACOSX/g/._good.model.json");
		zip(new File(files, "Other.zip"), "other.model.json");
		zip(new File(files, "Empty.zip"), "readme.txt");
		zip(new File(files, "Slip.zip"), "../slip.model.json");
		db(theme("a", "Good", "x", files) + "," + theme("b", "Other", "x", files) + ","
				+ theme("c", "Empty", "x", files) + "," + theme("d", "Slip", "x", files));
		launch();
		shadowOf(app).checkActivities(true);
		image("Good").performClick();
		String avatar = app.getApplicationInfo().dataDir + "/avatar/g/good.model.json";
		assertEquals(avatar, avatar());
		assertTrue(new File(avatar).exists());
		assertEquals(s(R.string.avatar_path_change), bar());
		// Activity checking is on and nothing handles the chooser intent, so starting it fails and
		// the screen shows its "Oops!" dialog.
		assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(app).checkActivities(false);
		image("Good").performClick();
		assertChooser();
		// Empty.zip holds no .model.json, and Slip.zip's only entry would land outside the avatar
		// dir. Neither changes AVATAR.
		image("Empty").performClick();
		assertEquals(s(R.string.avatar_filename_ext_fail), bar());
		image("Slip").performClick();
		assertFalse(new File(app.getApplicationInfo().dataDir, "slip.model.json").exists());
		assertEquals(avatar, avatar());
		// No change_charat broadcast is sent until the provider is active. After that, applying
		// Other sends one.
		assertEquals(0, broadcasts("android.wallpaper.change_charat"));
		active(true);
		image("Other").performClick();
		assertTrue(avatar().endsWith("/avatar/other.model.json"));
		assertEquals(1, broadcasts("android.wallpaper.change_charat"));
	}

	@Test
	public void pickingAnAvatarAsksPermissionAndTakesEachKindOfAnswer() throws Exception {
		launch();
		menu(R.id.action_change_wallpaper);
		// Denying read access shows a snackbar and starts no picker.
		permission(PackageManager.PERMISSION_DENIED);
		assertEquals(s(R.string.grant_permission_refused_media), bar());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		menu(R.id.action_change_wallpaper);
		permission(PackageManager.PERMISSION_GRANTED);
		// An answer without data is a failed pick.
		answer(PICKER, new Intent());
		assertEquals(s(R.string.avatar_path_fail), bar());
		// Once the permission is granted at app level, tapping the avatar icon opens the picker
		// without asking first.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		active(true);
		File one = zip(new File(app.getCacheDir(), "one.zip"), "one.model.json");
		avatarIcon().performClick();
		// Three kinds of answer are taken: a file URI; a content URI whose DATA column gives a
		// path; and, when that column is null, the content stream read through the resolver.
		answer(PICKER, new Intent().setData(Uri.fromFile(one)));
		assertTrue(avatar().endsWith("/avatar/one.model.json"));
		Robolectric.setupContentProvider(Picked.class, "picked");
		Picked.data = zip(new File(files, "two.zip"), "two.model.json").getPath();
		avatarIcon().performClick();
		answer(PICKER, new Intent().setData(Uri.parse("content://picked/1")));
		assertTrue(avatar().endsWith("/avatar/two.model.json"));
		Picked.data = null;
		Uri copied = Uri.parse("content://picked/2");
		shadowOf(app.getContentResolver()).registerInputStream(copied, new FileInputStream(zip(new File(files, "three.zip"), "three.model.json")));
		avatarIcon().performClick();
		answer(PICKER, new Intent().setData(copied));
		assertTrue(avatar().endsWith("/avatar/three.model.json"));
		avatarIcon().performClick();
		// An unreadable URI fails but keeps the previous avatar file in place.
		answer(PICKER, new Intent().setData(Uri.parse("content://picked/unreadable")));
		assertEquals(s(R.string.avatar_path_fail), bar());
		assertTrue(new File(avatar()).exists());
		assertEquals(1, app.getCacheDir().list((d, n) -> n.matches("\\d+\\.zip")).length);
		// Each of the three picks that succeeded broadcast a change once.
		assertEquals(3, broadcasts("android.wallpaper.change_charat"));
	}

	@Test
	public void clearingTheAvatarRemovesItOnce() {
		prefs.edit().putString("AVATAR", "/x/a.model.json").putString("AUTHOR", "Ann").apply();
		active(true);
		launch();
		// Letting 3 s pass dismisses earlier snackbars, so bar() reflects only the next action.
		passTime();
		menu(R.id.action_clear_wallpaper);
		assertFalse(prefs.contains("AVATAR") || prefs.contains("AUTHOR"));
		assertEquals(s(R.string.avatar_path_change), bar());
		passTime();
		menu(R.id.action_clear_wallpaper);
		// With nothing left to clear, the second clear shows no snackbar.
		assertNull(bar());
		assertEquals(2, broadcasts("android.wallpaper.change_charat"));
	}

	@Test
	public void backgroundIsCroppedScaledAndSaved() throws Exception {
		active(true);
		launch();
		menu(R.id.action_set_background);
		// The first background pick asks for read access, which has not been granted yet.
		permission(PackageManager.PERMISSION_GRANTED);
		Uri picked = Uri.fromFile(png(400, 300));
		IntentForResult pick = answer(Intent.ACTION_PICK, new Intent().setData(picked));
		assertEquals("image/*", pick.intent.getType());
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// The crop request asks for a 320:470 aspect ratio and a maximum width of 470.
		assertEquals(69, crop.requestCode);
		assertEquals(320f, crop.intent.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0), 0);
		assertEquals(470f, crop.intent.getFloatExtra("com.yalantis.ucrop.AspectRatioY", 0), 0);
		assertEquals(470, crop.intent.getIntExtra("com.yalantis.ucrop.MaxSizeX", 0));
		// Runs the real crop activity on the request and feeds its result back to the screen.
		crop(crop);
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(new File(files, "temp_image.jpg")));
		assertEquals(128, saved.getWidth());
		assertEquals(256, saved.getHeight());
		assertEquals(300f / 204, prefs.getFloat("BACKGROUND_ORIGINAL_ASPECT_RATIO", 0), 1e-6);
		assertEquals(picked.toString(), prefs.getString("BACKGROUND", null));
		assertEquals(s(R.string.bg_path_change), bar());
		assertEquals(1, broadcasts("android.wallpaper.change_background"));
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		menu(R.id.action_set_background);
		// A zip named .jpg cannot be decoded. The crop activity reports the error, and BACKGROUND
		// keeps the earlier pick.
		answer(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(zip(new File(files, "no.jpg"), "x"))));
		crop(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Cannot decode the source image", bar());
		assertEquals(picked.toString(), prefs.getString("BACKGROUND", null));
		// An OK result with no data is reported as a failed background.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertEquals(s(R.string.bg_path_fail), bar());
		assertEquals(picked.toString(), prefs.getString("BACKGROUND", null));
		// Clearing removes BACKGROUND and sends a second change_background broadcast.
		menu(R.id.action_clear_background);
		assertFalse(prefs.contains("BACKGROUND"));
		assertEquals(2, broadcasts("android.wallpaper.change_background"));
	}

	@Test
	public void resumeReportsAnActiveWallpaperOncePerChange() throws Exception {
		// A zip with no entries is enough here, because the avatar file only has to exist.
		File model = zip(new File(files, "Hero.model.json"));
		prefs.edit().putString("AVATAR", model.getPath()).putString("AUTHOR", "Ann").putBoolean("SOUND_EFFECT", true).apply();
		active(true);
		launch();
		CircleImageView icon = avatarIcon();
		assertEquals(7, icon.getBorderWidth());
		assertEquals(s(R.string.avatar_path_change), bar());
		List<String> fa = fa();
		int at = fa.indexOf("logEvent iwp_apply Bundle[{value=20.0, character=hero}]");
		// Right after iwp_apply come two user properties and four settings events in this order,
		// which reflect SOUND_EFFECT and the other settings.
		assertEquals(List.of("setUserProperty iwp_ip_type=hero", "setUserProperty iwp_author=Ann",
				"logEvent iwp_settings Bundle[{value=Enable, item_category=Background effect}]",
				"logEvent iwp_settings Bundle[{value=Enable, item_category=Sound effect}]",
				"logEvent iwp_settings Bundle[{value=Disable, item_category=Avatar adjust lock}]",
				"logEvent iwp_settings Bundle[{value=Enable, item_category=Motion complete}]"), fa.subList(at + 1, at + 7));
		// A resume with nothing changed shows no snackbar and logs no new apply.
		passTime();
		controller.pause().resume();
		assertNull(bar());
		active(false);
		controller.pause().resume();
		// Once the provider stops being the wallpaper, the icon border drops to 0 and a snackbar
		// appears. Becoming active again logs a second iwp_apply.
		assertEquals(0, icon.getBorderWidth());
		assertEquals(s(R.string.avatar_path_change), bar());
		active(true);
		controller.pause().resume();
		assertEquals(2, fa().stream().filter(l -> l.startsWith("logEvent iwp_apply")).count());
	}

	@Test
	public void shareMenuSharesLogsAndCloses() {
		prefs.edit().putBoolean("PROMOTE", true).apply();
		launch();
		FloatingActionMenu menu = activity.findViewById(R.id.fab_menu);
		// The first share opens a web share page whose query holds the store link and the share
		// text.
		share(R.id.fab_fb);
		Uri page = shadowOf(app).getNextStartedActivity().getData();
		assertEquals("https://www.facebook.com/sharer/sharer.php", page.buildUpon().clearQuery().toString());
		assertEquals("https://play.google.com/store/apps/details?id=org.taiwan_ovoy.iwp", page.getQueryParameter("u"));
		assertEquals(s(R.string.share_text), page.getQueryParameter("quote"));
		share(R.id.fab_g_plus);
		IntentForResult plus = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, plus.requestCode);
		assertEquals("com.google.android.apps.plus", plus.intent.getPackage());
		assertEquals(s(R.string.share_text), plus.intent.getStringExtra(Intent.EXTRA_TEXT));
		// A cancelled result logs no share event; an OK result for the same request logs one.
		shadowOf(activity).receiveResult(plus.intent, Activity.RESULT_CANCELED, null);
		assertFalse(fa().stream().anyMatch(l -> l.startsWith("logEvent share")));
		shadowOf(activity).receiveResult(plus.intent, Activity.RESULT_OK, null);
		share(R.id.fab_others);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(s(R.string.open_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing clears PROMOTE.
		assertFalse(prefs.getBoolean("PROMOTE", true));
		assertEquals(List.of("logEvent share Bundle[{value=10.0, content_type=Google+}]", "logEvent share Bundle[{value=10.0, content_type=Others}]"),
				fa().stream().filter(l -> l.startsWith("logEvent share")).toList());
		// Pausing the activity while the menu is open leaves it closed.
		menu.open(true);
		controller.pause();
		assertFalse(menu.b());
	}

	@Test
	public void snackbarLiftsTheShareMenuWhileShown() {
		launch();
		View menu = activity.findViewById(R.id.fab_menu);
		assertEquals(0, menu.getTranslationY(), 0);
		menu(R.id.action_clear_background);
		idle();
		// idle lets layout give the snackbar its height. The menu is then lifted by that height,
		// and drops back to 0 once the snackbar has gone.
		View bar = snackbar();
		assertTrue(bar.getHeight() > 0);
		assertEquals(-bar.getHeight(), menu.getTranslationY(), 0);
		passTime();
		assertNull(snackbar());
		assertEquals(0, menu.getTranslationY(), 0);
	}

	@Test
	public void resultsGoByRequestCode() throws Exception {
		// With read access granted, both menu items open their pickers directly, each with its own
		// request code.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		launch();
		Uri image = Uri.fromFile(png(10, 10));
		menu(R.id.action_change_wallpaper);
		IntentForResult avatarPick = shadowOf(activity).getNextStartedActivityForResult();
		menu(R.id.action_set_background);
		IntentForResult bgPick = shadowOf(activity).getNextStartedActivityForResult();
		assertNotEquals(avatarPick.requestCode, bgPick.requestCode);
		shadowOf(app).clearNextStartedActivities();
		// Cancelled results do nothing, even when they carry data.
		shadowOf(activity).receiveResult(avatarPick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
		shadowOf(activity).receiveResult(bgPick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
		assertNull(bar());
		assertNull(shadowOf(app).getNextStartedActivity());
		// An OK avatar pick of a png is refused for its extension, while an OK background pick of
		// the same image goes on to the crop activity.
		shadowOf(activity).receiveResult(avatarPick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(s(R.string.avatar_filename_ext_fail), bar());
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(activity).receiveResult(bgPick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(UCropActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadsStayInFilesAndAFailureBlocksNoLaterOne() throws Exception {
		File src = zip(new File(app.getCacheDir(), "src.zip"), "alpha.model.json");
		// "../files2/Near" would resolve to a folder next to the files dir. "Lost" points at a
		// package file that does not exist.
		db(theme("a", "../files2/Near", "x", src) + "," + theme("b", "Lost", "x", new File(files, "none"))
				+ "," + theme("c", "Alpha", "x", src));
		launch();
		image("../files2/Near").performClick();
		assertEquals("Error downloading file", bar());
		assertFalse(new File(files.getParent(), "files2").exists());
		passTime();
		image("Lost").performClick();
		await(() -> "Error downloading file".equals(bar()));
		assertFalse(new File(files, "Lost.zip").exists());
		// After the failed download, Lost stays dimmed, and a later download of Alpha still
		// completes and applies.
		assertEquals(0.3f, image("Lost").getAlpha(), 0);
		image("Alpha").performClick();
		await(() -> new File(files, "Alpha.zip").exists() && prefs.contains("AVATAR"));
	}

	/** The picker's content provider: its MediaStore DATA column. */
	public static class Picked extends ContentProvider {
		static String data;
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers any query with a single row holding data, in a cursor built on the caller's
		 * projection.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[]{data});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private void launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Information.class.getName(), launch.getComponent().getClassName());
		// setup runs the activity through create, start and resume. The idle then runs work it
		// posted on the main looper.
		controller = Robolectric.buildActivity(Information.class, launch).setup();
		activity = controller.get();
		idle();
	}

	private String s(int id) { return app.getString(id); }

	private String avatar() { return prefs.getString("AVATAR", ""); }

	private void menu(int id) { shadowOf(activity).clickMenuItem(id); }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Advances the main looper by 3 s, enough for the snackbars checked here to be dismissed.
	 */
	private static void passTime() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); }

	/**
	 * Tries up to 500 times, 10 ms apart, idling the main looper each time. It then fails with the
	 * final check, about 5 s later.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void active(boolean on) {
		try {
			// The shadow wallpaper manager needs this permission to set a component. Setting a
			// bitmap replaces the live component, which is how "off" is reached.
			shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
			WallpaperManager wm = WallpaperManager.getInstance(app);
			if (on) wm.setWallpaperComponent(new ComponentName(app, WallpaperProviderService.class));
			else wm.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Pausing and resuming makes the screen read the wallpaper state again when it is already
		// running.
		if (controller != null) controller.pause().resume();
	}

	private void db(String themes) {
		try {
			// Wraps the theme entries in the "v1" / "iwps" object the screen reads from
			// database.json in the files dir.
			Files.writeString(new File(files, "database.json").toPath(), "{\"v1\":{\"iwps\":{" + themes + "}}}");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String theme(String key, String title, String preview, File pkg) {
		// Each theme has a single preview image and a package URL that is a local file URI, so
		// downloads copy local files.
		return String.format("\"%s\":{\"title\":\"%s\",\"author_id\":\"Ann\",\"iwp_preview_image\":[\"%s\"],\"iwp_pkg_s3_url\":\"%s\"}",
				key, title, preview, pkg.toURI());
	}

	/**
	 * Entries ending in "/" are written as directories with no content, and others hold "{}". With
	 * no names, the result is an empty zip.
	 */
	public static File zip(File f, String... names) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				if (!n.endsWith("/")) z.write("{}".getBytes());
			}
		}
		return f;
	}

	private File png(int w, int h) throws IOException {
		// Writes a blank ARGB bitmap of the given size as a PNG into the cache dir.
		File f = File.createTempFile("img", ".png", app.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private ViewGroup list() { return activity.findViewById(R.id.animeRecyclerView); }

	/**
	 * Reads only the list children that are laid out at the moment.
	 */
	private List<String> titles() {
		return IntStream.range(0, list().getChildCount())
				.mapToObj(i -> ((TextView) list().getChildAt(i).findViewById(R.id.textView)).getText().toString()).toList();
	}

	private View card(String title) { return list().getChildAt(titles().indexOf(title)); }

	private ImageView image(String title) { return card(title).findViewById(R.id.imageView); }

	private CircleImageView avatarIcon() { return activity.findViewById(R.id.avatar_icon); }

	private View snackbar() {
		ViewGroup c = activity.findViewById(R.id.anime_coordinatorLayout);
		for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof Snackbar.SnackbarLayout) return c.getChildAt(i);
		return null;
	}

	private String bar() {
		View s = snackbar();
		// Reads the text from the snackbar layout's first child, or returns null when no snackbar
		// is shown.
		return s == null ? null : ((TextView) ((ViewGroup) s).getChildAt(0)).getText().toString();
	}

	private static List<String> fa() {
		return ShadowLog.getLogsForTag("FA").stream().map(l -> l.msg).toList();
	}

	private long broadcasts(String action) {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private void assertChooser() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		assertEquals(new ComponentName(app, WallpaperProviderService.class),
				chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	private void handle(ComponentName component, String... schemes) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String s : schemes) filter.addDataScheme(s);
		// Registers an activity with a VIEW filter for the given schemes, so the screen's link
		// intents resolve to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private Intent nav(String item, boolean closes) {
		activity.drawerLayout.openDrawer(Gravity.START);
		ViewGroup rows = activity.findViewById(R.id.nav_view);
		// Clicks every row whose text matches, then checks the drawer is closed exactly when
		// closes is true.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (item.contentEquals(((TextView) rows.getChildAt(i)).getText())) rows.getChildAt(i).performClick();
		}
		assertEquals(!closes, activity.drawerLayout.isDrawerOpen(Gravity.START));
		return shadowOf(app).getNextStartedActivity();
	}

	// The framework's answer to a fragment's permission request.
	private void permission(int result) {
		// The fragment's permission request is recorded as a started activity. It is answered with
		// the given result for READ_EXTERNAL_STORAGE.
		IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{READ_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private IntentForResult answer(String action, Intent data) {
		// The next activity started for a result must carry the action. It is answered with
		// RESULT_OK and the given data.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
		return pick;
	}

	private void crop(IntentForResult request) {
		Activity screen = Robolectric.buildActivity(UCropActivity.class, request.intent).setup().get();
		shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private void share(int button) {
		FloatingActionMenu menu = activity.findViewById(R.id.fab_menu);
		// Clicks the menu's last child and then the share button, asserting that the menu's state
		// flips each time.
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		assertTrue(menu.b());
		activity.findViewById(button).performClick();
		assertFalse(menu.b());
	}
}
