/*
 * Adapter over a list of Category rows, where each row has a title and its own horizontal
 * RecyclerView. The inner adapter is chosen when the holder is created, not when it is bound. With
 * a network connection the row gets the Firebase adapter from AnimeAdapterFactory, and without one
 * it gets PlaceholderAnimeAdapter. A holder therefore keeps whichever adapter was chosen at
 * creation until it is recreated.
 */
package com.briviLin.iwp.anime;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.taiwan_ovoy.iwp.R;

import com.briviLin.iwp.media.NetworkChecker;

public class CategoryAdapter extends RecyclerView.a_2 {

	private Context context;
	private List<Category> categories;

	public CategoryAdapter(Context context, List<Category> categories) {
		this.categories = categories;
		this.context = context;
	}

	@Override
	public RecyclerView.w b(ViewGroup parent, int viewType) {
		return this.createCategoryHolder(parent, viewType);
	}

	@Override
	public void a(RecyclerView.w holder, int position) {
		this.bindCategoryHolder((CategoryViewHolder) holder, position);
	}

	public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {

		// Inflating with a null parent means the layout parameters of the item's root are not
		// applied against the outer list.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, null);

		CategoryViewHolder holder = new CategoryViewHolder(view);
		holder.animeList.setHasFixedSize(true);
		// Turns off nested scrolling for the horizontal list so that it does not join the outer
		// vertical list's nested scrolling.
		holder.animeList.setNestedScrollingEnabled(false);
		LinearLayoutManager animeListLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
		holder.animeList.setLayoutManager(animeListLayoutManager);

		RecyclerView.a_2 animeAdapter;
		boolean networkStatus = NetworkChecker.isNetworkAvailable(context);
		// The factory returns null when it cannot find AnimeWallpaperFragment, which leaves this
		// row's inner list without an adapter.
		if (networkStatus) animeAdapter = AnimeAdapterFactory.getInstance().createAdapter(this.context, "");
		else animeAdapter = new PlaceholderAnimeAdapter(this.context);
		holder.animeList.setAdapter(animeAdapter);

		return holder;
	}

	@Override
	public int a() {
		// A null list shows no rows instead of failing.
		return categories != null ? categories.size() : 0;
	}

	public void bindCategoryHolder(CategoryViewHolder holder, int position) {
		// The position must be below categories.size(), which a() reports.
		Category category = categories.get(position);

		holder.title.setText(category.getName());
	}

	static class CategoryViewHolder extends RecyclerView.w {

		protected TextView title;
		protected RecyclerView animeList;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.category_title);
			animeList = (RecyclerView) itemView.findViewById(R.id.animeRecyclerView);
		}
	}
}
