/*
 * Robolectric tests for photos in the app's own albums: the manager screen, the browser, the
 * editor and its tools, the info screen and the album slideshow. album() marks storage mounted,
 * clears the editor's static bitmap cache, starts the main screen, writes one PNG per colour into
 * the first album and returns the intent that opens that album; manager() and browse() continue
 * from that intent. The main, album and db fields are set by album() and read by names(), play()
 * and the assertions, so album() runs first in every test. The static helpers file, image, next,
 * popup and press are also imported by NewPhotoBrowseJobsTest.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.bridera.album.R;
import cn.bridera.album.adapter.PhotoAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

/** 相册里照片的工作：管理、浏览、编辑和各个工具、详情、幻灯片（都不上网，不起替身服务器：NATIVE 图形另开沙箱，端口可能已被占） */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {

	/**
	 * Set by album(); play() uses it to update the album's music.
	 */
	private MainActivity main;
	private Album album;
	private PhotoDatabase db;

	/** 主界面（它量出屏幕大小）和它的第一个相册，相册里是这些颜色的照片（0 是视频），先加的排在后面；返回打开相册的 Intent */
	private Intent album(int... colors) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache is static, so it is emptied here; counts such as cache.size() in the editor
		// test then start from this test's photo.
		PhotoEditActivity.BITMAP_CACHE.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		album = new AlbumDatabase(main).findAllAlbum().get(0);
		db = new PhotoDatabase(main);
		for (int i = 0; i < colors.length; i++) {
			// Files are p0, p1, ... and each is a solid 40x30 colour.
			File file = image(".bridera/album/p" + i + ".png", colors[i], 40, 30);
			// Taken time grows by one ms per photo, so later photos are newer and listed first;
			// for colours RED, 0, BLUE the grid shows p2, p1, p0. The flag is 1 only for colour 0,
			// and the DCIM path is where the export test expects the file to end up.
			db.insertPhoto(file.getPath(), file("DCIM/p" + i + ".png").getPath(), album.getCreatetime(), i, "201506", 1433480400000L + i,
					i, 30, 40, file.length(), "2015-06-05", colors[i] == 0 ? 1 : 0, file("none").getPath(), i + 1);
		}
		((GridView) main.findViewById(R.id.fragment_main_gridview)).performItemClick(null, 0, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	static File file(String name) {
		// Resolved against the external storage root.
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	static File image(String name, int color, int width, int height) throws Exception {
		File file = file(name);
		// Parent folders are created so nested names can be written.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills every pixel, so any pixel read later shows which photo it came from.
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Asserts the started activity's class, then builds it through setup and gives its window
	 * focus.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	static void await(Callable<Boolean> done) throws Exception {
		// At most 400 checks, 10 ms apart (about 4 s), idling the main looper between them; the
		// condition is checked once more for the assertion.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	/** 按下最上面那个对话框的按钮 */
	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idles the main looper so work posted by the click runs before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 弹出菜单（PopupWindow）里的控件 */
	static View popup(int id) {
		// Searches every root view registered with WindowManagerGlobal, so views inside popup
		// windows are found too; the first match is returned.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null)
				return view;
		}
		throw new AssertionError("no popup view " + id);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// File names in the order the database returns the album's rows, which the tests treat as
		// display order.
		for (Photo photo : db.findAllByAlbum(album.getCreatetime()))
			names.add(new File(photo.getPath()).getName());
		return names;
	}

	private static void touch(View grid, int action, View cell) {
		// Down and event times are the same; the point is the centre of the cell in grid
		// coordinates.
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2f,
				cell.getTop() + cell.getHeight() / 2f, 0));
	}

	private static void drag(GridView grid, int from, int to) {
		// A press on one cell, a move to another and a release there form one drag gesture.
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(from));
		touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(to));
		touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(to));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PhotoManagerActivity manager(int... colors) throws Exception {
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album(colors)).setup().get();
		// The more button opens the manager with nothing selected.
		albumScreen.findViewById(R.id.button_more).performClick();
		return next(albumScreen, PhotoManagerActivity.class);
	}

	// 长按相册里的一张照片进入管理，它已选中：分享它，移到另一个相册；网格重新载入后视频还在
	@Test
	public void managerSharesAndMovesThePressedPhotoAndKeepsTheVideos() throws Exception {
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album(Color.RED, 0, Color.BLUE)).setup().get();
		GridView photos = (GridView) albumScreen.findViewById(R.id.album_gridview);
		// Long-pressing cell 0 selects p2, the newest photo.
		photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(0), 0, 0);
		PhotoManagerActivity manager = next(albumScreen, PhotoManagerActivity.class);

		manager.findViewById(R.id.button_share).performClick();
		press(AlertDialog.BUTTON_NEUTRAL);// 只出现一次的云备份提示
		Intent share = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// Only the pressed photo, p2, is shared.
		assertEquals("[" + Uri.fromFile(file(".bridera/album/p2.png")) + "]",
				share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());

		manager.findViewById(R.id.button_move).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(manager.getString(R.string.complete_moving), toast());
		// p1, the video, is still there after the grid reloads.
		assertEquals("[p1.png, p0.png]", names().toString());
		assertEquals(2, ((GridView) manager.findViewById(R.id.photo_manage_gridview)).getCount());
		// Points the field at the second album so names() reads it.
		album = new AlbumDatabase(manager).findAllAlbum().get(1);
		assertEquals("[p2.png]", names().toString());
	}

	// 没选照片时分享、移动、删除都不做；移到它所在的相册不做；全选和全不选
	@Test
	public void managerRefusesNoSelectionAndTheSameAlbum() throws Exception {
		PhotoManagerActivity manager = manager(Color.RED, Color.BLUE);
		manager.findViewById(R.id.button_share).performClick();
		press(AlertDialog.BUTTON_NEUTRAL);
		// Sharing with nothing selected reports that no photos are selected.
		assertEquals(manager.getString(R.string.select_no_photos), toast());
		for (int button : new int[] { R.id.button_move, R.id.button_delete }) {
			// Reset so that the previous button's toast is not read again.
			ShadowToast.reset();
			manager.findViewById(button).performClick();
			assertEquals(manager.getString(R.string.select_no_photos), toast());
		}
		Button select = (Button) manager.findViewById(R.id.button_select);
		select.performClick();
		PhotoAdapter adapter = (PhotoAdapter) ((GridView) manager.findViewById(R.id.photo_manage_gridview)).getAdapter();
		assertEquals("[true, true]", Arrays.toString(adapter.getSelected()));
		assertEquals(manager.getString(R.string.deselect_all), select.getText().toString());
		manager.findViewById(R.id.button_move).performClick();
		press(AlertDialog.BUTTON_POSITIVE);// 选项停在照片所在的相册
		// Moving into the album the photos are already in is refused and the names stay the same.
		assertEquals(manager.getString(R.string.same_file), toast());
		assertEquals("[p1.png, p0.png]", names().toString());
		select.performClick();
		assertEquals("[false, false]", Arrays.toString(adapter.getSelected()));
	}

	// 拖动排序，离开排序时存下顺序；之后选中、删除、再排序、导出都按显示的顺序
	@Test
	public void managerSavesTheDraggedOrderAndActsOnThePhotosAsShown() throws Exception {
		PhotoManagerActivity manager = manager(Color.RED, Color.GREEN, Color.BLUE);
		GridView grid = (GridView) manager.findViewById(R.id.photo_manage_gridview);
		manager.findViewById(R.id.button_drag).performClick();
		// Shown order p2, p1, p0; dragging cell 0 to cell 2 moves p2 to the end, giving p1, p0,
		// p2.
		drag(grid, 0, 2);
		manager.findViewById(R.id.button_back).performClick();
		assertEquals("[p1.png, p0.png, p2.png]", names().toString());

		// Cell 0 is now p1, so the delete removes p1's file and row.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		manager.findViewById(R.id.button_delete).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> toast() != null);
		assertFalse(file(".bridera/album/p1.png").exists());
		assertEquals("[p0.png, p2.png]", names().toString());

		manager.findViewById(R.id.button_drag).performClick();
		// From p0, p2, dragging 0 to 1 gives p2, p0, saved when drag mode is turned off.
		drag(grid, 0, 1);
		manager.findViewById(R.id.button_drag).performClick();
		assertEquals("[p2.png, p0.png]", names().toString());

		// Cell 1 is p0; the last list entry of the move dialog is the export.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		manager.findViewById(R.id.button_move).performClick();
		AlertDialog move = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		move.getListView().performItemClick(null, move.getListView().getCount() - 1, 0);// 导出到图库
		press(AlertDialog.BUTTON_POSITIVE);
		// Export counts as done only once the file exists in DCIM and is gone from the album
		// folder.
		await(() -> file("DCIM/p0.png").exists() && !file(".bridera/album/p0.png").exists());
		assertEquals("[p2.png]", names().toString());
	}

	// 删除一张文件已不在的照片：行去掉，移动完成
	@Test
	public void managerDeletesAPhotoWhoseFileIsGone() throws Exception {
		PhotoManagerActivity manager = manager(Color.RED, Color.BLUE);
		// p1 is the newest, so it is cell 0 below.
		assertTrue(file(".bridera/album/p1.png").delete());
		GridView grid = (GridView) manager.findViewById(R.id.photo_manage_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		manager.findViewById(R.id.button_delete).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> toast() != null);
		// The delete reports the same completion message that moves use.
		assertEquals(manager.getString(R.string.complete_moving), toast());
		assertEquals("[p0.png]", names().toString());
	}

	/** 从相册网格点开第 index 张照片的浏览界面 */
	private PhotoBrowseActivity browse(int index, int... colors) throws Exception {
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album(colors)).setup().get();
		GridView photos = (GridView) albumScreen.findViewById(R.id.album_gridview);
		// Clicks the cell at index, which opens the browser on that photo.
		photos.performItemClick(photos.getChildAt(index), index, index);
		return next(albumScreen, PhotoBrowseActivity.class);
	}

	// 浏览：收藏、分享，编辑、详情、播放打开各自的界面；翻页，确认后删除
	@Test
	public void browserFavouritesSharesOpensPagesAndDeletes() throws Exception {
		// Index 1 of three shows p1, the middle photo.
		PhotoBrowseActivity browse = browse(1, Color.RED, Color.GREEN, Color.BLUE);
		TextView progress = (TextView) popup(R.id.popup_progress);
		View delete = popup(R.id.popup_button_delete);// 翻页时菜单收起
		assertEquals("2/3", progress.getText().toString());
		popup(R.id.popup_button_favorite).performClick();
		assertEquals(1, db.findPhotoByPath(file(".bridera/album/p1.png").getPath()).getFavorite());
		assertEquals(browse.getString(R.string.photo_browse_favorite_cancel), ((Button) popup(R.id.popup_button_favorite)).getText());
		popup(R.id.popup_button_share).performClick();
		Intent share = shadowOf(browse).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(file(".bridera/album/p1.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		int[] buttons = { R.id.popup_button_edit, R.id.popup_button_info, R.id.popup_button_play };
		Class<?>[] screens = { PhotoEditActivity.class, PhotoInfoActivity.class, PhotoPlayActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			popup(buttons[i]).performClick();
			Intent intent = shadowOf(browse).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The edit intent carries no index; info and play get 1, the page being shown.
			assertEquals(i == 0 ? -1 : 1, intent.getIntExtra("index", -1));
		}
		((ViewPager) browse.findViewById(R.id.photo_browse_viewpager)).setCurrentItem(2);
		assertEquals("3/3", progress.getText().toString());
		delete.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file(".bridera/album/p0.png").exists());
		assertEquals("[p2.png, p1.png]", names().toString());
		assertEquals("2/2", progress.getText().toString());
	}

	private static Bitmap shown(Activity activity) {
		// Reads the bitmap behind the R.id.image ImageView of the given screen.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	// 编辑：向右旋转后保存，成了同一相册里最前面的一张新照片，浏览界面翻到它
	@Test
	public void editorRotatesAndSavesANewPhotoInTheSameAlbum() throws Exception {
		// Index 0 is p1, the blue photo, which is newer than the red p0.
		PhotoBrowseActivity browse = browse(0, Color.RED, Color.BLUE);
		TextView progress = (TextView) popup(R.id.popup_progress);
		popup(R.id.popup_button_edit).performClick();
		Intent edit = shadowOf(browse).getNextStartedActivity();
		ActivityController<PhotoEditActivity> editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup();
		editor.get().findViewById(R.id.rotate).performClick();
		PhotoRotateActivity rotate = next(editor.get(), PhotoRotateActivity.class);
		rotate.findViewById(R.id.rotate_right).performClick();
		rotate.findViewById(R.id.save).performClick();
		// The editor is paused and resumed, as on return from the rotate screen, before its image
		// is checked.
		editor.pause().resume();
		// A 40x30 photo turned a quarter turn becomes 30 wide.
		assertEquals(30, shown(editor.get()).getWidth());

		editor.get().findViewById(R.id.save).performClick();
		await(() -> editor.get().isFinishing());
		assertEquals(browse.getString(R.string.save_success), toast());
		Intent result = shadowOf(editor.get()).getResultIntent();
		String path = result.getStringExtra("path");
		assertEquals(file(".bridera/album").getPath(), new File(path).getParent());
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
		assertEquals(30, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// The centre pixel (15, 20) is almost pure blue, so the saved file is the blue photo.
		assertTrue(Color.blue(saved.getPixel(15, 20)) > 240 && Color.red(saved.getPixel(15, 20)) < 15);
		// The new photo is first in the album.
		assertEquals(path, db.findAllByAlbum(album.getCreatetime()).get(0).getPath());
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(PhotoEditActivity.class.getName() + "$")));// 保存的线程已结束
		shadowOf(browse).receiveResult(edit, shadowOf(editor.get()).getResultCode(), result);
		// Three photos now, with the new one in front, so the browser shows 1/3.
		assertEquals("1/3", progress.getText().toString());
	}

	/** 在编辑界面打开一个工具，点它的这些按钮后保存，回到编辑界面 */
	private static Activity tool(ActivityController<PhotoEditActivity> editor, int button, Class<? extends Activity> type,
			int... clicks) throws Exception {
		editor.get().findViewById(button).performClick();
		// next() asserts that the tool screen was started.
		Activity tool = next(editor.get(), type);
		for (int id : clicks)
			tool.findViewById(id).performClick();
		return tool;
	}

	private static void save(ActivityController<PhotoEditActivity> editor, Activity tool) throws Exception {
		tool.findViewById(R.id.save).performClick();
		// The tool finishes when its save is done.
		await(() -> tool.isFinishing());
		editor.pause().resume();
		List<Bitmap> cache = PhotoEditActivity.BITMAP_CACHE;
		// The editor must show the very bitmap at the end of the cache, not an equal copy.
		assertSame(cache.get(cache.size() - 1), shown(editor.get()));
	}

	// 相框、滤镜、贴图、气泡文字、裁剪各加一步；上一步、下一步、对比；在上一步用工具会丢掉后面的步骤
	@Test
	public void editorToolsEachAddAStepThatUndoRedoAndCompareWalk() throws Exception {
		// A single red 40x30 photo; cache entry 0 is the original.
		PhotoBrowseActivity browse = browse(0, Color.RED);
		popup(R.id.popup_button_edit).performClick();
		ActivityController<PhotoEditActivity> editor = Robolectric.buildActivity(PhotoEditActivity.class,
				shadowOf(browse).getNextStartedActivity()).setup();
		List<Bitmap> cache = PhotoEditActivity.BITMAP_CACHE;
		// Entry 1: the film frame makes the corner black while the centre stays red.
		save(editor, tool(editor, R.id.frame, PhotoFrameActivity.class, R.id.frame_film));
		assertEquals(Color.BLACK, shown(editor.get()).getPixel(0, 0));
		assertEquals(Color.RED, shown(editor.get()).getPixel(20, 15));
		save(editor, tool(editor, R.id.color, PhotoColorActivity.class, R.id.color_blackwhite));
		// Entry 2: the centre becomes grey, with red, green and blue all 76.
		assertEquals(Color.rgb(76, 76, 76), shown(editor.get()).getPixel(20, 15));
		save(editor, tool(editor, R.id.tool, PhotoToolActivity.class, R.id.tool_haidaomao));
		// Entry 3 must differ from entry 2.
		assertFalse(shown(editor.get()).sameAs(cache.get(2)));

		Activity bubble = tool(editor, R.id.dialog, PhotoDialogActivity.class, R.id.dialog_0);
		bubble.findViewById(R.id.hsiv).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		assertTrue(input.isShowing());
		((EditText) input.findViewById(R.id.et_message)).setText("你好");
		input.findViewById(R.id.imgbtn_submit).performClick();
		save(editor, bubble);
		// The bubble adds entry 4.
		assertEquals(5, cache.size());
		assertFalse(cache.get(4).sameAs(cache.get(3)));

		editor.get().findViewById(R.id.crop).performClick();
		Intent crop = shadowOf(editor.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		image("tempPhoto.jpg", Color.GREEN, 20, 10);// 裁剪程序把结果写进临时文件
		shadowOf(editor.get()).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		editor.pause().resume();
		// The crop result, 20 wide, becomes entry 5.
		assertEquals(20, shown(editor.get()).getWidth());

		// Previous and next move between entries 4 and 5.
		editor.get().findViewById(R.id.previous).performClick();
		assertSame(cache.get(4), shown(editor.get()));
		editor.get().findViewById(R.id.next).performClick();
		assertSame(cache.get(5), shown(editor.get()));
		View compare = editor.get().findViewById(R.id.compare);
		// Holding compare shows the original, entry 0; releasing goes back to the current entry.
		compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertSame(cache.get(0), shown(editor.get()));
		compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertSame(cache.get(5), shown(editor.get()));

		editor.get().findViewById(R.id.previous).performClick();
		editor.get().findViewById(R.id.previous).performClick();
		// Two steps back leave entry 3 current; the flip drops entries 4 and 5 and adds one, so
		// there are five again (0 to 4).
		save(editor, tool(editor, R.id.rotate, PhotoRotateActivity.class, R.id.flip_horizontal));
		assertEquals(5, cache.size());
	}

	// 详情：相册、时间、分辨率、大小、地点；备注保存后浏览界面换上新的
	@Test
	public void infoShowsThePhotoAndSavesItsRemarks() throws Exception {
		PhotoBrowseActivity browse = browse(0, Color.RED);
		Photo photo = db.findAllByAlbum(album.getCreatetime()).get(0);
		// Gives the photo a full address, which the info screen shows.
		db.updatePhotoCity(photo.getId(), "广东省", "深圳市", "南山区", "深圳市南山区科技园");
		// The extra_remarks setting is turned on before the info screen opens.
		browse.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("extra_remarks", true).commit();
		popup(R.id.popup_button_info).performClick();
		Intent intent = shadowOf(browse).getNextStartedActivity();
		PhotoInfoActivity info = Robolectric.buildActivity(PhotoInfoActivity.class, intent).setup().get();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(1433480400000L);
		// Expected texts: album name, taken time 1433480400000 formatted, 40x30, size in whole KB
		// by integer division, and the address.
		String[] shown = { album.getName(), Utils.yMdHms.format(time.getTime()), "40x30", photo.getSize() / 1024 + "Kb", "深圳市南山区科技园" };
		int[] ids = { R.id.photo_info_album, R.id.photo_info_createtime, R.id.photo_info_resolution, R.id.photo_info_size, R.id.photo_info_adress };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], ((TextView) info.findViewById(ids[i])).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.photo_info_adress_lin).getVisibility());

		((EditText) info.findViewById(R.id.photo_info_remarks_edittext)).setText("海边");
		info.findViewById(R.id.button_complete).performClick();
		// Tapping complete writes the remarks to the database.
		assertEquals("海边", db.findPhotoById(photo.getId()).getRemarks());
		assertTrue(info.isFinishing());
		shadowOf(browse).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// After the result arrives, the browser's popup shows the new remarks.
		assertEquals("海边", ((TextView) popup(R.id.popup_remarks)).getText().toString());
	}

	/**
	 * One shadow for each MediaPlayer created, in creation order.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** 相册界面的“播放”：幻灯片界面和它的播放器 */
	private PhotoPlayActivity play(AlbumActivity albumScreen, String music) {
		// The album's music can be a name from the built-in list or a file path.
		new AlbumDatabase(main).updateAlbumMusic(album.getCreatetime(), music);
		// The listener is replaced on each call; players keeps growing across calls in one test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);// 和真的播放器一样：没有音乐时出错，不播放
			players.add(shadow);
		});
		albumScreen.findViewById(R.id.button_play).performClick();
		return next(albumScreen, PhotoPlayActivity.class);
	}

	private static DataSource raw(int id) {
		// Same android.resource form as the URI the player is given for a raw resource.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://cn.bridera.album/" + id));
	}

	// 幻灯片：相册的动画、内置音乐（按名字）、不循环时放完最后一张结束，回到最后一张
	@Test
	public void slideshowUsesTheAlbumsAnimationMusicAndLoopSetting() throws Exception {
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album(Color.RED, Color.GREEN, Color.BLUE)).setup().get();
		// 60 s of media info so the built-in track can prepare and start.
		ShadowMediaPlayer.addMediaInfo(raw(R.raw.qingguniaoming), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Animation 2 is expected to slide the images in.
		new AlbumDatabase(main).updateAlbumAnimation(album.getCreatetime(), 2, album.getId());
		// 0 turns looping off, so the show ends after the last photo.
		new AlbumDatabase(main).updateIsloop(0, album.getCreatetime(), album.getId());
		// The music is chosen by its built-in name; the player is expected to get the matching raw
		// resource.
		PhotoPlayActivity play = play(albumScreen, main.getString(R.string.music_bird));
		assertTrue(((ImageSwitcher) play.findViewById(R.id.photo_play_imageswitcher)).getInAnimation() instanceof TranslateAnimation);
		assertEquals(raw(R.raw.qingguniaoming), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Three photos: still running at 12 s, finished by 18 s, reporting index 2.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertFalse(play.isFinishing());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(play.isFinishing());
		assertEquals(2, shadowOf(play).getResultIntent().getIntExtra("index", -1));
	}

	// 音乐选“无音乐”时不放，选文件时放那个文件；循环播放不会自己结束，点一下结束
	@Test
	public void slideshowMusicNoneOrAFileAndATapEndsIt() throws Exception {
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album(Color.RED, Color.GREEN)).setup().get();
		PhotoPlayActivity play = play(albumScreen, main.getString(R.string.music_none));
		// With no music the player is never started.
		assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// A 1x1 PNG named song.mp3 serves as the file; the media info below is what lets the
		// player play it.
		String song = image("Music/song.mp3", 0, 1, 1).getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		play = play(albumScreen, song);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		// This show is expected to loop, so 18 s later it is still running.
		ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
		assertFalse(play.isFinishing());
		play.findViewById(R.id.photo_play_imageswitcher).performClick();
		assertTrue(play.isFinishing());
		assertEquals(1, shadowOf(play).getResultIntent().getIntExtra("index", -1));
	}
}
