/*
 * Drives the app's launch and home screens under Robolectric. Each test sets the "setting" or
 * "cloud" shared preferences and the external-storage state, builds SplashActivity, MainActivity
 * or a settings screen, and then checks the dialogs, toasts, view visibility and started intents.
 * The static helpers are shared by every test. setting() and str() read the application's
 * preferences and strings, and next() consumes the next started activity. main() mounts storage
 * and builds the home screen. writeImage() and made() create and recognise a 7x5 PNG, so a test
 * can tell its own image from any default drawable.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumAdapter;
import cn.bridera.album.cloud.CloudLoginActivity;
import cn.bridera.album.cloud.CloudSyncActivity;
import cn.bridera.album.cloud.CloundEncryptService;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.Utils;

/** Launch, home screen, tab bar, exit, background, ads and the cloud avatar. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Runs once before the first test of the class, so the servers are already up when the first
	 * activity is built.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	/**
	 * The application's private "setting" preferences, which tests seed before building a screen
	 * and read afterwards (first_boot, ads_type).
	 */
	static SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper until the app's worker threads have answered. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times with a 50 ms sleep, about 10 seconds in all. Idling the main
		// looper each round delivers whatever the worker threads have posted to it.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// Checks once more after the loop, so a timeout fails the test instead of returning
		// silently.
		assertTrue(done.getAsBoolean());
	}

	static String next(android.app.Activity from) {
		// Robolectric hands out each started intent only once, so a second call sees the next one.
		// Null means the screen started nothing, which the launch test relies on.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static MainActivity main() {
		// Storage is marked mounted before setup(), so the activity is created and resumed with
		// storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String writeImage(String name) throws Exception {
		// Names starting with "/" are taken as absolute paths (as Utils.PATH_HEADER is). Others go
		// under external storage, so "bg/bg.png" becomes <external>/bg/bg.png.
		File file = new File(name.startsWith("/") ? name : Environment.getExternalStorageDirectory() + "/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 7x5 bitmap, so made() can recognise the decoded result by its width of 7.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** True when the drawable is the 7x5 image that writeImage made. */
	static boolean made(android.graphics.drawable.Drawable d) {
		// Only the width is compared, so any BitmapDrawable 7 pixels wide passes.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7;
	}

	@Test
	public void launchWithoutStorageSaysTheAppCanNotBeUsed() {
		// With storage unmounted, the splash must show the can_not_use dialog and start no other
		// screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper's clock by 600 ms so that the splash's delayed work runs.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.can_not_use), shadowOf(dialog).getMessage().toString());
		assertNull(next(splash));
		// Confirming the dialog must finish the splash.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstBootPreparesThenTheSplashAdReportsNoneAndTheGestureLockOpens() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Seeds a saved password and the type values under which the splash must open
		// GesturePasswordVerifyActivity with action "0".
		setting().edit().putString("password", "0124").putInt("password_type", 1).putInt("password_object", 1)
				.putInt("ads_type", 7).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The prepare dialog was shown during first boot. After 600 ms it is already dismissed,
		// and first_boot has been written as false.
		ProgressDialog prepare = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.prepare), shadowOf(prepare).getMessage().toString());
		assertFalse(prepare.isShowing());
		assertFalse(setting().getBoolean("first_boot", true));
		// A further idle lets the splash start the lock screen.
		ShadowLooper.idleMainLooper();
		Intent lock = shadowOf(splash).getNextStartedActivity();
		assertEquals(GesturePasswordVerifyActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals("0", lock.getAction());
	}

	@Test
	public void theHomeGridOpensAnAlbumAsksForTheLockedOneAndEditsOnLongPress() {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the password flag on album 6, whose grid cell is at position 5, so clicking that
		// cell asks for a password first.
		new AlbumDatabase(app).updateAlbumPassword(6, 1433480700000L, 1);
		// With password_type 0 the check goes to TextPasswordVerifyActivity, and the same "1234"
		// is typed there below.
		setting().edit().putString("password", "1234").putInt("password_type", 0).putInt("password_object", 0).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// build() has not created the activity yet, so storage can still be mounted before
		// setup().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = controller.setup().get();
		GridView grid = (GridView) main.findViewById(R.id.fragment_main_gridview);
		// performItemClick needs a row view, so the adapter builds one for position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("个人", ((Album) open.getSerializableExtra("album")).getName());

		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(TextPasswordVerifyActivity.class.getName(), ask.getComponent().getClassName());
		// The verify screen is built from the very intent the grid started, so it carries the
		// album to open once the password matches.
		TextPasswordVerifyActivity verify = Robolectric.buildActivity(TextPasswordVerifyActivity.class, ask).setup().get();
		((EditText) verify.findViewById(R.id.edit_password)).setText("1234");
		verify.findViewById(R.id.button_confirm).performClick();
		Intent opened = shadowOf(verify).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("私密", ((Album) opened.getSerializableExtra("album")).getName());

		// The listener is called directly with a null view. Cell 0 opens AlbumEditActivity, while
		// the locked cell 5 starts an intent with action "3".
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals(AlbumEditActivity.class.getName(), next(main));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 5, 5);
		assertEquals("3", shadowOf(main).getNextStartedActivity().getAction());

		// 设置隐藏加密相册后，网格里不再有它
		setting().edit().putBoolean("encrypted_album_visible", true).commit();
		// Pause then resume, so the screen runs its resume path with the changed preference before
		// the grid is read again.
		controller.pause().resume();
		TextView sixth = (TextView) grid.getAdapter().getView(5, null, grid).findViewById(R.id.album_list_name);
		assertFalse("私密".equals(sixth.getText().toString()));
	}

	@Test
	public void theTabBarOpensItsFourScreens() {
		MainActivity main = main();
		// The two arrays are parallel: tab i must start screens[i].
		int[] tabs = { R.id.main_tab_menu_main, R.id.main_tab_menu_new, R.id.main_tab_menu_favorite, R.id.main_tab_menu_recommand };
		Class<?>[] screens = { AlbumManagerActivity.class, NewPhotoActivity.class, MusicAlbumActivity.class, SettingActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each started screen is also built from its intent, so its creation runs without
			// throwing.
			Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
		}
	}

	static void back(android.app.Activity activity) {
		// Sends a full key press, down then up, as the framework does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesTheAdOverlayFirstThenExitsOnASecondPress() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View overlay = main.findViewById(R.id.ads_change_bg);
		// Shows the ad overlay by hand. The first back press must only hide it and reveal
		// main_rel, with no exit toast.
		overlay.setVisibility(View.VISIBLE);
		back(main);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_rel).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
		// The second press only warns with press_again_to_exit, and the third finishes the
		// activity.
		back(main);
		assertEquals(str(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
		// Destroying the activity starts its services. They are scanned in start order until
		// CloundEncryptService turns up.
		controller.destroy();
		Intent service = shadowOf(main).getNextStartedService();
		while (!CloundEncryptService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(main).getNextStartedService();
		}
		// The compress extra must be present and equal to 0, since -1 is only the default for a
		// missing extra.
		assertEquals(0, service.getIntExtra("compress", -1));
	}

	// 原生图形下 decodeFile 要读 FileDescriptor 的私有字段（surefire 的 --add-opens）
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theChosenBackgroundShowsOnTheMainAndBaseScreensAndASwipeClosesThem() throws Exception {
		// Points bg at a freshly written 7x5 image before any screen is built. Both MainActivity
		// and AboutUsActivity must then show it as their R.id.main background.
		setting().edit().putString("bg", writeImage("bg/bg.png")).commit();
		MainActivity main = main();
		assertTrue(made(main.findViewById(R.id.main).getBackground()));
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		View screen = about.findViewById(R.id.main);
		assertTrue(made(screen.getBackground()));

		// Idling first lets layout run, so the decor view has a height to place the swipe at.
		ShadowLooper.idleMainLooper();
		View root = about.getWindow().getDecorView();
		// Five events 20 ms apart at half height: down at x=5, moves to 40, 120 and 200, and up at
		// 280. That is a left-to-right swipe of 275 px in 80 ms.
		long t = SystemClock.uptimeMillis();
		float y = root.getHeight() / 2f;
		float[] xs = { 5, 40, 120, 200, 280 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0));
		}
		// Advances the clock 500 ms so that any work delayed after the swipe runs before
		// isFinishing is checked.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(about.isFinishing());
	}

	@Test
	public void theAdStandInsReportNoAdAndTheHomeScreenGoesOn() throws Exception {
		// For each of these ads_type values, the overlay must stay hidden and the main content
		// visible.
		for (int type : new int[] { 8, 9, 10 }) {
			setting().edit().putInt("ads_type", type).commit();
			MainActivity main = main();
			ShadowLooper.idleMainLooper();
			assertEquals(View.GONE, main.findViewById(R.id.ads_change_bg).getVisibility());
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_rel).getVisibility());
		}
		// 广告配置服务答 0：下次不显示任何广告，主界面的广告格也不出现
		waitUntil(() -> setting().getInt("ads_type", 9) == 0);
		MainActivity main = main();
		GridView grid = (GridView) main.findViewById(R.id.fragment_main_gridview);
		// The sleep and idle give the adapter's background work time to finish before isHasAds is
		// read.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(((AlbumAdapter) grid.getAdapter()).isHasAds());
	}

	@Test
	public void theCloudAvatarOpensLoginOrSyncAndShowsTheSavedHeader() throws Exception {
		MainActivity main = main();
		// Not logged in: the avatars on both MainActivity and SettingActivity lead to
		// CloudLoginActivity.
		main.findViewById(R.id.fragment_head_photo).performClick();
		assertEquals(CloudLoginActivity.class.getName(), next(main));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_head_photo).performClick();
		assertEquals(CloudLoginActivity.class.getName(), next(settings));

		// 登录后，CloudInfoActivity 存下的头像（Utils.PATH_HEADER）显示在两处
		writeImage(Utils.PATH_HEADER);
		// islogin and user_information in the "cloud" preferences mark the account as logged in.
		// The screens built after this must show the header image and open CloudSyncActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putBoolean("islogin", true)
				.putString("user_information", "{\"numbers\":\"a@mail.example\",\"photo\":\"header.jpg\"}").commit();
		// A new MainActivity is built so that the avatar is loaded with the new cloud state.
		main = main();
		ImageView header = (ImageView) main.findViewById(R.id.fragment_head_photo);
		assertTrue(made(header.getDrawable()));
		header.performClick();
		assertEquals(CloudSyncActivity.class.getName(), next(main));
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		header = (ImageView) settings.findViewById(R.id.setting_head_photo);
		assertTrue(made(header.getDrawable()));
		header.performClick();
		assertEquals(CloudSyncActivity.class.getName(), next(settings));
		// Utils.PATH_HEADER 在同一 JVM 的各测试间不变，别留给后面的测试
		new File(Utils.PATH_HEADER).delete();
	}
}
