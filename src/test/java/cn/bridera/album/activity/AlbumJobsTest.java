/*
 * Robolectric tests that drive the album screens the way a user would: open MainActivity, click
 * the grid or a button, take the intent the app started, assert its target and extras, and launch
 * it with start to keep going. Helpers seed photo rows plus real JPEG files under .bridera/album,
 * and the Gallery provider plays the device media library so the gallery import and camera paths
 * have data to read. The checks use the database and SharedPreferences directly, and each test
 * builds on the albums the app already has: six of them, with the PERSONAL one at grid position 0
 * and FAMILY at position 1.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.service.CityService;
import cn.bridera.album.service.EncryptService;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
	/**
	 * Creation times that identify the two seeded albums the tests open; the app puts them in the
	 * album extras and database calls, for example getCreatetime() of the album at grid position 0
	 * equals PERSONAL.
	 */
	static final long PERSONAL = 1433480400000L, FAMILY = 1433480460000L;
	/**
	 * The single media URI Gallery hands out from call(); the camera test expects the same value
	 * as the capture output.
	 */
	static final Uri MEDIA_1 = Uri.parse("content://media/external/images/media/1");
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void servers() throws Exception {
		// StubServers is started once for the whole class, before any activity is built.
		stubserver.StubServers.start();
	}

	/**
	 * Writes a black 40x30 RGB JPEG with javax.imageio, creating missing parent folders first, and
	 * returns the same File so callers can chain on it.
	 */
	static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** 在相册里放一个文件和它的行，编号大的排在前面 */
	private String photo(long album, String name, int type, int number) throws Exception {
		// The file goes under .bridera/album in external storage and the row points to it, so
		// screens that decode or list the photo find a real image. type is 0 for a photo and 1 for
		// a video, judging by how the tests use them.
		String path = jpeg(new File(Environment.getExternalStorageDirectory(), ".bridera/album/" + name)).getPath();
		new PhotoDatabase(app).insertPhoto(path, "/sdcard/DCIM/" + name, album, 0, "201506", 0, 0, 30, 40, 100,
				"2015-06-05", type, 0, 0, "", number);
		return path;
	}

	private Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** 按 app 给的 intent 打开它指向的界面 */
	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// Fails early if the app targeted a different screen than the test expects, before
		// Robolectric tries to build it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private String component(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private MainActivity main() {
		// Storage must read as mounted before MainActivity is created, because the helpers and
		// tests write files there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 主界面上点第 position 个相册 */
	private ActivityController<AlbumActivity> openAlbum(int position) {
		MainActivity main = main();
		GridView albums = (GridView) main.findViewById(R.id.fragment_main_gridview);
		// performItemClick needs the real child view at that position, so this only works once the
		// grid has laid out children, which setup() does.
		albums.performItemClick(albums.getChildAt(position), position, position);
		return start(AlbumActivity.class, next(main));
	}

	/** 主界面的相册管理按钮 */
	private ActivityController<AlbumManagerActivity> openManager() {
		MainActivity main = main();
		main.findViewById(R.id.main_tab_menu_main).performClick();
		return start(AlbumManagerActivity.class, next(main));
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the looper runs whatever the click posted, such as toasts, dialogs or fragment
		// transactions, before the test checks the result.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browsesAnAlbumAsListOrGridAndOpensItsItems() throws Exception {
		// browse_mode 0 in the "setting" preferences makes the album open as a list; the test then
		// checks that the view button switches to the grid.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("browse_mode", 0).commit();
		photo(PERSONAL, "a.jpg", 0, 1);
		photo(PERSONAL, "v.mp4", 1, 2);
		photo(PERSONAL, "b.jpg", 0, 3);
		AlbumActivity album = openAlbum(0).get();
		assertEquals("个人", ((TextView) album.findViewById(R.id.activity_head_title_textview)).getText().toString());
		ListView list = (ListView) album.findViewById(R.id.album_listview);
		GridView grid = (GridView) album.findViewById(R.id.album_gridview);
		assertTrue(list.isShown());
		assertFalse(grid.isShown());
		assertEquals(3, list.getAdapter().getCount());

		click(album, R.id.button_view);
		assertTrue(grid.isShown());
		assertFalse(list.isShown());
		// Rows come back with the larger number first, so the grid holds b.jpg (3), v.mp4 (2),
		// a.jpg (1) at positions 0, 1, 2.
		grid.performItemClick(null, 2, 2);// a.jpg
		Intent browse = next(album);
		assertEquals(PhotoBrowseActivity.class.getName(), component(browse));
		// Only the two images go to the browser, [b.jpg, a.jpg], so a.jpg at grid position 2
		// becomes index 1 and the video is left out.
		assertEquals(2, ((List<?>) browse.getSerializableExtra("photos")).size());
		assertEquals(1, browse.getIntExtra("index", -1));
		grid.performItemClick(null, 1, 1);// v.mp4
		Intent video = next(album);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		// A long press on position 0 (b.jpg) opens PhotoManagerActivity with that grid position in
		// the "position" extra.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Intent manage = next(album);
		assertEquals(PhotoManagerActivity.class.getName(), component(manage));
		assertEquals(0, manage.getIntExtra("position", -1));
	}

	@Test
	public void moreOpensThePhotoManagerOnTheAlbum() throws Exception {
		photo(PERSONAL, "a.jpg", 0, 1);
		AlbumActivity album = openAlbum(0).get();
		click(album, R.id.button_more);
		Intent more = next(album);
		// The album travels as a serialized Album; comparing its creation time with PERSONAL shows
		// the More button passes the open album.
		assertEquals(PERSONAL, ((Album) more.getSerializableExtra("album")).getCreatetime());
		PhotoManagerActivity manager = start(PhotoManagerActivity.class, more).get();
		assertEquals(1, ((GridView) manager.findViewById(R.id.photo_manage_gridview)).getAdapter().getCount());
	}

	/** 设备的媒体库：一张相机里的照片；扫描的文件登记为 images/media/1 */
	public static class Gallery extends ContentProvider {
		static String path;
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The arg of the call is kept as the file the app asked to register; the camera test
			// later writes the captured picture to it.
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MEDIA_1);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Thumbnail queries always get an empty cursor. Any other query returns one row when
			// path contains the first selection argument with its '%' wildcards removed, so a LIKE
			// pattern such as "%Camera%" matches. The query needs at least one selection argument.
			if (!uri.getPath().contains("thumbnails") && path.contains(args[0].replace("%", ""))) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					String column = projection[i];
					// _data and _display_name get the path and its file name, latitude and
					// longitude get 31.2 and 121.5, and every other column asked for gets 7.
					row[i] = column.equals("_data") ? path : column.equals("_display_name") ? new File(path).getName()
							: column.equals("latitude") ? 31.2 : column.equals("longitude") ? 121.5 : 7;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void addsGalleryPhotosToAnEmptyAlbumAndThenPlaysThem() throws Exception {
		// Running AsyncTask work inline on the caller makes the import finish within the click,
		// with no separate wait.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Gallery.path = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/c.jpg")).getPath();
		// Creating the provider under the "media" authority lets MediaStore queries from the app
		// reach Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("media");
		ActivityController<AlbumActivity> controller = openAlbum(1);
		AlbumActivity album = controller.get();
		click(album, R.id.button_play);
		// An empty album only shows a toast when play is tapped and starts nothing.
		assertEquals(app.getString(R.string.please_add_photo_first), ShadowToast.getTextOfLatestToast());
		assertNull(next(album));

		// The empty view with the add button belongs to the grid's parent layout, not to the grid
		// itself, so it is searched from there.
		View add = ((View) album.findViewById(R.id.album_gridview).getParent()).findViewById(R.id.emptyView_add);
		assertTrue(add.isShown());
		add.performClick();
		Intent choose = next(album);
		assertEquals(FAMILY, choose.getLongExtra("album", 0));
		// The album screen is paused and stopped while the chooser is in front and then restarted,
		// so its refresh-on-return code runs just as it would on a device.
		controller.pause().stop();
		ChoosePhotoActivity chooser = start(ChoosePhotoActivity.class, choose).get();
		ShadowLooper.idleMainLooper();
		click(chooser, R.id.button_select);
		click(chooser, R.id.button_complete);
		controller.restart().start().resume();

		click(album, R.id.button_play);
		Intent play = next(album);
		List<?> photos = (List<?>) play.getSerializableExtra("photos");
		assertEquals(1, photos.size());
		// The imported photo's path is the c.jpg name under .bridera/album, not its DCIM/Camera
		// location.
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".bridera/album/c.jpg").getPath(),
				((Photo) photos.get(0)).getPath());
		// Every media source reports 60000 ms, so the background music never ends during the
		// slideshow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));// 设备放音乐
		PhotoPlayActivity slideshow = start(PhotoPlayActivity.class, play).get();
		// Thirteen seconds is longer than the six after which the non-looping run below has
		// already finished, so an unfinished activity here shows the default looping.
		ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
		assertFalse(slideshow.isFinishing());// 默认循环播放
		// The album's loop setting is changed directly in the database, and a fresh slideshow
		// built from the same intent picks it up.
		new AlbumDatabase(app).updateIsloop(0, FAMILY, 2);
		slideshow = start(PhotoPlayActivity.class, play).get();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(slideshow.isFinishing());// 不循环：放完一张就结束
	}

	@Test
	public void takesAPhotoIntoTheAlbumWithItsExifDateAndPosition() throws Exception {
		Robolectric.buildContentProvider(Gallery.class).create("media");
		ActivityController<AlbumActivity> controller = openAlbum(0);
		AlbumActivity album = controller.get();
		click(album, R.id.button_camera);
		Intent camera = next(album);
		// The capture intent's EXTRA_OUTPUT is compared with MEDIA_1 below; Gallery.call() is what
		// returns that URI, so the app asked the provider for it.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// 相机拍下带日期和位置的照片，写到指定的地址
		File taken = jpeg(new File(app.getCacheDir(), "taken.jpg"));
		ExifInterface exif = new ExifInterface(taken.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:06:05 13:20:00");
		// GPS values are degree/minute/second rationals: 31/1, 12/1, 0/1 is 31 + 12/60 = 31.2 and
		// 121/1, 30/1, 0/1 is 121 + 30/60 = 121.5, which the row must hold afterwards.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,12/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		assertEquals(MEDIA_1, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		File shot = Gallery.scanned;// 媒体库里 images/media/1 对应的文件
		// Plays the camera: the EXIF-tagged picture is written over the file the app registered
		// through Gallery.call.
		Files.copy(taken.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Drains the services started so far, so the two started after the result can be asserted
		// in order at the end.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// The result is delivered between pause and resume, the order an activity sees when it
		// comes back from the camera.
		controller.pause();
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();

		Photo photo = new PhotoDatabase(app).findAllByAlbum(PERSONAL).get(0);
		// The app moves the shot into .bridera/album under its own name and deletes the original:
		// same byte length at the new path, no file left at the old one.
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".bridera/album/" + shot.getName()).getPath(), photo.getPath());
		assertEquals(taken.length(), new File(photo.getPath()).length());
		assertFalse(shot.exists());
		// The creation time comes from the EXIF DateTime, to the minute, parsed in the default
		// time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-06-05 13:20").getTime(), photo.getCreatetime());
		assertEquals(31.2, photo.getLatitude(), 1e-4);
		assertEquals(121.5, photo.getLongitude(), 1e-4);
		// After saving, CityService is started and then EncryptService, in that order.
		assertEquals(CityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(EncryptService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ((GridView) album.findViewById(R.id.album_gridview)).getAdapter().getCount());
	}

	// 没有存储卡时拍照，相机返回或取消都不出错；重建后（如旋转）仍只有列表和网格两个碎片
	@Test
	public void cameraWithoutStorageAndARecreatedAlbumScreen() {
		ActivityController<AlbumActivity> controller = openAlbum(0);
		// Storage goes unmounted after the album has opened, so only the camera path sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			click(controller.get(), R.id.button_camera);
			// The camera intent the app started is fed back as a cancelled and then as an OK
			// result; the test passes if neither throws.
			shadowOf(controller.get()).receiveResult(next(controller.get()), result, null);
		}
		int fragments = 0;
		// getFragments() can hold null slots, so only non-null entries are counted; exactly two
		// after recreate means the fragments restored from saved state were not added again.
		for (Object fragment : controller.recreate().get().getSupportFragmentManager().getFragments())
			fragments += fragment == null ? 0 : 1;
		assertEquals(2, fragments);
	}

	@Test
	public void editsAnAlbumFromTheManagerAndTheListFollows() throws Exception {
		String cover = photo(PERSONAL, "a.jpg", 0, 1);
		ActivityController<AlbumManagerActivity> controller = openManager();
		AlbumManagerActivity manager = controller.get();
		ListView list = (ListView) manager.findViewById(R.id.selected_listview);
		list.performItemClick(null, 0, 0);
		Intent edit = next(manager);
		AlbumEditActivity editor = start(AlbumEditActivity.class, edit).get();
		EditText name = (EditText) editor.findViewById(R.id.album_edit_name_text);
		// A name of only spaces is rejected: the field gets an error and the editor stays open.
		name.setText("  ");
		click(editor, R.id.button_complete);
		assertNotNull(name.getError());
		assertFalse(editor.isFinishing());
		// Surrounding spaces are trimmed before saving, so the list shows the bare name.
		name.setText(" 旅行 ");
		click(editor, R.id.button_complete);
		assertTrue(editor.isFinishing());
		// Pausing and resuming the manager makes it reload its list from the database.
		controller.pause().resume();
		assertEquals("旅行", ((Album) list.getAdapter().getItem(0)).getName());

		editor = start(AlbumEditActivity.class, edit).get();
		click(editor, R.id.album_edit_cover);
		CoverSettingActivity covers = start(CoverSettingActivity.class, next(editor)).get();
		GridView grid = (GridView) covers.findViewById(R.id.cover_gridview);
		// Tapping the first cover stores that photo's path as the album cover in the database.
		grid.performItemClick(null, 0, 0);
		assertEquals(cover, new AlbumDatabase(app).findAlbumById(PERSONAL).getCover());
		click(editor, R.id.album_edit_play_setting);
		assertEquals(PlaySettingActivity.class.getName(), component(next(editor)));

		click(editor, R.id.album_edit_button_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The delete is confirmed through the dialog's positive button; the looper is idled
		// afterwards so the dismissal and finish run.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(editor.isFinishing());
		// Six albums before, five after; the album's photo rows go with it.
		assertEquals(5, new AlbumDatabase(app).findAllAlbum().size());
		assertEquals(0, new PhotoDatabase(app).findAllByAlbum(PERSONAL).size());
		controller.pause().resume();
		assertEquals(5, list.getAdapter().getCount());
	}

	/** 新建相册对话框里输入名称后确定 */
	private AlertDialog create(Activity manager, String name) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_create_album_name_edittext)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void managerReordersCreatesAndAsksThePasswordForALockedAlbum() {
		ActivityController<AlbumManagerActivity> controller = openManager();
		AlbumManagerActivity manager = controller.get();
		ListView list = (ListView) manager.findViewById(R.id.selected_listview);
		// Six albums exist before anything is created.
		assertEquals(6, list.getAdapter().getCount());
		// 拖放结束时列表调用的放下监听（拖动本身是手指的事）
		((DragSortListView) list).moveItem(0, 2);
		// Moving position 0 to 2 shifts the two after it up, so the DB order becomes 家庭, then the
		// next album, then 个人.
		List<Album> albums = new AlbumDatabase(app).findAllAlbum();
		assertEquals("家庭", albums.get(0).getName());
		assertEquals("个人", albums.get(2).getName());

		click(manager, R.id.button_add);
		// A name that is only a space leaves the dialog open with an error on the field.
		AlertDialog dialog = create(manager, " ");
		assertTrue(dialog.isShowing());
		assertNotNull(((EditText) dialog.findViewById(R.id.dialog_create_album_name_edittext)).getError());
		create(manager, "旅行");
		assertFalse(dialog.isShowing());
		assertEquals(7, list.getAdapter().getCount());
		// The new album is appended last, at index 6 of the seven.
		assertEquals("旅行", new AlbumDatabase(app).findAllAlbum().get(6).getName());

		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", "1234").putInt("password_type", 0)
				.putInt("password_object", 0).commit();
		// Locks the PERSONAL album with the password settings just stored, then pauses and resumes
		// the manager so the list reloads.
		new AlbumDatabase(app).updateAlbumPassword(1, PERSONAL, 1);
		controller.pause().resume();
		// PERSONAL now sits at position 2 after the earlier move, and opening it asks for the text
		// password instead of opening the editor.
		list.performItemClick(null, 2, 2);
		Intent verify = next(manager);
		assertEquals(TextPasswordVerifyActivity.class.getName(), component(verify));
		assertEquals("3", verify.getAction());
		assertEquals(PERSONAL, ((Album) verify.getSerializableExtra("album")).getCreatetime());
	}

	@Test
	public void aNewAlbumCanBeCreatedWhenNoneAreLeft() {
		AlbumDatabase db = new AlbumDatabase(app);
		for (Album album : db.findAllAlbum()) {
			// Each album is deleted by both its creation time and its id.
			db.deleteAlbum(album.getCreatetime(), album.getId());
		}
		AlbumManagerActivity manager = openManager().get();
		click(manager, R.id.button_add);
		create(manager, "旅行");
		assertEquals("旅行", db.findAllAlbum().get(0).getName());
	}
}
