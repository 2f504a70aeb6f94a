/*
 * Lists device video folders that still contain videos missing from the photo database, and opens
 * VideoActivity with the album id for the folder the user taps. init binds a FolderAdapter to
 * mVideoList, then getData shows a non-cancelable progress dialog and scans the media store in the
 * background. The scan first queries distinct bucket names, then queries each bucket's videos
 * newest first. Folders with new videos are published as they are found, and the dialog closes
 * when the scan ends.
 */
package cn.bridera.album.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.FolderAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Constant;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseVideoActivity extends BaseActivity {


	private FolderAdapter mFolderAdapter;

	private PhotoDatabase mPhotoDatabase;// 数据库
	/**
	 * Folder entries shown by FolderAdapter; the list is replaced completely on each progress
	 * update.
	 */
	private List<Constant.ImageFolder> mVideoList;
	private ListView mListView;

	private ProgressDialog pd;
	private AlbumApplication app;
	private long album;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_video);
		mPhotoDatabase = new PhotoDatabase(this);
		album = getIntent().getLongExtra("album", 1);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void init() {
		mVideoList = new ArrayList<Constant.ImageFolder>();
		mListView = (ListView) findViewById(R.id.choose_more_photo_folder_listview);
		app = (AlbumApplication) getApplication();
		mFolderAdapter = new FolderAdapter(this, mVideoList, app.getSize(),
				1 /* 视频 */);
		mListView.setAdapter(mFolderAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 
				Intent intent = new Intent(ChooseVideoActivity.this,
						VideoActivity.class);
				intent.putExtra("album", album);
				// The bucket display name, not a directory path, is sent as the "path" extra.
				intent.putExtra("path", mVideoList.get(position).name);
				startActivityForResult(intent, 1024 /* 显示视频文件请求码 */);
			}

		});

		getData();
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1024/* 请求码 */ && resultCode == 1024/* 返回码 */) {
			boolean isadded = data.getBooleanExtra("isadded", false);
			if (isadded/* 是否有文件添加 */) {
				// Forwards the same data with result code 1024, so ChoosePhotoActivity's
				// onActivityResult also sees isadded and can finish.
				setResult(1024, data);
				finish();
			}
		}
	}

	private void getData() {
		pd = ProgressDialog.show(this, null, this.getResources().getString(
				R.string.dialog_searching), true, false);
		pd.setCanceledOnTouchOutside(false);

		/**
		 * 功能：获取视频文件夹跟视频文件
		 */
		new AsyncTask<Void, List, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				// 将获取的数据存储到ArrayList
				List<Constant.ImageFolder> tmpList = new ArrayList<Constant.ImageFolder>();

				// 获取内存中所有的视频所在的文件夹
				String[] projection = { "distinct "
						+ Video.Media.BUCKET_DISPLAY_NAME };
				Cursor cursor = null;
				cursor = getContentResolver().query(
						Video.Media.EXTERNAL_CONTENT_URI, projection, null,
						null, null);

				if (cursor != null && cursor.getCount() > 0) {
					Utils.i("video--" + "有数据");
					while (cursor.moveToNext()) {
						Constant.ImageFolder mImageFolder = new Constant.ImageFolder();
						// 获取文件夹名称
						String name = cursor.getString(cursor
								.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME));

						mImageFolder.name = name;
						Utils.i("video--" + "name : " + name);
						// 按不同文件夹查询视频
						String[] tempProjection = { Video.Media._ID,
								Video.Media.DATA };
						Cursor tempCursor = getContentResolver().query(
								Video.Media.EXTERNAL_CONTENT_URI,
								tempProjection,
								Video.Media.BUCKET_DISPLAY_NAME + "=?",
								new String[] { name }, Video.Media.DATE_TAKEN
										+ " desc");

						if (tempCursor != null && tempCursor.getCount() > 0) {
							while (tempCursor.moveToNext()) {
								int id = tempCursor.getInt(tempCursor
										.getColumnIndex(Video.Media._ID));
								String oldpath = tempCursor
										.getString(tempCursor
												.getColumnIndex(Video.Media.DATA));

								// path ends up as the folder of the last video path read for the bucket, whether
								// or not that video was accepted.
								mImageFolder.path = oldpath.substring(0, oldpath.lastIndexOf("/"));
								Utils.i("video--" + "temp--path : " + oldpath);
								// A video counts as new when the database has no entry with its
								// path as the original path and the file is not empty.
								if (!mPhotoDatabase
										.findPhotoIsExistByOldPath(oldpath)&&
										new File(oldpath).length()>0) {
									// Only the first new video in a bucket, the newest by date
									// taken, gets a Photo entry and a thumbnail. Later ones only
									// raise pisNum, so filePathes holds at most one item and
									// pisNum counts the folder's new videos.
									if (mImageFolder.pisNum == 0) {

										// 根据视频id获取视频的缩略图
										String[] tempProj = { Video.Thumbnails.DATA };
										Cursor tempCur = getContentResolver()
												.query(Video.Thumbnails.EXTERNAL_CONTENT_URI,
														tempProj,
														Video.Thumbnails.VIDEO_ID
																+ "=?",
														new String[] { id + "" },
														null);
										String thumbnail = "";
										if (tempCur != null
												&& tempCur.moveToFirst()) {
											thumbnail = tempCur.getString(tempCur
													.getColumnIndex(Video.Media.DATA));
										}
										if (tempCur != null) {
											tempCur.close();
										}
										Photo mPhoto = new Photo();
										mPhoto.setOldPath(oldpath);
										mPhoto.setThumbnail(thumbnail);

										File file = new File(thumbnail);
										// When no thumbnail row was found, thumbnail stays "" and
										// the file check fails. A mini-kind frame is then
										// generated from the video and passed to
										// BitmapUtil.saveImage with that same thumbnail string.
										if (!file.exists()) {
											Bitmap bitmap = ThumbnailUtils
													.createVideoThumbnail(
															oldpath,
															Video.Thumbnails.MINI_KIND);
											BitmapUtil.saveImage(bitmap,
													thumbnail);
										}

										mImageFolder.filePathes.add(mPhoto);
									}

									mImageFolder.pisNum++;
								}

							}

							// Buckets without a new video are left out. Each folder that is added
							// triggers a publish of the whole tmpList.
							if (mImageFolder.filePathes.size() > 0) {
								tmpList.add(mImageFolder);
								publishProgress(new List[] { tmpList });
							}
							tempCursor.close();
						}

					}
					cursor.close();

				} else {
					Utils.i("video" + "没数据");
				}
				return null;
			}

			protected void onProgressUpdate(List... values) {
				super.onProgressUpdate(values);

				mVideoList.clear();
				mVideoList.addAll(values[0]);
				mFolderAdapter.notifyDataSetChanged();
			}

			protected void onPostExecute(Void result) {

				// The dialog is closed whether or not any folder was found.
				pd.cancel();
				if (ChooseVideoActivity.this != null
						&& ChooseVideoActivity.this.isFinishing()) {

				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
