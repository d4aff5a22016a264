/*
 * Offline adapter that shows one fixed card, named Grayちゃん with the bundled graychan image.
 * Tapping the card calls applyAvatarZip(null) on AnimeWallpaperFragment, which clears any saved
 * avatar and then broadcasts the change or opens the wallpaper chooser. No saved avatar is also
 * the state that the fragment's analytics report as "graychan".
 */
package com.briviLin.iwp.anime;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.taiwan_ovoy.iwp.R;

public class PlaceholderAnimeAdapter extends RecyclerView.a_2 {

	private Context context;

	public PlaceholderAnimeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public RecyclerView.w b(ViewGroup parent, int viewType) {
		return this.createAnimeViewHolder(parent, viewType);
	}

	@Override
	public void a(RecyclerView.w holder, int position) {
		this.bindAnimeViewHolder((AnimeViewHolder) holder, position);
	}

	@Override
	public int a() {
		// Always reports exactly one item, the built-in card.
		return 1;
	}

	public AnimeViewHolder createAnimeViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_anime_item, null);

		AnimeViewHolder holder = new AnimeViewHolder(view);
		return holder;
	}

	public void bindAnimeViewHolder(AnimeViewHolder holder, int position) {

		holder.textView.setText("Grayちゃん");
		holder.imageView.setImageResource(R.drawable.graychan);
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment is looked up at tap time; if it cannot be found, the tap does
				// nothing.
				AnimeWallpaperFragment animeWallpaperFragment = (AnimeWallpaperFragment) ((android.support.v7.a.f_2) context).e().a(AnimeWallpaperFragment.class.getSimpleName());
				if (animeWallpaperFragment != null)
					animeWallpaperFragment.applyAvatarZip(null);
			}
		});
	}
}
