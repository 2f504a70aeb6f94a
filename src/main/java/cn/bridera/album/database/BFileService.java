/*
 * Applies album records that come from the cloud to the local album table and manages the
 * filebackup queue of pending local changes. Both insert methods first look for a pending record
 * that is not an add (sync_type other than 2) for the incoming album; if one exists, the pending
 * records are deleted and the cloud data is not written. Otherwise the album is inserted or
 * updated: insertCloudBFile matches by row id, insertCloudBFile2 by createtime, the value photo
 * rows store to refer to their album. Each public method opens the connection when needed and
 * closes it before returning.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.bridera.album.domian.BFile;

public class BFileService {
	private DBOpenHelper openHelper;
	private SQLiteDatabase database;

	public BFileService(Context context) {
		this.openHelper = new DBOpenHelper(context);
	}

	/**
	 * 下载相册文件时添加及更新相册信息
	 */
	public void insertCloudBFile(BFile info) {
		Log.e("msgs", "更新相册封面表数据操作");
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		boolean is_exist = false;
		Cursor cursor = database.rawQuery(
				"select * from filebackup" + " where sync_type !=2 and file_id=?", new String[] { "" + info.getSid() });
		// A row here means a local delete or edit is pending for this id, so the cloud record is
		// skipped.
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				is_exist = true;
			} else {
				is_exist = false;
			}
			// Removes every filebackup row with this file_id, adds included, and closes the
			// connection; is_exist is then true, so nothing below uses the connection.
			deleteOssBFileBackup(info.getSid());
		}
		if (!is_exist) {
			boolean is_e = false;
			Cursor cursor2 = database.rawQuery("select * from album" + " where  id=?",
					new String[] { "" + info.getSid() });
			if (cursor2 != null && cursor2.moveToFirst()) {
				if (cursor2.getCount() > 0) {
					is_e = true;
				} else {
					is_e = false;
				}
			}
			if (!is_e) {
				Log.e("msgs", "insertCloudBFile--insert操作");
				// A new local album gets the current time as createtime, not the cloud value.
				database.execSQL(
						"insert into album(name,password,cover,animation,isloop,position,createtime) values(?,?,?,?,?,?,?)",
						new String[] { info.getName(), "" + info.getPassword(), "" + info.getCover(),
								"" + info.getAnimation(), "" + info.getIsloop(), "" + info.getPosition(), "" + System.currentTimeMillis() });
			} else {
				Log.e("msgs", "insertCloudBFile--update操作");
				// The row's own createtime is written back unchanged, so photos keyed to it stay
				// linked.
				do {
					long createtime = cursor2.getLong(cursor2.getColumnIndex("createtime"));
					database.execSQL(
							"update album set name=?,password=?,cover=?,animation=?,isloop=?,position=?,createtime=?" + "  where id=?",
							new String[] { info.getName(), "" + info.getPassword(), "" + info.getCover(),
									"" + info.getAnimation(), "" + info.getIsloop(), "" + info.getPosition(),
									"" + createtime, "" + info.getSid() });
				} while (cursor2.moveToNext());
			}
		}
		close();
	}
	
	/**
	 * 下载相册文件时添加及更新相册信息
	 */
	public void insertCloudBFile2(BFile info) {
		Log.e("msgs", "更新相册封面表数据操作");
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		boolean is_exist = false;
		Cursor cursor = database.rawQuery(
				"select * from filebackup" + " where sync_type !=2 and createtime=? ", new String[] { "" + info.getCreatetime() });
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				is_exist = true;
			} else {
				is_exist = false;
			}
			deleteOssBFileBackup2(info.getCreatetime());
		}
		if (!is_exist) {
			boolean is_e = false;
			Cursor cursor2 = database.rawQuery("select * from album" + " where createtime=? ",
					new String[] { "" + info.getCreatetime() });
			if (cursor2 != null && cursor2.moveToFirst()) {
				if (cursor2.getCount() > 0) {
					is_e = true;
				} else {
					is_e = false;
				}
			}
			if (!is_e) {
				// No album has the cloud createtime, so one with the same row id is looked for to
				// be re-keyed.
				Cursor cursor3 = database.rawQuery("select * from album" + " where  id=?",
						new String[] { "" + info.getSid() });
				if (cursor3 != null && cursor3.moveToFirst()) {
					do {
						long createtime = cursor3.getLong(cursor3.getColumnIndex("createtime"));
						// Photos follow the new key: if album id 5 had createtime 1000 and the
						// cloud sends 2000, photos with album 1000 become 2000 before the album
						// row itself takes 2000.
						database.execSQL("update photo set album=? where album=?",
								new String[] { "" + info.getCreatetime(), "" + createtime });
					} while (cursor3.moveToNext());
					/*** 修改相册名称&密码&创建时间相关信息 */
					database.execSQL(
							"update album set name=?,password=?,cover=?,animation=?,isloop=?,position=?,createtime=? "
									+ " where  id=?",
							new String[] { info.getName(), "" + info.getPassword(), "" + info.getCover(),
									"" + info.getAnimation(), "" + info.getIsloop(), "" + info.getPosition(),
									"" + info.getCreatetime(), "" + info.getSid() });
				} else {
					Log.e("msgs", "insertCloudBFile--insert操作");
					// With neither match, the album is inserted under the cloud createtime, so
					// later calls find it by that value.
					database.execSQL(
							"insert into album(name,password,cover,animation,isloop,position,createtime) values(?,?,?,?,?,?,?)",
							new String[] { info.getName(), "" + info.getPassword(), "" + info.getCover(),
									"" + info.getAnimation(), "" + info.getIsloop(), "" + info.getPosition(), "" + info.getCreatetime() });
				}
			} else {
				Log.e("msgs", "insertCloudBFile--update操作");
				// The row matched by createtime keeps it and takes the other cloud fields.
				database.execSQL("update album set name=?,password=?,cover=?,animation=?,isloop=?,position=? "
						+ " where createtime=? ", new String[] { info.getName(), "" + info.getPassword(),
						"" + info.getCover(), "" + info.getAnimation(), "" + info.getIsloop(), "" + info.getPosition(), "" + info.getCreatetime() });
			}
		}
		close();
	}

	public void deleteOssBFileBackup(int sid) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("delete from filebackup where file_id=?", new String[] { "" + sid });
		close();
	}
	
	public void deleteOssBFileBackup2(long creatTime) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("delete from filebackup where createtime=?", new String[] { "" + creatTime });
		close();
	}

	public void clearBFileBackup() {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("delete from filebackup");
		close();
	}

	private void close() {
		// The null check is needed because deleteOssBFileBackup may already have closed the
		// connection and reset the field to null during the same call.
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}
}
