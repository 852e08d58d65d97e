package com.elvoria.messenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Loads pictures by url through the database image cache and hands them to views off the UI
 * thread.
 */
public class LazyLoad {
	/**
	 * Static and set once through setCtx; setLocationName needs it for the Geocoder and the
	 * fallback string, so setCtx must run before that.
	 */
	private static Context ctx;

	public static void setCtx(Context context) {
		ctx = context;
	}

	/** The picture at url, from the image cache when it holds it, else downloaded and cached. */
	private static Bitmap load(String url) {
		try {
			// The cache key is the url's md5, so a url always maps to the same cache entry and
			// urls of any length give a fixed-size key.
			String md5 = MD5.getMD5(url);
			byte[] image = Globals.dbAccessManager.readImageFromCache(md5);
			if (image == null) {
				InputStream in = new URL(url).openStream();
				try {
					image = IOUtils.toByteArray(in);
				} finally {
					in.close();
				}
				// A failing write, such as another pool thread having cached the same url first,
				// is only logged; the downloaded bytes are still decoded and returned.
				try {
					Globals.dbAccessManager.writeImageToCache(md5, image);
				} catch (Exception e) {
					Log.d("vkmdebug", "already cached: " + url);
				}
			}
			// decodeByteArray returns null for bytes that are no picture; that becomes an
			// exception so callers never get a null bitmap.
			Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			if (bitmap == null)
				throw new IllegalStateException("not a picture: " + url);
			return bitmap;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A user's picture with rounded corners; several comma-joined urls, such as a chat's members,
	 * are tiled two by two into one square.
	 */
	public static Bitmap getUserPic(String urls) {
		String[] parts = urls.split(",");
		if (parts.length == 1)
			return getRoundedCornerBitmap(load(parts[0]));
		Bitmap first = load(parts[0]);
		// The square takes the first picture's shorter edge and each tile is half of it: a 100x80
		// first picture gives an 80 square of 40 tiles. An odd side such as 81 gives 40, leaving
		// the last pixel row and column transparent.
		int side = Math.min(first.getWidth(), first.getHeight()), half = side / 2;
		Bitmap tiled = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tiled);
		// At most four urls are drawn, at top-left, top-right, bottom-left and bottom-right; with
		// two or three urls the remaining quarters stay transparent.
		for (int i = 0; i < Math.min(parts.length, 4); i++) {
			Bitmap tile = i == 0 ? first : load(parts[i]);
			int x = (i % 2) * half, y = (i / 2) * half;
			canvas.drawBitmap(tile, null, new Rect(x, y, x + half, y + half), null);
		}
		return getRoundedCornerBitmap(tiled);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is 5 dip, so the corners keep their look at any density.
		float radius = UtilsActions.getDip(5);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// The rounded rectangle is drawn first, and SRC_IN then keeps the picture only where that
		// shape is opaque, so the corners come out transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Loads url off the UI thread and posts the picture to every view; kind and attachment name
	 * the caller's part and are not needed to load it.
	 */
	public static void set(final String url, final Handler handler, int kind, ApiAttachment attachment,
			final ImageView... views) {
		// Runs on the shared three-thread pool; the views are touched only in the runnable posted
		// to handler, so handler must run on the UI thread.
		ListTaskExecutor.execute(new Runnable() {
			public void run() {
				try {
					final Bitmap bitmap = load(url);
					handler.post(new Runnable() {
						public void run() {
							for (ImageView view : views)
								view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.d("vkmdebug", "", e);
				}
			}
		});
	}

	/**
	 * The gallery's pictures, keyed by url; the loader hides once a picture is shown.
	 */
	public static void set(Map<String, ImageView> views, final Handler handler, final ImageView loader) {
		// One task per picture, so pictures appear in any order; the loader hides when the first
		// one is shown.
		for (final Map.Entry<String, ImageView> i : views.entrySet())
			ListTaskExecutor.execute(new Runnable() {
				public void run() {
					try {
						final Bitmap bitmap = load(i.getKey());
						handler.post(new Runnable() {
							public void run() {
								i.getValue().setImageBitmap(bitmap);
								loader.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
						Log.d("vkmdebug", "", e);
					}
				}
			});
	}

	/**
	 * The message's place name, else the one the platform's Geocoder finds, else "unknown place".
	 */
	public static void setLocationName(final Handler handler, final ApiMessage message, final TextView textView,
			final TextView textViewActive) {
		ListTaskExecutor.execute(new Runnable() {
			public void run() {
				// The message must carry geo data; an empty place name counts as none.
				String name = message.getGeo().getPlaceName();
				if (name == null || name.length() == 0) {
					try {
						// At most one address is asked for; Geocoder failures, such as no network,
						// are logged and end in "unknown place".
						List<Address> found = new Geocoder(ctx).getFromLocation(message.getGeo().getLatitude(),
								message.getGeo().getLongitude(), 1);
						if (found != null && found.size() > 0)
							name = found.get(0).getAddressLine(0);
					} catch (Exception e) {
						Log.d("vkmdebug", "", e);
					}
				}
				final String text = name == null || name.length() == 0
						? ctx.getResources().getString(R.string.unknown_place) : name;
				handler.post(new Runnable() {
					public void run() {
						textView.setText(text);
						textViewActive.setText(text);
					}
				});
			}
		});
	}
}
