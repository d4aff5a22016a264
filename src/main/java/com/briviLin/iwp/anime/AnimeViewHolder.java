package com.briviLin.iwp.anime;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.taiwan_ovoy.iwp.R;

/**
 * One avatar card (cardview_anime_item). Public with a public (View) constructor, because the
 * database adapter creates it by reflection.
 */
public class AnimeViewHolder extends RecyclerView.w {

	public TextView textView;
	public ProgressBar progressBar;
	public ImageView imageView;

	public AnimeViewHolder(View itemView) {
		super(itemView);
		textView = (TextView) itemView.findViewById(R.id.textView);
		progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
		imageView = (ImageView) itemView.findViewById(R.id.imageView);
	}
}
