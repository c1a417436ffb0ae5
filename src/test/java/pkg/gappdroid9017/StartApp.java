package pkg.gappdroid9017;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the backend replacement on a copy
 * of its data, starts the app and lets it run until it rests; prints the activity it rests on and
 * the texts of its screen (and of an open dialog), and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost().startBackend();
		try {
			Activity a = host.start();
			System.out.println("Resting on: " + (a == null ? "(no activity: the app closed)" : a.getClass().getSimpleName()));
			System.out.println("Screen texts:\n" + host.screen());
			if (a != null) {
				View root = a.getWindow().getDecorView();
				Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				root.draw(canvas);
				Dialog d = host.dialog();
				if (d != null) {
					View dv = d.getWindow().getDecorView();
					canvas.drawColor(Color.argb(120, 0, 0, 0));
					canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
					dv.draw(canvas);
				}
				File out = new File("target/screen.png");
				try (FileOutputStream fos = new FileOutputStream(out)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				System.out.println("Screenshot: " + out.getAbsolutePath());
			}
		} finally {
			host.stop();
		}
	}
}
