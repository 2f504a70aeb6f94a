/*
 * Wraps the app's SQLite store for photo records: the photo table, a newphotos table, and an
 * ossphotobackup table that keeps one pending change per path, coded by sync_type. Each public
 * method opens a writable connection into the shared database field through DBOpenHelper if the
 * field is null. It then runs one query or statement, maps rows to Photo objects where needed, and
 * calls close(), which closes the connection and sets the field to null so the next call reopens
 * it. Inserts, album moves, remark edits and deletes also pass through Ossphotobackup, which adds
 * to the queue and closes the connection itself, so any step after it must reopen.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds one helper and at most one open connection at a time; nothing is static, so
 * separate instances open connections through their own helpers.
 */
public class PhotoDatabase {
	/**
	 * Set once in the constructor and never replaced; every lazy open goes through it.
	 */
	private DBOpenHelper openHelper;
	/**
	 * Null whenever no connection is held; methods fill it on entry and close() or Ossphotobackup
	 * set it back to null.
	 */
	private SQLiteDatabase database;

	/**
	 * Only creates the helper; no connection opens until the first query or statement.
	 */
	public PhotoDatabase(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * Returns every photo row of one album, of any type, highest number first; the list is created
	 * before the query, so an album with no rows gives an empty list rather than null.
	 */
	public List<Photo> findAllByAlbum(long albumId) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = new ArrayList<Photo>();
		// The photo's album column is matched against album.createtime in the month and city
		// queries below, so albumId is that value, bound as its decimal text, e.g. 42 becomes
		// "42".
		Cursor cursor = database.rawQuery("select * from photo where album = ? order by number desc",
				new String[] { (albumId + "") });
		if (cursor == null) {
			close();
		} else {
			photolist.addAll(getPhotoList(cursor));
			// getPhotoList has already closed the cursor, so this guard turns the second close
			// into a no-op.
			if (!cursor.isClosed()) cursor.close();
			close();

		}
		return photolist;
	}

	/**
	 * Same as findAllByAlbum but keeps only type 0 rows, the type that insertPhoto and
	 * updatePhotoForAlbum tie to backup queue entries.
	 */
	public List<Photo> findPhotoByAlbum(long albumId) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where album = ? and type = 0 order by number desc",
				new String[] { (albumId + "") });
		if (cursor == null) {
			close();
		} else {
			photolist.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photolist;
	}

	/**
	 * Distinct time values ordered as text, descending, so the order is chronological only if the
	 * stored strings sort that way; an empty table gives an empty list, and null comes back only
	 * when no cursor is returned.
	 */
	public List<String> findMonth() {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select distinct time from photo order by time desc", null);
		if (cursor != null) {
			List<String> times = new ArrayList<String>();
			String time;
			while (cursor.moveToNext()) {
				time = cursor.getString(cursor.getColumnIndex("time"));
				times.add(time);
			}
			if (!cursor.isClosed()) cursor.close();
			close();
			return times;
		} else {
			close();
			return null;
		}
	}

	/**
	 * Photos whose time equals the given value, limited to albums whose password column is 0: the
	 * subquery matches photo.album against album.createtime. Newest addtime first; null only when
	 * no cursor is returned.
	 */
	public List<Photo> findAllByMonth(String time) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = null;
		photolist = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where time = ? "
				+ "and album in (select createtime from album where password = 0 ) order by addtime desc",
				new String[] { time });
		if (cursor == null) {
			close();
			photolist = null;
		} else {
			photolist.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photolist;
	}

	/**
	 * Type 0 subset of findAllByMonth, with the same album filter and ordering.
	 */
	public List<Photo> findPhotoByMonth(String time) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = null;
		photolist = new ArrayList<Photo>();
		Cursor cursor = database
				.rawQuery(
						"select * from photo where time = ? and type = 0 and album in (select createtime from album where password = 0 ) order by addtime desc",
						new String[] { time });
		if (cursor == null) {
			close();
			photolist = null;
		} else {
			photolist.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photolist;
	}

	/**
	 * Same filter and ordering as findPhotoByMonth, but matched on the day column instead of time.
	 */
	public List<Photo> findPhotoByDay(String day) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = new ArrayList<Photo>();
		Cursor cursor = database
				.rawQuery(
						"select * from photo where day = ? and type = 0 and album in (select createtime from album where password = 0 ) order by addtime desc",
						new String[] { day });
		if (cursor == null) {
			close();
			photolist = null;
		} else {
			photolist.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photolist;
	}

	/**
	 * All rows with favorite = 1 across every album, including albums with a nonzero password,
	 * since no album subquery is applied; newest addtime first.
	 */
	public List<Photo> findAllByFavorite() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where favorite = 1 order by addtime desc", null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photos;
	}

	/**
	 * Type 0 subset of findAllByFavorite; as there, no album password filter applies.
	 */
	public List<Photo> findPhotoByFavorite() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where favorite = 1 and type = 0 order by addtime desc",
				null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();

		}
		return photos;

	}

	/**
	 * Returns null when no row has this id.
	 */
	public Photo findPhotoById(int id) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where id = ?", new String[] { (id + "") });
		Photo photo;
		// moveToFirst is false for an empty result, which sends a missing id into the null branch;
		// this method closes the cursor itself because it does not go through getPhotoList.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) cursor.close();
			close();
			photo = null;
		} else {
			// Reads the first row's 23 columns in the same order as getPhoto; if several rows
			// match, only the first is mapped.
			photo = new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
					.getColumnIndex("path")), cursor.getString(cursor.getColumnIndex("oldpath")), cursor
					.getLong(cursor.getColumnIndex("album")), cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getString(cursor.getColumnIndex("time")), cursor.getLong(cursor
							.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")), cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")), cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getString(cursor.getColumnIndex("day")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")),
					cursor.getInt(cursor.getColumnIndex("number")));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photo;
	}

	/**
	 * Same lookup as findPhotoById but by exact path; with several matching rows only the first
	 * the cursor returns is mapped, and no match gives null.
	 */
	public Photo findPhotoByPath(String path) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where path = ?", new String[] { path });
		Photo photo;
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) cursor.close();
			close();
			photo = null;
		} else {
			photo = new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
					.getColumnIndex("path")), cursor.getString(cursor.getColumnIndex("oldpath")), cursor
					.getLong(cursor.getColumnIndex("album")), cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getString(cursor.getColumnIndex("time")), cursor.getLong(cursor
							.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")), cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")), cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getString(cursor.getColumnIndex("day")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")),
					cursor.getInt(cursor.getColumnIndex("number")));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photo;
	}


	/**
	 * True when at least one photo row has this oldpath; the decision rests on getCount alone, so
	 * the cursor is never moved.
	 */
	public boolean findPhoto(String oldpath) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where oldpath = ?", new String[] { oldpath });
		boolean isHas = false;
		if (cursor == null || cursor.getCount() == 0) {
			close();
		} else {
			isHas = true;
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return isHas;
	}

	/**
	 * Counts every row of the album, any type, by fetching them and taking getCount; moveToFirst
	 * does not change the count, and a null cursor gives 0.
	 */
	public int findAlbumCountById(long id) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where album = ?", new String[] { (id + "") });
		int count = 0;
		if (cursor == null) {
			close();
		} else {
			cursor.moveToFirst();
			count = cursor.getCount();
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return count;
	}

	/**
	 * Every photo row, with no filter or ordering; null only when no cursor is returned.
	 */
	public List<Photo> findAllPhotos() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo", null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return photos;
	}

	/**
	 * Runs the same unfiltered query as findAllPhotos, so it returns every photo row regardless of
	 * type, album or password.
	 */
	public List<Photo> findEncryptPhotos() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = null;
		cursor = database.rawQuery("select * from photo", null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return photos;
	}

	public List<Photo> findPhotoCityIsNull() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		// AND binds tighter than OR in SQL, so this matches rows whose city is null at any
		// latitude, plus rows whose city is '' and whose latitude is nonzero. Example: city null
		// with latitude 0 is returned; city '' with latitude 0 is not.
		Cursor cursor = database.rawQuery("select * from photo where city is null or city = '' and latitude != 0",
				null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();

		}
		return photos;
	}

	/**
	 * Distinct non-empty city names in unspecified order, since there is no order by; close() runs
	 * on both branches, and null comes back only without a cursor.
	 */
	public List<String> findCity() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<String> citys = null;
		Cursor cursor = database
				.rawQuery("select distinct city from photo where city is not null and city != ''", null);
		if (cursor != null) {
			citys = new ArrayList<String>();
			String city;
			while (cursor.moveToNext()) {
				city = cursor.getString(cursor.getColumnIndex("city"));
				citys.add(city);
			}
			if (!cursor.isClosed()) cursor.close();
		}
		close();
		return citys;
	}

	/**
	 * Photos whose city matches exactly, as written by updatePhotoCity, from albums whose password
	 * column is 0, newest addtime first.
	 */
	public List<Photo> findAllByCity(String city) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where city = ? "
				+ "and album in (select createtime from album where password = 0 ) order by addtime desc",
				new String[] { city });
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return photos;

	}

	/**
	 * Type 0 subset of findAllByCity, with the same album filter and ordering.
	 */
	public List<Photo> findPhotoByCity(String city) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database
				.rawQuery(
						"select * from photo where city = ? and type = 0 and album in (select createtime from album where password = 0 ) order by addtime desc",
						new String[] { city });
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return photos;

	}

	/**
	 * Moves the photo with this id to albumid. For type 0 it then queues path with sync_type 3,
	 * which adds a row only when the path has none, so path must be the photo's stored path to
	 * line up with its other queue entries.
	 */
	public void updatePhotoForAlbum(long albumid, int id, String path, int type) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set album = ? where id = ?", new String[] { (albumid + ""), (id + "") });
		if (type == 0) Ossphotobackup(path, 3);
		// Ossphotobackup has already closed the connection and nulled the field when type is 0, so
		// this close only acts for other types.
		close();

	}

	/**
	 * Inserts a row with only path, oldpath, album and addtime set; addTime is bound as given, and
	 * no backup entry is queued whatever the photo is.
	 */
	public void insertPhoto5(String path, String oldPath, long album, String addTime) {
		if (database == null) database = openHelper.getWritableDatabase();
		Utils.i("执行插入操作");
		database.execSQL("insert into photo(path,oldpath,album,addtime) values(?,?,?,?)", new String[] { path, oldPath,
				(album + ""), addTime });
		close();
	}

	/**
	 * Full insert including coordinates. Each numeric argument is bound as its decimal text, e.g.
	 * latitude 31.2 becomes "31.2". A type 0 photo is then queued with sync_type 2 under url,
	 * which is the value stored in path.
	 */
	public void insertPhoto(String url, String oldPath, long albumid, long addtime, String time, long createtime,
			long modifytime, int height, int width, long size, String day, int type, double latitude,
			double longitude, String thumbnail, int number) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL(
				"insert into photo(path,oldpath,album,addtime,time,createtime,modifytime,height,width,size,day,type,latitude,longitude,thumbnail,number) "
						+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { url, oldPath, (albumid + ""), (addtime + ""), time, (createtime + ""),
						(modifytime + ""), height + "", width + "", size + "", day, (type + ""), (latitude + ""),
						(longitude + ""), thumbnail, (number + "") });
		if (type == 0) Ossphotobackup(url, 2);
		close();
	}

	/**
	 * Same as the other overload, except latitude and longitude are absent from the column list
	 * and are not written.
	 */
	public void insertPhoto(String url, String oldPath, long albumid, long addtime, String time, long createtime,
			long modifytime, int height, int width, long size, String day, int type, String thumbnail, int number) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL(
				"insert into photo(path,oldpath,album,addtime,time,createtime,modifytime,height,width,size,day,type,thumbnail,number) "
						+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { url, oldPath, (albumid + ""), (addtime + ""), time, (createtime + ""),
						(modifytime + ""), height + "", width + "", size + "", day, (type + ""), thumbnail,
						(number + "") });
		if (type == 0) Ossphotobackup(url, 2);
		close();
	}

	/**
	 * Sets the four location fields on every row whose oldpath matches, so all such rows get the
	 * same values; no backup entry is queued.
	 */
	public void updatePhotoCity(String oldPath, String prov, String city, String district, String address) {
		Utils.i("更新城市信息");
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set province = ? , city = ? , district = ? , address = ? where oldpath = ?",
				new String[] { prov, city, district, address, oldPath });
		close();

	}

	/**
	 * Same four fields keyed by id instead of oldpath; no backup entry is queued.
	 */
	public void updatePhotoCity(int id, String prov, String city, String district, String address) {
		Utils.i("更新城市信息");
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set province = ? , city = ? , district = ? , address = ? where id = ?",
				new String[] { prov, city, district, address, (id + "") });
		close();
	}

	/**
	 * Overwrites createtime, height, width and size for one id; no backup entry is queued.
	 */
	public void updatePhotoTHWS(int id, long createtime, int height, int width, long size) {
		Utils.i("执行更新操作");
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set createtime = ? , height = ? , width = ? , size = ? where id = ?",
				new String[] { (createtime + ""), (height + ""), (width + ""), (size + ""), (id + "") });
		close();
	}

	/**
	 * Writes the favorite value as given; the favorite queries select only 1, so any other value
	 * leaves the photo out of them.
	 */
	public void updatePhotoFavorite(int id, int favorite) {
		Utils.i("执行更新操作");
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set favorite = ? where id = ?", new String[] { (favorite + ""), (id + "") });
		close();
	}

	/**
	 * Saves remarks by id, then queues path with sync_type 3 whatever the photo's type; the
	 * connection is closed inside Ossphotobackup, which is why no close() follows.
	 */
	public void updatePhotoRemarks(int id, String path, String remarks) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set remarks = ? where id = ?", new String[] { remarks, (id + "") });
		Ossphotobackup(path, 3);
	}

	/**
	 * Deletes by path and then queues a sync_type 1 entry for that path whatever its type;
	 * Ossphotobackup closes the connection. OSSdeletePhotoByPath runs the same delete without
	 * queuing.
	 */
	public void deletePhotoByPath(String path) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("delete from photo where path = ?", new String[] { path });
		Log.e("msgs", "删除图片临时表");
		Ossphotobackup(path, 1);
	}

	/**
	 * Queues a deletion for each type 0 path in the album, then deletes every row of the album,
	 * including rows of other types, which get no queue entry.
	 */
	public void deletePhotoByAlbum(long albumid) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where album = ? and type = 0 ",
				new String[] { (albumid + "") });
		if (cursor != null) {
			List<String> paths = new ArrayList<String>();
			while (cursor.moveToNext()) paths.add(cursor.getString(cursor.getColumnIndex("path")));
			cursor.close();
			// Ossphotobackup closes the connection and sets the field to null on each call, and
			// it reopens the connection on the next call, so the paths are read before any is
			// queued.
			for (String path : paths) {
				Ossphotobackup(path, 1);
			}
			// If the album had no type 0 rows the loop never ran and the connection is still open,
			// so this reopens only after at least one Ossphotobackup call. Example: two paths give
			// two open and close cycles inside the loop, then one reopen here.
			if (database == null) database = openHelper.getWritableDatabase();
			database.execSQL("delete from photo where album = ?", new String[] { (albumid + "") });
			close();
		} else {
			close();
		}
	}
	/**
	 * True when any photo row has exactly this path; findPhotoIsExistByOldPath runs the same check
	 * on oldpath.
	 */
	public boolean findPhotoIsExistByPath(String _path) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where path = ?", new String[] { _path });
		boolean isExist = false;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				isExist = true;
			}
			if (cursor != null) cursor.close();
			close();
		}
		return isExist;
	}

	/**
	 * True when any photo row has exactly this oldpath, decided by getCount as in
	 * findPhotoIsExistByPath.
	 */
	public boolean findPhotoIsExistByOldPath(String _path) {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where oldpath = ?", new String[] { _path });
		boolean isExist = false;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				isExist = true;
			}
			if (cursor != null) cursor.close();
			close();
		}
		return isExist;
	}

	/**
	 * Highest number across all photo rows. An aggregate query always yields exactly one row, so
	 * the getCount check passes whenever a cursor exists, and the 0 default stays only without a
	 * cursor.
	 */
	public int findMaxNumber() {
		if (database == null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select max(number) as number from photo", null);
		int maxNumber = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				maxNumber = cursor.getInt(cursor.getColumnIndex("number"));
			}
			if (cursor != null) cursor.close();
			close();
		}
		return maxNumber;
	}

	/**
	 * Sets only number for one id; no backup entry is queued.
	 */
	public void updatePhotoNumber(int id, int number) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set number = ? where id = ?", new String[] { (number + ""), (id + "") });
		close();
	}

	/**
	 * Writes all 22 non-id columns from photo, keyed by photo.getId(); each numeric getter is
	 * bound as text, and no backup entry is queued.
	 */
	public void updatePhoto(Photo photo) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL(
				"update photo set path=?,oldpath=?,album=?,addtime=?,time=?,createtime=?,modifytime=?,height=?,width=?,size=?,favorite=?,remarks=?,day=?,type=?,province=?,city=?,district=?,address=?,latitude=?,longitude=?,thumbnail=?,number=? where id=?",
				new String[] { photo.getPath(), photo.getOldPath(), photo.getAlbum() + "", photo.getAddTime() + "",
						photo.getTime(), photo.getCreatetime() + "", photo.getModifytime() + "", photo.getHeight() + "",
						photo.getWidth() + "", photo.getSize() + "", photo.getFavorite() + "",
						photo.getRemarks(), photo.getDay(), photo.getType() + "", photo.getProvince(),
						photo.getCity(), photo.getDistrict(), photo.getAddress(), photo.getLatitude() + "",
						photo.getLongitude() + "", photo.getThumbnail(), photo.getNumber() + "", photo.getId() + "" });
		close();
	}

	/**
	 * Does nothing when no connection is held, so calling it twice in a row is harmless; setting
	 * the field to null makes the next public call reopen through the helper.
	 */
	private void close() {
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}

	/**
	 * Builds a Photo from the cursor's current row without moving it; the argument order must
	 * match the 23-argument Photo constructor, the same order used inline in findPhotoById,
	 * findPhotoByPath and getPhotoList.
	 */
	private Photo getPhoto(Cursor cursor) {
		return new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("path")),
				cursor.getString(cursor.getColumnIndex("oldpath")), cursor.getLong(cursor.getColumnIndex("album")),
				cursor.getLong(cursor.getColumnIndex("addtime")), cursor.getString(cursor.getColumnIndex("time")),
				cursor.getLong(cursor.getColumnIndex("createtime")), cursor.getLong(cursor.getColumnIndex("modifytime")),
				cursor.getInt(cursor.getColumnIndex("height")), cursor.getInt(cursor.getColumnIndex("width")),
				cursor.getLong(cursor.getColumnIndex("size")), cursor.getInt(cursor.getColumnIndex("favorite")),
				cursor.getString(cursor.getColumnIndex("remarks")), cursor.getString(cursor.getColumnIndex("day")),
				cursor.getInt(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("province")),
				cursor.getString(cursor.getColumnIndex("city")), cursor.getString(cursor.getColumnIndex("district")),
				cursor.getString(cursor.getColumnIndex("address")), cursor.getDouble(cursor.getColumnIndex("latitude")),
				cursor.getDouble(cursor.getColumnIndex("longitude")),
				cursor.getString(cursor.getColumnIndex("thumbnail")), cursor.getInt(cursor.getColumnIndex("number")));
	}

	/**
	 * Reads forward from the cursor's current position with moveToNext, so a fresh cursor yields
	 * every row, while one a caller already moved would skip rows up to and including the current
	 * one. Closes the cursor before returning, which is why callers guard their own close with
	 * isClosed.
	 */
	private List<Photo> getPhotoList(Cursor cursor) {
		List<Photo> photos = new ArrayList<Photo>();
		while (cursor.moveToNext()) {
			photos.add(new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
					.getColumnIndex("path")), cursor.getString(cursor.getColumnIndex("oldpath")), cursor
					.getLong(cursor.getColumnIndex("album")), cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getString(cursor.getColumnIndex("time")), cursor.getLong(cursor
							.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")), cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")), cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getString(cursor.getColumnIndex("day")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")), cursor.getInt(cursor.getColumnIndex("number"))));
		}
		if (!cursor.isClosed()) cursor.close();
		return photos;
	}

	/**
	 * Reads newphotos rows that have no city and a nonzero latitude, building partial Photo
	 * objects from id, city, latitude and longitude only; null only when no cursor is returned.
	 */
	public List<Photo> findNoNewphotocity() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolist = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from newphotos where city is null and latitude !=0", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				photolist.add(new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
						.getColumnIndex("city")), cursor.getDouble(cursor.getColumnIndex("latitude")), cursor
						.getDouble(cursor.getColumnIndex("longitude"))));
			}
			if (!cursor.isClosed()) cursor.close();
			close();

		} else {
			close();
			return null;
		}
		return photolist;
	}

	/**
	 * Sets city on one newphotos row by id; a non-null city drops the row from findNoNewphotocity,
	 * while a null city keeps it there.
	 */
	public void updateNewPhotoCity(String city, int id) {
		Utils.i("执行更新操作");
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update newphotos set city = ?  where id = ?", new String[] { city, (id + "") });
		close();
	}

	/**
	 * Deletes from newphotos only; the photo table and the backup queue are untouched.
	 */
	public void deleteNewphotoByPath(String path) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("delete from newphotos where path = ?", new String[] { path });

		close();
	}

	/**
	 * Adds a newphotos row; datetimes is the value findDay lists and findAllByDay filters on.
	 */
	public void insertNewPhoto(String path, int type, String datetimes, String city) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("insert into newphotos(path,type,datetimes,city) values(?,?,?,?)", new String[] { path,
				(type + ""), datetimes, city });
		close();
	}

	/**
	 * Distinct datetimes values of newphotos, ordered as text, descending; null only without a
	 * cursor.
	 */
	public List<String> findDay() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<String> date = null;
		Cursor cursor = database.rawQuery("select distinct datetimes from newphotos order by datetimes desc", null);
		if (cursor != null) {
			date = new ArrayList<String>();
			String time;
			while (cursor.moveToNext()) {
				time = cursor.getString(cursor.getColumnIndex("datetimes"));
				date.add(time);
			}
			if (!cursor.isClosed()) cursor.close();
			close();
		} else {
			close();
			return null;
		}
		return date;
	}

	/**
	 * Newphotos rows with exactly this datetimes, in unspecified order, as partial Photo objects
	 * holding id, path, type and datetimes.
	 */
	public List<Photo> findAllByDay(String datetimes) {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photolists = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from newphotos where datetimes = ? ", new String[] { datetimes });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				photolists.add(new Photo(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
						.getColumnIndex("path")), cursor.getInt(cursor.getColumnIndex("type")), cursor
						.getString(cursor.getColumnIndex("datetimes"))));
			}
			if (!cursor.isClosed()) cursor.close();
			close();

		} else {
			close();
			return null;
		}
		return photolists;
	}


	/**
	 * Updates size, width and height on every photo row with this path; path + "" turns a null
	 * path into the text "null".
	 */
	public void updatePhotoSize(int size, int Width, int Height, String path) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set size=? ,width=?,height=? where path = ?",
				new String[] { size + "", Width + "", Height + "", path + "" });
		close();
	}

	/**
	 * All type 0 photo rows in any album, unordered.
	 */
	public List<Photo> findAllOSSPhotos() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where  type = 0", null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return photos;
	}

	/**
	 * Type 0 photos whose path has no row in ossphotobackup under any sync_type.
	 */
	public List<Photo> findAllOSSComparePhotos() {
		if (database == null) database = openHelper.getWritableDatabase();
		List<Photo> photos = null;
		photos = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery(
				"select * from photo where type = 0 and path not in(select path from ossphotobackup)", null);
		if (cursor == null) {
			close();
			photos = null;
		} else {
			photos.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
		}

		return photos;
	}

	/**
	 * Deletes the photo row without queuing a backup entry, unlike deletePhotoByPath.
	 */
	public void OSSdeletePhotoByPath(String path) {
		if (database == null) database = openHelper.getWritableDatabase();
		database.execSQL("delete from photo where path = ?", new String[] { path });
		close();

	}

	/**
	 * Records a pending change for _path in ossphotobackup, with _type as the sync_type:
	 * deletePhotoByPath and deletePhotoByAlbum pass 1, insertPhoto passes 2, updatePhotoForAlbum
	 * and updatePhotoRemarks pass 3. Each case ends with close(), so the field is null on return;
	 * "" + _path binds a null path as the text "null".
	 */
	private void Ossphotobackup(String _path, int _type) {
		if (database == null) database = openHelper.getWritableDatabase();
		switch (_type) {
		// Deletion: if the path already has a row in ossphotobackup, a pending insert is removed
		// and any other row becomes sync_type 1. A path with no row gets a row with sync_type 1. So
		// a photo inserted and then deleted before any sync leaves no entry at all.
		case 1:
			Cursor deletecursor = database.rawQuery("select * from ossphotobackup where path=?",
					new String[] { "" + _path });
			// Example: a queued row with sync_type 3 becomes 1; a row with 2 is removed by the
			// delete, so the update that follows finds nothing.
			if (deletecursor != null && deletecursor.moveToFirst()) {
				if (deletecursor.getCount() > 0) {
					database.execSQL("delete from ossphotobackup where path=? and sync_type=2", new String[] { "" + _path });
					database.execSQL("update ossphotobackup set sync_type=1 where path=?", new String[] { "" + _path });
				}
			} else {
				database.execSQL("insert into ossphotobackup(path,sync_type) values(?,?)", new String[] { "" + _path,
						"" + _type });
			}
			close();
			break;
		// Adds a new row without looking for an existing one for the path.
		case 2:
			database.execSQL("insert into ossphotobackup(path,sync_type) values(?,?)", new String[] { "" + _path,
					"" + _type });
			close();
			break;
		// An existing row for the path, whether a pending 1 or 2, is kept unchanged, so editing a
		// photo that is already queued adds nothing.
		case 3:
			Cursor cursorr = database.rawQuery("select * from ossphotobackup where path=?",
					new String[] { "" + _path });
			if (cursorr != null && cursorr.moveToFirst()) {
				// path is already queued for backup
			} else {
				database.execSQL("insert into ossphotobackup(path,sync_type) values(?,?)", new String[] { "" + _path,
						"" + _type });
			}
			close();
			break;
		}

	}

}
