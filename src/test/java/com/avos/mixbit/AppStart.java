/*
 * Runs the app headless and captures its screens. start is a single test that waits out the
 * asynchronous app start. show then idles the main looper, prints every visible text depth-first
 * and draws the window's decor view into a PNG file. NATIVE graphics mode makes that draw produce
 * real pixels.
 */
package com.avos.mixbit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: launches MainActivity as the launcher does and lets
 * it run against the backend stand-in (stubs/standin). It prints the texts on the screen and writes
 * target/screen.png, then the same with the fly-in menu open (target/screen-menu.png) and for the
 * screen that the app opens next (target/screen-next.png). Only the README's start command runs
 * it; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		standin.BackendServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// About five seconds in all: 50 rounds of idling the main looper and sleeping 100 ms, so
		// background replies can post their results.
		for (int i = 0; i < 50; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		show(main, "target/screen.png");
		// the user opens the fly-in menu
		main.findViewById(R.id.flyin_source_list_img).performClick();
		show(main, "target/screen-menu.png");
		// A second click closes the menu again; any activity started so far is then shown as the
		// next screen.
		main.findViewById(R.id.flyin_source_list_img).performClick();
		// Null when nothing was started, and then no third image is written.
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		if (next != null) {
			// the launcher's task shows the screen that the main screen opened above it
			Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			show(Robolectric.buildActivity(opened, next).setup().get(), "target/screen-next.png");
		}
	}

	private static void show(Activity activity, String png) throws Exception {
		// Idles first, so pending layout and posted work are done before the sizes are read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
		printTexts(root);
		// The bitmap takes the laid-out decor view's size, which must be non-zero for
		// createBitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + png);
	}

	private static void printTexts(View view) {
		// Invisible and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
