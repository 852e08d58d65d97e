// Stand-in for the Google Maps add-on's MapView: no tiles, a plain background with the overlays
// drawn at their points; its projection is Web Mercator around the centre at the zoom level.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private double[] toWorld(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6), size = worldSize();
		return new double[]{(p.getLongitudeE6() / 1E6 + 180) / 360 * size,
				(1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size};
	}

	public Projection getProjection() {
		final double[] c = toWorld(center);
		return new Projection() {
			public GeoPoint fromPixels(int x, int y) {
				double size = worldSize();
				double wx = c[0] + x - getWidth() / 2.0, wy = c[1] + y - getHeight() / 2.0;
				double lon = wx / size * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}

			public Point toPixels(GeoPoint in, Point out) {
				double[] w = toWorld(in);
				Point p = out == null ? new Point() : out;
				p.set((int) Math.round(w[0] - c[0] + getWidth() / 2.0), (int) Math.round(w[1] - c[1] + getHeight() / 2.0));
				return p;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stub makes only the shadow-false pass. The add-on calls each overlay twice, with
		// shadow true first.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
