/*
 * Runs the photo, album, backup-queue and festival database classes against a Robolectric
 * application context and checks what they return. Each test writes its rows through insert or raw
 * SQL, then reads them back through PhotoDatabase, AlbumDatabase, BPhotoMemoService, LunarDatabase
 * or the filebackup table directly. Photos and backup rows are tied to an album by that album's
 * create time, so the tests use the times of the default albums checked in the first test.
 */
package cn.bridera.album.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.bridera.album.R;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Create time of the first default album; FAMILY is one minute (60000 ms) later, the same step
	 * the first test checks between every pair of albums.
	 */
	private static final long PERSONAL = 1433480400000L;
	private static final long FAMILY = 1433480460000L;

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fixed metadata for every row, so tests vary only the path, the album's create time and the
	 * type (0 for the .jpg rows, 1 for the .mp4 row here); every row gets the month "201506" that
	 * findMonth and findAllByMonth are checked against.
	 */
	private void insert(String path, long album, int type) {
		new PhotoDatabase(context).insertPhoto(path, "/sdcard/DCIM/" + path, album, 1L, "201506", 1L, 1L,
				10, 20, 300L, "20150605", type, 0, 0, null, 1);
	}

	/**
	 * Reduces results to their paths so they compare as ordered string lists.
	 */
	private List<String> paths(List<? extends Photo> photos) {
		List<String> paths = new ArrayList<String>();
		for (Photo photo : photos) paths.add(photo.getPath());
		return paths;
	}

	@Test
	public void createsTheSixDefaultAlbumsInOrder() {
		List<Album> albums = new AlbumDatabase(context).findAllAlbum();
		int[] names = { R.string.album_personal, R.string.album_family, R.string.album_scenery,
				R.string.album_baby, R.string.album_business, R.string.album_private };
		assertEquals(6, albums.size());
		for (int i = 0; i < 6; i++) {
			assertEquals(context.getString(names[i]), albums.get(i).getName());
			// Create times step by one minute from PERSONAL; for example, the fourth album (i = 3)
			// is expected at 1433480400000 + 180000 = 1433480580000.
			assertEquals(PERSONAL + i * 60000L, albums.get(i).getCreatetime());
		}
	}

	@Test
	public void findsPhotosByAlbumFavouriteAndMonthOutsideEncryptedAlbums() {
		insert("a.jpg", PERSONAL, 0);
		insert("b.mp4", PERSONAL, 1);
		insert("c.jpg", FAMILY, 0);
		// Sets a password state on the family album, where c.jpg lives; the month query below must
		// then leave c.jpg out.
		new AlbumDatabase(context).updateAlbumPassword(2, FAMILY, 1);
		PhotoDatabase photos = new PhotoDatabase(context);

		assertEquals(List.of("a.jpg", "b.mp4"), paths(photos.findAllByAlbum(PERSONAL)));
		// Only the type 0 row comes back here, while findAllByAlbum also returned the type 1
		// video.
		assertEquals(List.of("a.jpg"), paths(photos.findPhotoByAlbum(PERSONAL)));
		// All three rows share "201506", so exactly one distinct month is expected.
		assertEquals(List.of("201506"), photos.findMonth());
		List<String> month = paths(photos.findAllByMonth("201506"));
		assertTrue(month.contains("a.jpg") && !month.contains("c.jpg"));

		// An unknown path or id gives null rather than throwing.
		assertNull(photos.findPhotoByPath("gone.jpg"));
		assertNull(photos.findPhotoById(-1));
		int id = photos.findPhotoByPath("c.jpg").getId();
		photos.updatePhotoFavorite(id, 1);
		// c.jpg is expected among the favourites even though its album now has a password.
		assertEquals(List.of("c.jpg"), paths(photos.findAllByFavorite()));
	}

	@Test
	public void queuesEachPhotoAndAlbumChangeForBackup() {
		insert("a.jpg", PERSONAL, 0);
		insert("b.mp4", PERSONAL, 1);
		insert("c.jpg", PERSONAL, 0);
		PhotoDatabase photos = new PhotoDatabase(context);
		// c.jpg was still pending as an add: its delete drops the pending row.
		photos.deletePhotoByPath("c.jpg");
		List<BPhoto> queued = new BPhotoMemoService(context).findOSSBMemoBackupdata();
		assertEquals(1, queued.size());
		assertEquals("a.jpg", queued.get(0).getPath());
		// b.mp4 was inserted too, yet only a.jpg is expected in this list, with sync_type 2.
		assertEquals(2, queued.get(0).getSync_type());
		// a.jpg was backed up, then its remarks changed: its delete is queued for the server.
		new BPhotoMemoService(context).deleteOssPhotoBackup("a.jpg");
		photos.updatePhotoRemarks(photos.findPhotoByPath("a.jpg").getId(), "a.jpg", "海边");
		photos.deletePhotoByPath("a.jpg");
		queued = new BPhotoMemoService(context).findOSSBMemoBackupByDelete();
		assertEquals(1, queued.size());
		assertEquals("a.jpg", queued.get(0).getPath());

		AlbumDatabase albums = new AlbumDatabase(context);
		// Both the rename and the loop change touch the family album, and a single filebackup row
		// with file_id 2 and sync_type 3 is expected for the two.
		albums.updateAlbumName("旅行", FAMILY, 2);
		albums.updateIsloop(0, FAMILY, 2);
		Cursor cursor = new DBOpenHelper(context).getReadableDatabase()
				.rawQuery("select file_id,sync_type from filebackup where createtime=?", new String[] { "" + FAMILY });
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(2, cursor.getInt(0));
		assertEquals(3, cursor.getInt(1));
		cursor.close();
		// The modified album is deleted before a sync: the pending record becomes its delete.
		albums.deleteAlbum(FAMILY, 2);
		cursor = new DBOpenHelper(context).getReadableDatabase()
				.rawQuery("select sync_type from filebackup where createtime=?", new String[] { "" + FAMILY });
		// The count stays at 1, so the delete replaces the pending row rather than adding a second
		// one.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(1, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void deletingAnAlbumQueuesEveryPhotoPastTheFirstCursorWindow() {
		SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
		// Long remarks, so the album's photos fill more than one cursor window
		char[] note = new char[4000];
		// 200 rows of 4000 characters, each 3 bytes in UTF-8, is 12000 bytes of remarks per row
		// and 2400000 bytes in all, more than Android's default 2 MB cursor window.
		java.util.Arrays.fill(note, '记');
		db.beginTransaction();
		for (int i = 0; i < 200; i++)
			db.execSQL("insert into photo(path,album,type,remarks) values(?,?,0,?)", new Object[] { i + ".jpg", FAMILY, new String(note) });
		// endTransaction commits the 200 inserts only because setTransactionSuccessful is called
		// first; without it they would be rolled back.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		new PhotoDatabase(context).deletePhotoByAlbum(FAMILY);
		// Each of the 200 photos must be queued for delete, including those read after the first
		// window, and none may remain in the album.
		assertEquals(200, new BPhotoMemoService(context).findOSSBMemoBackupByDelete().size());
		assertEquals(0, new PhotoDatabase(context).findAlbumCountById(FAMILY));
	}

	@Test
	public void findsTheFestivalsOfADay() {
		// The returned albums are unused; AlbumDatabase is opened here before LunarDatabase is
		// first queried.
		new AlbumDatabase(context).findAllAlbum();
		LunarDatabase lunar = new LunarDatabase(context);
		long now = System.currentTimeMillis();
		// 公历月份按 Calendar.MONTH 传入，与 TimeFragment 一致
		assertEquals(List.of("国庆节", "中秋节"),
				lunar.findFestival(Calendar.OCTOBER, 1, 8, 15, 1, Calendar.THURSDAY, now, new String[] { "1" }));
		// 10 May with Sunday and 2 gives 母亲节, the festival held on the second Sunday of May.
		assertEquals(List.of("母亲节"),
				lunar.findFestival(Calendar.MAY, 10, 3, 22, 2, Calendar.SUNDAY, now, new String[] { "1" }));
		// The same date as the first case, with "2" in the array instead of "1", gives no
		// festivals, so that array decides which festivals count.
		assertEquals(List.of(), lunar.findFestival(Calendar.OCTOBER, 1, 8, 15, 1, Calendar.THURSDAY, now, new String[] { "2" }));
	}
}
