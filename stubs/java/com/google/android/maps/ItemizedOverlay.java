// Stand-in for the Google Maps add-on's ItemizedOverlay: draws its marker at each item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem and size. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (marker == null)
			return;
		for (Item item : items) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			int w = marker.getIntrinsicWidth() / 2, h = marker.getIntrinsicHeight();
			// The marker is anchored bottom-centre here. The add-on uses the bounds the caller
			// set.
			marker.setBounds(p.x - w, p.y - h, p.x + w, p.y);
			marker.draw(canvas);
		}
	}
}
