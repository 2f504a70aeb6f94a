/*
 * Reads and writes the album table through a SQLite connection that is opened on demand and closed
 * again by most methods, and keeps a filebackup table of album changes waiting to be synced.
 * Almost every lookup and update selects an album by its createtime value rather than its row id,
 * so several parameters named as ids are compared against createtime. Edits that must be synced
 * run their update first and then call OssBFileBackup, which writes the pending record and closes
 * the connection. Reads close the cursor and then the connection before returning.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.album.domian.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumDatabase {
	private DBOpenHelper openHelper;
	/**
	 * Null whenever no connection is held; each method opens one through openHelper when it finds
	 * null, and close() puts it back to null so the next call reopens.
	 */
	private SQLiteDatabase database;

	public AlbumDatabase(Context context) {
		this.openHelper = new DBOpenHelper(context);
	}

	/**
	 * 查询所有相册
	 */
	public List<Album> findAllAlbum() {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		List<Album> album_list = new ArrayList<Album>();
		// Sorting by position ascending makes the returned list follow the stored display order.
		Cursor cursor = database.rawQuery("select * from album order by position asc", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Album ab = new Album(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
						.getColumnIndex("name")),
						cursor.getInt(cursor.getColumnIndex("password")), cursor.getString(cursor
								.getColumnIndex("cover")),
						cursor.getString(cursor.getColumnIndex("music")), cursor.getInt(cursor
								.getColumnIndex("animation")),
						cursor.getInt(cursor.getColumnIndex("isloop")), cursor.getLong(cursor
								.getColumnIndex("createtime")),
						cursor.getInt(cursor.getColumnIndex("position")));
				album_list.add(ab);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			// Closing here means the next call on this object opens a fresh connection.
			close();
			return album_list;
		} else {
			close();
			// Null only when rawQuery gives no cursor; a query with no rows still returns an empty
			// list.
			return null;
		}
	}

	/**
	 * 通过相册id查询是否加密
	 */
	public Boolean isNeedEncrypt(long createTime) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		Cursor cursor = database
				.rawQuery("select * from album  where createtime = ?   order by position asc", new String[] { "" + createTime });
		if (cursor == null) {
			close();
			return false;
		} else {
			cursor.moveToFirst();
			// Only a stored 1 counts as encrypted; 0 or any other value yields false.
			Boolean isNeedEncrypt = cursor.getInt(cursor.getColumnIndex("password")) == 1 ? true : false;
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return isNeedEncrypt;
		}
	}

	/**
	 * 查询未加密的相册
	 */
	public List<Album> findNoEncryptAlbum() {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		List<Album> album_list = new ArrayList<Album>();
		// Unencrypted albums are those with password 0, the value insertAlbum stores for new
		// albums; no ordering is applied here.
		Cursor cursor = database.rawQuery("select * from album where password = 0", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Album ab = new Album(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
						.getColumnIndex("name")),
						cursor.getInt(cursor.getColumnIndex("password")), cursor.getString(cursor
								.getColumnIndex("cover")),
						cursor.getString(cursor.getColumnIndex("music")), cursor.getInt(cursor
								.getColumnIndex("animation")),
						cursor.getInt(cursor.getColumnIndex("isloop")), cursor.getLong(cursor
								.getColumnIndex("createtime")),
						cursor.getInt(cursor.getColumnIndex("position")));
				album_list.add(ab);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return album_list;
		} else {
			close();
			return null;
		}
	}

	/**
	 * 查询相册
	 */
	public Album findAlbumById(long ablumId) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// The key compared is createtime, so callers pass an album's createtime here, not its row
		// id.
		Cursor cursor = database.rawQuery("select * from album where createtime = ?", new String[] { "" + ablumId });
		if (cursor == null) {
			close();
			return null;
		} else {
			cursor.moveToFirst();
			Album ab = new Album(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
					.getColumnIndex("name")),
					cursor.getInt(cursor.getColumnIndex("password")), cursor.getString(cursor
							.getColumnIndex("cover")),
					cursor.getString(cursor.getColumnIndex("music")), cursor.getInt(cursor.getColumnIndex("animation")),
					cursor.getInt(cursor.getColumnIndex("isloop")), cursor.getLong(cursor
							.getColumnIndex("createtime")),cursor.getInt(cursor
									.getColumnIndex("position")));
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return ab;
		}
	}

	/**
	 * OSS操作通过相册名称查询相册
	 */
	public Album OSSfindAlbumIdByName(String ablumName) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// If several albums share the name, the first row the query returns is used.
		Cursor cursor = database.rawQuery("select * from album where name = ?", new String[] { "" + ablumName });
		if (cursor == null) {
			close();
			return null;
		} else {
			cursor.moveToFirst();
			Album ab = new Album(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor
					.getColumnIndex("name")),
					cursor.getInt(cursor.getColumnIndex("password")), cursor.getString(cursor
							.getColumnIndex("cover")),
					cursor.getString(cursor.getColumnIndex("music")), cursor.getInt(cursor.getColumnIndex("animation")),
					cursor.getInt(cursor.getColumnIndex("isloop")), cursor.getLong(cursor
							.getColumnIndex("createtime")),cursor.getInt(cursor
									.getColumnIndex("position")));
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return ab;
		}
	}

	/**
	 * 查询所有的相册名
	 */
	public String[] findAllAlbumName() {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		Cursor cursor = database.rawQuery("select * from album", null);
		if (cursor != null) {
			// One slot more than there are albums: with 3 albums the array has length 4, names
			// fill indices 0 to 2 and index 3 gets the fixed entry below.
			String[] name_list = new String[cursor.getCount() + 1];
			int index = 0;
			while (cursor.moveToNext()) {
				name_list[index] = cursor.getString(cursor.getColumnIndex("name"));
				index++;
			}
			// The export-to-gallery label always sits last, at index getCount(), after all album
			// names.
			name_list[cursor.getCount()] = "导出到图库";
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return name_list;
		} else {
			close();
			return null;
		}
	}

	public String findAlbumNameById(long ablumId) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		Cursor cursor = database.rawQuery("select name from album where createtime = ?", new String[] { "" + ablumId });
		if (cursor == null) {
			close();
			return null;
		} else {
			cursor.moveToFirst();
			String AlbumName = cursor.getString(cursor.getColumnIndex("name"));
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return AlbumName;
		}
	}

	/**
	 * ablumid is the createtime that selects the row; albumId is only stored as file_id in the
	 * pending sync record.
	 */
	public void updateAlbumName(String name, long ablumid, int albumId) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("update album set name = ? where createtime= ?", new String[] { name, "" + ablumid });
		// Type 3 records a modification, unless any record for this createtime is already pending,
		// and closes the connection.
		OssBFileBackup(albumId, ablumid, 3);
	}

	// 加密密码
	public void updateAlbumPassword(int albumId, long ablumid, int type) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// type is written straight into the password column, the flag isNeedEncrypt and
		// findNoEncryptAlbum read.
		database.execSQL("update album set password = ? where createtime= ?", new String[] { "" + type, "" + ablumid });
		OssBFileBackup(albumId, ablumid, 3);
	}

	public void deleteAlbumPassword() {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// No where clause: every album is reset to unencrypted, and no sync record is written.
		database.execSQL("update album set password = ?", new String[] { "" + 0 });
		close();
	}

	public void updateAlbumCover(long ablumid, String path,int albumId) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("update album set cover = ? where createtime= ?", new String[] { path, "" + ablumid });
		OssBFileBackup(albumId, ablumid, 3);
	}

	public void insertAlbum(int postion,String ablumname) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// The current time in milliseconds becomes the album's createtime, the key the other
		// methods use to find it; no pending sync record is written here.
		database.execSQL("insert into album(name,password,createtime,position) values(?,?,?,?)", new String[] {
				ablumname, "0", "" + System.currentTimeMillis(), "" + postion});
	}

	public void deleteAlbum(long ablumid,int albumid) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("delete from album where createtime = ?", new String[] { "" + ablumid });
		// Type 1 either queues a delete, drops a pending add or turns another pending record into a delete.
		OssBFileBackup(albumid, ablumid, 1);
	}

	public void updateIsloop(int isloop, long createTime,int albumId) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("update album set isloop = ? where createtime= ?", new String[] { "" + isloop,
				"" + createTime });
		OssBFileBackup(albumId, createTime, 3);
	}

	public void updateAlbumMusic(long albumId, String music) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// Unlike the other field updates, this one records no pending sync entry.
		database.execSQL("update album set music = ? where createtime= ?", new String[] { music, "" + albumId });
		close();
	}

	public void updateAlbumAnimation(long albumId, int animation,int album_Id) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("update album set animation = ? where createtime= ?",
				new String[] { "" + animation, "" + albumId });
		OssBFileBackup(album_Id, albumId, 3);
	}

	public void OSSdeleteAlbum(long ablumid) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// Same delete as deleteAlbum, but filebackup is left untouched.
		database.execSQL("delete from album where createtime = ?", new String[] { "" + ablumid });
		close();
	}

	/**
	 * 记录待同步的相册变更：1 删除，2 新增，3 修改
	 */
	public void OssBFileBackup(int albumId, long albumTime, int type) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		switch (type) {
		case 2:
			// Inserted without checking for existing rows, so repeated calls leave duplicate add
			// records.
			database.execSQL("insert into filebackup(file_id,createtime,sync_type) values(?,?,?)", new String[] {
					"" + albumId, "" + albumTime, "" + type });
			break;
		case 1:
			Cursor deletecursor = database.rawQuery("select * from filebackup" + " where createtime=?", new String[] { "" + albumTime });
			if (deletecursor == null || !deletecursor.moveToFirst()){
				database.execSQL("insert into filebackup(file_id,createtime,sync_type) values(?,?,?)", new String[] {
						"" + albumId, "" + albumTime, "" + type });
			}else{
				// A pending record already exists for an album that is now deleted: a pending add
				// is dropped, any other record becomes the delete.
				if(deletecursor.getCount()>0){
					database.execSQL("delete from filebackup where createtime=? and sync_type=2", new String[]{ "" + albumTime });
					database.execSQL("update filebackup set sync_type=1 where createtime=?", new String[]{ "" + albumTime });
				}
			}
			break;
		case 3:
			Cursor cursor = database.rawQuery("select * from filebackup" + " where createtime=?",
					new String[] { "" + albumTime });
			// 已有待同步记录时不再重复添加
			if (cursor == null || !cursor.moveToFirst()) {
				// Any existing record for this createtime blocks the insert: if an add (2) is
				// pending, a later edit adds nothing and the add stays the only record.
				database.execSQL("insert into filebackup(file_id,createtime,sync_type) values(?,?,?)", new String[] {
						"" + albumId, "" + albumTime, "" + type });
			}
			break;
		// An unknown type records nothing, but the connection is still closed below.
		default:
			break;
		}

		close();
	}

	private void close() {
		// There is no null check, so this relies on the calling method having opened the
		// connection first.
		if (database.isOpen()) {
			database.close();
			database = null;
		}
	}

	public Long selectCreatimeByalbum(long id) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// Maps a row id to the createtime key that the other methods expect.
		Cursor cursor = database.rawQuery("select createtime from album where id = ?", new String[] { "" + id });
		if (cursor == null) {
			close();
			return null;
		} else {
			cursor.moveToFirst();
			Long time = cursor.getLong(cursor.getColumnIndex("createtime"));
			if (!cursor.isClosed()) {
				cursor.close();
			}
			close();
			return time;
		}
	}
	
	public void updatePostions(Album album){
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		// The row is chosen by createtime, while the album's id is what goes into file_id of the
		// sync record.
		database.execSQL("update album set position=? where createtime=?",
				new String[] { "" + album.getPosition(), "" + album.getCreatetime() });
		OssBFileBackup(album.getId(), album.getCreatetime(), 3);
	}
}
