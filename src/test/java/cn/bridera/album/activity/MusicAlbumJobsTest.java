/*
 * Exercises album background music and the music album features against stub HTTP servers and an
 * object store kept as local files. Each test builds activities from the intents the previous ones
 * started (next), and waits for background work by polling with until while idling the main
 * looper. Checks cover the local databases, the server's copy fetched back with post, and the
 * stored image files. MediaPlayer shadows created during a test are collected in players by the
 * listener that playable installs, so the newest player is the last element. The device id set by
 * phone keys what each test puts on the server.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import cn.bridera.album.R;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.MusicalbumPicture;
import cn.bridera.album.domian.MusicalbumSong;
import cn.bridera.album.domian.Photo;

/** Album background music, and music albums (grid, make, edit). */
@RunWith(RobolectricTestRunner.class)
public class MusicAlbumJobsTest {

	/**
	 * Base URL of the object store; ossFile turns any URL under it into a local file path.
	 */
	private static final String OSS = "http://album-bucket.oss.example/";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Every player created after playable installs its listener is added here, in creation order.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/**
	 * Runs once before all tests, so the endpoints that post, get and the screens call are up.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	@Test
	public void backgroundMusicIsChosenSavedPreselectedAndPlayedByTheSlideshow() throws Exception {
		File song = image("Music/sea.mp3");
		// 第二首没有扩展名，点只在文件夹名里
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new AudioProvider(song.getPath(), song.getParent() + ".d/tide"));
		String bird = "android.resource://cn.bridera.album/" + R.raw.qingguniaoming;
		playable(song.getPath(), bird);
		photos(0, 1);
		Album album = new AlbumDatabase(ctx).findAllAlbum().get(0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView albums = (GridView) main.findViewById(R.id.fragment_main_gridview);
		// Long-pressing the first album in the grid opens the album editor.
		albums.getOnItemLongClickListener().onItemLongClick(albums, null, 0, 0);
		AlbumEditActivity edit = next(AlbumEditActivity.class).get();
		edit.findViewById(R.id.album_edit_play_setting).performClick();
		ActivityController<PlaySettingActivity> setting = next(PlaySettingActivity.class);

		// 本地音乐：第一首设备歌曲按路径保存，下次打开时仍选中
		MusicActivity music = openMusic(setting);
		music.findViewById(R.id.button_source).performClick();
		ListView list = (ListView) music.findViewById(R.id.music_listview);
		assertEquals("tide", ((CheckedTextView) list.getAdapter().getView(5, null, list)).getText().toString());
		// Tapping a device song starts a preview at once, because playable gave it no preparation
		// delay.
		tap(list, 4);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		music.findViewById(R.id.button_complete).performClick();
		// A device song is saved as its full path; a built-in song is saved as its display name.
		assertEquals(song.getPath(), new AlbumDatabase(ctx).findAlbumById(album.getCreatetime()).getMusic());
		music = openMusic(setting);
		list = (ListView) music.findViewById(R.id.music_listview);
		// On reopening, the source button shows the external label, the saved row is checked, and
		// the slideshow plays that path.
		assertEquals(music.getString(R.string.music_external), ((Button) music.findViewById(R.id.button_source)).getText().toString());
		assertTrue(((CheckedTextView) list.getAdapter().getView(4, null, list)).isChecked());
		assertEquals(DataSource.toDataSource(song.getPath()), slideshow(main, 0).getDataSource());
		// 换到内置列表（没有选中的一行）再完成：不改
		music.findViewById(R.id.button_source).performClick();
		music.findViewById(R.id.button_complete).performClick();
		assertTrue(music.isFinishing());
		assertEquals(song.getPath(), new AlbumDatabase(ctx).findAlbumById(album.getCreatetime()).getMusic());

		// 内置歌曲按名字保存，幻灯片播放对应的资源
		music = openMusic(setting);
		// Tapping built-in row 2 is expected to save the music_bird string, and the slideshow to
		// play the raw resource URI built above.
		tap((ListView) music.findViewById(R.id.music_listview), 2);
		music.findViewById(R.id.button_complete).performClick();
		assertEquals(music.getString(R.string.music_bird), new AlbumDatabase(ctx).findAlbumById(album.getCreatetime()).getMusic());
		ShadowMediaPlayer played = slideshow(main, 0);
		assertEquals(DataSource.toDataSource(bird), played.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
	}

	@Test
	public void theMusicAlbumsTabShowsThePhonesAlbumsFetchedOnceAndOpensTheirPages() throws Exception {
		phone("phone-grid");
		String url = new JSONObject(makeOnServer("phone-grid", "1001", "海边", 1, oss("phone-grid/1001/g1.jpg"))).getString("url");
		GridView grid = (GridView) openTab().findViewById(R.id.music_album_gridview);
		// One server album plus the grid's trailing add entry give a count of 2; in refusedInputs,
		// 20 albums give 21.
		until(() -> grid.getAdapter().getCount() == 2);
		// 封面存进本地缓存
		until(() -> new File(Environment.getExternalStorageDirectory(), ".bridera/album/g1.jpg").isFile());
		// The cover file must be cached before the tap, so the grid has finished loading.
		tap(grid, 0);
		MusicAlbumShowWebActivity page = next(MusicAlbumShowWebActivity.class).get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.music_album_web_layout)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(get(url).contains("海边"));

		// 只取一次：之后服务器上的新影集不再下载
		makeOnServer("phone-grid", "1002", "山顶", 1, oss("phone-grid/1002/g2.jpg"));
		GridView again = (GridView) openTab().findViewById(R.id.music_album_gridview);
		// Waiting with until for something that must not happen would only time out. A fixed sleep
		// and one idle give any refetch its chance, and the count must still be 2.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(2, again.getAdapter().getCount());
	}

	@Test
	public void makingAMusicAlbumUploadsThePickedPhotosAndOpensTheNewAlbum() throws Exception {
		phone("phone-make");
		File[] photos = photos(0, 2);
		GridView grid = (GridView) openTab().findViewById(R.id.music_album_gridview);
		// The tab is expected to set this cloud flag when its fetch has finished, so the grid has
		// settled before it is tapped.
		until(() -> CloudUtils.getCloudSetting(ctx).getInt("ISgetMusicAlbun", 0) == 1);
		tap(grid, 0);
		MusicAlbumAddActivity add = next(MusicAlbumAddActivity.class).get();
		tap((ListView) add.findViewById(R.id.choose_musicalbum_photo_listview), 0);
		MusicAlbumChosePhotoActivity chose = next(MusicAlbumChosePhotoActivity.class).get();
		GridView photoGrid = (GridView) chose.findViewById(R.id.photo_manage_gridview);
		// Waits for the screen's background compression, which keeps isundo nonzero while it runs.
		compressed(() -> MusicAlbumChosePhotoActivity.isundo);
		// 选的照片文件不在了：一张也没传上去，告诉失败，留在这里再选
		File gone = new File(((Photo) photoGrid.getAdapter().getItem(1)).getPath());
		assertTrue(gone.delete());
		tap(photoGrid, 1);
		chose.findViewById(R.id.button_complete).performClick();
		until(() -> "操作失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(chose.isFinishing());
		// Recreating the deleted file at its old path under .bridera/album makes that photo usable
		// again; it is still selected, so tapping 0 gives two photos.
		image(".bridera/album/" + gone.getName());
		tap(photoGrid, 0);
		chose.findViewById(R.id.button_complete).performClick();

		MusicAlbumShowWebActivity page = next(MusicAlbumShowWebActivity.class).get();
		// Success finishes both the photo picker and the album list, then opens the new album's
		// page.
		assertTrue(chose.isFinishing() && add.isFinishing());
		Musicalbum made = new MusicAlbumDatabase(ctx).findAllMuiscAlbum().get(0);
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.music_album_web_layout)).getChildAt(0);
		assertEquals(made.getUrl(), shadowOf(web).getLastLoadedUrl());
		JSONArray images = new JSONArray(made.getImagestring());
		assertEquals(2, images.length());
		for (int i = 0; i < 2; i++) {
			String image = images.getJSONObject(i).getString("images_url");
			// Uploaded keys sit under phone/createtime/ and keep the local file name. The first
			// image becomes the cover, and the page's HTML lists the second.
			assertTrue(image.startsWith(OSS + "phone-make/" + made.getCreatetime() + "/"));
			assertTrue(image.endsWith(photos[0].getName()) || image.endsWith(photos[1].getName()));
			assertTrue(ossFile(image).isFile());
		}
		assertEquals(images.getJSONObject(0).getString("images_url"), made.getCover());
		assertTrue(get(made.getUrl()).contains(images.getJSONObject(1).getString("images_url")));
	}

	@Test
	public void aMusicAlbumIsEditedSongPicturesTitleStyleCoverAndDeleted() throws Exception {
		phone("phone-edit");
		File local = photos(0, 1)[0];
		String e1 = oss("phone-edit/2001/e1.jpg"), e2 = oss("phone-edit/2001/e2.jpg"), e3 = oss("phone-edit/2001/e3.jpg");
		makeOnServer("phone-edit", "2001", "旅行", 0, e1, e2, e3);
		playable("http://www.media-host.example/AlbumMovie/musics/3.wav");
		// 这首歌要缓冲3秒
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.media-host.example/AlbumMovie/musics/3.wav"),
				new ShadowMediaPlayer.MediaInfo(1000, 3000));
		ActivityController<MusicAlbumUpdateActivity> update = openUpdate();
		MusicAlbumUpdateActivity edit = update.get();

		// 歌曲：媒体主机的歌单按类别显示，点一首试听，换了就告诉服务器
		edit.findViewById(R.id.musicalbum_music).performClick();
		MusicAlbumMusicActivity songs = next(MusicAlbumMusicActivity.class).get();
		ListView list = (ListView) songs.findViewById(R.id.musicalbum_music_listview);
		until(() -> list.getAdapter().getCount() == 1);
		songs.findViewById(R.id.radiobutton_english_song).performClick();
		assertEquals("Silence", ((MusicalbumSong) list.getAdapter().getItem(0)).getName());
		long tapped = SystemClock.uptimeMillis();
		tap(list, 0);
		// An unchanged uptime means the tap did not wait out the 3 s preparation on the main
		// thread; idling the looper by 3 s is what lets the player start.
		assertEquals(tapped, SystemClock.uptimeMillis()); // 缓冲在后台，界面不等
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		songs.findViewById(R.id.button_back).performClick();
		// Back shows a progress dialog while the change is sent, and the dialog is gone once the
		// screen has finished.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		until(songs::isFinishing);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("3.wav", album("2001").getMusic());
		assertEquals("3.wav", server("phone-edit", "2001").getString("music"));
		update.pause().resume();

		// 图片：删掉 e2，把 e3 拖到最前，再从相册加一张，返回时上传并告诉服务器
		edit.findViewById(R.id.musicalbum_picture).performClick();
		ActivityController<MusicAlbumPictureActivity> pictures = next(MusicAlbumPictureActivity.class);
		GridView pictureGrid = (GridView) pictures.get().findViewById(R.id.photo_manage_gridview);
		// Deleting e2 from the grid also removes its object from the store.
		pictureGrid.getChildAt(1).findViewById(R.id.image_list_delete).performClick();
		until(() -> !ossFile(e2).exists());
		ShadowLooper.idleMainLooper();
		// After the deletion, e3 sits at index 1; the long press starts drag mode and drag drops
		// it on index 0.
		pictureGrid.getOnItemLongClickListener().onItemLongClick(pictureGrid, pictureGrid.getChildAt(1), 1, 1);
		drag(pictureGrid, pictureGrid.getChildAt(1), pictureGrid.getChildAt(0));
		pictures.get().findViewById(R.id.add_picture).performClick(); // 结束拖动（保存顺序）
		pictures.get().findViewById(R.id.add_picture).performClick(); // 打开相册列表
		MusicAlbumAddActivity add = next(MusicAlbumAddActivity.class).get();
		tap((ListView) add.findViewById(R.id.choose_musicalbum_photo_listview), 0);
		MusicAlbumPicChosePhotoActivity pick = next(MusicAlbumPicChosePhotoActivity.class).get();
		tap((GridView) pick.findViewById(R.id.photo_manage_gridview), 0);
		pick.findViewById(R.id.button_complete).performClick();
		assertTrue(pick.isFinishing() && add.isFinishing());
		pictures.pause().resume();
		compressed(() -> MusicAlbumPictureActivity.isundo);
		pictures.get().findViewById(R.id.button_back).performClick();
		until(pictures.get()::isFinishing);
		String n1 = oss("phone-edit/2001/" + local.getName());
		// Expected order is e3, e1, then the newly added local photo uploaded under the album's
		// key; the local database and the server must both agree.
		String expected = new JSONArray().put(new JSONObject().put("images_url", e3))
				.put(new JSONObject().put("images_url", e1)).put(new JSONObject().put("images_url", n1)).toString();
		assertEquals(new JSONArray(expected).toString(), new JSONArray(album("2001").getImagestring()).toString());
		assertEquals(expected, new JSONArray(server("phone-edit", "2001").getString("imagestring")).toString());
		assertTrue(ossFile(n1).isFile());
		update.pause().resume();

		// 标题、封面、风格
		((EditText) edit.findViewById(R.id.musicalbum_title)).setText("海边");
		// Style item 3 is expected to save style 3. The cover dialog's first picture, which is e3
		// after the reorder, becomes the cover.
		tap((GridView) edit.findViewById(R.id.musicalbum_style_gridview), 3);
		edit.findViewById(R.id.musicalbum_cover).performClick();
		tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class), 0);
		edit.findViewById(R.id.button_complete).performClick();
		until(edit::isFinishing);
		Musicalbum saved = album("2001");
		assertEquals("海边", saved.getTitle());
		assertEquals(3, saved.getStyle());
		assertEquals(e3, saved.getCover());
		assertEquals("海边", server("phone-edit", "2001").getString("title"));

		// 删除：服务器和本机都没有了
		MusicAlbumUpdateActivity again = openUpdate().get();
		again.findViewById(R.id.musicalbum_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(again::isFinishing);
		assertTrue(new MusicAlbumDatabase(ctx).findAllMuiscAlbum().isEmpty());
		assertNull(server("phone-edit", "2001"));
	}

	@Test
	public void refusedInputs() throws Exception {
		// 已有 20 个影集：“添加影集”拒绝
		phone("phone-full");
		// Album 3000 gets 19 pictures and 19 more albums get one each, 20 in all. The grid adds
		// one trailing entry, so position 20 is the add entry, which is refused.
		String[] pictures = new String[19];
		for (int i = 0; i < pictures.length; i++) {
			pictures[i] = OSS + "phone-full/3000/f" + i + ".jpg";
		}
		makeOnServer("phone-full", "3000", "十九张", 0, pictures);
		for (int i = 1; i < 20; i++) {
			makeOnServer("phone-full", "" + (3000 + i), "影集" + i, 0, pictures[0]);
		}
		GridView grid = (GridView) openTab().findViewById(R.id.music_album_gridview);
		until(() -> grid.getAdapter().getCount() == 21);
		tap(grid, 20);
		assertEquals("抱歉，影集不得超过20个！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// 往 19 张的影集加图片：加密的相册拒绝；只能再加一张，勾选和加入的一致
		photos(0, 2);
		List<Album> albums = new AlbumDatabase(ctx).findAllAlbum();
		// Album 5 is marked password-protected, with a password set and password_object 0. Picking
		// it in the source list is then expected to show the encrypted-photos refusal.
		new AlbumDatabase(ctx).updateAlbumPassword(albums.get(5).getId(), albums.get(5).getCreatetime(), 1);
		ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", "1234").putInt("password_object", 0).commit();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_list_update_layout).performClick();
		next(MusicAlbumUpdateActivity.class).get().findViewById(R.id.musicalbum_picture).performClick();
		ActivityController<MusicAlbumPictureActivity> added = next(MusicAlbumPictureActivity.class);
		added.get().findViewById(R.id.add_picture).performClick();
		ListView source = (ListView) next(MusicAlbumAddActivity.class).get().findViewById(R.id.choose_musicalbum_photo_listview);
		tap(source, 5);
		assertEquals("加密的图片不能制作音乐影集！", ShadowToast.getTextOfLatestToast());
		tap(source, 0);
		MusicAlbumPicChosePhotoActivity pick = next(MusicAlbumPicChosePhotoActivity.class).get();
		GridView pickGrid = (GridView) pick.findViewById(R.id.photo_manage_gridview);
		// Album 3000 holds 19 pictures and the limit is 20, so two taps hit the maximum toast and
		// the title reads 20/20. The assertions below fix which pick is kept: item 0 ends as the
		// twentieth picture and item 1's checkbox is clear.
		tap(pickGrid, 1);
		tap(pickGrid, 0);
		assertEquals(pick.getString(R.string.compound_max_selected), ShadowToast.getTextOfLatestToast());
		assertEquals("20/20", ((TextView) pick.findViewById(R.id.count_title)).getText().toString());
		pick.findViewById(R.id.button_complete).performClick();
		List<MusicalbumPicture> set = new MusicAlbumDatabase(ctx).findAllMusicAlbumDragPicture();
		assertEquals(20, set.size());
		assertEquals(((Photo) pickGrid.getAdapter().getItem(0)).getPath(), set.get(19).getPath());
		assertFalse(((CheckBox) pickGrid.getAdapter().getView(1, null, pickGrid).findViewById(R.id.image_list_checkbox)).isChecked());
		// 加入的图片文件在上传前不见了：跳过它，照常保存
		added.pause().resume();
		compressed(() -> MusicAlbumPictureActivity.isundo);
		assertTrue(new File(set.get(19).getPath()).delete());
		added.get().findViewById(R.id.button_back).performClick();
		until(added.get()::isFinishing);

		// 做影集：一张不选或选 20 张都拒绝
		photos(1, 20);
		// Album 1 gets 20 photos here; choosing none, and choosing all 20, are both refused with
		// their own toasts.
		MusicAlbumChosePhotoActivity chose = Robolectric.buildActivity(MusicAlbumChosePhotoActivity.class,
				new Intent().putExtra("album", albums.get(1))).setup().get();
		compressed(() -> MusicAlbumChosePhotoActivity.isundo);
		chose.findViewById(R.id.button_complete).performClick();
		assertEquals(chose.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());
		GridView choseGrid = (GridView) chose.findViewById(R.id.photo_manage_gridview);
		for (int i = 0; i < 20; i++) {
			tap(choseGrid, i);
		}
		chose.findViewById(R.id.button_complete).performClick();
		assertEquals(chose.getString(R.string.compound_max_selected), ShadowToast.getTextOfLatestToast());
		// 压缩还在跑时点完成：请稍后；之后一张不选再点，仍是“没选照片”
		tap(choseGrid, 19);
		// Setting isundo to 1 makes compression look unfinished to the complete button; it is
		// reset to 0 before the next clicks.
		MusicAlbumChosePhotoActivity.isundo = 1;
		chose.findViewById(R.id.button_complete).performClick();
		assertEquals("数据加载中，请稍后再试！", ShadowToast.getTextOfLatestToast());
		MusicAlbumChosePhotoActivity.isundo = 0;
		// Tap 19 earlier deselected one photo, so deselecting 0 to 18 leaves nothing chosen.
		for (int i = 0; i < 19; i++) {
			tap(choseGrid, i);
		}
		chose.findViewById(R.id.button_complete).performClick();
		assertEquals(chose.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private MusicActivity openMusic(ActivityController<PlaySettingActivity> setting) throws Exception {
		// Cycles the settings screen through pause and resume before tapping its first row, which
		// is expected to open the music screen.
		setting.pause().resume();
		tap((ListView) setting.get().findViewById(R.id.play_setting_listview), 0);
		return next(MusicActivity.class).get();
	}

	/** 打开相册并播放，回答最后一个播放器 */
	private ShadowMediaPlayer slideshow(MainActivity main, int album) throws Exception {
		// Opens the album at that grid position, presses play and builds the player screen; the
		// newest collected player is the slideshow's.
		tap((GridView) main.findViewById(R.id.fragment_main_gridview), album);
		next(AlbumActivity.class).get().findViewById(R.id.button_play).performClick();
		next(PhotoPlayActivity.class);
		return players.get(players.size() - 1);
	}

	private void playable(String... sources) {
		for (String source : sources) {
			// Each source gets a 1000 ms duration and no preparation delay, so players can prepare
			// and start it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	// ---- helpers ----

	/** 设备的手机码（IMEI） */
	private void phone(String imei) {
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** 主界面的影集标签 */
	private static MusicAlbumActivity openTab() throws Exception {
		// A new main screen each time; its tab button starts the music album screen.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_tab_menu_favorite).performClick();
		return next(MusicAlbumActivity.class).get();
	}

	/** 影集标签里第一个影集的“编辑” */
	private static ActivityController<MusicAlbumUpdateActivity> openUpdate() throws Exception {
		GridView grid = (GridView) openTab().findViewById(R.id.music_album_gridview);
		// More than one item means at least one album besides the add entry has loaded.
		until(() -> grid.getAdapter().getCount() > 1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_list_update_layout).performClick();
		return next(MusicAlbumUpdateActivity.class);
	}

	/** 别的设备（或以前装的本应用）在服务器上做好的影集 */
	private static String makeOnServer(String phone, String createtime, String title, int style, String... images)
			throws Exception {
		JSONArray array = new JSONArray();
		for (String image : images) {
			array.put(new JSONObject().put("images_url", image));
		}
		// The cover is the first image, or empty when none is given; music and operation are fixed
		// for every album made this way.
		JSONObject album = new JSONObject().put("phonema", phone).put("createtime", createtime).put("title", title)
				.put("style", style).put("music", "1.wav").put("cover", images.length > 0 ? images[0] : "")
				.put("operation", 1).put("imagejson", array);
		return post("www.album-service.example:8088/AlbumSystem/MakeMusicAlbumServlet", "albumjson=" + album);
	}

	/** 服务器上的影集，没有时为 null */
	private static JSONObject server(String phone, String createtime) throws Exception {
		// Asks the server for all of the phone's albums, and returns the one with this createtime,
		// or null.
		JSONArray albums = new JSONObject(post("album.example:8088/AlbumSystem/GetMusicAlbumByPhoneMaServlet",
				"MusicAlbumPhoneMa=" + new JSONObject().put("phonema", phone))).getJSONArray("MusicAlbumJson");
		for (int i = 0; i < albums.length(); i++) {
			if (albums.getJSONObject(i).getString("createtime").equals(createtime)) {
				return albums.getJSONObject(i);
			}
		}
		return null;
	}

	private static String post(String address, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address).openConnection();
		c.setDoOutput(true);
		// Only the value after the first '=' is URL-encoded, so the JSON reaches the server intact
		// while the key stays as written. For example, "albumjson={...}" keeps albumjson= and
		// encodes the object.
		int eq = form.indexOf('=');
		c.getOutputStream().write((form.substring(0, eq + 1) + URLEncoder.encode(form.substring(eq + 1), "UTF-8"))
				.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String get(String url) throws IOException {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private Musicalbum album(String createtime) {
		return new MusicAlbumDatabase(ctx).findMuiscAlbumByCreatetime(createtime).get(0);
	}

	/** 存储桶里的一个对象（图片），回答它的地址 */
	private static String oss(String key) throws IOException {
		// Writes an 8 by 8 JPEG at the file that ossFile maps the key to, so the store can serve
		// it.
		File file = ossFile(OSS + key);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return OSS + key;
	}

	private static File ossFile(String url) {
		// The root is the oss.root system property, or else tmpdir/oss. A URL of OSS + "a/b.jpg"
		// maps to <root>/album-bucket/a/b.jpg.
		return new File(System.getProperty("oss.root", System.getProperty("java.io.tmpdir") + "/oss"),
				"album-bucket/" + url.substring(OSS.length()));
	}

	/** 相册（按位置）里的 n 张照片 */
	private File[] photos(int albumIndex, int n) throws IOException {
		Album album = new AlbumDatabase(ctx).findAllAlbum().get(albumIndex);
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			// Files are named <createtime>_<i>.jpg under .bridera/album and inserted with
			// index-based fields; for example, photos(0, 2) adds two photos to the first album.
			files[i] = image(".bridera/album/" + album.getCreatetime() + "_" + i + ".jpg");
			new PhotoDatabase(ctx).insertPhoto(files[i].getPath(), files[i].getPath(), album.getCreatetime(), i, "201506", i, i,
					8, 8, files[i].length(), "2015-06-05", 0, "", i);
		}
		return files;
	}

	/** 后台压缩结束 */
	private static void compressed(IntSupplier isundo) throws Exception {
		// The short sleep lets compression begin before polling, so a flag that is still zero is
		// not mistaken for finished.
		Thread.sleep(200);
		until(() -> isundo.getAsInt() == 0);
	}

	/** 按住 from 拖到 to 上放开 */
	private static void drag(GridView grid, View from, View to) {
		// Coordinates are each child's centre relative to the grid, and the three events are 10 ms
		// apart.
		float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		x = to.getLeft() + to.getWidth() / 2f;
		y = to.getTop() + to.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Searches depth first, parents before children, and returns the first match or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
		Intent[] next = new Intent[1];
		// Polls within the until limit for a started activity, then requires its class and builds
		// it through resume.
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	private static void until(BooleanSupplier done) throws Exception {
		// Gives up after 500 rounds, about 10 s of sleeping, by failing the assertion; each round
		// idles the main looper so posted results can arrive.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 500);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static void tap(AdapterView<?> list, int position) {
		// A row on screen is found by its offset from the first visible position. An off-screen
		// row gets a detached view from the adapter, and the click still carries the position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, list);
		}
		list.performItemClick(row, position, position);
		ShadowLooper.idleMainLooper();
	}

	private static File image(String name) throws IOException {
		// Marks external storage as mounted before resolving the path, so Environment gives a
		// usable directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** 设备的媒体库：外部存储里有这些歌曲，内部没有 */
	public static class AudioProvider extends ContentProvider {
		private final String[] songs;

		AudioProvider(String... songs) {
			this.songs = songs;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
			// Only the external audio URI returns rows, one per song path in the DATA column; any
			// other URI gets an empty cursor.
			if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
				for (String song : songs) {
					cursor.addRow(new Object[] { song });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
