/*
 * Creates and migrates the app's SQLite database "album.db": onCreate builds every table at the
 * current schema and seeds six default albums, while onUpgrade brings an older schema forward step
 * by step. Both paths end up calling copyDatabase, which writes the bundled raw resource bcalendar
 * to the app's database folder as "bcalendar.db". Upgrade steps can also rewrite photo files,
 * query the system MediaStore for thumbnails and move a preference value in the "setting"
 * SharedPreferences, so the helper keeps the Context and an editor for that file.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored
	 * version as oldVersion, and it must have a matching case in the upgrade switch.
	 */
	private static final int version = 20;
	/**
	 * Kept for string resources, the MediaStore content resolver, media-scan broadcasts and
	 * copying the raw resource.
	 */
	private Context context;
	private SharedPreferences setting;
	/**
	 * Editor on the "setting" preferences, used only by the version 16 upgrade step.
	 */
	private SharedPreferences.Editor editor;

	public DBOpenHelper(Context context) {
		super(context, "album.db", null, version);
		this.context = context;
		setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		editor = setting.edit();
	}

	/**
	 * Runs only for a fresh install, so its table definitions already include every column the
	 * upgrade steps add. Any later schema change has to go both here and into onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Utils.i("DBOpenHelper onCreate");
		db.execSQL("create table album(id integer primary key autoincrement,"
				+ "name varchar,password integer,cover varchar,music varchar,animation integer default -1,isloop integer default 1,createtime long,position integer)");
		// Album names come from localized string resources and are placed directly in the SQL; the
		// ids 1 to 6 double as the initial drag-sort position.
		db.execSQL("insert into album(id,name,password,createtime,position) values(1,'"+context.getString(R.string.album_personal)+"',0 ,1433480400000,1)");
		db.execSQL("insert into album(id,name,password,createtime,position) values(2,'"+context.getString(R.string.album_family)+"',0 ,1433480460000,2)");
		db.execSQL("insert into album(id,name,password,createtime,position) values(3,'"+context.getString(R.string.album_scenery)+"',0 ,1433480520000,3)");
		db.execSQL("insert into album(id,name,password,createtime,position) values(4,'"+context.getString(R.string.album_baby)+"',0 ,1433480580000,4)");
		db.execSQL("insert into album(id,name,password,createtime,position) values(5,'"+context.getString(R.string.album_business)+"',0 ,1433480640000,5)");
		db.execSQL("insert into album(id,name,password,createtime,position) values(6,'"+context.getString(R.string.album_private)+"',0 ,1433480700000,6)");
		db.execSQL("create table photo(id integer primary key autoincrement,"
				+ "path varchar,oldpath varchar,album integer,addtime integer,time vachar,createtime integer,modifytime integer,height integer,width integer,size integer,favorite integer,remarks varchar,day varchar,type integer,province varchar,city varchar,district varchar,address varchar,latitude double,longitude double,thumbnail varchar,number integer)");
		db.execSQL("create table newphotos(id integer primary key,"
				+ "path varchar,thumbnail varchar,type integer,latitude double,longitude double,country varchar,province varchar,city varchar,street varchar,streetnumber varchar,address varchar,datetaken long,modify long,bucket vachar)");
		//创建文件备份表
		db.execSQL("create table ossphotobackup(id integer primary key autoincrement,"
				+ "path vachar,sync_type integer)");
		// The fresh-install schema already has createtime, which the upgrade path adds only in the
		// version 18 step.
		db.execSQL("create table filebackup(id integer primary key autoincrement,"
				+ "file_id long,createtime long,sync_type integer)");
		db.execSQL("create table musicalbum(id integer primary key autoincrement,"
				+ "phonema varchar,createtime varchar,title varchar,style integer,music varchar,cover varchar,url varchar,imagestring varchar)");
		db.execSQL("create table musicalbumdrag(id integer primary key autoincrement,"
				+ "path vachar,number integer)");
		//复制bcalendar.db文件
		copyDatabase(db);
	}

	/**
	 * Upgrades in place from the stored version to the current one; errors inside the try blocks
	 * are logged or ignored and do not stop the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utils.i("DBOpenHelper onUpgrade");
		Utils.i("旧数据库版本 ： " + oldVersion);
		Utils.i("新数据库版本 ： " + newVersion);
		// No case ends with a break before case 20, so execution falls through from the stored
		// version's case into every later step in order. For example, oldVersion 13 runs cases 13
		// through 19 and oldVersion 19 runs only case 19.
		switch (oldVersion) {
		case 1:
			db.execSQL("alter table photo add day varchar");
			Cursor cursor = db.rawQuery("select * from photo", null);
			while(cursor.moveToNext()){
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("addtime")));
				// Fills the new day column for every existing row, computed from addtime with the
				// Utils.yMd format.
				db.execSQL("update photo set day = " + Utils.yMd.format(calendar.getTime()) + " where id = " + cursor.getInt(cursor.getColumnIndex("id")));
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
		// If the column cannot be dropped, the exception is printed and the upgrade carries on to
		// the next step.
		case 2:
			try{
				db.execSQL("alter table album drop column cover_default");
			}catch (Exception e) {
				e.printStackTrace();
			}
		case 3:
		case 4:
		case 5:
			db.execSQL("alter table photo add type integer default 0");
		case 6:
			// For each photo, recomputes time and day from createtime, then copies the file at
			// path to oldpath.
			Cursor photoCursor = db.rawQuery("select * from photo", null);
			if(photoCursor != null){
				while(photoCursor.moveToNext()){
					Calendar calendar = Calendar.getInstance();
					int id = photoCursor.getInt(photoCursor.getColumnIndex("id"));
					long createTime = photoCursor.getLong(photoCursor.getColumnIndex("createtime"));
					calendar.setTimeInMillis(createTime);
					String time = Utils.yyyyMM.format(calendar.getTime());
					String day = Utils.yMd.format(calendar.getTime());
					db.execSQL("update photo set time = ? , day = ? where id = ?", new String[]{time ,day , "" + id});
					
					File oldFile = new File(photoCursor.getString(photoCursor.getColumnIndex("path")));
					File newFile = new File(photoCursor.getString(photoCursor.getColumnIndex("oldpath")));
					try {
						FileInputStream fis = new FileInputStream(oldFile);
						FileOutputStream fos = new FileOutputStream(newFile);
						// Copies in 100 KB chunks until read returns -1 at end of file.
						byte[] bt = new byte[1024 * 100];
						while(true){
							int count = fis.read(bt);
							if(count == -1){
								break;
							}
							fos.write(bt, 0, count);
						}
						fis.close();
						fos.close();
						// Asks the media scanner to index the copy; any failure for a single row
						// is printed and the loop moves to the next photo.
						refreshAlbum(newFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				photoCursor.close();
			}
		case 7:
			db.execSQL("alter table photo add province varchar");
			db.execSQL("alter table photo add city varchar");
			db.execSQL("alter table photo add district varchar");
			db.execSQL("alter table photo add address varchar");
			db.execSQL("alter table photo add latitude double");
			db.execSQL("alter table photo add longitude double");
		case 8:
		case 9:
		case 10:
		case 11:
			// Adds the album playback columns with their defaults.
			db.execSQL("alter table album add music varchar default 'bird'");
			db.execSQL("alter table album add animation integer default -1");
			db.execSQL("alter table album add isloop integer default 1");
		case 12:
			Utils.i("执行数据库更新");
			// Probing the music column detects whether the step-11 columns exist; the query throws
			// only when they are missing, and then the columns are added here.
			try{
				db.rawQuery("select music from album", null);
			}catch(Exception e){
				Utils.i("更新数据库");
				db.execSQL("alter table album add music varchar default 'bird'");
				db.execSQL("alter table album add animation integer default -1");
				db.execSQL("alter table album add isloop integer default 1");
			}
			
		case 13:
			db.execSQL("alter table photo add modifytime integer default 0");
		case 14:
			// Everything in this step shares one try block, so a failure skips the remaining
			// statements of this step, logs the error and still falls through to case 15.
			try{
				db.execSQL("update album set music = null where music = 'bird'");
				db.execSQL("create table newphotos(id integer primary key,"
						+ "path varchar,thumbnail varchar,type integer,latitude double,longitude double,country varchar,province varchar,city varchar,street varchar,streetnumber varchar,address varchar,datetaken long,modify long,bucket vachar)");
				db.execSQL("alter table photo add number integer");
				db.execSQL("update photo set number = id");
				db.execSQL("alter table photo add thumbnail varchar");
				Cursor photoThumbCursor = db.rawQuery("select * from photo", null);
				if(photoThumbCursor != null){
					while(photoThumbCursor.moveToNext()){
						String oldpath = photoThumbCursor.getString(photoThumbCursor.getColumnIndex("oldpath"));
						int type = photoThumbCursor.getInt(photoThumbCursor.getColumnIndex("type"));
						// Type 0 rows are looked up as images, all other types as videos.
						if(type == 0){
							Utils.i("type = 0 " + type);
							String[] picProj = {MediaStore.Images.Media._ID};
							// Finds the MediaStore id of the file at oldpath, then the thumbnail
							// whose image or video id matches, and stores its file path on every
							// photo row with that oldpath.
							Cursor picCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picProj, MediaStore.Images.Media.DATA + "=?", new String[]{oldpath}, null);
							if(picCursor != null){
								if(picCursor.moveToFirst()){
									int id = picCursor.getInt(picCursor.getColumnIndex(MediaStore.Images.Media._ID));
									String[] tempProjection = { MediaStore.Images.Thumbnails.DATA };
									Cursor tempCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, tempProjection, MediaStore.Images.Thumbnails.IMAGE_ID + "=?" , new String[]{ id + "" }, null);
									if(tempCursor != null){
										if(tempCursor.moveToFirst()){
											String picPath = tempCursor.getString(tempCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
											db.execSQL("update photo set thumbnail = ? where oldpath = ?",new String[]{picPath ,oldpath});
											tempCursor.close();
										}
									}
									picCursor.close();
								}
							}
						}else{
							Utils.i("type = 1 " + type);
							Utils.i("oldpath : " + oldpath);
							String[] picProj = {MediaStore.Video.Media._ID};
							Cursor picCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picProj, MediaStore.Video.Media.DATA + "=?", new String[]{oldpath}, null);
							if(picCursor != null){
								if(picCursor.moveToFirst()){
									int id = picCursor.getInt(picCursor.getColumnIndex(MediaStore.Video.Media._ID));
									Utils.i("id : " + id);
									String[] tempProjection = { MediaStore.Video.Thumbnails.DATA };
									Cursor tempCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, tempProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?" , new String[]{ id + "" }, null);
									if(tempCursor != null){
										if(tempCursor.moveToFirst()){
											String picPath = tempCursor.getString(tempCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
											Utils.i("picPath : " + picPath);
											db.execSQL("update photo set thumbnail = ? where oldpath = ?",new String[]{picPath ,oldpath});
											tempCursor.close();
										}
									}
									picCursor.close();
								}
							}
						}
					}
				}
			}catch (Exception e) {
				Utils.i("数据库升级失败:"+e.toString());
			}
		// Rewrites bcalendar.db from the bundled resource before adding the isOpen and isShow
		// columns.
		case 15:
			//数据库升级了需要复制bcalendar.db文件
			copyDatabase(db);
			db.execSQL("alter table album add isOpen integer default 0");
			db.execSQL("alter table album add isShow integer default 0");
		case 16:
			//新加的“显示私密相册”设置沿用原来“IsShow_remarks”的值
			editor.putBoolean("encrypted_album_visible", setting.getBoolean("IsShow_remarks", false));
			// commit writes the copied preference synchronously before the schema changes that
			// follow.
			editor.commit();
			// Moves each album's isOpen value into password before isOpen is dropped.
			db.execSQL("update album set password = isOpen");
			//这一句会出错
			try{
				// The exception is swallowed, so the upgrade continues even when SQLite on the
				// device cannot drop columns, leaving both columns in place.
				db.execSQL("alter table album drop column isOpen");
				db.execSQL("alter table album drop column isShow");
			}catch (Exception e) {
			}
		case 17:
			Log.e("msgs", "更新数据库17");
			//创建文件备份表
			db.execSQL("create table filebackup(id integer primary key autoincrement,"
					+ "file_id long,sync_type integer)");
			db.execSQL("create table ossphotobackup(id integer primary key autoincrement,"
					+ "path vachar,sync_type integer)");
			//在文件备份表里保存已存在的路径
			db.execSQL("insert into ossphotobackup (path) select path from photo");
			// The INSERT ... SELECT copies only paths, so every backup row is then marked with
			// sync_type 2 in a separate update.
			db.execSQL("update ossphotobackup set sync_type=2");
			db.execSQL("update album set isloop = 1");
		case 18:
			Log.e("msgs", "更新数据库18");
			//在相册表添加创建时间，给现有相册打上当前时间之后的时间戳
			db.execSQL("alter table album add createtime long");
			db.execSQL("alter table filebackup add createtime long");

			// Gives each album a distinct createtime and rewrites photo.album from the album id to
			// that createtime. With albums 1, 2 and 3 and time T, the counter reaches 2, 3 and 4,
			// so the albums get T+2, T+3 and T+4 and photos in album 1 get T+2.
			Cursor scCursor=db.rawQuery("select * from album",null);
			int createtimesc=1;//每个相册相差1毫秒，作为唯一标示，照片表的album字段同步更新
			while (scCursor.moveToNext()) {
				createtimesc = createtimesc+1;
				int scid = scCursor.getInt(scCursor.getColumnIndex("id"));
				long currTim = System.currentTimeMillis()+createtimesc;
				db.execSQL("update album set createtime=? where id=?",new String[]{currTim+"",scid+""});
				db.execSQL("update photo set album=? where album=?",new String[]{currTim+"",scid+""});
			}
		case 19:
			//拖拽排序字段
			db.execSQL("alter table album add position integer");
			// Sets position equal to id, so the existing order is kept as the starting drag order.
			Cursor posCursor=db.rawQuery("select * from album",null);
			while (posCursor.moveToNext()) {
				int scid = posCursor.getInt(posCursor.getColumnIndex("id"));
				db.execSQL("update album set position=? where id=?",new String[]{scid+"",scid+""});
			}
			db.execSQL("create table musicalbum(id integer primary key autoincrement,"
					+ "phonema varchar,createtime varchar,title varchar,style integer,music varchar,cover varchar,url varchar,imagestring varchar)");
			db.execSQL("create table musicalbumdrag(id integer primary key autoincrement,"
					+ "path vachar,number integer)");
		// The current version needs no steps; this is where every fall-through chain ends.
		case 20:
			break;
		}
	}
	
	//通知媒体库扫描文件
	private void refreshAlbum(File file) {
		// Broadcasts a media-scan request for the file so that it appears in the system media
		// library.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file));
		context.sendBroadcast(intent);
	}
	
	/**
	 * Overwrites bcalendar.db with the raw resource every time it is called; any I/O error is only
	 * printed, leaving the file possibly partial or missing.
	 */
	private void copyDatabase(SQLiteDatabase db){
		try {
			InputStream stream = context.getResources().openRawResource(R.raw.bcalendar);
			File file = context.getDatabasePath("bcalendar.db");
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[400000];
			while(true){
				int count = stream.read(buffer);
				// Stops when read returns -1 at end of stream, and also on a zero-length read.
				if(count <= 0){
					break;
				}
				fos.write(buffer, 0, count);
			}
			fos.close();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
