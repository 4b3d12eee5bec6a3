package com.tc.yuanshi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app twice as the launcher would, with the stub server,
 * prints the screen each start shows and saves it as target/start-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DQStart extends DQTestBase {

	@Test
	public void start() throws Exception {
		for (int n = 1; n <= 2; n++) {
			Activity shown = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			settle();
			View screen = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			String png = "target/start-" + n + ".png";
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("start " + n + ": " + shown.getClass().getSimpleName() + " shows, saved " + png);
		}
	}
}
