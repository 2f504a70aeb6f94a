/*
 * Exercises the cloud account screens end to end with Robolectric: each test registers a fresh
 * account by HTTP, then clicks through activities and reads the toasts, dialogs, started
 * activities and started services they produce. await advances the main looper in 20 ms steps
 * while real time passes, so work on other threads can post its results back; runServices builds
 * each service the app starts in turn. network sets the reported connection, and cloud(email)
 * names the account folder in the storage folder the tests inspect. Preferences, the photo
 * database and files on external storage carry over within a run, so some tests clear or delete
 * what they created.
 */
package cn.bridera.album.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import cn.bridera.album.R;
import cn.bridera.album.activity.MainActivity;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

/**
 * 云账号、资料、同步和空间：注册、登录、找回密码、资料、同步、购买空间，从用户进入的界面开始，
 * 经替身服务器（stubs/server）和对象存储替代品（oss.root 下的文件夹）。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

	/**
	 * Starts StubServers once, before any test in the class; every HTTP call below goes to them.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	/**
	 * Runs before every test, since the tests write photos under the external storage directory.
	 */
	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// 设备的媒体库：相机请求前扫描输出文件，回答它的 Uri（这里就是文件本身）
	public static class MediaScanner extends ContentProvider {
		/**
		 * Ignores method and extras and answers with a file Uri for the path argument, under
		 * EXTRA_STREAM; the profile test registers this provider under MediaStore.AUTHORITY.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining overrides do nothing: query and getType return null and the write methods
		 * report zero rows, so only call has an effect.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String newEmail() {
		// nanoTime makes each call produce a different address, so a fresh account never meets one
		// registered earlier in the run.
		return "u" + System.nanoTime() + "@mail.example";
	}

	// 等后台任务（上传、对象存储、图片下载）把结果送回主线程；时钟随之走动
	static void await(BooleanSupplier done) {
		// At most 500 rounds, each advancing looper time by 20 ms and sleeping 20 ms of real time,
		// so a condition gets about 10 s of both before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	private static String toastAfter(Runnable click) {
		// Reset first so a toast left over from an earlier step cannot satisfy the wait; the text
		// returned is that of the newest toast.
		ShadowToast.reset();
		click.run();
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	// 测试自己的输入：在替身服务器上注册一个账号
	static String account(String password) throws Exception {
		String email = newEmail();
		// The form field register carries URL-encoded JSON with the mail, the password as
		// CloudUtils.MD5 of the plain text and type 1; later logins type the plain text into the
		// screen.
		String form = "register=" + URLEncoder.encode("{\"numbers\":\"" + email + "\",\"pwd\":\""
				+ CloudUtils.MD5(password) + "\",\"type\":1}", "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.cloud.example:8088/AlbumSystem/RegisterServlet").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("success"));
		return email;
	}

	// 从登录界面登录，回到它打开的云同步界面
	static CloudSyncActivity login(String email, String password) {
		// Expects the success toast, then builds the sync screen from the intent the login screen
		// started, so that intent must be the next started activity.
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		type(login, R.id.userId, email);
		type(login, R.id.password, password);
		assertEquals("登录成功", toastAfter(() -> login.findViewById(R.id.login).performClick()));
		return Robolectric.buildActivity(CloudSyncActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	// 相机、相册、裁剪程序（设备的部分）：把图片写到请求给的输出文件，回答成功
	static void deviceAnswers(Activity activity, int width) throws Exception {
		// Takes the newest startActivityForResult request, writes a width by width JPEG to its
		// EXTRA_OUTPUT path, and answers RESULT_OK with null data, so the app has to read the
		// image from the output path it asked for.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	// 测试的输入：账号在服务器上已有头像（在另一台设备上保存资料时上传）
	static void serverAvatar(String email, int width) throws Exception {
		// Hand-built multipart body: a part named updateinfor with the account's JSON, a part
		// named img with the JPEG, then the closing boundary; the width lets a later check
		// recognise this image, for example 120 in the avatar test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.photo-cloud.example:8088/AlbumSystem/updateinfor.action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=cloudjobs-boundary");
		OutputStream out = c.getOutputStream();
		out.write(("--cloudjobs-boundary\r\nContent-Disposition: form-data; name=\"updateinfor\"\r\n\r\n{\"numbers\":\"" + email
				+ "\",\"photo\":\"header.jpg\"}\r\n--cloudjobs-boundary\r\nContent-Disposition: form-data; name=\"img\"; filename=\"header.jpg\"\r\n\r\n")
				.getBytes("UTF-8"));
		Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.write("\r\n--cloudjobs-boundary--\r\n".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}

	// 服务用 startService 一个接一个地启动：依次运行 App 启动的服务，直到 done 成立
	@SuppressWarnings("unchecked")
	static void runServices(BooleanSupplier done) {
		// Each round takes at most one started service, builds it from the class name in its
		// intent, creates it and delivers one start command, then checks done; a service that
		// starts another is picked up in a later round.
		await(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) {
				try {
					Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started)
							.create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			return done.getAsBoolean();
		});
	}

	static void network(int type) {
		// A negative type reports no active network; otherwise a connected NetworkInfo of the
		// given type, such as TYPE_MOBILE or TYPE_WIFI.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static boolean toasted(String text) {
		// False when no toast has been shown, since the latest text is then null.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// 对象存储替代品里账号的文件夹
	static File cloud(String email) {
		return new File(System.getProperty("oss.root", System.getProperty("java.io.tmpdir") + "/oss"), "photo-bucket/" + email);
	}

	// 导入相册的一张照片：卡上的文件和它的记录（记录同时排进待同步的队列）
	static void imported(File file, long album, int width, int height) {
		// Passes height before width and the file's current length; the old path is /sdcard/DCIM
		// with the same file name, and the other values are fixed for every imported photo.
		new PhotoDatabase(RuntimeEnvironment.getApplication()).insertPhoto(file.getPath(), "/sdcard/DCIM/" + file.getName(), album,
				1L, "201506", 2L, 3L, height, width, file.length(), "20150605", 0, "", 1);
	}

	static void deleteAll(File file) {
		// listFiles is null for a plain or missing file, so recursion stops there and only delete
		// runs; delete results are ignored.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}

	@Test
	public void registerFromLoginRefusesBadInputAndAKnownMailThenCreatesTheAccount() throws Exception {
		String known = account("pw");
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		login.findViewById(R.id.regist).performClick();
		CloudRegistActivity regist = Robolectric.buildActivity(CloudRegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		Runnable click = () -> regist.findViewById(R.id.regist).performClick();
		// With every field empty, the empty account is reported first.
		assertEquals("账号不能为空", toastAfter(click));
		type(regist, R.id.userId, "not-a-mail");
		type(regist, R.id.password, "pw1");
		type(regist, R.id.repeat_password, "pw2");
		// "not-a-mail" with different passwords reports the mismatch, so the password comparison
		// comes before the mail format check.
		assertEquals("两次输入的密码不一致", toastAfter(click));
		type(regist, R.id.repeat_password, "pw1");
		assertEquals("请输入正确的邮箱地址", toastAfter(click));
		type(regist, R.id.userId, known);
		// A valid address is checked against the server, so the account registered above is
		// refused.
		assertEquals("该账号已存在", toastAfter(click));
		type(regist, R.id.userId, newEmail());
		assertEquals("注册成功", toastAfter(click));
		// The screen may finish only after the success toast, hence the wait.
		await(() -> regist.isFinishing());
	}

	@Test
	public void loginFromTheMainScreenAvatarOpensSyncAndShowsTheAvatar() throws Exception {
		String email = account("secret");
		// The server holds a 120-pixel avatar before any login, so the main screen can only show
		// that width once it has fetched it.
		serverAvatar(email, 120);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Tapping the head photo while logged out opens the login screen.
		main.findViewById(R.id.fragment_head_photo).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CloudLoginActivity.class.getName(), next.getComponent().getClassName());

		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class, next).setup().get();
		type(login, R.id.userId, email);
		type(login, R.id.password, "wrong");
		assertEquals("账号或密码错误", toastAfter(() -> login.findViewById(R.id.login).performClick()));
		type(login, R.id.password, "secret");
		assertEquals("登录成功", toastAfter(() -> login.findViewById(R.id.login).performClick()));
		assertEquals(CloudSyncActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Login success is recorded as islogin in the cloud settings.
		assertTrue(CloudUtils.getCloudSetting(login).getBoolean("islogin", false));
		// Pausing and resuming the main screen makes it show the header again, now as the
		// downloaded 120-pixel bitmap.
		controller.pause().resume();
		ImageView avatar = (ImageView) main.findViewById(R.id.fragment_head_photo);
		await(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
	}

	@Test
	public void findPasswordRefusesBadAndUnknownMailsAndMasksAKnownOne() throws Exception {
		String email = account("pw");
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
		type(login, R.id.userId, "not-a-mail");
		login.findViewById(R.id.find_password).performClick();
		CloudFindPasswordActivity find = Robolectric.buildActivity(CloudFindPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// Three clicks on the same button: first with the id the screen starts with, then with an
		// unregistered fresh address, then with the registered one.
		assertEquals("邮箱格式不正确", toastAfter(() -> find.findViewById(R.id.get).performClick()));
		type(find, R.id.userId, newEmail());
		assertEquals("该邮箱未注册", toastAfter(() -> find.findViewById(R.id.get).performClick()));
		type(find, R.id.userId, email);
		find.findViewById(R.id.get).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals("密码已发送到邮箱u******@mail.example，请查收。", message.getText().toString());
	}

	@Test
	public void profileEditsEachFieldSavesWithAndWithoutAHeaderAndSignsOut() throws Exception {
		// Without this provider the camera request would get no Uri back from the media library
		// call.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		String email = account("pw");
		CloudSyncActivity sync = login(email, "pw");
		sync.findViewById(R.id.edit).performClick();
		CloudInfoActivity info = Robolectric.buildActivity(CloudInfoActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
		// A new account shows 1024.0MB free and no expiry row.
		assertEquals("剩余空间：1024.0MB", ((TextView) info.findViewById(R.id.cloud_space_rest)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.cloud_space_date).getVisibility());
		int[] rows = { R.id.name_layout, R.id.phoneNum_layout, R.id.addr_layout };
		String[] values = { "小明", "13800000000", "北京" };
		// Each row opens an edit dialog; the value goes into its content field and confirm writes
		// it back to the row.
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			Dialog edit = ShadowDialog.getLatestDialog();
			((EditText) edit.findViewById(R.id.content)).setText(values[i]);
			edit.findViewById(R.id.confirm).performClick();
		}
		// A single click on gender sets the value checked in the saved JSON below.
		info.findViewById(R.id.gender).performClick();
		info.findViewById(R.id.birth_layout).performClick();
		// The DatePicker is the first child of the dialog's content view; updateDate takes a
		// zero-based month, so month 4 shows as 05.
		DatePicker picker = (DatePicker) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		picker.updateDate(1990, 4, 20);
		assertEquals("1990年05月20日", ((TextView) info.findViewById(R.id.birth)).getText().toString());
		assertEquals("修改成功", toastAfter(() -> info.findViewById(R.id.save).performClick()));
		// Saving stores the profile as JSON under user_information in the cloud settings.
		JSONObject user = new JSONObject(CloudUtils.getCloudSetting(info).getString("user_information", ""));
		assertEquals("小明 男 1990年05月20日 13800000000 北京", user.getString("name") + " " + user.getString("gender") + " "
				+ user.getString("birthday") + " " + user.getString("telephone") + " " + user.getString("address"));

		// 头像：相机拍照后裁剪，再改从相册选
		sync.findViewById(R.id.edit).performClick();
		CloudInfoActivity info2 = Robolectric.buildActivity(CloudInfoActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
		info2.findViewById(R.id.header_layout).performClick();
		// Item 1 needs two device answers, the capture at 400 pixels and the crop at 300; item 0
		// needs one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		deviceAnswers(info2, 400);
		deviceAnswers(info2, 300);
		info2.findViewById(R.id.header_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		deviceAnswers(info2, 300);
		assertEquals("修改成功", toastAfter(() -> info2.findViewById(R.id.save).performClick()));
		// After saving, the header exists locally at Utils.PATH_HEADER and the server serves it
		// from the account's headphoto folder.
		assertTrue(new File(Utils.PATH_HEADER).isFile());
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.photo-cloud.example/AlbumSystem/" + email + "/headphoto/header.jpg").openConnection();
		assertEquals(200, c.getResponseCode());

		sync.findViewById(R.id.edit).performClick();
		CloudInfoActivity info3 = Robolectric.buildActivity(CloudInfoActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
		info3.findViewById(R.id.signOut).performClick();
		// Confirming sign-out finishes both the profile and the sync screen, clears islogin and
		// deletes the local header.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> info3.isFinishing());
		assertTrue(sync.isFinishing());
		assertFalse(CloudUtils.getCloudSetting(info3).getBoolean("islogin", false));
		assertFalse(new File(Utils.PATH_HEADER).exists());
	}

	@Test
	public void syncIsWifiOnlyUploadsDecryptedAndCompressedPhotosAndASecondDeviceRestoresThem() throws Exception {
		String email = account("pw");
		Application app = RuntimeEnvironment.getApplication();
		// 加密了全部相册：照片以加密的文件名存放；一张宽且大的照片
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", "1234").putInt("password_type", 0)
				.putInt("password_object", 1).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), ".bridera/album");
		dir.mkdirs();
		// The file on the card has the name Encryption.encrypt gives for a.jpg, while the cloud
		// copy is checked under a.jpg itself.
		File photo = new File(dir, Encryption.encrypt("a.jpg"));
		int[] noise = new int[1600 * 1200];
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			// Seeded noise with the alpha byte forced to opaque keeps the 1600 by 1200 JPEG large,
			// so a smaller cloud copy shows the upload was recompressed.
			noise[i] = random.nextInt() | 0xff000000;
		}
		try (FileOutputStream fos = new FileOutputStream(photo)) {
			Bitmap.createBitmap(noise, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		long original = photo.length(), family = 1433480460000L;
		imported(photo, family, 1600, 1200);

		CloudSyncActivity sync = login(email, "pw");
		// No network, then mobile, then WiFi: only the last lets the sync start.
		network(-1);
		assertEquals("网络未连接", toastAfter(() -> sync.findViewById(R.id.sync).performClick()));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("请在WiFi网络下同步", toastAfter(() -> sync.findViewById(R.id.sync).performClick()));
		assertEquals(View.GONE, sync.findViewById(R.id.last_update_time).getVisibility());
		network(ConnectivityManager.TYPE_WIFI);
		sync.findViewById(R.id.sync).performClick();
		runServices(() -> toasted("同步成功"));
		// The cloud copy is compared with the length recorded before import.
		assertTrue(new File(cloud(email), "a.jpg").length() < original);
		assertTrue(new File(cloud(email), "xcgj.txt").isFile());
		assertEquals("1张 1张", text(sync, R.id.local_memo_count) + " " + text(sync, R.id.cloud_memo_count));
		assertEquals(View.VISIBLE, sync.findViewById(R.id.last_update_time).getVisibility());
		// 同步结束：同步的文字又显示出来，可以再点
		assertEquals(View.VISIBLE, sync.findViewById(R.id.status).getVisibility());
		assertFalse(text(sync, R.id.status).isEmpty());
		runServices(() -> photo.isFile()); // 同步完再加密

		// 第二台设备：没有本地数据，登录同一账号后同步
		sync.finish();
		// Clearing the database, the .bridera folder, both preference files and the cloud settings
		// leaves no local data, as on a second device.
		app.deleteDatabase("album.db");
		deleteAll(new File(Environment.getExternalStorageDirectory(), ".bridera"));
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().clear().commit();
		CloudUtils.getCloudEditor(app).clear().commit();
		CloudSyncActivity second = login(email, "pw");
		// The first sync's success toast is still the latest one and would end the wait at once.
		ShadowToast.reset();
		second.findViewById(R.id.sync).performClick();
		runServices(() -> toasted("同步成功"));
		List<Photo> photos = new PhotoDatabase(app).findAllPhotos();
		assertEquals(1, photos.size());
		// The restored record keeps the album it was imported into, and the lock password comes
		// back from the cloud.
		assertEquals(family, photos.get(0).getAlbum());
		assertEquals("1234", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("password", ""));
		// Waits until the file exists again under its encrypted name.
		runServices(() -> photo.isFile());
		// Removes the account folder so later tests start without these objects.
		deleteAll(cloud(email));
	}

	@Test
	public void spaceShowsThePlansAndABuyThatIsNeverPaidKeepsThePlanAlsoWhenASyncIsOverQuota() throws Exception {
		String email = account("pw");
		CloudSyncActivity sync = login(email, "pw");
		sync.findViewById(R.id.edit).performClick();
		CloudInfoActivity info = Robolectric.buildActivity(CloudInfoActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.cloud_space_buy_layout).performClick();
		SpaceBuyActivity buy = Robolectric.buildActivity(SpaceBuyActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		ListView plans = (ListView) buy.findViewById(R.id.cloud_space_listview);
		// Opened from the profile, the screen lists three plans, shows the free 1GB as current and
		// hides the over-quota tip.
		assertEquals(3, plans.getCount());
		assertEquals("当前空间：免费空间  1GB", text(buy, R.id.cloud_space_current));
		assertEquals(View.GONE, buy.findViewById(R.id.cloud_space_tip).getVisibility());
		plans.performItemClick(null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The purchase of position 2 never pays; the current plan stays free and the list's
		// checked item goes back to 0.
		await(() -> toasted("支付失败，请稍后再试"));
		assertEquals("当前空间：免费空间  1GB", text(buy, R.id.cloud_space_current));
		assertEquals(0, plans.getCheckedItemPosition());

		// 云端已用满 1GB（稀疏文件，本机也有一份，所以不下载），再同步一张照片
		File cloud = cloud(email);
		File dir = new File(Environment.getExternalStorageDirectory(), ".bridera/album");
		cloud.mkdirs();
		dir.mkdirs();
		for (File big : new File[] { new File(cloud, "big.bin"), new File(dir, "big.bin") }) {
			try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
				// 1L << 30 is 1073741824 bytes, 1GB; setLength makes the file that size without
				// writing data, and the local copy with the same name keeps the sync from
				// downloading it.
				file.setLength(1L << 30);
			}
		}
		File photo = new File(dir, "b.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		imported(photo, 1433480400000L, 1, 1);
		network(ConnectivityManager.TYPE_WIFI);
		sync.findViewById(R.id.sync).performClick();
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the started intent; services run until the app starts an
		// activity.
		runServices(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		new File(cloud, "big.bin").delete();
		new File(dir, "big.bin").delete();
		SpaceBuyActivity overQuota = Robolectric.buildActivity(SpaceBuyActivity.class, started[0]).setup().get();
		// Opened by the over-quota sync, the buy screen shows its tip, and the photo was not
		// uploaded.
		assertEquals(View.VISIBLE, overQuota.findViewById(R.id.cloud_space_tip).getVisibility());
		assertFalse(new File(cloud, "b.jpg").exists());
	}

	@Test
	public void aSyncWhoseUploadFailsEndsAndKeepsTheChangeForTheNextSync() throws Exception {
		String email = account("pw");
		// 对象存储拒绝写入：账号的目录位置上是一个普通文件
		File cloud = cloud(email);
		cloud.getParentFile().mkdirs();
		// A plain file where the account folder would be makes every write under that folder fail.
		cloud.createNewFile();
		File photo = new File(Environment.getExternalStorageDirectory(), ".bridera/album/c.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		Application app = RuntimeEnvironment.getApplication();
		imported(photo, 1433480400000L, 1, 1);
		CloudSyncActivity sync = login(email, "pw");
		network(ConnectivityManager.TYPE_WIFI);
		sync.findViewById(R.id.sync).performClick();
		// The sync button stays unclickable while a sync runs; clickable again means the sync has
		// ended.
		assertFalse(sync.findViewById(R.id.sync).isClickable());
		runServices(() -> sync.findViewById(R.id.sync).isClickable());
		cloud.delete();
		assertFalse(toasted("同步成功"));
		// No success toast, and the photo's record is still in the backup queue for the next sync.
		assertEquals(1, new BPhotoMemoService(app).findOSSBMemoBackup().size());
	}

	@Test
	public void aSyncSkipsAQueuedPhotoWhoseFileIsGoneAndDownloadsEveryObjectPastTheFirstThousand() throws Exception {
		String email = account("pw");
		// 云端有 1001 个对象（一次最多列 1000 个）
		File cloud = cloud(email);
		cloud.mkdirs();
		for (int i = 0; i <= 1000; i++) {
			// %04d names the objects p0000 to p1000, so p1000 is the 1001st and lies past the
			// first listing.
			Files.write(new File(cloud, String.format("p%04d.jpg", i)).toPath(), new byte[] { 1 });
		}
		// 导入的照片排进了同步队列，文件随后被别的程序删掉
		File photo = new File(Environment.getExternalStorageDirectory(), ".bridera/album/gone.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		imported(photo, 1433480400000L, 1, 1);
		// The record stays queued while its file is gone.
		photo.delete();
		CloudSyncActivity sync = login(email, "pw");
		network(ConnectivityManager.TYPE_WIFI);
		sync.findViewById(R.id.sync).performClick();
		runServices(() -> sync.findViewById(R.id.sync).isClickable());
		deleteAll(cloud);
		// The sync ended despite the missing file, and the last object reached the album folder.
		assertTrue(new File(photo.getParentFile(), "p1000.jpg").isFile());
	}

	@Test
	public void aDecryptWhileTheAlbumFolderIsAwayLeavesEachRecordOnItsFile() throws Exception {
		String email = account("pw");
		Application app = RuntimeEnvironment.getApplication();
		// Only the password is stored here, without password_type or password_object.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", "1234").commit();
		File dir = new File(Environment.getExternalStorageDirectory(), ".bridera/album");
		dir.mkdirs();
		File photo = new File(dir, Encryption.encrypt("a.jpg"));
		Files.write(photo.toPath(), new byte[] { 1 });
		imported(photo, 1433480400000L, 1, 1);
		CloudSyncActivity sync = login(email, "pw");
		network(ConnectivityManager.TYPE_WIFI);
		// 存储暂时不可用：相册文件夹不在，同步前的解密改不了名
		File away = new File(dir.getParentFile(), "away");
		assertTrue(dir.renameTo(away));
		sync.findViewById(R.id.sync).performClick();
		Intent decrypt = shadowOf(app).getNextStartedService();
		// Skips every other started service until the decrypt service comes up, and runs only that
		// one.
		while (!CloundEncryptService.class.getName().equals(decrypt.getComponent().getClassName())) {
			decrypt = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildService(CloundEncryptService.class, decrypt).create().startCommand(0, 1);
		assertTrue(away.renameTo(dir));
		// The rename failed while the folder was away, so both the photo record and its queued
		// backup still point to the encrypted file name.
		assertEquals(photo.getPath(), new PhotoDatabase(app).findAllPhotos().get(0).getPath());
		assertEquals(photo.getPath(), new BPhotoMemoService(app).findOSSBMemoBackup().get(0).getPath());
	}
}
