/*
 * Drives app start-up through Robolectric: the splash screen is built, the main looper is advanced
 * 600 ms so its delayed start can run, and the intent it starts is fed into the next activity. One
 * test checks the default album names on the main grid. The other stores a password in the
 * "setting" preferences and checks that the lock screen stands between the splash and the main
 * screen.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.bridera.album.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Starts StubServers once, before any test in the class runs.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	@Test
	public void startsFromTheSplashToTheMainScreenWithTheDefaultAlbums() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by 600 ms lets the splash's posted start fire; until then
		// getNextStartedActivity would still be null.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.fragment_main_gridview);
		ListAdapter albums = grid.getAdapter();
		// Expected names in adapter order from position 0; each cell is inflated fresh with a null
		// convertView, so no recycled state is read.
		String[] names = { "个人", "家庭", "风景", "宝宝", "工作", "私密" };
		for (int i = 0; i < names.length; i++) {
			TextView name = (TextView) albums.getView(i, null, grid).findViewById(R.id.album_list_name);
			assertEquals(names[i], name.getText().toString());
		}
	}

	@Test
	public void aPasswordSetPutsTheLockScreenBeforeTheMainScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit, not apply, so the password is written before the splash is built and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("password", "1234").putInt("password_type", 0).putInt("password_object", 1).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TextPasswordVerifyActivity.class.getName(), next.getComponent().getClassName());

		TextPasswordVerifyActivity verify = Robolectric.buildActivity(TextPasswordVerifyActivity.class, next).setup().get();
		EditText password = (EditText) verify.findViewById(R.id.edit_password);
		// A wrong password must start nothing; the right one, typed into the same field, then
		// starts the main screen from the same verify activity.
		password.setText("4321");
		verify.findViewById(R.id.button_confirm).performClick();
		assertNull(shadowOf(verify).getNextStartedActivity());
		password.setText("1234");
		verify.findViewById(R.id.button_confirm).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
	}
}
