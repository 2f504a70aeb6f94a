/*
 * Drives the lock screens end to end under Robolectric. The password manager turns a text or
 * gesture lock on, switches between them and turns it off, and chooses which albums the encryption
 * service renames. The verify screens go on to the screen their intent action names, or reset a
 * forgotten gesture through the question hint. Each step builds the next activity from the intent
 * the previous one started, using start and next. Results are routed back by hand with
 * receiveResult because each activity is built on its own. Assertions read the shared "setting"
 * preferences and the photo and album databases that the activities write.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.service.EncryptService;
import cn.bridera.album.view.LockPatternView;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the activities write; the tests read password, password_type,
	 * answer and encrypted_album_visible back from it to check what each screen saved.
	 */
	private final SharedPreferences setting = app.getSharedPreferences("setting", Context.MODE_PRIVATE);

	/**
	 * Fails at once if the intent targets some other class, then builds the activity through
	 * create, start and resume so its views can be found and clicked.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns the intent the activity last started, or null when it started none; each call
	 * consumes it, so a second call sees the next one.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Idling the main looper after the click runs posted work, such as a dialog appearing or a
	 * result being saved, before the caller asserts.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** 在手势九宫格上依次划过这些点 */
	static void draw(Activity activity, int... dots) {
		LockPatternView view = (LockPatternView) activity.findViewById(R.id.lock_pattern);
		// Dots are numbered 0 to 8 row by row on a centred square grid of side min(width, height).
		// For a 400 by 300 view, cell is 100 and the horizontal margin is (400 - 300) / 2 = 50, so
		// dot 2 lands at (300, 150) and dot 4 at (200, 150).
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		for (int i = 0; i < dots.length; i++) {
			float x = (view.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
			float y = (view.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
			// The first dot starts the stroke and later dots extend it; an UP at the last dot ends
			// it so the view can take the pattern. Event times are just the dot index.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, y, 0));
			if (i == dots.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** 点开对话框里列表的第 position 项 */
	private static void choose(int listId, int position) {
		// Reads the list from the most recently shown dialog, so the click that opens that dialog
		// must come first.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** 返回键启动的加密服务跑一遍 */
	private void encrypt() {
		// Back only queued the service; here it is created and given one start command
		// synchronously, so all renames are done when this returns.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(EncryptService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(EncryptService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void lockSettingsTurnTheLockOnAndOffAndEncryptTheChosenAlbums() throws Exception {
		// The photo's row and the album cover both point at the plain file, so the later checks
		// can see both follow the rename and come back.
		File photo = AlbumJobsTest.jpeg(new File(Environment.getExternalStorageDirectory(), ".bridera/album/p.jpg"));
		PhotoDatabase photos = new PhotoDatabase(app);
		photos.insertPhoto(photo.getPath(), "/sdcard/DCIM/p.jpg", AlbumJobsTest.PERSONAL, 0, "201506", 0, 0, 30, 40, 100,
				"2015-06-05", 0, 0, 0, "", 1);
		AlbumDatabase albumDb = new AlbumDatabase(app);
		albumDb.updateAlbumCover(AlbumJobsTest.PERSONAL, photo.getPath(), albumDb.findAlbumById(AlbumJobsTest.PERSONAL).getId());
		ActivityController<PasswordManagerActivity> controller = Robolectric.buildActivity(PasswordManagerActivity.class,
				new Intent(app, PasswordManagerActivity.class)).setup();
		PasswordManagerActivity manager = controller.get();
		CheckBox open = (CheckBox) manager.findViewById(R.id.password_manager_open_password_cb);
		assertFalse(open.isChecked());

		// 文本密码和密码提示
		click(manager, R.id.password_manager_way);
		choose(R.id.dialog_password_way_listview, 0);
		// The default of 1 means that reading 0 proves the choice was written.
		assertEquals(0, setting.getInt("password_type", 1));
		click(manager, R.id.password_manager_open_password);
		TextPasswordSetActivity text = start(TextPasswordSetActivity.class, next(manager));
		type(text, R.id.edit_password, "1234");
		type(text, R.id.edit_confirm, "1243");
		click(text, R.id.button_confirm);
		// A confirmation that differs from the password starts nothing.
		assertNull(next(text));
		type(text, R.id.edit_confirm, "1234");
		click(text, R.id.button_confirm);
		Intent hintIntent = next(text);
		PasswordHintActivity hint = start(PasswordHintActivity.class, hintIntent);
		click(hint, R.id.button_confirm);
		// An empty question, and then an empty answer, each leave an error on their field instead
		// of finishing.
		assertNotNull(((EditText) hint.findViewById(R.id.edit_question)).getError());
		type(hint, R.id.edit_question, "小学的名字");
		click(hint, R.id.button_confirm);
		assertNotNull(((EditText) hint.findViewById(R.id.edit_answer)).getError());
		type(hint, R.id.edit_answer, "实验小学");
		click(hint, R.id.button_confirm);
		assertEquals(1302, shadowOf(hint).getResultCode());
		// The two screens were built separately, so the hint screen's result code and data are
		// handed to the text screen by hand; only after that are password and answer in the
		// settings.
		shadowOf(text).receiveResult(hintIntent, 1302, shadowOf(hint).getResultIntent());
		assertEquals("1234", setting.getString("password", ""));
		assertEquals("实验小学", setting.getString("answer", ""));
		controller.pause().resume();
		// The checkbox is expected to show the lock as on once the manager has gone through pause
		// and resume.
		assertTrue(open.isChecked());

		// 只加密选中的相册，隐藏加密相册
		click(manager, R.id.password_manager_object);
		choose(R.id.dialog_password_object_listview, 0);
		AlbumEncryptSelectActivity select = start(AlbumEncryptSelectActivity.class, next(manager));
		ListView albums = (ListView) select.findViewById(R.id.listView);
		// Choosing the album sets its password flag to 1 in the database straight away, before any
		// file is touched.
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		assertEquals(1, new AlbumDatabase(app).findAlbumById(AlbumJobsTest.PERSONAL).getPassword());
		View row = albums.getAdapter().getView(0, null, albums);
		assertTrue(((CheckBox) row.findViewById(R.id.album_checkbox)).isChecked());
		controller.pause().resume();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.password_manager_album_visible).getVisibility());
		click(manager, R.id.password_manager_album_visible);
		assertTrue(setting.getBoolean("encrypted_album_visible", false));
		click(manager, R.id.button_back);
		// The service run renames the photo to a name without a dot; the file exists under the new
		// path and the album cover follows it.
		encrypt();
		String encrypted = photos.findAllByAlbum(AlbumJobsTest.PERSONAL).get(0).getPath();
		assertFalse(new File(encrypted).getName().contains("."));
		assertTrue(new File(encrypted).exists());
		assertEquals(encrypted, albumDb.findAlbumById(AlbumJobsTest.PERSONAL).getCover()); // 封面随文件改名

		// 换成手势密码
		controller = Robolectric.buildActivity(PasswordManagerActivity.class, new Intent(app, PasswordManagerActivity.class)).setup();
		manager = controller.get();
		click(manager, R.id.password_manager_way);
		choose(R.id.dialog_password_way_listview, 1);
		Intent gestureIntent = next(manager);
		// Choosing gesture starts the gesture set screen with find set to true.
		assertTrue(gestureIntent.getBooleanExtra("find", false));
		GesturePasswordSetActivity gesture = start(GesturePasswordSetActivity.class, gestureIntent);
		// The pattern is drawn twice, to record and to confirm, and is stored as its dot numbers,
		// here "0124", with password_type 1.
		draw(gesture, 0, 1, 2, 4);
		draw(gesture, 0, 1, 2, 4);
		assertEquals("0124", setting.getString("password", ""));
		assertEquals(1, setting.getInt("password_type", 0));

		// 关闭密码：文件换回原名
		click(manager, R.id.password_manager_open_password);
		// The default "x" means an empty result proves the password was cleared rather than never
		// read.
		assertEquals("", setting.getString("password", "x"));
		click(manager, R.id.button_back);
		encrypt();
		// After this second service run, the path, the file and the cover are back on the original
		// name.
		assertEquals(photo.getPath(), photos.findAllByAlbum(AlbumJobsTest.PERSONAL).get(0).getPath());
		assertTrue(photo.exists());
		assertEquals(photo.getPath(), albumDb.findAlbumById(AlbumJobsTest.PERSONAL).getCover());
	}

	private Intent verify(Class<? extends Activity> type, String action, Album album) {
		// The action decides where a correct password leads, and the album travels as a
		// serializable extra.
		return new Intent(app, type).setAction(action).putExtra("album", album);
	}

	@Test
	public void verifyScreensGoOnByTheirActionAndTheHintResetsAForgottenPassword() {
		setting.edit().putString("password", "1234").putInt("password_type", 0).putString("question", "小学的名字")
				.putString("answer", "实验小学").commit();
		Album album = new AlbumDatabase(app).findAllAlbum().get(0);
		// Each row pairs an action with the activity the verify screen is expected to start for
		// it.
		String[][] actions = { { "1", AlbumActivity.class.getName() }, { "2", PasswordManagerActivity.class.getName() },
				{ "3", AlbumEditActivity.class.getName() } };
		for (String[] action : actions) {
			TextPasswordVerifyActivity verify = start(TextPasswordVerifyActivity.class,
					verify(TextPasswordVerifyActivity.class, action[0], album));
			type(verify, R.id.edit_password, "4321");
			click(verify, R.id.button_confirm);
			// A wrong password starts nothing and keeps the screen open; the right one forwards
			// the same album, matched by createtime, and finishes.
			assertNull(next(verify));
			assertFalse(verify.isFinishing());
			type(verify, R.id.edit_password, "1234");
			click(verify, R.id.button_confirm);
			Intent on = next(verify);
			assertEquals(action[1], on.getComponent().getClassName());
			assertEquals(album.getCreatetime(), ((Album) on.getSerializableExtra("album")).getCreatetime());
			assertTrue(verify.isFinishing());
		}

		// 手势验证忘了密码：回答提示问题后设新的手势
		setting.edit().putString("password", "0124").putInt("password_type", 1).commit();
		GesturePasswordVerifyActivity verify = start(GesturePasswordVerifyActivity.class,
				verify(GesturePasswordVerifyActivity.class, "1", album));
		// Pattern 0-1-2-5 differs from the stored "0124", so nothing starts.
		draw(verify, 0, 1, 2, 5);
		assertNull(next(verify));
		click(verify, R.id.button_forget);
		Intent findIntent = next(verify);
		PasswordFindActivity find = start(PasswordFindActivity.class, findIntent);
		assertEquals("小学的名字", ((TextView) find.findViewById(R.id.text_question)).getText().toString());
		type(find, R.id.edit_answer, "中学");
		click(find, R.id.button_findPsw);
		// A wrong answer sets an error on the field and starts nothing.
		assertNotNull(((EditText) find.findViewById(R.id.edit_answer)).getError());
		assertNull(next(find));
		type(find, R.id.edit_answer, "实验小学");
		click(find, R.id.button_findPsw);
		Intent setIntent = next(find);
		GesturePasswordSetActivity set = start(GesturePasswordSetActivity.class, setIntent);
		draw(set, 6, 7, 8, 4);
		draw(set, 6, 7, 8, 4);
		assertEquals("6784", setting.getString("password", ""));
		// Results travel back by hand. The new gesture's result goes to the find screen, which
		// then finishes with 1110. Passing that result on makes the verify screen go to the album
		// screen, as for action "1".
		shadowOf(find).receiveResult(setIntent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		assertEquals(1110, shadowOf(find).getResultCode());
		shadowOf(verify).receiveResult(findIntent, 1110, shadowOf(find).getResultIntent());
		assertEquals(AlbumActivity.class.getName(), next(verify).getComponent().getClassName());
	}
}
