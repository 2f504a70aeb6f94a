/*
 * Stores NewPhoto records (file path, thumbnail, location fields and timestamps) in the newphotos
 * table and removes thumbnail files on disk when rows go. It shares the lazy-open pattern: each
 * public method opens the database field if it is null, and most finish with the public close(),
 * which nulls it again. List queries pass their cursor to getNewPhotoList, which walks every row
 * and closes the cursor, while the single lookup by path uses getNewPhoto on the first row.
 * deleteAllVoidNewPhoto drops rows whose photo file no longer exists on disk.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.album.domian.NewPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewPhotoDatabase {

	private DBOpenHelper openHelper;
	/**
	 * Null whenever no handle is open; close() keeps that invariant so the next call reopens
	 * through the helper.
	 */
	private SQLiteDatabase database;

	public NewPhotoDatabase(Context context) 
	{
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * Returns an empty list, never null, when the table is empty; getNewPhotoList has already
	 * closed the cursor before the second close here.
	 */
	public List<NewPhoto> findAllNewPhoto()
	{
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		List<NewPhoto> photoList = new ArrayList<NewPhoto>();
		Cursor cursor = database.rawQuery("select * from newphotos", null);
		if (cursor != null && cursor.getCount() > 0)
		{
			photoList.addAll(getNewPhotoList(cursor));
			cursor.close();
		}
		close();
		return photoList;
	}
	
	/**
	 * Newest photos first by datetaken; the list is replaced by null only when rawQuery returns no
	 * cursor.
	 */
	public List<NewPhoto> findAllPhotosOrderTime()
	{
		if (null == database)
			database = openHelper.getWritableDatabase();
		List<NewPhoto> photoList = new ArrayList<NewPhoto>();
		Cursor cursor = database.rawQuery("select * from newphotos order by datetaken desc", null);
		if (cursor == null)
		{
			close();
			photoList = null;
		}else{
			photoList.addAll(getNewPhotoList(cursor));
			if (!cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		return photoList;
	}

	/**
	 * Sorts by city descending, then newest first within each city; SQLite orders NULL as
	 * smallest, so photos without a city come last.
	 */
	public List<NewPhoto> findAllPhotosOrderPlace()
	{	
		if (null == database)
			database = openHelper.getWritableDatabase();
		List<NewPhoto> photoList = new ArrayList<NewPhoto>();
		Cursor cursor = database.rawQuery("select * from newphotos order by city desc,datetaken desc", null);
		if (cursor == null)
		{
			close();
			photoList = null;
		}else{
			photoList.addAll(getNewPhotoList(cursor));
			if (!cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		return photoList;
	}
	

	/**
	 * Selects photos that have coordinates but no city name, where city is NULL or empty; a photo
	 * with latitude exactly 0 is excluded even if its longitude is non-zero.
	 */
	public List<NewPhoto> findNewPhotoCityIsNull()
	{
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		List<NewPhoto> photoList = new ArrayList<NewPhoto>();
		Cursor cursor = database.rawQuery("select * from newphotos where (city is null or city = '') and latitude != 0", null);
		if (cursor != null && cursor.getCount() > 0)
		{
			photoList.addAll(getNewPhotoList(cursor));
			cursor.close();
		}
		close();
		return photoList;
	}

	/**
	 * Returns the first row with this exact path or null when none matches; the lock is held on
	 * the current handle object, and the database is left open afterwards.
	 */
	public NewPhoto findNewPhotoByPath(String path)
	{
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		synchronized (database)
		{
			NewPhoto newPhoto = null;
			if (null != database)
			{

				Cursor cursor = database.rawQuery("select * from newphotos where path=?", new String[] { path });
				if (null != cursor && cursor.getCount() > 0)
				{
					newPhoto = getNewPhoto(cursor);
					cursor.close();
				}
			}
			return newPhoto;
		}
	}


	/**
	 * Numeric fields are bound as text through concatenation, for example a latitude of 31.2
	 * becomes "31.2"; the id is not supplied by the caller.
	 */
	public void insertNewPhoto(NewPhoto newPhoto) 
	{
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("insert into newphotos(path,thumbnail,type,latitude,longitude,country,province,city,street,streetnumber,address,datetaken,modify,bucket) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[] { newPhoto.getPath(), newPhoto.getThumbnail(), newPhoto.getType() + "",
				newPhoto.getLatitude()+"", newPhoto.getLongitude()+"", 
				newPhoto.getCountry(), newPhoto.getProvince(), newPhoto.getCity(),
				newPhoto.getStreet(), newPhoto.getStreetnumber(), newPhoto.getAddress(),
				newPhoto.getDatetaken()+"", newPhoto.getModify()+"", newPhoto.getBucket() });
		close();
	}

	/**
	 * Overwrites all fourteen data columns of the row matched by id, so any field the object
	 * leaves unset replaces the stored value.
	 */
	public void updateNewPhoto(NewPhoto newPhoto) 
	{
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		database.execSQL("update newphotos set path=?,thumbnail=?,type=?,latitude=?,longitude=?,country=?,province=?,city=?,street=?,streetnumber=?,address=?,datetaken=?,modify=?,bucket=? where id=?",
				new String[] { newPhoto.getPath(), newPhoto.getThumbnail(), newPhoto.getType() + "",
				newPhoto.getLatitude()+"", newPhoto.getLongitude()+"", 
				newPhoto.getCountry(), newPhoto.getProvince(), newPhoto.getCity(),
				newPhoto.getStreet(), newPhoto.getStreetnumber(), newPhoto.getAddress(),
				newPhoto.getDatetaken()+"", newPhoto.getModify()+"", newPhoto.getBucket(),
				newPhoto.getId()+""});
		close();
	}

	/**
	 * findAllNewPhoto opens and then closes the database, so the handle must be reopened after it
	 * and before the loop's deletes.
	 */
	public void deleteAllVoidNewPhoto()
	{
		List<NewPhoto> list = findAllNewPhoto();
		if (null == database)
		{
			database = openHelper.getWritableDatabase();
		}
		for (NewPhoto newPhoto : list)
		{
			// A row whose path is null makes this File constructor throw NullPointerException.
			File file = new File(newPhoto.getPath());
			if (!file.exists())
			{
				database.execSQL("delete from newphotos where id=?", new String[]{newPhoto.getId()+""});
				// The thumbnail is deleted without an existence check. If the file is absent,
				// delete just returns false; a null thumbnail becomes the path "null".
				File thumbnailFile = new File(String.valueOf(newPhoto.getThumbnail()));
				thumbnailFile.delete();
			}
		}
		close();
	}
	
	/**
	 * Deletes by id, not by path; the thumbnail file is removed only if it exists.
	 */
	public void deleteNewPhotoByPath(NewPhoto newPhoto)
	{
		if(null == database)
			database = openHelper.getWritableDatabase();
		database.execSQL("delete from newphotos where id=?", new String[]{ "" + newPhoto.getId() });
		File thumbnailFile = new File(String.valueOf(newPhoto.getThumbnail()));
		if (thumbnailFile.exists()) 
		{
			thumbnailFile.delete();
		}
		close();
	}
	
	/**
	 * Moves to the first row and reads only that row, so the caller must first make sure the
	 * cursor holds at least one.
	 */
	private NewPhoto getNewPhoto(Cursor cursor) 
	{
		cursor.moveToFirst();
		NewPhoto newPhoto = new NewPhoto();
		newPhoto.setId(cursor.getInt(cursor.getColumnIndex("id")));
		newPhoto.setPath(cursor.getString(cursor.getColumnIndex("path")));
		newPhoto.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
		newPhoto.setType(cursor.getInt(cursor.getColumnIndex("type")));
		newPhoto.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
		newPhoto.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
		newPhoto.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		newPhoto.setProvince(cursor.getString(cursor.getColumnIndex("province")));
		newPhoto.setCity(cursor.getString(cursor.getColumnIndex("city")));
		newPhoto.setStreet(cursor.getString(cursor.getColumnIndex("street")));
		newPhoto.setStreetnumber(cursor.getString(cursor.getColumnIndex("streetnumber")));
		newPhoto.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		newPhoto.setDatetaken(cursor.getLong(cursor.getColumnIndex("datetaken")));
		newPhoto.setModify(cursor.getLong(cursor.getColumnIndex("modify")));
		newPhoto.setBucket(cursor.getString(cursor.getColumnIndex("bucket")));
		return newPhoto;
	}

	/**
	 * Reads from the cursor's current position onward; a fresh cursor starts before the first row,
	 * so every row is read, and the cursor is closed here.
	 */
	private List<NewPhoto> getNewPhotoList(Cursor cursor)
	{
		List<NewPhoto> list = new ArrayList<NewPhoto>();
		while (cursor.moveToNext()) 
		{
			NewPhoto newPhoto = new NewPhoto();
			newPhoto.setId(cursor.getInt(cursor.getColumnIndex("id")));
			newPhoto.setPath(cursor.getString(cursor.getColumnIndex("path")));
			newPhoto.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
			newPhoto.setType(cursor.getInt(cursor.getColumnIndex("type")));
			newPhoto.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
			newPhoto.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
			newPhoto.setCountry(cursor.getString(cursor.getColumnIndex("country")));
			newPhoto.setProvince(cursor.getString(cursor.getColumnIndex("province")));
			newPhoto.setCity(cursor.getString(cursor.getColumnIndex("city")));
			newPhoto.setStreet(cursor.getString(cursor.getColumnIndex("street")));
			newPhoto.setStreetnumber(cursor.getString(cursor.getColumnIndex("streetnumber")));
			newPhoto.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			newPhoto.setDatetaken(cursor.getLong(cursor.getColumnIndex("datetaken")));
			newPhoto.setModify(cursor.getLong(cursor.getColumnIndex("modify")));
			newPhoto.setBucket(cursor.getString(cursor.getColumnIndex("bucket")));
			list.add(newPhoto);
		}
		if (!cursor.isClosed())
		{
			cursor.close();
		}
		return list;

	}
	
	/**
	 * Does nothing when no handle is held; a handle that is already closed but still referenced is
	 * left in the field.
	 */
	public void close()
	{
		if (null != database)
		{
			if (database.isOpen())
			{
				database.close();
				database = null;
			}
		}
	}

}
