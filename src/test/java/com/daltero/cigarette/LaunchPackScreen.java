package com.daltero.cigarette;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the pack screen under Robolectric as a phone would and draws it to
 * target/pack-screen.png. Run it with: mvn -q test -Dtest=LaunchPackScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPackScreen {

	@Test
	public void launch() throws Exception {
		// Gives the screen the accelerometer that a phone has.
		Phone.accelerometer();
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		View screen = activity.getWindow().getDecorView();
		// setupActivity has already laid out the window, so the size is not zero. createBitmap
		// throws on a zero size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path resolves from the working directory. FileOutputStream throws if target does not
		// exist.
		File png = new File("target/pack-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Pack screen: " + png.getAbsolutePath());
	}
}
