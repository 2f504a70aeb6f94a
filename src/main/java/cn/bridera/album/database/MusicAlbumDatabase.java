/*
 * Reads and writes two SQLite tables through a handle from DBOpenHelper: musicalbum rows become
 * Musicalbum objects, and musicalbumdrag rows become MusicalbumPicture objects ordered by their
 * number column. Every public method opens a writable handle into the shared database field if
 * none is held, then runs one statement or query. Most methods end by calling close(), which nulls
 * the field so the next call reopens it. Album rows are addressed by their createtime string, and
 * drag pictures by id or path.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.MusicalbumPicture;

import java.util.ArrayList;
import java.util.List;

public class MusicAlbumDatabase {

	/**
	 * The helper is kept for the object's whole life; the handle is non-null only between a lazy
	 * open and close().
	 */
	private DBOpenHelper openHelper;
	private SQLiteDatabase database;
	
	public MusicAlbumDatabase(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * Maps each row's nine columns by name, in constructor order, into a Musicalbum and closes
	 * both cursor and database before returning; an empty table gives an empty list, and null
	 * comes back only when the cursor itself is null.
	 */
	public List<Musicalbum> findAllMuiscAlbum()
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		List<Musicalbum> album_list = new ArrayList<Musicalbum>();
		Cursor cursor = database.rawQuery("select * from  musicalbum", null);
		if (cursor!= null)
		{
			while(cursor.moveToNext())
			{
				album_list.add(new Musicalbum(
						cursor.getInt(cursor.getColumnIndex("id")), 
						cursor.getString(cursor.getColumnIndex("phonema")), 
						cursor.getString(cursor.getColumnIndex("createtime")), 
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getInt(cursor.getColumnIndex("style")),
						cursor.getString(cursor.getColumnIndex("music")),
						cursor.getString(cursor.getColumnIndex("cover")),
						cursor.getString(cursor.getColumnIndex("url")),
						cursor.getString(cursor.getColumnIndex("imagestring"))
						));
			}
			if (!cursor.isClosed())
			{
				cursor.close();
			}
			close();
			return album_list;
		}else{
			close();
			return null;
		}
	}

	/**
	 * Same mapping as findAllMuiscAlbum but bound to one createtime; the ""+createtime
	 * concatenation turns a null argument into the text "null", so it matches only rows holding
	 * that text, not rows whose createtime is SQL NULL.
	 */
	public List<Musicalbum> findMuiscAlbumByCreatetime(String createtime)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		List<Musicalbum> album_list = new ArrayList<Musicalbum>();
		Cursor cursor = database.rawQuery("select * from  musicalbum  where createtime = ?", new String[]{""+createtime});
		if (cursor!= null)
		{
			while(cursor.moveToNext())
			{
				album_list.add(new Musicalbum(
						cursor.getInt(cursor.getColumnIndex("id")), 
						cursor.getString(cursor.getColumnIndex("phonema")), 
						cursor.getString(cursor.getColumnIndex("createtime")), 
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getInt(cursor.getColumnIndex("style")),
						cursor.getString(cursor.getColumnIndex("music")),
						cursor.getString(cursor.getColumnIndex("cover")),
						cursor.getString(cursor.getColumnIndex("url")),
						cursor.getString(cursor.getColumnIndex("imagestring"))
						));
			}
			if (!cursor.isClosed())
			{
				cursor.close();
			}
			close();
			return album_list;
		}else{
			close();
			return null;
		}
	}
	
	/**
	 * Every row sharing this createtime is removed, so duplicates go together.
	 */
	public void deleteAlbumMuisc(String createtime)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("delete from musicalbum where createtime = ?", new String[]{""+createtime});
		close();
	}
	
	/**
	 * Changes title and cover on all rows with this createtime and leaves their other columns as
	 * they were.
	 */
	public void updateAlbumName(String title,String cover,String createtime)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("update musicalbum set title = ?,cover=? where createtime= ?", new String[]{title,cover,""+createtime});
		close();
	}
	
	/**
	 * The int style is bound as text through concatenation, for example 3 becomes "3", together
	 * with the new image string and music.
	 */
	public void updateMusicAlbumPicMicSty(String imagestring,String music,int style,String createtime)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("update musicalbum set imagestring=?,music=?,style=? where createtime= ?", new String[]{imagestring,music,""+style,""+createtime});
		close();
	}
	
	/**
	 * The id column is left out of the insert, so the album object's own id is not stored.
	 */
	public void insertMusicAlbum(Musicalbum album)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		
		database.execSQL("insert into musicalbum(phonema,createtime,title,style,music,cover,url,imagestring) values(?,?,?,?,?,?,?,?)", 
				new String[]{album.getPhonema(),album.getCreatetime(),album.getTitle(),""+album.getStyle(),album.getMusic(),album.getCover(),album.getUrl(),album.getImagestring()});
		close();
	}
	
    /**
     * Deletes any row with the album's createtime before inserting, so syncing the same album
     * twice leaves one row; unlike the other writers it does not call close(), so the handle stays
     * open for the next call to reuse.
     */
    public void YuninsertMusicAlbum(Musicalbum album)
    {
        if(null == database)
            database = openHelper.getWritableDatabase();
        database.execSQL("delete from musicalbum where createtime = ?", new String[]{""+album.getCreatetime()});
        Log.e("msgs","云同步增加相册影集");
        database.execSQL("insert into musicalbum(phonema,createtime,title,style,music,cover,url,imagestring) values(?,?,?,?,?,?,?,?)", 
                new String[]{album.getPhonema(),album.getCreatetime(),album.getTitle(),""+album.getStyle(),album.getMusic(),album.getCover(),album.getUrl(),album.getImagestring()});
    }
	
	/**
	 * Returns pictures in ascending number order and never returns null; both branches return the
	 * list, empty when there are no rows.
	 */
	public List<MusicalbumPicture> findAllMusicAlbumDragPicture()
	{

		if(null == database)
			database = openHelper.getWritableDatabase();
		List<MusicalbumPicture> photoList = new ArrayList<MusicalbumPicture>();

		Cursor cursor = database.rawQuery("select * from musicalbumdrag  order by number asc", null);
		if (cursor != null) 
		{
			while (cursor.moveToNext()) 
			{
				photoList.add(new MusicalbumPicture(
						cursor.getInt(cursor.getColumnIndex("id")), 
						cursor.getString(cursor.getColumnIndex("path")), 
						cursor.getInt(cursor.getColumnIndex("number"))));
			}
			if (!cursor.isClosed())
			{
				cursor.close();
			}
			close();
			return photoList;
		}else{
			close();
			return photoList;
		}
	}

	public void insertMusicAlbumDragPicture(MusicalbumPicture album)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		
		database.execSQL("insert into musicalbumdrag(path,number) values(?,?)",
				new String[] { album.getPath(),""+album.getNumber()});
		close();
	}
	
	public void deleteMusicAlbumDragPicture()
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("delete from musicalbumdrag");
		close();
	}
	
	/**
	 * An aggregate max() query yields one row even on an empty table, so the count check passes;
	 * with numbers 1, 2 and 5 stored, max is 5. max stays 0 when the cursor is null.
	 */
	public int findMaxNumber()
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select max(number) as number from musicalbumdrag",null);
		int max = 0;
		if (cursor!= null)
		{
			cursor.moveToFirst();
			if(cursor.getCount() > 0)
			{
				max = cursor.getInt(cursor.getColumnIndex("number"));
			}
			cursor.close();
			close();
		}
		return max;
	}
	/**
	 * Since findAllMusicAlbumDragPicture sorts by number, rewriting one picture's number by id is
	 * what moves it in that order.
	 */
	public void updatePhotoNumber(int id,int number)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();

		database.execSQL("update musicalbumdrag set number = ? where id = ?", 
				new String[]{""+number,""+id});
		close();
	}

	/**
	 * Replaces the stored path of the picture with this id.
	 */
	public void updatePhotoImageString(int id,String path)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("update musicalbumdrag set path = ? where id = ?", new String[]{""+path,""+id});
		close();
	}
	
	/**
	 * Removes every drag picture whose path equals the argument, not just the first.
	 */
	public void deleteMusicAlbumDragOnePictures(String path)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("delete from musicalbumdrag where path=?", new String[]{""+path});
		Log.e("msgs","删除");
		close();
	}

	/**
	 * Relies on the caller having opened the handle first; it throws if database is null, and
	 * nulls the field only when the handle was open.
	 */
	private void close()
	{
		if (database.isOpen()) 
		{
			database.close();
			database = null;
		}
	}
}
