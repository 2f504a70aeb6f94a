/*
 * Drives the album app's settings screens under Robolectric and checks that each tap starts the
 * expected activity, changes a stored preference or shows the expected toast or dialog. Each test
 * builds its activity, taps list rows through tap(), then reads started intents, dialogs and
 * toasts from the shadows. Several tests temporarily rewrite files under the stubs/server/www tree
 * and restore them in finally blocks, so later tests see the original server content. The shared
 * helpers next, setting, str, waitUntil and main come from HomeJobsTest.
 */
package cn.bridera.album.activity;

import static cn.bridera.album.activity.HomeJobsTest.next;
import static cn.bridera.album.activity.HomeJobsTest.setting;
import static cn.bridera.album.activity.HomeJobsTest.str;
import static cn.bridera.album.activity.HomeJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import cn.bridera.album.R;
import cn.bridera.album.cloud.CloudLoginActivity;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.pay.Alipay;

/** Settings, update check, calendar, about and play settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/**
	 * Runs once before any test; the update and download tests edit files in the stub server tree
	 * and wait for the app to react to them.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	/**
	 * setup() drives the activity through create, start and resume, so its list views and adapters
	 * exist when get() returns.
	 */
	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Clicks a row by building a fresh row view, so any state set on that view is thrown away; the
	 * row id passed is simply the position. Idling the main looper then runs posted work, so
	 * dialogs and started intents are in place before the caller asserts.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * With no active network info, the app behaves as if offline.
	 */
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void everySettingsRowOpensItsScreenOrDoesItsAction() {
		SettingActivity settings = settings();
		// Each row holds the list id, the row position and the activity expected to start.
		// Positions tested elsewhere are left out: list 2 rows 2 and 4, list 3 row 2, and list 4
		// rows 0, 1 and 3.
		Object[][] rows = {
				{ R.id.fragment_setting_listview_1, 0, ChineseCalendarActivity.class },
				{ R.id.fragment_setting_listview_1, 1, CloudLoginActivity.class },
				{ R.id.fragment_setting_listview_1, 2, FavoriteActivity.class },
				{ R.id.fragment_setting_listview_2, 0, RecommandBackgroundActivity.class },
				{ R.id.fragment_setting_listview_2, 1, AlbumManagerActivity.class },
				{ R.id.fragment_setting_listview_2, 3, PasswordManagerActivity.class },
				{ R.id.fragment_setting_listview_3, 0, SystemAlbumFolderActivity.class },
				{ R.id.fragment_setting_listview_3, 1, BackupIntoComputerActivity.class },
				{ R.id.fragment_setting_listview_4, 2, AboutUsActivity.class } };
		for (Object[] row : rows) {
			tap(list(settings, (Integer) row[0]), (Integer) row[1]);
			// Each pass reads off the next started activity, so the rows are checked one intent at
			// a time.
			assertEquals(((Class<?>) row[2]).getName(), next(settings));
		}
		// 应用锁：已设密码时先验证（开锁模式 2）
		setting().edit().putString("password", "1234").putInt("password_type", 0).commit();
		// This is the same row the table mapped to the password manager; with a password stored it
		// now goes to verification first.
		tap(list(settings, R.id.fragment_setting_listview_2), 3);
		Intent verify = shadowOf(settings).getNextStartedActivity();
		assertEquals(TextPasswordVerifyActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals("2", verify.getAction());

		// 浏览模式：选“列表”后存 0，行内显示新模式
		ListView list2 = list(settings, R.id.fragment_setting_listview_2);
		tap(list2, 2);
		Dialog modes = ShadowDialog.getLatestDialog();
		// Row 0 of the mode dialog is the first entry of browse_modes; the default of 1 in getInt
		// means a missing key fails the assertion.
		tap((ListView) modes.findViewById(R.id.dialog_password_object_listview), 0);
		assertEquals(0, setting().getInt("browse_mode", 1));
		assertFalse(modes.isShowing());
		// A freshly built row view rereads the stored mode, so this checks the adapter rather than
		// a cached view.
		TextView mode = (TextView) list2.getAdapter().getView(2, null, list2).findViewById(R.id.setting_list_texview_content);
		assertEquals(settings.getResources().getStringArray(R.array.browse_modes)[0], mode.getText().toString());

		// 备注信息：切换复选框并保存
		android.view.View remarks = list2.getAdapter().getView(4, null, list2);
		// The click is made on the same view that is inspected next, because the checkbox state
		// lives on that view; tap() would build a throwaway one.
		list2.performItemClick(remarks, 4, 4);
		assertTrue(((CheckBox) remarks.findViewById(R.id.setting_list_checkbox)).isChecked());
		assertTrue(setting().getBoolean("extra_remarks", false));

		ListView list4 = list(settings, R.id.fragment_setting_listview_4);
		tap(list4, 0);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertEquals(str(R.string.feed_back), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the prefix is checked: version label, app name and version name, all inside square
		// brackets.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + str(R.string.version) + str(R.string.app_name) + "1.0]"));
		tap(list4, 3);
		// Row 3 opens the store page for the app's own package.
		assertEquals("market://details?id=cn.bridera.album", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.button_back).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void removeAdsGoesThroughAlipayAndStaysUnpaidUnlessPaid() {
		// The controller is kept so the activity can be paused and resumed at the end to rebuild
		// its lists.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		ListView list3 = list(controller.get(), R.id.fragment_setting_listview_3);
		tap(list3, 2);
		Dialog pay = ShadowDialog.getLatestDialog();
		// Without a paid result, the flag stays at its default of true and the pay dialog stays
		// open.
		pay.findViewById(R.id.taobao_pay_line).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(setting().getBoolean("isAdsShow", true));
		assertTrue(pay.isShowing());
		// The paid flag is static, so finally clears it and no later test runs as paid.
		try {
			Alipay.setPaid(true);
			pay.findViewById(R.id.taobao_pay_line).performClick();
			ShadowLooper.idleMainLooper();
		} finally {
			Alipay.setPaid(false);
		}
		assertFalse(setting().getBoolean("isAdsShow", true));
		assertFalse(pay.isShowing());
		controller.pause().resume();
		// Row 2 was tapped above, so the list had at least three rows; after paying and resuming,
		// the remove-ads row is gone and two remain.
		assertEquals(2, list(controller.get(), R.id.fragment_setting_listview_3).getAdapter().getCount());
	}

	@Test
	public void checkingForUpdatesByHandSaysLatestOrAsksForTheNetwork() throws Exception {
		SettingActivity settings = settings();
		ListView list4 = list(settings, R.id.fragment_setting_listview_4);
		tap(list4, 1);
		// Polled rather than asserted at once, because the result toast comes some time after the
		// tap.
		waitUntil(() -> str(R.string.update_latest_version).equals(ShadowToast.getTextOfLatestToast()));
		// 取不到版本信息：请检查网络，而不是已是最新版本
		Path version = Paths.get("stubs", "server", "www", "www.appupdate.example", "album", "apk", "version.xml");
		// The version file is kept in memory and deleted, so the check gets no version info;
		// finally writes it back.
		byte[] latest = Files.readAllBytes(version);
		Files.delete(version);
		try {
			tap(list4, 1);
			waitUntil(() -> str(R.string.update_connect_network).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Files.write(version, latest);
		}
		// The next expected toast has the same text as the last one, so without this reset the
		// assertion could pass on the old toast.
		ShadowToast.reset();
		offline();
		tap(list4, 1);
		// No waiting is needed here, since the offline answer is already shown once tap() has
		// idled the looper.
		assertEquals(str(R.string.update_connect_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerVersionShowsTheDialogAtStartAndDownloadsTheApk() throws Exception {
		Path dir = Paths.get("stubs", "server", "www", "www.appupdate.example", "album", "apk");
		Path version = dir.resolve("version.xml"), apk = dir.resolve("album.apk");
		byte[] latest = Files.readAllBytes(version);
		try {
			// Version code 2 is served along with an explanation; the test later expects the pipe
			// in "2.0|fixes" to show as a line break in the dialog.
			Files.write(version, ("<?xml version=\"1.0\" encoding=\"gbk\"?><VersionCode><code>2</code>"
					+ "<url>http://www.appupdate.example/album/apk/album.apk</url><explain>2.0|fixes</explain></VersionCode>")
					.getBytes(StandardCharsets.US_ASCII));
			// 5000 bytes of zeros stand in for the package, so the download can later be checked
			// by its length.
			Files.write(apk, new byte[5000]);
			// 下载的安装包与本应用同一签名才安装
			ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
			Signature[] own = { new Signature("0a0b") };
			pm.getInternalMutablePackageInfo("cn.bridera.album").signatures = own;
			PackageInfo downloaded = new PackageInfo();
			downloaded.signatures = own;
			// The archive info is registered at the path the download is expected to land in on
			// external storage.
			String path = new File(Environment.getExternalStorageDirectory(), ".bridera/apk/album.apk").getPath();
			pm.setPackageArchiveInfo(path, downloaded);
			// Starting the main activity runs the update check on its own, with no tap.
			MainActivity main = HomeJobsTest.main();
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(str(R.string.update_has_new_version), shadowOf(dialog).getTitle().toString());
			assertEquals("2.0\nfixes", shadowOf(dialog).getMessage().toString());
			// The count goes to 1 after the first prompt and to 2 after the second start below.
			assertEquals(1, setting().getInt("updateCount", 0));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// A file length of 5000 shows the whole stub package was written to the path in the
			// install intent.
			assertEquals(5000, new File(install.getData().getPath()).length());

			// 第二次启动再提示；安装包不在服务器上时下载失败
			Files.delete(apk);
			HomeJobsTest.main();
			// Waiting for a dialog object other than the first proves the second start showed a
			// new prompt.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> str(R.string.update_download_failed).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(2, setting().getInt("updateCount", 0));

			// 手动检查更新：另一签名的安装包下载后不安装
			Files.write(apk, new byte[5000]);
			// The archive now reports a different signature than the installed app.
			downloaded.signatures = new Signature[] { new Signature("0c0d") };
			// The earlier download-failed toast is cleared, so only a new failure can satisfy the
			// wait below.
			ShadowToast.reset();
			SettingActivity settings = settings();
			// The prompt shown last is captured, so the wait can tell when the manual check opens
			// a new dialog.
			AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
			tap(list(settings, R.id.fragment_setting_listview_4), 1);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != second);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> str(R.string.update_download_failed).equals(ShadowToast.getTextOfLatestToast()));
			// The failure toast alone is not enough; no install intent may start either.
			assertEquals(null, shadowOf(settings).getNextStartedActivity());
		} finally {
			// Both the version file and the stub package are put back, whatever the outcome.
			Files.write(version, latest);
			Files.deleteIfExists(apk);
		}
	}

	@Test
	public void theCalendarOpensTheInstalledAppOrDownloadsIt() throws Exception {
		SettingActivity settings = settings();
		tap(list(settings, R.id.fragment_setting_listview_1), 0);
		// The calendar screen is built from the intent the settings row started, as the app would
		// launch it.
		ActivityController<ChineseCalendarActivity> controller = Robolectric.buildActivity(ChineseCalendarActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		ChineseCalendarActivity calendar = controller.get();
		Button download = (Button) calendar.findViewById(R.id.download);
		assertEquals(str(R.string.calendar_download), download.getText().toString());
		download.performClick();
		waitUntil(() -> shadowOf(calendar).peekNextStartedActivity() != null);
		Intent install = shadowOf(calendar).getNextStartedActivity();
		// The install intent points at calendar.apk under the app's hidden apk folder, and the
		// file must not be empty.
		assertTrue(install.getData().getPath().endsWith("/.bridera/apk/calendar.apk"));
		assertTrue(new File(install.getData().getPath()).length() > 0);

		// 已安装：按钮改为“打开”，点它启动日历
		ShadowPackageManager pm = shadowOf(calendar.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = "cn.bridera.calendar";
		// The package is registered with a MAIN/LAUNCHER activity, so the calendar screen can find
		// a launchable entry for it.
		pm.installPackage(info);
		ComponentName launcher = new ComponentName("cn.bridera.calendar", "cn.bridera.calendar.MainActivity");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		// Pause and resume make the screen check again whether the calendar is installed and
		// relabel the button.
		controller.pause().resume();
		assertEquals(str(R.string.calendar_open), download.getText().toString());
		download.performClick();
		assertEquals(launcher, shadowOf(calendar).getNextStartedActivity().getComponent());
		calendar.findViewById(R.id.close).performClick();
		assertTrue(calendar.isFinishing());
	}

	@Test
	public void aboutLinksTheSupportMail() {
		SettingActivity settings = settings();
		tap(list(settings, R.id.fragment_setting_listview_4), 2);
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		TextView text = (TextView) about.findViewById(R.id.about_us_textview_2);
		Spanned spanned = (Spanned) text.getText();
		// The first clickable span in the text is taken as the support link; its covered text must
		// be the bare address.
		ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
		assertEquals("support@mail.example", spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
		link.onClick(text);
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());
		about.findViewById(R.id.button_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void playSettingsOpenMusicAndAnimationAndSaveTheLoop() {
		// The album is looked up by its stored id and passed in as the editor's extra.
		AlbumDatabase db = new AlbumDatabase(RuntimeEnvironment.getApplication());
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), AlbumEditActivity.class)
				.putExtra("album", db.findAlbumById(1433480400000L));
		AlbumEditActivity editor = Robolectric.buildActivity(AlbumEditActivity.class, edit).setup().get();
		editor.findViewById(R.id.album_edit_play_setting).performClick();
		ActivityController<PlaySettingActivity> controller = Robolectric.buildActivity(PlaySettingActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup();
		PlaySettingActivity play = controller.get();
		ListView list = (ListView) play.findViewById(R.id.play_setting_listview);
		String[] animations = play.getResources().getStringArray(R.array.animation);
		// Before any change, row 0 shows the default music name and row 1 shows the first
		// animation.
		assertEquals(str(R.string.music_daybyday), content(list, 0));
		assertEquals(animations[0], content(list, 1));

		tap(list, 0);
		Intent music = shadowOf(play).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
		// The music screen gets the album itself, identified by its create time.
		assertEquals(1433480400000L, ((Album) music.getSerializableExtra("album")).getCreatetime());

		tap(list, 1);
		AnimationActivity animation = Robolectric.buildActivity(AnimationActivity.class,
				shadowOf(play).getNextStartedActivity()).setup().get();
		// Choosing entry 3 and pressing complete saves the animation; resuming the play settings
		// screen then shows animations[3].
		tap((ListView) animation.findViewById(R.id.animation_listview), 3);
		animation.findViewById(R.id.button_complete).performClick();
		controller.pause().resume();
		assertEquals(animations[3], content(list, 1));

		tap(list, 2);
		// The album is read back from the database, so this checks the saved loop flag rather than
		// the screen's copy.
		assertEquals(0, db.findAlbumById(1433480400000L).getIsloop());
	}

	/**
	 * Builds a fresh row view and returns the text of its content field, which shows the row's
	 * current value.
	 */
	private static String content(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.setting_list_texview_content))
				.getText().toString();
	}
}
