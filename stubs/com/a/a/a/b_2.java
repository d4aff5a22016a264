// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (com.firebase.ui.database.FirebaseRecyclerAdapter)
// under the obfuscated name the app calls: lists the children of a DatabaseReference's node (object
// values in Firebase key order, or array items), read from the device's tree when it is made, each
// mapped onto the model class; a(VH, T, int) = populateViewHolder.
package com.a.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.database.DatabaseReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class b_2<T, VH extends RecyclerView.w> extends RecyclerView.a_2 {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	// Firebase's key order: keys that are 32-bit integers first, by value, then the rest as strings.
	private static final Comparator<String> KEY_ORDER = Comparator.comparing(
			(String k) -> k.matches("-?\\d{1,9}") ? Integer.valueOf(k) : null,
			Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(k -> k);

	private final Class<T> modelClass;
	private final int layout;
	private final Class<VH> holderClass;
	private final List<JsonNode> items = new ArrayList<>();

	public b_2(Class<T> modelClass, int layout, Class<VH> holderClass, DatabaseReference ref) {
		this.modelClass = modelClass;
		this.layout = layout;
		this.holderClass = holderClass;
		JsonNode node;
		try {
			node = ref.read();
		} catch (IOException e) {
			throw new IllegalStateException("Unreadable database", e);
		}
		if (node.isObject()) {
			Map<String, JsonNode> children = new TreeMap<>(KEY_ORDER);
			node.properties().forEach(e -> children.put(e.getKey(), e.getValue()));
			items.addAll(children.values());
		} else if (node.isArray()) node.forEach(items::add);
	}

	protected abstract void a(VH holder, T model, int position);

	@Override
	public VH b(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		try {
			return holderClass.getConstructor(View.class).newInstance(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void a(RecyclerView.w holder, int position) {
		a((VH) holder, MAPPER.convertValue(items.get(position), modelClass), position);
	}

	@Override
	public int a() {
		return items.size();
	}
}
