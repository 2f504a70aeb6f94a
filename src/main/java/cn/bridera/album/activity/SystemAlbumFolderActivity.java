/*
 * Lists the device's image folders from MediaStore and lets the user open one or delete whole
 * folders. getData runs a background query that builds one ImageFolder per bucket, holding its
 * name, directory, count and photos with thumbnails. After each bucket it pushes the growing list
 * to the screen. A tap opens SystemAlbumActivity for that folder; its result, matched by request
 * code DELETE_IN_ALBUM, replaces the folder's photos or drops the folder once emptied. Long press
 * is enabled only after loading ends and enters edit mode. There, taps toggle selection and a
 * confirmed delete removes the folders' media rows, files and directories.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.SystemAlbumFolderAdapter;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Constant;
import cn.bridera.album.util.Constant.ImageFolder;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统相册-文件夹列表-Activity
 */
public class SystemAlbumFolderActivity extends BaseActivity {
    
    /**
     * 显示数据的ListView
     */
    private ListView mListView;
    
    /**
     * 数据List
     */
    private List<ImageFolder> list;
    
    /**
     * 数据adapter
     */
    private SystemAlbumFolderAdapter mAdapter;
    
    /**
     * 从照片墙中删除图片
     */
    public static final int DELETE_IN_ALBUM = 12345;
    
    /**
     * 删除提示框
     */
    private View deleteView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_album_folder);
        
        deleteView = findViewById(R.id.button_complete_layout);
        
        // This list is handed to the adapter and is refilled in place by onProgressUpdate, deletes
        // and onActivityResult. The same instance must be kept, not replaced.
        list = new ArrayList<Constant.ImageFolder>();
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new SystemAlbumFolderAdapter(this, list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap flips the row's checkbox. Otherwise it opens the folder,
                // passing its index so the result can be matched back to this row.
                if(mAdapter.getEditStatus()) {
                    CheckBox cb = (CheckBox)view.findViewById(R.id.folder_list_checkbox);
                    mAdapter.setSelectedAtPosition(position, !cb.isChecked());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(SystemAlbumFolderActivity.this, SystemAlbumActivity.class);
                    intent.putExtra("position", position);
                    // filePathes is cast to ArrayList so it travels as a Serializable extra, which
                    // SystemAlbumActivity reads back with getSerializableExtra.
                    intent.putExtra("photos", (ArrayList<?>)list.get(position).filePathes);
                    startActivityForResult(intent, DELETE_IN_ALBUM);
                }
            }
        });
        
        getData();
    }
    
    public void click(View view) {
        switch (view.getId()) {
        case R.id.button_back:
            // In edit mode Back only leaves edit mode and hides the delete bar; otherwise the
            // screen closes.
            if(mAdapter.getEditStatus()) {
                mAdapter.stopDeleteAction();
                mAdapter.notifyDataSetChanged();
                deleteView.setVisibility(View.GONE);
            } else {
                finish();
            }
            break;
        case R.id.button_delete:
            // The dialog appears only when at least one folder is checked. The scan assumes
            // selection keys run from 0 to size-1, like list indices.
            boolean isSelected = false;
            Map<Integer, Boolean> map = mAdapter.getSelected();
            for(int i = 0; i < map.size(); i++) {
                if(map.get(i)) {
                    isSelected = true;
                    break;
                }
            }
            if(!isSelected) {
                Utils.toast(SystemAlbumFolderActivity.this, R.string.select_no_photos);
                return;
            }
            
            new AlertDialog.Builder(SystemAlbumFolderActivity.this)
                .setTitle(R.string.newphoto_delete_delete)
                .setMessage(R.string.newphoto_delete_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept folders are rebuilt into tempList with fresh contiguous keys in
                        // tempMap. For example, three folders with only index 0 checked turn the
                        // old 1 and 2 into 0 and 1, both unchecked.
                        List<ImageFolder> tempList = new ArrayList<ImageFolder>();
                        Map<Integer, Boolean> tempMap = new HashMap<Integer, Boolean>();
                        int m = 0;
                        
                        Map<Integer, Boolean> map = mAdapter.getSelected();
                        for(int i = 0; i < map.size(); i++) {
                            ImageFolder mFolder = list.get(i);
                            if(map.get(i)) { // 删除mediastore中的数据
                                // All MediaStore image rows of the bucket go in one delete by
                                // BUCKET_ID, then each listed photo file is removed from disk.
                                SystemAlbumFolderActivity.this.getContentResolver().delete(
                                    Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.BUCKET_ID
                                        + " = ?", new String[]{mFolder.bucket_id + ""});
                                for (int j = 0; j < mFolder.filePathes.size(); j++) {
                                    File file = new File(mFolder.filePathes.get(j).getPath());
                                    file.delete(); // 删除图片文件
                                }
                                // File.delete removes a directory only when it is empty, so a
                                // folder still holding files not listed here stays on disk.
                                File file = new File(mFolder.path);
                                file.delete(); // 删除文件夹
                            } else {
                                tempList.add(mFolder);
                                tempMap.put(m++, false);
                            }
                        }
                        
                        // Changed in place so the adapter keeps showing the same list object.
                        list.clear();
                        list.addAll(tempList);
                        mAdapter.stopDeleteAction();
                        mAdapter.setSelected(tempMap);
                        mAdapter.notifyDataSetChanged();
                        deleteView.setVisibility(View.GONE);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Works like the back button in click; the key is consumed in both branches.
            if(mAdapter.getEditStatus()) {
                mAdapter.stopDeleteAction();
                mAdapter.notifyDataSetChanged();
                deleteView.setVisibility(View.GONE);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * 使用线程查询媒体库，将查询到的文件夹数据存入List，作为ListView显示的数据源
     */
    private void getData() {
        // Progress values are whole lists. Each publishProgress sends the list built so far, and
        // onProgressUpdate copies it into the field, so rows appear bucket by bucket.
        new AsyncTask<Void, List<ImageFolder>, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                // Long press stays off until onPostExecute installs it, so edit mode cannot start
                // while rows are still being added.
                mListView.setOnItemLongClickListener(null);
                
                // This local list shadows the activity field; it reaches the field the adapter
                // shows only through onProgressUpdate.
                List<ImageFolder> list = new ArrayList<Constant.ImageFolder>();
                // The distinct prefix goes into the generated SELECT, so the provider returns each
                // bucket ID once and the loop visits each folder a single time.
                String[] projection = new String[] {
                    "distinct " + MediaStore.Images.Media.BUCKET_ID
                };
                Cursor cur = SystemAlbumFolderActivity.this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                    null, null);
                if(cur != null) {
                    String coverPath;
                    while (cur.moveToNext()) {
                        ImageFolder mImageFolder = new ImageFolder();
                        int bucket_id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        mImageFolder.bucket_id = bucket_id;
                        String[] tempProj = new String[] {
                            Media._ID, Media.DATA, Media.BUCKET_DISPLAY_NAME
                        };
                        // Rows come newest first by DATE_TAKEN, so the first row supplies the
                        // folder's name and directory.
                        Cursor tempCur = SystemAlbumFolderActivity.this.getContentResolver().query(
                            Images.Media.EXTERNAL_CONTENT_URI, tempProj, MediaStore.Images.Media.BUCKET_ID
                                + "=?", new String[] {
                                bucket_id + ""
                            }, MediaStore.Images.Media.DATE_TAKEN + " desc");
                        // A bucket with no rows is never added, but progress is still published
                        // after it.
                        if(tempCur != null && tempCur.getCount() > 0) {
                            tempCur.moveToFirst();
                            coverPath = tempCur.getString(tempCur.getColumnIndex(Media.DATA));
                            mImageFolder.name = tempCur.getString(tempCur.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                            // The directory is the newest photo's path up to its last slash; for
                            // example, /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera.
                            mImageFolder.path = coverPath.substring(0, coverPath.lastIndexOf("/"));
                            // pisNum is this query's row count, which equals the number of photos
                            // the loop below adds to filePathes.
                            mImageFolder.pisNum = tempCur.getCount();
                            do {
                                int id = tempCur.getInt(tempCur.getColumnIndex(Media._ID));
                                
                                //查询缩略图
                                String[] tempProjection = new String[] {
                                    Thumbnails.DATA
                                };
                                // One thumbnail query runs per photo, by IMAGE_ID. The first match
                                // is used, and a photo with no thumbnail keeps an empty string.
                                Cursor tempCursor = SystemAlbumFolderActivity.this.getContentResolver().query(
                                    Images.Thumbnails.EXTERNAL_CONTENT_URI, tempProjection, MediaStore.Images.Thumbnails.IMAGE_ID
                                        + "=?", new String[] {
                                        id + ""
                                    }, null);
                                String thumbnail = "";
                                if(tempCursor != null && tempCursor.moveToFirst()) {
                                    thumbnail = tempCursor.getString(tempCursor.getColumnIndex(Thumbnails.DATA));
                                }
                                if(tempCursor != null) {
                                    tempCursor.close();
                                }
                                
                                Photo photo = new Photo();
                                // Path and old path both start as the same MediaStore DATA value.
                                photo.setPath(tempCur.getString(tempCur.getColumnIndex(Media.DATA)));
                                photo.setOldPath(tempCur.getString(tempCur.getColumnIndex(Media.DATA)));
                                photo.setThumbnail(thumbnail);
                                mImageFolder.filePathes.add(photo);
                            } while (tempCur.moveToNext());
                            tempCur.close();
                            list.add(mImageFolder);
                        }
                        
                        publishProgress(list);
                    }
                    cur.close();
                }
                return null;
            }
            
            @Override
            protected void onProgressUpdate(List<ImageFolder>... values) {
                super.onProgressUpdate(values);
                list.clear();
                list.addAll(values[0]);
                mAdapter.notifyDataSetChanged();
            }
            
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                // Long press can only start edit mode when it is not already on. Returning true
                // marks the press handled; in edit mode, false leaves it unhandled.
                mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if(!mAdapter.getEditStatus()) {
                            mAdapter.startDeleteAction(position);
                            mAdapter.notifyDataSetChanged();
                            deleteView.setVisibility(View.VISIBLE);
                            return true;
                        }
                        return false;
                    }
                });
            }
            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked. The album screen also sets its result code to
        // DELETE_IN_ALBUM.
        switch (requestCode) {
        case DELETE_IN_ALBUM:
            // data is null when the album screen finishes without setting a result.
            if(data != null) {
                int position = data.getIntExtra("position", 0);
                List<Photo> result = (List<Photo>) data.getSerializableExtra("photos");
                // A changed size means photos were deleted in the album screen. For example, 5
                // sent and 3 back replaces the photos and sets pisNum to 3, while 0 back removes
                // the folder row at that index. An equal size leaves the row untouched.
                if(list.get(position).filePathes.size() != result.size()) {
                    if(result.size() > 0) {
                        list.get(position).filePathes.clear();
                        list.get(position).filePathes.addAll(result);
                        list.get(position).pisNum = result.size();
                    } else {
                        list.remove(position);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;
        default:
            break;
        }
    }
    
}
