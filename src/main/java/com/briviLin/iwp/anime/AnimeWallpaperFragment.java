/*
 * Manages the avatar and background of the WallpaperProviderService live wallpaper, keeping the
 * choices in the "WALLPAPER" preferences under AVATAR, AUTHOR and BACKGROUND. An avatar comes from
 * the store adapter through applyAvatar, from the file picker result through applyAvatarZip, or as
 * null, which clears it. Every change is saved and then either broadcast as
 * "android.wallpaper.change_charat" while the wallpaper is active, or followed by opening the
 * system live-wallpaper chooser. A background goes through the permission check, the image picker
 * and the crop screen before it is saved. The wallpaperActive flag, refreshed in t(), picks
 * between broadcasting and opening the chooser, and the same class drives the share buttons and
 * the analytics events.
 */
package com.briviLin.iwp.anime;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.b.m;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.k;
import com.github.clans.fab.FloatingActionMenu;
import com.briviLin.analytics.AnalyticsBundles;
import com.briviLin.iwp.Information;
import com.briviLin.iwp.media.FileUtils;
import com.briviLin.iwp.media.MediaUtils;
import com.briviLin.wallpaper.WallpaperProviderService;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import app.store.model.ThemeInfo;

import java.util.ArrayList;
import java.util.List;

import org.taiwan_ovoy.iwp.R;

public class AnimeWallpaperFragment extends m {

	/**
	 * Request codes must differ from each other and from UCrop.REQUEST_CROP and 101, which the
	 * result callback also handles.
	 */
	private final static int avatarRequest = 9972;
	private final static int bgRequest = 9973;
	/**
	 * Passed with a permission request so that the permission result can resume the avatar picker.
	 */
	private final static int PERMISSION_READ_EXTERNAL_STORAGE = 1001;
	/**
	 * Lets the permission result resume the background image picker instead of the avatar picker.
	 */
	private final static int PERMISSION_READ_EXTERNAL_STORAGE_FOR_BACKGROUND = 1002;
	/**
	 * Every id here gets fabClickListener in setupViews, so a new share button needs an entry here
	 * and a case in that listener.
	 */
	private final static int[] fabIds = {
			R.id.fab_fb,
			R.id.fab_g_plus,
			R.id.fab_others
	};

	/**
	 * Assigned in d(), so any method that reads prefs before then would find null.
	 */
	private SharedPreferences prefs;
	/**
	 * Mirrors the AVATAR preference and is compared against new paths by isAvatarChanged, so a
	 * change is written only when the path really differs.
	 */
	private String avatarPath;

	private CoordinatorLayout coordinatorLayout;
	private View rootView;
	private RecyclerView recyclerView;
	private RecyclerView.a_2 categoryAdapter;
	private CircleImageView avatarIcon;
	/**
	 * True only when the current system live wallpaper is WallpaperProviderService; this decides
	 * whether a change is broadcast or the chooser is opened.
	 */
	private boolean wallpaperActive;
	/**
	 * Holds the last seen value of wallpaperActive. Because it starts as false, the first refresh
	 * that finds the wallpaper active already counts as a change.
	 */
	private boolean wasWallpaperActive;
	private FloatingActionMenu fabMenu;

	private Information host;
	private com.google.firebase.analytics.FirebaseAnalytics analytics;
	/**
	 * The picked image is kept across the crop screen, because the crop result alone does not say
	 * which source it came from.
	 */
	private Uri backgroundUri;

	//Fragment and Activity lifecycle callback
	@Override
	public void a(Context context) {
		Log.d("AnimeFragment", "onAttach");
		super.a(context);
		if (context instanceof Activity) {
			// An activity that is not Information throws ClassCastException here, and a context
			// that is not an Activity leaves host null, which later steps depend on.
			host = (Information) context;
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needs the host set by a(Context) before this runs.
		analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(host);
		rootView = inflater.inflate(R.layout.fragment_anime, container, false);
		return rootView;
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		e(true);
		setupViews();
		prefs = host.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
		// Null when no avatar has been saved, which is the same state that clearAvatar produces.
		avatarPath = prefs.getString("AVATAR", null);
        k.a(host.getApplicationContext()); // initialize sdk library
	}

	@Override
	public void t() {
		super.t();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(host);
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		// Compares the service class name of the current live wallpaper with
		// WallpaperProviderService; a static wallpaper has no WallpaperInfo and counts as
		// inactive.
		wallpaperActive = wallpaperInfo != null && WallpaperProviderService.class.getCanonicalName().equals(wallpaperInfo.getServiceName());

		// A border of 7 on the avatar icon marks the active wallpaper, and 0 removes it.
		avatarIcon.setBorderWidth(wallpaperActive ? 7 : 0);

		// The message and the analytics run only when the active state flips, not on every
		// refresh.
		if (wallpaperActive != wasWallpaperActive) {
			showMessage(a(R.string.avatar_path_change));
			wasWallpaperActive = wallpaperActive;
			if (wallpaperActive) {
				String targetAvatarPath = prefs.getString("AVATAR", null);
				// With no saved avatar the event names "graychan"; otherwise the name is derived
				// by FileUtils from the file in the avatar folder that contains "model.json".
				String modelName = targetAvatarPath == null ? "graychan" : FileUtils.getFileBaseName(FileUtils.getFileNameContaining(targetAvatarPath, "model.json"));
				analytics.logEvent("iwp_apply", AnalyticsBundles.characterWithValue(modelName));
				analytics.setUserProperty("iwp_ip_type", modelName);
				analytics.setUserProperty("iwp_author", prefs.getString("AUTHOR", "Others"));
				// Each of the four toggles is logged with its current value, or with the default
				// given here when it is unset (for example, Background effect defaults to true).
				analytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Background effect", prefs.getBoolean("BACKGROUND_EFFECT", true)));
				analytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Sound effect", prefs.getBoolean("SOUND_EFFECT", false)));
				analytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Avatar adjust lock", prefs.getBoolean("AVATAR_ADJUST_LOCK", false)));
				analytics.logEvent("iwp_settings", AnalyticsBundles.categoryToggleBundle("Motion complete", prefs.getBoolean("MOTION_COMPLETE", true)));
			}
		}
	}

	@Override
	public void u() {
		super.u();
		if (fabMenu.b()) fabMenu.a(true);
	}

	//UI setup
	private void setupViews() {
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((android.support.v7.a.f_2) j()).a(toolbar);

		// Relies on host.drawerLayout, so the host activity must provide a drawer layout before
		// the views are set up.
		android.support.v7.a.b_2 toggle = new android.support.v7.a.b_2(host, host.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		host.drawerLayout.a(toggle);
		toggle.a();
		coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.anime_coordinatorLayout);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.category_recyclerview);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(host);
		layoutManager.b(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		List<Category> categoryList = new ArrayList<>();
		// The outer list has exactly one category; its row holds the horizontal avatar list.
		categoryList.add(new Category(a(R.string.avatar_choose_your_avatar)));
		categoryAdapter = new CategoryAdapter(host, categoryList);
		recyclerView.setAdapter(categoryAdapter);
		avatarIcon = (CircleImageView) rootView.findViewById(R.id.avatar_icon);
		avatarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the wallpaper is active, a tap picks a new avatar file; otherwise it opens
				// the chooser so the user can turn the wallpaper on first.
				if (wallpaperActive) changeWallpaper();
				else openLiveWallpaperPicker();
			}
		});

		fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_menu);

		for (int id : fabIds) {
			rootView.findViewById(id).setOnClickListener(fabClickListener);
		}
	}

	public void showMessage(String messageText) {
		// Needs coordinatorLayout from setupViews, so messages can only be shown after the views
		// are set up.
		Snackbar mSnackbar = Snackbar.a(coordinatorLayout, messageText, Snackbar.LENGTH_SHORT);
		mSnackbar.a();
	}

	//Avatar implementation
	public void applyAvatarZip(String zipPath) {
		// A null zipPath takes the clearing branch of applyAvatar, which is how the offline card
		// resets the avatar.
		applyAvatar(zipPath, null);
	}

	public void applyAvatar(String zipPath, ThemeInfo theme) {
		if (zipPath != null) {
			try {
				String filePath = "";
				String extension = FileUtils.getFileExtension(zipPath);
				boolean isZip = TextUtils.equals(extension, "zip");
				// Only a path with the zip extension is extracted, and the returned folder is what
				// gets checked for model.json and stored as AVATAR.
				if (isZip) {
					filePath = FileUtils.extractAvatarArchive(host, zipPath);
				}

				String modelJson = FileUtils.getFileNameContaining(filePath, "model.json");
				// An empty result means that no file containing model.json was found, so the
				// folder is rejected before anything is saved.
				boolean pathInvalid = modelJson.isEmpty();

				if (pathInvalid) showMessage(a(R.string.avatar_filename_ext_fail));
				else {
					// Picking the same path again writes nothing, but if the wallpaper is off the
					// chooser still opens so it can be turned on.
					if (isAvatarChanged(filePath)) {
						avatarPath = filePath;
						showMessage(a(R.string.avatar_path_change));
						prefs.edit().putString("AVATAR", filePath).apply();
						// AUTHOR follows the avatar: a store theme's author, none for a local archive.
						if (theme != null) prefs.edit().putString("AUTHOR", theme.author_id).apply();
						else prefs.edit().remove("AUTHOR").apply();
						if (wallpaperActive) {
							// While active, the running wallpaper learns of the new avatar only
							// through this broadcast.
							host.sendBroadcast(new Intent("android.wallpaper.change_charat"));
						} else openLiveWallpaperPicker();
					} else if (!wallpaperActive) openLiveWallpaperPicker();
				}
			} catch (Exception e) {
				// Any failure during extraction or lookup ends in the same message as a folder
				// without model.json.
				e.printStackTrace();
				showMessage(a(R.string.avatar_filename_ext_fail));
			}
		} else {
			// The null case clears the avatar, then broadcasts or opens the chooser, just like a
			// real change.
			clearAvatar();
			if (wallpaperActive)
				host.sendBroadcast(new Intent("android.wallpaper.change_charat"));
			else openLiveWallpaperPicker();
		}
	}

	private void clearAvatar() {
		// Does nothing when no avatar is set, so clearing twice shows the message only once.
		if (isAvatarChanged(null)) {
			//Clear preference
			avatarPath = null;
			showMessage(a(R.string.avatar_path_change));
			prefs.edit().remove("AVATAR").apply();
			prefs.edit().remove("AUTHOR").apply();
		}
	}

	//User interaction
	private void openLiveWallpaperPicker() {
		try {
			Intent intent = new Intent();
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			// Preselects this app's wallpaper service in the system chooser.
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(host, WallpaperProviderService.class));
			a(intent);
		} catch (ActivityNotFoundException e) {
			LayoutInflater inflater = LayoutInflater.from(host);
			View alertView = inflater.inflate(R.layout.oops, null);
			AlertDialog alert = new AlertDialog.Builder(host)
					.setTitle("Oops!")
					.setView(alertView)
					.create();
			alert.show();
		}
	}

	//Menu
	@Override
	public void a(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_anime_wallpaper, menu);
	}

	@Override
	public boolean a(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_change_wallpaper:
				changeWallpaper();
				break;

			case R.id.action_clear_wallpaper:
				// Unlike applyAvatar(null), this item never opens the chooser; it only broadcasts
				// while active.
				clearAvatar();
				if (wallpaperActive)
					host.sendBroadcast(new Intent("android.wallpaper.change_charat"));
				break;

			case R.id.action_set_background:
				// When permission is missing, the request is made now and the picker opens later
				// from the permission result under code 1002.
				if (requestStoragePermission(PERMISSION_READ_EXTERNAL_STORAGE_FOR_BACKGROUND)) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/*");
					a(intent, bgRequest);
				}
				break;

			case R.id.action_clear_background:
				// Removing BACKGROUND leaves the wallpaper with no stored background, and the
				// service hears of it only while active.
				showMessage(a(R.string.bg_path_change));
				prefs.edit().remove("BACKGROUND").apply();
				if (wallpaperActive) {
					host.sendBroadcast(new Intent("android.wallpaper.change_background"));
				}
				break;
		}
		return true;
	}

	public boolean requestStoragePermission(int permission) {
		// Below API 23 (M) storage permission is granted at install time, so it is treated as
		// granted.
		int hasReadExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				android.support.v4.c.b_2.a(host, Manifest.permission.READ_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;

		if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// Requests read and write together, but the result handler checks only the first
			// entry, which is the read permission.
			a(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			return false;
		}
		return true;
	}

	public void changeWallpaper() {
		if (requestStoragePermission(PERMISSION_READ_EXTERNAL_STORAGE)) {
			// The result comes back to a(int, int, Intent) under avatarRequest.
			Intent pickerIntent = new Intent("android.intent.action.DEFAULT_PICKER");
			a(pickerIntent, avatarRequest);
		}
	}

	private boolean isAvatarChanged(String newAvatarPath) {
		// TextUtils.equals treats two nulls as equal, so clearing an unset avatar counts as no
		// change, while null against a path counts as a change.
		return !TextUtils.equals(avatarPath, newAvatarPath);
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, except for a crop error, which has its own branch below.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == avatarRequest) {
				Uri selectedImage = data.getData();
				if (selectedImage == null) showMessage(a(R.string.avatar_path_fail));
				else {
					try {
						String filePath = FileUtils.getFilePathFromUri(host, selectedImage);
						// A null path would clear the avatar, so a failed copy only shows the failure.
						if (filePath == null) showMessage(a(R.string.avatar_path_fail));
						else applyAvatarZip(filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == bgRequest) {
				// Goes to the crop screen; cleared when its result or error arrives.
				backgroundUri = data.getData();
				if (backgroundUri != null) MediaUtils.startCrop(host, backgroundUri);
			} else if (requestCode == UCrop.REQUEST_CROP) {
				// Result of the crop screen
				String resultUri = MediaUtils.scaleAndSaveCropResult(host.getApplicationContext(), data);
				// Both a crop result and the stored pick are needed; the saved BACKGROUND value is
				// the originally picked URI, and resultUri only signals success.
				boolean bgChanged = resultUri != null && backgroundUri != null;
				if (bgChanged) {
					showMessage(a(R.string.bg_path_change));
					prefs.edit().putString("BACKGROUND", backgroundUri.toString()).apply();
					if (wallpaperActive)
						host.sendBroadcast(new Intent("android.wallpaper.change_background"));
				} else {
					showMessage(a(R.string.bg_path_fail));
				}
				// Cleared in every crop outcome so that a stale URI cannot pair with a later crop.
				backgroundUri = null;
			} else if (requestCode == 101) {
				analytics.logEvent("share", AnalyticsBundles.contentTypeWithValue("Google+"));
			}
		} else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
			// Crop screen returned an error
			Throwable cropError = UCrop.getError(data);
			showMessage(cropError.getMessage());
			// Cleared here as well, so that a failed crop leaves no pending background behind.
			backgroundUri = null;
		}
	}

	@Override
	public void a(int requestCode, String[] permissions, int[] grantResults) {
		super.a(requestCode, permissions, grantResults);
		// An empty result array, or a denied first entry, shows the refusal message for both
		// request codes.
		boolean storageAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (!storageAccepted) {
			showMessage(a(R.string.grant_permission_refused_media));
			return;
		}
		// Repeats the step that the permission check blocked: the avatar picker for code 1001, the
		// background picker for code 1002.
		if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
			Intent pickerIntent = new Intent("android.intent.action.DEFAULT_PICKER");
			a(pickerIntent, avatarRequest);
		} else if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE_FOR_BACKGROUND) {
			Intent pickerIntent = new Intent();
			pickerIntent.setAction(Intent.ACTION_PICK);
			pickerIntent.setType("image/*");
			a(pickerIntent, bgRequest);
		}

	}

	// FAB listeners
	private View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fabMenu.a(true);
			switch (v.getId()) {
				case R.id.fab_fb:
                /* Facebook Share */
					com.facebook.d.b.b_2 shareLinkContent = new com.facebook.d.b.b_2.a_2()
							.a(Uri.parse("https://play.google.com/store/apps/details?id=org.taiwan_ovoy.iwp"))
							.a(a(R.string.share_text))
							.a();
					com.facebook.d.c.a_2 shareDialog = new com.facebook.d.c.a_2(host);
					shareDialog.a(shareLinkContent);
					// All three outcomes of the Facebook share are ignored, so unlike the other
					// buttons this share logs no analytics.
					shareDialog.a(com.facebook.e_2.a_2.a(), new com.facebook.f_2<Object>() {
						@Override
						public void onSuccess(Object o) {
							// no-op
						}

						@Override
						public void onCancel() {
							// no-op
						}

						@Override
						public void onError(com.facebook.j_2 error) {
							// no-op
						}
					});
					break;

				case R.id.fab_g_plus:
                /* Google+ Share */
					Intent shareIntent = new com.google.android.gms.e.a_2.a_3(host)
							.a("text/plain")
							.a((CharSequence) a(R.string.share_text))
							.a();
					// Started for a result with code 101, so the share is logged only when it
					// returns RESULT_OK.
					a(shareIntent, 101);
					break;

				case R.id.fab_others:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, a(R.string.open_share_text));
					intent.setType("text/plain");
					a(intent);
					// PROMOTE is turned off, and the share logged, as soon as the chooser opens,
					// whether or not the user finishes sharing.
					prefs.edit().putBoolean("PROMOTE", false).apply();
					analytics.logEvent("share", AnalyticsBundles.contentTypeWithValue("Others"));
					break;
			}
		}
	};
}
