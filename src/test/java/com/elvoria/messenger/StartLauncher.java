/*
 * Renders the first screen the app opens into a PNG with Robolectric's native graphics, printing
 * the screen's class and the file's path.
 */
package com.elvoria.messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvoria.messenger.gui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the VK stand-in, then StartActivity as the
 * launcher does, follows the activity it opens, prints that screen's class and saves a picture of
 * it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
	@Test
	public void start() throws Exception {
		Harness.startServer();
		// The launcher action and category make this the same intent a launch from the home screen
		// sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		// The intent StartActivity sends is taken and built as its own activity from the class it
		// names, so any screen it picks can be drawn.
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// Work posted to the main looper runs before the screen is drawn.
		ShadowLooper.idleMainLooper();
		System.out.println("Started screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 800 so that the view tree fills the bitmap of
		// the same size; native graphics mode is what makes draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
