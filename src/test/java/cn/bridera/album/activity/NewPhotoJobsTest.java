/*
 * Robolectric tests for the new-photo index service and for the time and place tabs of the
 * new-photo screen. For the service tests, a fake media provider holds images and thumbnails rows;
 * the service is built from the intent the main screen starts, and the test waits until it stops
 * itself before reading newphotos. The tab tests write newphotos rows directly, open the screen
 * from the main tab and read each group header's three text views through the sticky-header
 * adapter. await() polls a condition while draining the main looper, because the service and
 * header work finish outside the test's own calls. Stub servers are started once, before any test
 * in the class.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.bridera.album.R;
import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.fragment.sub.PlaceFragment;
import cn.bridera.album.service.UpdateNewPhotoService;

@RunWith(RobolectricTestRunner.class)
public class NewPhotoJobsTest {

	/** 设备的媒体库：测试写进去的 Images 和 Thumbnails 行 */
	public static class Media extends ContentProvider {
		/**
		 * Static so image() and the thumbnail insert can reach the tables; each
		 * buildContentProvider call replaces it with a new empty database.
		 */
		static SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// image() fills every column in this order, with date_modified fixed at 0 and the
			// bucket at 'Camera'.
			db.execSQL("create table images(_id integer primary key, _data text, latitude double, longitude double, datetaken integer, date_modified integer, bucket_display_name text)");
			db.execSQL("create table thumbnails(_id integer primary key, image_id integer, _data text)");
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Routing is by path only: any URI whose path contains "thumbnails" reads the
			// thumbnails table, and everything else reads images.
			return db.query(uri.getPath().contains("thumbnails") ? "thumbnails" : "images", projection, selection, args, null, null, order);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Writes are accepted and dropped; the service's results are checked in newphotos, not
			// here.
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void servers() throws Exception {
		// Runs once, before any test in the class.
		stubserver.StubServers.start();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// At most 600 checks, 50 ms apart, which is about 30 s. The main looper is idled between
		// checks so posted callbacks can run; the loop stops as soon as the condition holds, and
		// the assert fails if it never does.
		for (int i = 0; i < 600 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok);
	}

	/**
	 * clear() zeroes every field first, month is 1-based here while Calendar's is 0-based, and the
	 * time is noon local: day(2015, 10, 1) is 1 October 2015 at 12:00.
	 */
	static long day(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, date, 12, 0);
		return c.getTimeInMillis();
	}

	static void image(long id, String path, double lat, long taken) {
		// lat is stored as both latitude and longitude.
		Media.db.execSQL("insert into images values(?,?,?,?,?,0,'Camera')", new Object[] { id, path, lat, lat, taken });
	}

	static MainActivity main() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Only path, taken time and city are set; the thumbnail stays unset.
	 */
	static NewPhoto photo(String path, long taken, String city) {
		NewPhoto p = new NewPhoto();
		p.setPath(path);
		p.setDatetaken(taken);
		p.setCity(city);
		return p;
	}

	// 主界面启动的服务把DCIM里的照片记进newphotos，去掉文件已不在的行，地点问过（没有结果）后结束
	@Test
	public void theIndexServiceStartedByTheMainScreen() throws Exception {
		// The provider is registered before the main screen is built.
		Robolectric.buildContentProvider(Media.class).create("media");
		MainActivity main = main();
		String a = FavoriteJobsTest.file("DCIM/Camera/a.jpg"), b = FavoriteJobsTest.file("DCIM/Camera/b.jpg");
		String other = FavoriteJobsTest.file("Pictures/o.jpg"), thumb = FavoriteJobsTest.file("DCIM/.thumbnails/a.jpg");
		// a is under DCIM with a location and a date; b has neither. The test expects only these
		// two in newphotos, not o.jpg under Pictures or the gone.jpg row.
		image(1, a, 39.9, day(2015, 10, 1));
		image(2, b, 0, 0);
		image(3, other, 0, 1);
		image(4, a.replace("a.jpg", "gone.jpg"), 0, 1);
		// Links image 1 to thumb; the assertions expect that path on a's newphotos row.
		Media.db.execSQL("insert into thumbnails values(1,1,?)", new Object[] { thumb });
		NewPhotoDatabase db = new NewPhotoDatabase(main);
		// Stale rows for old1 and old2; only two rows remain afterwards, so these are expected to
		// be removed.
		db.insertNewPhoto(photo(a.replace("a.jpg", "old1.jpg"), 1, null));
		db.insertNewPhoto(photo(a.replace("a.jpg", "old2.jpg"), 1, null));

		// The main screen starts more than one service, so intents are skipped until the one
		// addressed to UpdateNewPhotoService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(UpdateNewPhotoService.class.getName()))
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		UpdateNewPhotoService service = Robolectric.buildService(UpdateNewPhotoService.class, intent).create().get();
		await(() -> shadowOf(service).isStoppedBySelf());

		List<NewPhoto> rows = db.findAllPhotosOrderTime();
		// a, taken in 2015, comes before b, whose taken time is 0.
		assertEquals(2, rows.size());
		assertEquals(a, rows.get(0).getPath());
		assertEquals(thumb, rows.get(0).getThumbnail());
		assertEquals(39.9, rows.get(0).getLatitude(), 0);
		// The location was looked up but yielded no city, so it stays null.
		assertNull(rows.get(0).getCity());
		assertEquals(b, rows.get(1).getPath());
		assertEquals(0, rows.get(1).getDatetaken());
	}

	// 没有网络：地点不问，服务照样结束
	@Test
	public void theIndexServiceEndsOfflineWithThePlaceStillUnknown() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		MainActivity main = main();
		image(1, FavoriteJobsTest.file("DCIM/Camera/a.jpg"), 39.9, 1);
		// A null active network makes the app see no connection.
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		UpdateNewPhotoService service = Robolectric.buildService(UpdateNewPhotoService.class).create().get();
		await(() -> shadowOf(service).isStoppedBySelf());
		assertNull(new NewPhotoDatabase(main).findAllPhotosOrderTime().get(0).getCity());
	}

	private static List<TextView> headers(StickyGridHeadersGridView grid) {
		// The grid's adapter wraps the sticky-header adapter, which is the one that knows the
		// headers.
		StickyGridHeadersBaseAdapter base = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
		List<TextView> tv = new ArrayList<TextView>();
		// Each header view is built without a view to recycle, and its tv1, tv2 and tv3 are
		// appended in that order, so header h fills indexes 3h to 3h + 2.
		for (int h = 0; h < base.getNumHeaders(); h++) {
			View v = base.getHeaderView(h, null, grid);
			for (int id : new int[] { R.id.tv1, R.id.tv2, R.id.tv3 })
				tv.add((TextView) v.findViewById(id));
		}
		return tv;
	}

	// 点开照片：在表格里找到这张照片的位置，点它
	private static Intent tap(NewPhotoActivity activity, StickyGridHeadersGridView grid, String path) {
		// Scans every adapter entry and clicks each NewPhoto whose path matches, then returns the
		// next started activity, which is null if nothing was clicked.
		ListAdapter wrapper = grid.getAdapter();
		for (int i = 0; i < wrapper.getCount(); i++)
			if (wrapper.getItem(i) instanceof NewPhoto && ((NewPhoto) wrapper.getItem(i)).getPath().equals(path))
				grid.performItemClick(null, i, i);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static NewPhotoActivity newPhotos(MainActivity main) {
		main.findViewById(R.id.main_tab_menu_new).performClick();
		// Builds the new-photo screen from the intent that the tab click started.
		return Robolectric.buildActivity(NewPhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	// 时间标签：按天分组，日期、星期、农历和bcalendar里的节日；没有拍摄时间的归到“未知时间”；点照片打开浏览
	@Test
	public void timeTab() throws Exception {
		MainActivity main = main();
		NewPhotoDatabase db = new NewPhotoDatabase(main);
		// Five photos fall into four day groups: 1 October (a, b), 27 September (c), 10 May (m)
		// and unknown (d), so there are 12 text views and the unknown header's first text sits at
		// index 9.
		db.insertNewPhoto(photo("/d/a.jpg", day(2015, 10, 1), null));
		db.insertNewPhoto(photo("/d/b.jpg", day(2015, 10, 1) + 60000, null));
		db.insertNewPhoto(photo("/d/c.jpg", day(2015, 9, 27), null));
		db.insertNewPhoto(photo("/d/m.jpg", day(2015, 5, 10), null));
		db.insertNewPhoto(photo("/d/d.jpg", 0, null));
		NewPhotoActivity activity = newPhotos(main);
		StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridview);
		// Waits until header 3's first text reads the unknown-time label, by which time every
		// header has been filled.
		await(() -> headers(grid).get(9).getText().toString().equals("未知时间"));
		List<TextView> tv = headers(grid);
		assertEquals(12, tv.size());
		assertEquals("星期四(八月十九)", tv.get(1).getText().toString());
		assertEquals("国庆节", tv.get(2).getText().toString());
		assertEquals("星期日(八月十五)", tv.get(4).getText().toString());
		assertTrue(tv.get(5).getText().toString().contains("中秋节"));
		assertEquals("母亲节", tv.get(8).getText().toString()); // 五月第二个星期日
		Intent browse = tap(activity, grid, "/d/c.jpg");
		assertEquals(NewPhotoBrowseActivity.class.getName(), browse.getComponent().getClassName());
		// b is a minute newer than a, so the order is b, a, c, m, d and c is at index 2; all five
		// photos are passed along.
		assertEquals(2, browse.getIntExtra("index", -1));
		assertEquals(5, ((List<?>) browse.getSerializableExtra("photos")).size());
	}

	// 日期标题没做完就离开时间标签，回来时照片数没变也重做
	@Test
	public void timeHeadersLeftUnfinishedAreBuiltOnReturn() throws Exception {
		MainActivity main = main();
		new NewPhotoDatabase(main).insertNewPhoto(photo("/d/a.jpg", day(2015, 10, 1), null));
		List<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTasks are queued instead of run, which keeps the header work pending while the
		// screen pauses and resumes.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		main.findViewById(R.id.main_tab_menu_new).performClick();
		ActivityController<NewPhotoActivity> controller = Robolectric.buildActivity(NewPhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		controller.pause().resume();
		// A copy is iterated in case running a task queues more.
		for (Runnable task : new ArrayList<Runnable>(queued))
			task.run();
		shadowOf(Looper.getMainLooper()).idle();
		List<TextView> tv = headers((StickyGridHeadersGridView) controller.get().findViewById(R.id.gridview));
		// One photo gives a single header with its three text views.
		assertEquals(3, tv.size());
		assertEquals("星期四(八月十九)", tv.get(1).getText().toString());
	}

	// 地点标签：按城市分组，没有城市的是“未知地点”；点照片打开浏览
	@Test
	public void placeTab() throws Exception {
		MainActivity main = main();
		NewPhotoDatabase db = new NewPhotoDatabase(main);
		// a and c share a city and b has none, giving two headers: the city at index 0 and the
		// unknown-place label at index 3 (header 1 starts at 3 x 1).
		db.insertNewPhoto(photo("/d/a.jpg", 3, "北京市"));
		db.insertNewPhoto(photo("/d/b.jpg", 2, null));
		db.insertNewPhoto(photo("/d/c.jpg", 1, "北京市"));
		NewPhotoActivity activity = newPhotos(main);
		activity.findViewById(R.id.new_photo_tab_place).performClick();
		// Lets the fragment switch that the tab click queued complete.
		shadowOf(Looper.getMainLooper()).idle();
		StickyGridHeadersGridView grid = null;
		// The grid is taken from whichever PlaceFragment is visible.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof PlaceFragment && f.isVisible())
				grid = (StickyGridHeadersGridView) f.getView().findViewById(R.id.gridview);
		List<TextView> tv = headers(grid);
		assertEquals(6, tv.size());
		assertEquals("北京市", tv.get(0).getText().toString());
		assertEquals("未知地点", tv.get(3).getText().toString());
		Intent browse = tap(activity, grid, "/d/b.jpg");
		assertEquals(NewPhotoBrowseActivity.class.getName(), browse.getComponent().getClassName());
		// b is at index 2 because it follows a and c, the entries under the first header, although
		// by time it is second.
		assertEquals(2, browse.getIntExtra("index", -1));
	}
}
