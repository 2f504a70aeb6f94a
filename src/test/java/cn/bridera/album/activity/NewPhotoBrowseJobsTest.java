/*
 * Robolectric tests that drive the new-photo browser and its slideshow from the main screen
 * onwards. browse() writes three coloured PNGs and their thumbnails to external storage, records
 * them both in newphotos and in the fake media provider, then opens the requested photo from the
 * new-photo grid. The first test follows one photo through paging, wallpaper via a crop intent,
 * sharing and a confirmed delete, and checks all three stores afterwards. The second checks where
 * a slideshow stops and which index it hands back to the browser. The db field is set only by
 * browse(), so each test calls it first.
 */
package cn.bridera.album.activity;

import static cn.bridera.album.activity.PhotoJobsTest.file;
import static cn.bridera.album.activity.PhotoJobsTest.image;
import static cn.bridera.album.activity.PhotoJobsTest.next;
import static cn.bridera.album.activity.PhotoJobsTest.popup;
import static cn.bridera.album.activity.PhotoJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import cn.bridera.album.R;
import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;

/** 新照片（手机里的照片）的浏览和幻灯片 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoBrowseJobsTest {

	/**
	 * Set by browse(); read after a delete to count the newphotos rows that remain.
	 */
	private NewPhotoDatabase db;

	/** 设备的媒体库：测试放进去的照片行 */
	public static class Media extends ContentProvider {
		/**
		 * Backing table for the fake media store, created afresh each time the provider is built,
		 * so every test starts with no media rows.
		 */
		private SQLiteDatabase images;

		public boolean onCreate() {
			// A null path gives a memory-only database.
			images = SQLiteDatabase.create(null);
			images.execSQL("create table images(_id integer primary key, _data text)");
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The uri is ignored, so every media URI the app queries reads this one table;
			// grouping is not supported.
			return images.query("images", columns, selection, args, null, null, order);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given uri with the new row id appended, or -1 appended if SQLite rejects
			// the row.
			return ContentUris.withAppendedId(uri, images.insert("images", null, values));
		}

		public int delete(Uri uri, String selection, String[] args) {
			// The uri is ignored here as well; the delete test relies on the row count falling
			// from three to two.
			return images.delete("images", selection, args);
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates are accepted and ignored, reporting no rows changed.
			return 0;
		}
	}

	/** 设备的壁纸服务：想要 1440x1280 的壁纸，记下设上的图（Robolectric 自带的 ShadowWallpaperManager 在 SDK 35 上载入失败） */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Last bitmap passed to setBitmap. It is static so the test can read it without an
		 * instance of the shadow.
		 */
		static Bitmap set;

		@Implementation
		protected int getDesiredMinimumWidth() {
			// Together with the height below this gives the 9:8 ratio the crop intent must carry:
			// 1440 and 1280 share 160, and 1440/160 = 9, 1280/160 = 8.
			return 1440;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 1280;
		}

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			// Only records the bitmap; nothing is applied.
			set = bitmap;
		}
	}

	/** 手机里的照片 a、b、c（a 最新）记在 newphotos 里；从主界面的“新照片”时间标签点开第 index 张 */
	private NewPhotoBrowseActivity browse(int index) throws Exception {
		// Set before MainActivity is built so that its startup already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = new NewPhotoDatabase(main);
		// Registered under the "media" authority, which is the one MediaStore URIs resolve to.
		Robolectric.buildContentProvider(Media.class).create("media");
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < colors.length; i++) {
			NewPhoto photo = new NewPhoto();
			// Photos a, b, c are red, green and blue at 40x30, with 4x3 thumbnails of the same
			// colour.
			photo.setPath(image("DCIM/Camera/" + (char) ('a' + i) + ".png", colors[i], 40, 30).getPath());
			photo.setThumbnail(image("DCIM/.thumbnails/" + (char) ('a' + i) + ".png", colors[i], 4, 3).getPath());
			// Taken times step back one minute each, so a is newest: a = base, b = base - 60000, c
			// = base - 120000.
			photo.setDatetaken(1433480400000L - i * 60000);
			db.insertNewPhoto(photo);
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, photo.getPath());
			// The same paths go into the provider so the delete test can count media rows.
			main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		main.findViewById(R.id.main_tab_menu_new).performClick();
		NewPhotoActivity newPhotos = next(main, NewPhotoActivity.class);
		GridView grid = (GridView) newPhotos.findViewById(R.id.gridview);
		ListAdapter items = grid.getAdapter();
		// Adapter entries that are not NewPhoto are skipped and n counts only photos, so index
		// picks the index-th photo cell. The loop does not break after the click.
		for (int i = 0, n = 0; i < items.getCount(); i++)
			if (items.getItem(i) instanceof NewPhoto && n++ == index)
				grid.performItemClick(null, i, i);
		// next() asserts that the browser was the activity started, then builds it.
		return next(newPhotos, NewPhotoBrowseActivity.class);
	}

	// 翻页，设为壁纸（裁剪后），分享，确认后删除文件、媒体库的行和 newphotos 的行
	@Test
	@Config(shadows = Wallpaper.class)
	public void browserPagesSetsTheWallpaperSharesAndDeletes() throws Exception {
		// Index 1 opens b, the middle of three photos, hence 2/3.
		NewPhotoBrowseActivity browse = browse(1);
		TextView progress = (TextView) popup(R.id.popup_progress);
		assertEquals("2/3", progress.getText().toString());
		// The popup views are looked up now while the menu window is attached; popup() can only
		// find views in attached windows.
		View wallpaper = popup(R.id.new_popup_button_set_wallpaper), share = popup(R.id.new_popup_button_share);
		View delete = popup(R.id.new_popup_button_delete);
		((ViewPager) browse.findViewById(R.id.photo_browse_viewpager)).setCurrentItem(2);// 翻到 c，菜单收起

		wallpaper.performClick();
		// The crop is started for a result, so it is read from the for-result queue.
		Intent crop = shadowOf(browse).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(file("DCIM/Camera/c.png")), crop.getData());
		assertEquals(9, crop.getIntExtra("aspectX", 0));
		assertEquals(8, crop.getIntExtra("aspectY", 0));
		// 18x16 keeps the 9:8 ratio; the width of 18 asserted below shows that this temp file was
		// set as wallpaper, not c.png, which is 40 wide.
		image("tempPhoto.jpg", Color.BLUE, 18, 16);// 裁剪程序把结果写进临时文件
		// Feeds the crop result back as if the cropper had finished, with an empty extras bundle.
		shadowOf(browse).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		assertEquals(18, Wallpaper.set.getWidth());

		share.performClick();
		Intent send = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file("DCIM/Camera/c.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		delete.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file("DCIM/Camera/c.png").exists());
		assertFalse(file("DCIM/.thumbnails/c.png").exists());
		assertEquals(2, db.findAllPhotosOrderTime().size());
		assertEquals(2, browse.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		// Deleting c, the last page, leaves the pager on the new last photo, so the counter reads
		// 2/2.
		assertEquals("2/2", progress.getText().toString());
	}

	// 幻灯片从当前这张放起，放完最后一张结束；点一下也结束，浏览界面翻到放到的那张
	@Test
	public void slideshowEndsAfterTheLastPhotoOrWhereTapped() throws Exception {
		NewPhotoBrowseActivity browse = browse(0);
		// Gives the shadow MediaPlayer a 60 s entry for the built-in music so it can prepare and
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(browse, Uri.parse("android.resource://cn.bridera.album/" + R.raw.photo_music)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		View play = popup(R.id.new_popup_button_play);
		play.performClick();
		NewPhotoPlayActivity show = next(browse, NewPhotoPlayActivity.class);
		// Starting from a, the first of three, the show is still running at 12 s and has finished
		// by 18 s, reporting index 2, the last photo.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertFalse(show.isFinishing());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(show.isFinishing());
		assertEquals(2, shadowOf(show).getResultIntent().getIntExtra("index", -1));

		// The first result was never delivered, so the browser is still on page 0; after 6 s a tap
		// ends the show at index 1, and delivering that result moves the pager there.
		play.performClick();
		Intent again = shadowOf(browse).getNextStartedActivity();
		show = Robolectric.buildActivity(NewPhotoPlayActivity.class, again).setup().get();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		show.findViewById(R.id.photo_play_imageswitcher).performClick();
		assertTrue(show.isFinishing());
		// Passes the play screen's result back to the browser, as the system would on return.
		shadowOf(browse).receiveResult(again, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
		assertEquals(1, ((ViewPager) browse.findViewById(R.id.photo_browse_viewpager)).getCurrentItem());

		play.performClick();// 按返回键离开后不再往下放
		ActivityController<NewPhotoPlayActivity> left = Robolectric.buildActivity(NewPhotoPlayActivity.class,
				shadowOf(browse).getNextStartedActivity()).setup();
		// The back key is sent straight to onKeyUp and the activity is then paused; 18 s more of
		// idling must leave the reported index at 1, where this run started.
		left.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		left.pause();
		ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
		assertEquals(1, shadowOf(left.get()).getResultIntent().getIntExtra("index", -1));
	}
}
