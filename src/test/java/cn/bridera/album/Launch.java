/*
 * Walks the app screen by screen under Robolectric: it starts StubServers, marks external storage
 * mounted, then repeatedly builds the activity named by the current intent, lets the main looper
 * run, prints and renders that screen to a PNG, and follows the next activity it started. The loop
 * stops after ten screens or when a screen starts nothing. The save helper lays out and draws a
 * decor view at full display size, which only yields real pixels because of NATIVE graphics mode.
 */
package cn.bridera.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README: mvn -B -ntp -q test -Dtest=Launch): does the device's part (mounted storage, the
 * stand-in servers), starts the manifest's LAUNCHER activity and follows each screen the app itself
 * starts, printing its class name and saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		stubserver.StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File screens = new File("target/screens");
		screens.mkdirs();
		// launcher is null when the package has no launch intent or when the previous screen
		// started no activity, and either ends the walk; n caps it at ten so screens that start
		// each other in a cycle still finish.
		for (int n = 1; launcher != null && n <= 10; n++) {
			// The class comes from the intent's component name, so an intent without an explicit
			// component would fail here with a NullPointerException.
			Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
			// One second of main-looper time lets delayed posts, such as a splash screen's timed
			// jump, run before the screen is captured and its started activity is read.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			System.out.println("screen " + n + ": " + screen.getName());
			save(activity.getWindow().getDecorView(), new File(screens, n + "-" + screen.getSimpleName() + ".png"));
			// getNextStartedActivity takes the oldest intent this activity started, so if a screen
			// starts several, only the first is followed.
			launcher = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void save(View view, File file) throws Exception {
		int width = view.getResources().getDisplayMetrics().widthPixels;
		int height = view.getResources().getDisplayMetrics().heightPixels;
		// A detached or not-yet-drawn decor view has no size, so it is measured with EXACTLY specs
		// and laid out at the display's pixel size before drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
