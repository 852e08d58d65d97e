// Stand-in for the Google Maps add-on's Projection: Web Mercator pixels of the map view around its centre.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}
