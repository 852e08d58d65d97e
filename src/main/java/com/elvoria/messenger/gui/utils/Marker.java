package com.elvoria.messenger.gui.utils;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The place picker's marker layer: the points it holds are drawn with the marker picture.
 */
public class Marker extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public Marker(Drawable marker) {
		super(marker);
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// populate must follow each change so the overlay re-reads size and createItem.
		populate();
	}

	public void dropOverlay() {
		items.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
