/*
 * Keeps a local SQLite record of photos for cloud backup, using the ossphotobackup table and the
 * photo and album tables. Readers return ossphotobackup rows as BPhoto lists: all of them, only
 * those with sync_type 1 or 2, or joined with photo. insertCloudPhotoBMemo merges one cloud BPhoto
 * into photo, and other methods rename, delete or clear backup rows. Every public method opens a
 * writable database into the shared field if it is null, then calls close(), so each call gets a
 * new connection. The private helpers use that field without opening it, so they only run inside
 * insertCloudPhotoBMemo while it is open.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.bridera.album.domian.BPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * 对本地OSSBPhoto 的信息进行管理的方法
 */
public class BPhotoMemoService {
    /**
     * Shared connection handle; null means closed, and every public method reopens it on that
     * condition.
     */
    private SQLiteDatabase database;
    /**
     * Created once per service and used for every later open.
     */
    private DBOpenHelper openHelper;

    public BPhotoMemoService(Context context) {
        openHelper = new DBOpenHelper(context);
    }

    /**
     * 获得OSSBackup表里看的所有图片
     */
    public List<BPhoto> findOSSBMemoBackup() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        List<BPhoto> photos = new ArrayList<BPhoto>();

        // The left join keeps every backup row, even one whose path has no photo row; that row's
        // photo columns come back empty.
        StringBuffer stringBuffer = new StringBuffer("select ossphotobackup.*,photo.* from ossphotobackup left join photo on ossphotobackup.path = photo.path");
        //按照升序进行排列
        stringBuffer.append(" order by ossphotobackup.sync_type ").append("asc");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), null);
        // A query with no rows leaves the list empty, so callers get an empty list rather than
        // null.
        if(cursor!=null&&cursor.getCount()>0){
            while (cursor.moveToNext()){
                // Each of the 24 constructor arguments is read by column name, so the order here
                // must follow the BPhoto constructor's parameter order, not the query's column
                // order.
                photos.add(new BPhoto(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getString(cursor.getColumnIndex("oldpath")),
                        cursor.getLong(cursor.getColumnIndex("album")),
                        cursor.getLong(cursor.getColumnIndex("addtime")),
                        cursor.getString(cursor.getColumnIndex("time")),
                        cursor.getLong(cursor.getColumnIndex("createtime")),
                        cursor.getLong(cursor.getColumnIndex("modifytime")),
                        cursor.getInt(cursor.getColumnIndex("height")),
                        cursor.getInt(cursor.getColumnIndex("width")),
                        cursor.getLong(cursor.getColumnIndex("size")),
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
                        cursor.getInt(cursor.getColumnIndex("number")),
                        cursor.getInt(cursor.getColumnIndex("sync_type")))
                );
            }
        }
        // The cursor is closed before close() shuts the connection it reads from.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // After this the field is null, so the next call opens a new connection.
        close();

        return photos;
    }

    /**
     * 获得OSSBackup中所有需要删除的图片
     */
    public List<BPhoto> findOSSBMemoBackupByDelete() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        List<BPhoto> photos = new ArrayList<BPhoto>();

        // Only rows marked with sync_type 1 are returned, which the method comment describes as
        // photos to delete.
        StringBuffer stringBuffer = new StringBuffer("select * from ossphotobackup where sync_type=1");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), null);
        if(cursor!=null&&cursor.getCount()>0){
            while (cursor.moveToNext()){
                // The short constructor fills only id, path and sync_type.
                photos.add(new BPhoto(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getInt(cursor.getColumnIndex("sync_type"))));
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        close();

        return photos;
    }

    /**
     * 获得OSSBackup图片表的数据
     */
    public List<BPhoto> findOSSBMemoBackupdata() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        List<BPhoto> OSSbphotoslist = new ArrayList<BPhoto>();

        // Unlike the two filtered readers, this returns every backup row whatever its sync_type.
        StringBuffer stringBuffer = new StringBuffer("select * from ossphotobackup");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), null);
        if(cursor!=null&&cursor.getCount()>0){
            while (cursor.moveToNext()){
                OSSbphotoslist.add(new BPhoto(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getInt(cursor.getColumnIndex("sync_type"))));
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        close();

        return OSSbphotoslist;
    }

    /**
     * Returns the backup rows whose sync_type is 2, as id, path and sync_type records, with the
     * same open, query and close steps as findOSSBMemoBackupdata.
     */
    public List<BPhoto> findOSSBMemoBackupdata2() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        List<BPhoto> OSSbphotoslist = new ArrayList<BPhoto>();

        StringBuffer stringBuffer = new StringBuffer("select * from ossphotobackup where sync_type=2");
        Cursor cursor = database.rawQuery(stringBuffer.toString(), null);
        if(cursor!=null&&cursor.getCount()>0){
            while (cursor.moveToNext()){
                OSSbphotoslist.add(new BPhoto(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getInt(cursor.getColumnIndex("sync_type"))));
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        close();

        return OSSbphotoslist;
    }


    /**
     * 更新OSS的图片表数据
     * @param firstalbumcreatetime OSS的图片信息表中的同步过来的图片表中album信息该表中不存在相对就的图片的album信息，就更新为默认第一个
     */
    public void insertCloudPhotoBMemo(BPhoto bphoto,long firstalbumcreatetime) {
        Log.e("msgs", "更新图片表数据操作");
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        // Set when the path already has a backup row; step 2 is then skipped and the photo row is
        // left unchanged.
        boolean iscansyncphoto=false;
        /** 步骤1 更新OSS的备份表中的数据 */
        Cursor cursor = database.rawQuery("select * from ossphotobackup where path=?", new String[]{bphoto.getPath() + ""});
        while (cursor.moveToNext()) {
            Log.e("msgs", "insertCloudPhotoBMemo--delete2操作");
            int synctype = cursor.getInt(cursor.getColumnIndex("sync_type"));
            // A sync_type 1 row deletes every backup row for this path. A row of any other
            // sync_type only sets the flag.
            if (synctype == 1) //有需要删除数据不更新到本地数据库通过本地数据库判断删除OSS的数据
            {
                deleteOssPhotoBackup(bphoto.getPath() + "");//oss的备份表中删除当前OSS更新数据回来这个表中存在的数据
            }
            iscansyncphoto=true;

        }
        cursor.close();
        // deleteOssPhotoBackup会关闭数据库连接，需重新打开
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        // The connection must be open again at this point because isExistsByPhoto, insertPhoto and
        // updatePhoto read the field without opening it.
        if(!iscansyncphoto)
        {
            /** 步骤2 更新photo表数据 */
            boolean isexitphoto = isExistsByPhoto(bphoto.getPath());//判断主页图片表是否存在更新下来的OSS的数据
            if (!isexitphoto) {
                Log.e("msgs", "insertCloudPhotoBMemo--insert操作");
                insertPhoto(bphoto);
            } else {
                Log.e("msgs", "insertCloudPhotoBMemo--update操作");
                updatePhoto(bphoto);
            }
        }

        /** 步骤3 如果更新过来的OSS的album信息本地数据库中不存在对应的更新为一个默认的albumid */
        boolean isexitalbum = isExistsByAlbum(bphoto.getAlbum());
        // Step 3 runs even when step 2 was skipped. For example, album 5 has no album row and
        // firstalbumcreatetime is 100, so the photo row with that path gets album "100". If no
        // photo row has the path, nothing changes.
        if(!isexitalbum)
        {
            String sql = "update photo set album=? where path=?";
            Object[] bindArgs = {firstalbumcreatetime + "", bphoto.getPath() + ""};
            database.execSQL(sql, bindArgs);
        }

        // Closes the connection opened or reopened above. The helpers used before it never close
        // it.
        close();

    }

    /**
     * Needs an open database and leaves it open. It returns true when at least one photo row has
     * the path.
     */
    private boolean isExistsByPhoto(String path) {
        boolean flag = false;
        Cursor cursor = database.rawQuery("select * from photo where path=?", new String[]{path + ""});
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                flag = true;
            }
        }
        cursor.close();
        return flag;
    }

    /**
     * 判断album集合中是否存在当前oss更新的obss的album信息
     */
    private boolean isExistsByAlbum(long albumid) {
        boolean flag = false;
        Cursor cursor = database.rawQuery("select * from album where createtime=?", new String[]{albumid + ""});
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                flag = true;
            }
        }
        cursor.close();
        return flag;
    }

    /**
     * 更新photo表中的BPhoto数据
     */
    private void updatePhoto(BPhoto bPhoto) {

        // The row keeps its remarks, favorite, province, city, district, address and sync_type
        // columns, because the statement does not set them.
        String sql = "update photo set path=?,oldpath=?,album=?,addtime=?,time=?,createtime=?,modifytime=?," +
                "height=?,width=?,size=?,day=?,type=?,latitude=?,longitude=?,thumbnail=?,number=?  where path=?";
        // The 17 bind values follow the placeholder order, and the last one is the path used in
        // the where clause.
        Object[] bindArgs = {bPhoto.getPath() + "", bPhoto.getOldPath() + "",
                bPhoto.getAlbum() + "", bPhoto.getAddTime() + "", bPhoto.getTime() + "", bPhoto.getCreatetime() + "", bPhoto.getModifytime() + "",
                bPhoto.getHeight() + "", bPhoto.getWidth() + "", bPhoto.getSize() + "", bPhoto.getDay(), bPhoto.getType() + "",
                bPhoto.getLatitude() + "", bPhoto.getLongitude() + "", bPhoto.getThumbnail(), bPhoto.getNumber() + "",
                bPhoto.getPath() + ""};//字段都使用了字符串类型
        database.execSQL(sql, bindArgs);
    }

    /**
     * 插入BPhoto的表数据
     */

    private void insertPhoto(BPhoto bPhoto) {

        // The insert omits remarks, favorite, province, city, district, address and sync_type, so
        // a new row gets the table defaults for those columns.
        String sql = "insert into photo(" +
                "path," +
                "oldpath," +
                "album," +
                "addtime," +
                "time," +
                "createtime," +
                "modifytime," +
                "height," +
                "width," +
                "size," +
                "day," +
                "type," +
                "latitude," +
                "longitude," +
                "thumbnail," +
                "number" +
                ") values(" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                ")";
        // The 16 values are in column order. Day and thumbnail are passed as they are, while every
        // other value is turned into a string.
        Object[] bindArgs = {bPhoto.getPath() + "", bPhoto.getOldPath() + "",
                bPhoto.getAlbum() + "",bPhoto.getAddTime() + "", bPhoto.getTime() + "", bPhoto.getCreatetime() + "", bPhoto.getModifytime() + "",
                bPhoto.getHeight() + "", bPhoto.getWidth() + "", bPhoto.getSize() + "", bPhoto.getDay(), bPhoto.getType() + "",
                bPhoto.getLatitude() + "", bPhoto.getLongitude() + "", bPhoto.getThumbnail(), bPhoto.getNumber() + ""};//字段都使用了字符串类型
        database.execSQL(sql, bindArgs);
    }


    /**
     * 查询ossphotobackup的表中是否含有当前的文件
     */
    public boolean SelectIsInOssphotobackup(String path) {
        boolean iscanSyncPhoto=false;
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
         Log.e("album","path:"+path);
        Cursor cursor = database.rawQuery("select * from ossphotobackup where path=?", new String[]{path + ""});
        if (cursor != null && cursor.moveToFirst()) {

          if(cursor.getCount()>0)
          {
              iscanSyncPhoto=true;
          }
        }
        cursor.close();
        close();
        return  iscanSyncPhoto;
    }




    /**
     * 更新OSS备份表中的路径信息
     */
    public void UpdateOssPhotoBackup(String newpath,String path) {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        database.execSQL("update ossphotobackup set path=? where path=?", new Object[]{newpath + "",path+""});
        close();

    }


    /**
     *在OSS的备份表中删除当前的OSS更新回来后删除的这条数据
     * @param path 图片路径
     */
    public void deleteOssPhotoBackup(String path) {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        // Removes every backup row with the path. Because close() follows, a caller in the middle
        // of its own steps finds the field null afterwards.
        database.execSQL("delete from ossphotobackup where path=?", new Object[]{path + ""});
        close();

    }

    /**
     *清空OSS的备份表
     */
    public void clearAllOssPhotoBackup() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        // Deletes every backup row but keeps the table.
        database.execSQL("delete from ossphotobackup");
        close();
    }


    /**
     * 关闭数据库连接
     */
    private void close() {
        // The isOpen check skips close() on a handle that is already closed. Setting the field to
        // null is what lets the next public call open a new connection.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

}
