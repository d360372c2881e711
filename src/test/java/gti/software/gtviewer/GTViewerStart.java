/*
 * Starts the launcher activity through its full lifecycle with native graphics, so that drawing
 * yields real pixels. It prints every non-empty visible text in the window and draws the window
 * into a bitmap. If a dialog is showing, it prints that dialog's texts and draws it centred over
 * the screen, then saves the result as a PNG.
 */
package gti.software.gtviewer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README): the Application GTViewer, then the launcher GetProjects, under Robolectric.
 * Prints the texts the first screen shows and saves its picture as target/start-screen.png.
 * Run it with: mvn -B test -Dtest=GTViewerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GTViewerStart {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(GetProjects.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// This is null when the launcher opened no dialog, which the check below allows for.
		Dialog dialog = ShadowDialog.getLatestDialog();

		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		printTexts(screen);
		// The width and height come from the decor view after setup has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			System.out.println("== over it, a dialog:");
			printTexts(top);
			// This centres the dialog; for example, a 480-wide screen and a 400-wide dialog shift
			// it right by 40.
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/start-screen.png");
	}

	private static void printTexts(View view) {
		// A hidden or gone view ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextView subclasses, so their texts print too.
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
