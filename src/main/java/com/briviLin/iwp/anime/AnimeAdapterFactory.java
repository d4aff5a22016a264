/*
 * Builds the adapter for the avatar row, bound to the "v1/iwps" child of the Firebase database,
 * with ThemeInfo items shown in AnimeViewHolder cards. createAdapter first looks up
 * AnimeWallpaperFragment by its simple class name through the host context, and every tap is
 * handed back to that fragment. A tap either applies the zip already saved in the app files folder
 * or downloads it to that path and then calls the fragment's applyAvatar. A single counter shared
 * by all cards of one adapter makes sure that only the last of several overlapping downloads
 * applies its avatar.
 */
package com.briviLin.iwp.anime;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.b.b.j;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;

import org.taiwan_ovoy.iwp.R;

import app.store.model.ThemeInfo;

/**
 * Factory that creates the adapter listing the avatars stored in the Firebase database.
 */
public class AnimeAdapterFactory {

	private static AnimeAdapterFactory instance;

	private AnimeAdapterFactory() {}

	/**
	 * Lazily creates the single instance; the method is synchronized so two first calls cannot
	 * build two factories.
	 */
	public static synchronized AnimeAdapterFactory getInstance() {
		if (instance == null) instance = new AnimeAdapterFactory();
		return instance;
	}

	/**
	 * Returns null when the fragment lookup finds nothing, so callers must be ready for a missing
	 * adapter.
	 */
	public RecyclerView.a_2 createAdapter(Context context, String path) {
		com.a.a.a.b_2 animeAdapter = null;
		// The context must be an instance of android.support.v7.a.f_2, or this cast throws
		// ClassCastException.
		AnimeWallpaperFragment fragment = (AnimeWallpaperFragment) ((android.support.v7.a.f_2) context)
				.e().a(AnimeWallpaperFragment.class.getSimpleName());
		if (fragment != null) {
			animeAdapter = new com.a.a.a.b_2<ThemeInfo, AnimeViewHolder>(
					ThemeInfo.class, R.layout.cardview_anime_item, AnimeViewHolder.class,
					FirebaseDatabase.getInstance().getReference().child("v1").child("iwps")) {
				// Counts downloads started and not yet finished. The avatar is
				// applied only at 0. Example: tap A then B (2); A finishes (1, not applied); B
				// finishes (0, B applied).
				private int pendingDownloads;

				@Override
				public void a(AnimeViewHolder holder, ThemeInfo model, int position) {
					holder.textView.setText(model.title);
					holder.progressBar.setVisibility(View.INVISIBLE);
					// Only the first preview image is used, and the step is skipped when the list
					// is null or empty.
					if (model.iwp_preview_image != null && model.iwp_preview_image.size() > 0)
						j.a(context).b(model.iwp_preview_image.get(0)).b(holder.imageView);
					// The local file name comes from the theme title, so a title of "Miku" gives
					// <filesDir>/Miku.zip; two themes with the same title share one file.
					final String zipPath = context.getFilesDir().getAbsolutePath() + File.separator + model.title + ".zip";
					// A full alpha marks a theme that is already downloaded, and 0.3 marks one
					// that is not yet on disk.
					holder.imageView.setAlpha(new File(zipPath).exists() ? 1.0f : 0.3f);
					holder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// A title such as "../x" resolves outside the files folder, so the tap
							// is refused with the same message as a failed download.
							if (!isInsideDirectory(context.getFilesDir(), zipPath)) {
								fragment.showMessage("Error downloading file");
								return;
							}
							if (new File(zipPath).exists())
								fragment.applyAvatar(zipPath, model);
							else {
								// Download the file.
								holder.progressBar.setVisibility(View.VISIBLE);
								pendingDownloads++;
								j.a(context.getApplicationContext()).b(model.iwp_pkg_s3_url).b(new File(zipPath))
										.a(new com.b.a.b.f_2<File>() {
											@Override
											public void a(Exception e, File file) {
												// Download completed.
												holder.progressBar.setVisibility(View.INVISIBLE);
												// The count goes down on both success and error, so
												// a failed download still lets a later one reach
												// zero and apply.
												pendingDownloads--;
												if (e != null) fragment.showMessage("Error downloading file");
												else {
													// The tapped view is the card image, so it turns
													// fully opaque, matching the downloaded state set
													// during binding.
													view.setAlpha(1.0f);
													if (pendingDownloads == 0) fragment.applyAvatar(zipPath, model);
												}
											}
										});
							}
						}
					});
				}
			};
		}
		return animeAdapter;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideDirectory(File dir, String path) {
		try {
			// The trailing separator stops a sibling folder from matching: with the base
			// "/d/files/", the path "/d/files2/a.zip" fails the test, although it starts with
			// "/d/files".
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
}
