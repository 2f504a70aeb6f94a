/*
 * Walks the screens a user goes through to import device photos and videos into an album, and to
 * delete device photos and folders. Before each test, a media provider defined here (Media) is
 * registered under the "media" authority over an in-memory SQLite database. media() then writes
 * both a file under external storage and its provider row, and after each test every thumbnail
 * cursor handed out must be closed. next() takes the intent the previous screen started, passes it
 * through a Parcel and builds the target, keeping the intent in started for delivering results
 * back. copied() waits for the completion toast, checks the services started and waits for the
 * screen to finish.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;

/** Importing photos and videos into an album, and the device's own folders, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
	/**
	 * datetaken values are built from this value, so a row taken at minute m imports with
	 * createtime PERSONAL + m * 60000.
	 */
	static final long PERSONAL = 1433480400000L; // createtime of the first default album

	/** The device's media store: images, videos and their thumbnails, one table each. */
	public static class Media extends ContentProvider {
		/**
		 * Created in memory by create(null), so every provider instance starts empty.
		 */
		SQLiteDatabase db;
		static final List<Cursor> thumbnails = new ArrayList<Cursor>();// what the thumbnail queries handed out

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Images and videos share one column set. The thumbnail tables link back to them
			// through image_id or video_id.
			for (String t : new String[] { "images", "video" })
				db.execSQL("create table " + t + "(_id integer primary key, _data text, _display_name text, bucket_id integer,"
						+ " bucket_display_name text, datetaken integer, date_modified integer, width integer, height integer,"
						+ " latitude double, longitude double)");
			db.execSQL("create table imagesthumbnails(_id integer primary key, _data text, image_id integer)");
			db.execSQL("create table videothumbnails(_id integer primary key, _data text, video_id integer)");
			return true;
		}

		String table(Uri uri) {
			// Segment 1 is the media kind. Segment 2 is "media" for the main table, and otherwise
			// a suffix: external/images/media gives "images", external/video/thumbnails gives
			// "videothumbnails". URIs with an appended id still map the same way.
			List<String> s = uri.getPathSegments(); // external/images/media
			return s.get(1) + (s.get(2).equals("media") ? "" : s.get(2));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor c = db.query(table(uri), projection, selection, args, null, null, order);
			// Thumbnail cursors are recorded so that the test can check that the app closed each
			// one.
			if (table(uri).endsWith("thumbnails"))
				thumbnails.add(c);
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new rowid appended, or with -1 if the insert failed.
			return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
		}

		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), selection, args);
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * The application context, used for the content resolver, the strings and the app's databases.
	 */
	final Context ctx = RuntimeEnvironment.getApplication();
	File ext;

	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	@Before
	public void device() {
		// Every test starts with storage mounted, a new provider and an empty thumbnail cursor
		// list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ext = Environment.getExternalStorageDirectory();
		// Registered under "media", the authority of the MediaStore URIs, so the app's media
		// queries reach this provider.
		Robolectric.buildContentProvider(Media.class).create("media");
		Media.thumbnails.clear();
	}

	@After
	public void thumbnailCursorsAreClosed() {
		// Runs after every test, so a thumbnail cursor the app left open fails that test.
		for (Cursor c : Media.thumbnails)
			assertTrue(c.isClosed());
	}

	/** A file of the given size under the storage folder dir, and its media store row (taken at the given minute). */
	File media(Uri uri, String dir, String name, int bytes, int minute) throws Exception {
		// dir may be nested, as in "DCIM/Camera". The bucket is only its last part, "Camera".
		File f = new File(ext, dir + "/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Zero bytes still create a file; empty.jpg and t0.jpg are such empty files.
		out.write(new byte[bytes]);
		out.close();
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("_display_name", name);
		String bucket = f.getParentFile().getName();
		v.put("bucket_display_name", bucket);
		// The bucket id is the hash of the folder's last name, so two folders with the same last
		// name would share a bucket.
		v.put("bucket_id", bucket.hashCode());
		// For example, minute 3 gives PERSONAL + 180000 ms.
		v.put("datetaken", PERSONAL + minute * 60000L);
		// date_modified is in seconds, while datetaken is in milliseconds.
		v.put("date_modified", PERSONAL / 1000);
		v.put("width", 640);
		v.put("height", 480);
		v.put("latitude", 31.2);
		v.put("longitude", 121.5);
		ctx.getContentResolver().insert(uri, v);
		return f;
	}

	File image(String dir, String name, int bytes, int minute) throws Exception {
		return media(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir, name, bytes, minute);
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 300 rounds of 20 ms, about 6 seconds. The sleep gives worker threads time, and the
		// idle delivers what they posted.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop, so a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The intent that the last next() call consumed. Tests use it to hand a result back to the
	 * screen that sent it, or to build that screen again.
	 */
	Intent started;

	/** Builds the screen that `from` started last, with its intent passed through a parcel as the system does. */
	<T extends Activity> T next(Activity from, Class<T> screen) {
		// Consumes the intent, so each started screen can be taken only once.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// The intent is written to a Parcel and read back, so its extras arrive the way the system
		// delivers them rather than as the objects put in.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading it back.
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(parcel)).setup().get();
	}

	/** Each row's label (the text view with the given id). */
	static List<String> labels(AbsListView list, int id) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return labels;
	}

	static void tapRow(AbsListView list, int id, String label) {
		// The row is found by its label, because the tests do not rely on folder order.
		int i = labels(list, id).indexOf(label);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static void tapCell(AbsListView grid, int i) {
		// Clicks the cell's image view rather than doing an item click on the grid.
		grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_list_imageview).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Class names of the services started since the last call. */
	static List<String> services(Activity a) {
		List<String> names = new ArrayList<String>();
		// Drains the queue. Each call consumes one start, so a later services() call sees only
		// newer ones.
		for (Intent i; (i = shadowOf(a).getNextStartedService()) != null;)
			names.add(i.getComponent().getShortClassName());
		return names;
	}

	/** Waits for the copy to end, then checks the services it starts and its close a second later. */
	void copied(Activity screen) throws Exception {
		// The complete_moving toast marks the end of the copy.
		waitFor(() -> ctx.getString(R.string.complete_moving).equals(toast()));
		// Exactly these two services must be started, in this order.
		assertEquals(Arrays.asList(".service.CityService", ".service.EncryptService"), services(screen));
		// Advances the clock one second for the delayed close, then waits for the screen to
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitFor(screen::isFinishing);
	}

	/** The main screen, the first album, its add button: the import screen as the user reaches it. */
	ChoosePhotoActivity choosePhoto() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AbsListView albums = (AbsListView) main.findViewById(R.id.fragment_main_gridview);
		// Position 0 with a null view opens the first default album, the one whose createtime is
		// PERSONAL.
		albums.performItemClick(null, 0, 0);
		AlbumActivity album = next(main, AlbumActivity.class);
		album.findViewById(R.id.button_add).performClick();
		ChoosePhotoActivity choose = next(album, ChoosePhotoActivity.class);
		// Drains the services started so far, so that copied() sees only those the import starts.
		services(choose);
		return choose;
	}

	@Test
	public void importsCameraPhotosIntoTheAlbum() throws Exception {
		File a = image("DCIM/Camera", "a.jpg", 150 * 1024, 1);
		File a0 = image("DCIM/100ANDRO", "a.jpg", 3000, 0);// 另一个文件夹里的同名照片
		image("DCIM/Camera", "b.jpg", 3000, 2);
		// The empty file and the file in Pictures must not be offered, which leaves a, a0 and b.
		image("DCIM/Camera", "empty.jpg", 0, 3);
		image("Pictures", "other.jpg", 3000, 4);

		ChoosePhotoActivity choose = choosePhoto();
		AbsListView grid = (AbsListView) choose.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> grid.getCount() == 3);
		// Completing with nothing selected only shows select_no_photos.
		choose.findViewById(R.id.button_complete).performClick();
		assertEquals(ctx.getString(R.string.select_no_photos), toast());

		// Cells 1 and 2 end up importing a0 and a, with b left out, as the assertions below show.
		tapCell(grid, 1);
		tapCell(grid, 2);
		choose.findViewById(R.id.button_complete).performClick();
		copied(choose);
		List<Photo> photos = new PhotoDatabase(ctx).findAllByAlbum(PERSONAL);
		assertEquals(2, photos.size());
		// Both same-named a.jpg files are imported, each with a copy whose size matches its
		// source.
		assertEquals(a0.getPath(), photos.get(0).getOldPath());
		assertEquals(a0.length(), new File(photos.get(0).getPath()).length());
		Photo p = photos.get(1);
		assertEquals(a.getPath(), p.getOldPath());
		// The Camera a.jpg lands at .bridera/album/a.jpg and is copied whole (150 KB). Its
		// createtime comes from datetaken, here PERSONAL + 60000.
		assertEquals(new File(ext, ".bridera/album/a.jpg").getPath(), p.getPath());
		assertEquals(a.length(), new File(p.getPath()).length());
		assertEquals(PERSONAL + 60000, p.getCreatetime());
		// Photos are type 0; the video test expects 1.
		assertEquals(0, p.getType());
	}

	@Test
	public void importsPhotosFromAnotherDeviceFolder() throws Exception {
		image("DCIM/Camera", "cam.jpg", 3000, 1);
		File t1 = image("Pictures/Trip", "t1.jpg", 3000, 2);
		File t2 = image("Pictures/Trip", "t2.jpg", 150 * 1024, 3);
		image("Pictures/Trip", "t0.jpg", 0, 4);
		File d = image("Download", "d.jpg", 3000, 5);
		// Registers d.jpg as already imported through its old path. It is then not offered, and
		// Download drops out of the folder list.
		new PhotoDatabase(ctx).insertPhoto("/x/d.jpg", d.getPath(), PERSONAL, 1, "201506", 1, 1, 1, 1, 1, "20150605", 0, 0, 0, "", 1);
		File kept = new File(ext, ".bridera/album/t2.jpg");// 早先从别的文件夹导入的同名照片
		kept.getParentFile().mkdirs();
		new FileOutputStream(kept).close();
		// kept is an empty copy of an earlier t2.jpg from another folder. Importing the new t2.jpg
		// must not overwrite it.
		new PhotoDatabase(ctx).insertPhoto(kept.getPath(), "/sdcard/Old/t2.jpg", PERSONAL, 1, "201506", 1, 1, 1, 1, 1, "20150605", 0, 0, 0, "", 2);

		ChoosePhotoActivity choose = choosePhoto();
		// Waits until the button is enabled before pressing it.
		waitFor(() -> choose.findViewById(R.id.choose_photo_button_more_image).isEnabled());
		choose.findViewById(R.id.choose_photo_button_more_image).performClick();
		ChooseMorePhotoActivity folders = next(choose, ChooseMorePhotoActivity.class);
		// Keeps the intent that choose sent, since the next call to next() replaces started.
		Intent toFolders = started;
		AbsListView list = (AbsListView) folders.findViewById(R.id.choose_more_photo_folder_listview);
		waitFor(() -> list.getCount() == 2);
		// Compared as sets because folder order is not fixed. The counts leave out empty and
		// already imported files: Trip has 3 files but shows 2.
		assertEquals(new HashSet<String>(Arrays.asList("Camera(1)", "Trip(2)")), new HashSet<String>(labels(list, R.id.folder_list_path)));
		tapRow(list, R.id.folder_list_path, "Trip(2)");

		MorePhotoActivity more = next(folders, MorePhotoActivity.class);
		AbsListView grid = (AbsListView) more.findViewById(R.id.more_photo_gridview);
		waitFor(() -> grid.getCount() == 2);
		// Selects every photo shown, here t1 and t2, then completes.
		more.findViewById(R.id.button_select).performClick();
		more.findViewById(R.id.button_complete).performClick();
		copied(more);
		List<Photo> photos = new PhotoDatabase(ctx).findAllByAlbum(PERSONAL);
		// 4 photos: the two rows registered above plus t1 and t2.
		assertEquals(4, photos.size());
		assertTrue(new PhotoDatabase(ctx).findPhoto(t1.getPath()));
		// The earlier t2 copy is still empty, so the new t2 went to another path, found below
		// through its old path.
		assertTrue(kept.exists() && kept.length() == 0);
		String copy = photos.stream().filter(p -> p.getOldPath().equals(t2.getPath())).findFirst().get().getPath();
		assertEquals(t2.length(), new File(copy).length());

		// Result code 1024 is passed down the chain from more to folders to choose, and each
		// screen finishes on it.
		assertEquals(1024, shadowOf(more).getResultCode());
		shadowOf(folders).receiveResult(started, 1024, shadowOf(more).getResultIntent());
		assertTrue(folders.isFinishing());
		shadowOf(choose).receiveResult(toFolders, 1024, shadowOf(folders).getResultIntent());
		assertTrue(choose.isFinishing());
	}

	@Test
	public void importsVideosWithAThumbnail() throws Exception {
		Uri videos = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		File m1 = media(videos, "Movies", "m1.mp4", 150 * 1024, 1);
		File m2 = media(videos, "Movies", "m2.mp4", 3000, 2);
		File old = media(videos, "Movies", "old.mp4", 3000, 3);
		// old.mp4 is registered as already imported, so the Movies folder counts only m1 and m2.
		new PhotoDatabase(ctx).insertPhoto("/x/old.mp4", old.getPath(), PERSONAL, 1, "201506", 1, 1, 1, 1, 1, "20150605", 1, 0, 0, "", 1);
		File thumb = new File(ext, "DCIM/.thumbnails/m2.jpg");
		thumb.getParentFile().mkdirs();
		thumb.createNewFile();
		ContentValues v = new ContentValues();
		v.put("_data", thumb.getPath());
		v.put("video_id", 2);
		// video_id 2 is m2's rowid, from the second insert, so only m2 has a media store
		// thumbnail.
		ctx.getContentResolver().insert(android.provider.MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, v);
		File kept = new File(ext, ".bridera/album/m2.mp4");// 早先从别的文件夹导入的同名视频
		kept.getParentFile().mkdirs();
		new FileOutputStream(kept).close();
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addMetadata(m1.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320"); // width, height, duration (ms)
		ShadowMediaMetadataRetriever.addMetadata(m1.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(m1.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// A frame at 1,000,000 µs, which is 1 s into m1's 2000 ms, for the thumbnail made from the
		// video itself.
		ShadowMediaMetadataRetriever.addFrame(m1.getPath(), 1000000, frame);

		ChoosePhotoActivity choose = choosePhoto();
		choose.findViewById(R.id.choose_photo_button_choose_video).performClick();
		ChooseVideoActivity folders = next(choose, ChooseVideoActivity.class);
		AbsListView list = (AbsListView) folders.findViewById(R.id.choose_more_photo_folder_listview);
		waitFor(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Movies(2)"), labels(list, R.id.folder_list_path));
		tapRow(list, R.id.folder_list_path, "Movies(2)");

		VideoActivity video = next(folders, VideoActivity.class);
		AbsListView grid = (AbsListView) video.findViewById(R.id.video_gridview);
		waitFor(() -> grid.getCount() == 2);
		video.findViewById(R.id.button_complete).performClick();
		// Completing with nothing selected only shows select_no_photos.
		assertEquals(ctx.getString(R.string.select_no_photos), toast());
		video.findViewById(R.id.button_select).performClick();
		video.findViewById(R.id.button_complete).performClick();
		copied(video);
		PhotoDatabase db = new PhotoDatabase(ctx);
		// m1 has no name clash, so it is found at .bridera/album/m1.mp4. m2 is found through its
		// old path, because the empty kept file already holds that name.
		Photo p1 = db.findPhotoByPath(new File(ext, ".bridera/album/m1.mp4").getPath());
		Photo p2 = db.findAllByAlbum(PERSONAL).stream().filter(p -> p.getOldPath().equals(m2.getPath())).findFirst().get();
		assertTrue(kept.exists() && kept.length() == 0);
		assertEquals(m2.length(), new File(p2.getPath()).length());
		assertEquals(1, p1.getType());
		assertEquals(1, p2.getType());
		assertEquals(m1.length(), new File(p1.getPath()).length());
		// m1's thumbnail must be a non-empty file made from its frame, while m2 reuses the media
		// store thumbnail path.
		assertTrue(p1.getThumbnail(), new File(p1.getThumbnail()).length() > 0);
		assertEquals(thumb.getPath(), p2.getThumbnail());
		// The isadded extra goes back to the folder screen, which finishes on result 1024.
		assertTrue(shadowOf(video).getResultIntent().getBooleanExtra("isadded", false));
		shadowOf(folders).receiveResult(started, 1024, shadowOf(video).getResultIntent());
		assertTrue(folders.isFinishing());
	}

	@Test
	public void deletesPhotosInTheDevicesOwnFolders() throws Exception {
		File c1 = image("DCIM/Camera", "c1.jpg", 3000, 1);
		File c2 = image("DCIM/Camera", "c2.jpg", 3000, 2);
		image("Pictures/Trip", "t1.jpg", 3000, 3);
		ContentValues loose = new ContentValues();
		loose.put("_data", "/storage/loose.jpg"); // a row with no folder
		// A row with no bucket must not appear as a folder.
		ctx.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, loose);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The recommand tab opens SettingActivity. Row 0 of its third list opens the device folder
		// screen.
		main.findViewById(R.id.main_tab_menu_recommand).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		AbsListView items = (AbsListView) setting.findViewById(R.id.fragment_setting_listview_3);
		items.performItemClick(null, 0, 0);
		SystemAlbumFolderActivity folders = next(setting, SystemAlbumFolderActivity.class);
		AbsListView list = (AbsListView) folders.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("Camera(2)", "Trip(1)")), new HashSet<String>(labels(list, R.id.folder_list_name)));
		tapRow(list, R.id.folder_list_name, "Camera(2)");

		SystemAlbumActivity album = next(folders, SystemAlbumActivity.class);
		AbsListView grid = (AbsListView) album.findViewById(R.id.gridview);
		assertEquals(2, grid.getCount());
		// Two clicks on cell 0 select it and then deselect it, so delete warns that nothing is
		// chosen.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		album.findViewById(R.id.button_delete).performClick();
		assertEquals(ctx.getString(R.string.select_no_photos), toast());
		// Selects cell 1 only. After confirming, c1 is gone and c2 stays, so the grid listed c2
		// first.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		album.findViewById(R.id.button_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getCount());
		assertFalse(c1.exists());
		assertTrue(c2.exists());
		// The provider row is deleted as well, leaving one Camera row.
		Cursor rows = ctx.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_display_name='Camera'", null, null);
		assertEquals(1, rows.getCount());
		rows.close();
		album.findViewById(R.id.button_back).performClick(); // leaves select mode
		album.findViewById(R.id.button_back).performClick();
		assertTrue(album.isFinishing());
		// Passes the album screen's result to the folder screen, which must now count Camera(1).
		shadowOf(folders).receiveResult(started, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertEquals(new HashSet<String>(Arrays.asList("Camera(1)", "Trip(1)")), new HashSet<String>(labels(list, R.id.folder_list_name)));
	}

	@Test
	public void aLockedAlbumGetsEncryptedNamesAndImportedPhotosAreNotOfferedAgain() throws Exception {
		image("DCIM/Camera", "a.jpg", 3000, 1);
		image("DCIM/Camera", "b.jpg", 3000, 2);
		// Sets the password flag on the first album, id 1 with createtime PERSONAL, before
		// importing into it.
		new AlbumDatabase(ctx).updateAlbumPassword(1, PERSONAL, 1);
		ChoosePhotoActivity choose = choosePhoto();
		AbsListView grid = (AbsListView) choose.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> grid.getCount() == 2);
		tapCell(grid, 1);
		choose.findViewById(R.id.button_complete).performClick();
		copied(choose);
		// In a locked album, a file name goes through Encryption.encrypt, and the plain name must
		// not exist.
		assertTrue(new File(ext, ".bridera/album/" + Encryption.encrypt("a.jpg")).exists());
		assertFalse(new File(ext, ".bridera/album/a.jpg").exists());

		// Builds the import screen again from the same intent. The imported a.jpg must not be
		// offered again, so only b.jpg is left.
		ChoosePhotoActivity again = Robolectric.buildActivity(ChoosePhotoActivity.class, started).setup().get();
		AbsListView left = (AbsListView) again.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> again.findViewById(R.id.choose_photo_button_more_image).isEnabled());
		assertEquals(1, left.getCount());
		assertTrue(((Photo) left.getAdapter().getItem(0)).getOldPath().endsWith("b.jpg"));
	}

	@Test
	public void deletesWholeDeviceFoldersOnlyWhenChosen() throws Exception {
		File c1 = image("DCIM/Camera", "c1.jpg", 3000, 1);
		File t1 = image("Pictures/Trip", "t1.jpg", 3000, 2);
		SystemAlbumFolderActivity folders = Robolectric.buildActivity(SystemAlbumFolderActivity.class).setup().get();
		AbsListView list = (AbsListView) folders.findViewById(R.id.listview);
		// Waits both for the two rows and for the long-click listener to be set.
		waitFor(() -> list.getCount() == 2 && list.getOnItemLongClickListener() != null);
		int trip = labels(list, R.id.folder_list_name).indexOf("Trip(1)");
		// A long press enters select mode. The back press that follows leaves it without finishing
		// the screen, and the delete bar is hidden.
		list.getOnItemLongClickListener().onItemLongClick(list, null, trip, trip);
		folders.findViewById(R.id.button_back).performClick(); // leaves select mode
		assertFalse(folders.isFinishing());
		assertEquals(View.GONE, folders.findViewById(R.id.button_complete_layout).getVisibility());
		// A long press again enters select mode with Trip checked, which the next click unchecks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, trip, trip);
		list.performItemClick(list.getAdapter().getView(trip, null, list), trip, trip); // unchecks it
		folders.findViewById(R.id.button_delete).performClick();
		assertEquals(ctx.getString(R.string.select_no_photos), toast());
		list.performItemClick(list.getAdapter().getView(trip, null, list), trip, trip);
		folders.findViewById(R.id.button_delete).performClick();
		// Confirming removes the whole Trip folder from disk and from the list, while Camera
		// stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Camera(1)"), labels(list, R.id.folder_list_name));
		assertFalse(t1.getParentFile().exists());
		assertTrue(c1.exists());
		// Select mode ended with the delete, so this back press finishes the screen.
		folders.findViewById(R.id.button_back).performClick();
		assertTrue(folders.isFinishing());
	}
}
