/*
 * Lists image folders (MediaStore buckets) that still contain photos not yet recorded in
 * PhotoDatabase, so the user can pick one and continue in MorePhotoActivity for the target album.
 * MySearchAsyncTask scans MediaStore off the main thread folder by folder, publishing the growing
 * folder list after each folder that has new photos. onProgressUpdate copies that list into the
 * adapter's list on the UI thread. A folder pick starts MorePhotoActivity with request code 1024;
 * a 1024 result with isadded true is passed back to the caller and this screen closes.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.FolderAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Constant.ImageFolder;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseMorePhotoActivity extends BaseActivity {
	private ListView mListView;
	private FolderAdapter mAdapter;
	private PhotoDatabase mPhotoDatabase;
	private String sdPath;
	public static final int UPDATE = 0x1;
	private AlbumApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_more_photo);
		mPhotoDatabase = new PhotoDatabase(this);
		sdPath = Environment.getExternalStorageDirectory().getPath();
		Utils.i("裁剪前 ： " + sdPath);
		// Cuts the last path segment, e.g. "/storage/emulated/0" becomes "/storage/emulated".
		sdPath = sdPath.substring(0, sdPath.lastIndexOf(File.separator));
		Utils.i("裁剪后 ： " + sdPath);
		list = new ArrayList<ImageFolder>();
		// Target album id from the caller's "album" extra, defaulting to 0, forwarded unchanged to
		// MorePhotoActivity.
		album = getIntent().getLongExtra("album", 0);
		mListView = (ListView) findViewById(R.id.choose_more_photo_folder_listview);
		app = (AlbumApplication) getApplication();
		mAdapter = new FolderAdapter(this, list, app.getSize(), 0);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(
						ChooseMorePhotoActivity.this,
						MorePhotoActivity.class);
				// Sends the folder's bucket display name, not its directory path, under the "path"
				// extra.
				intent.putExtra("path",
						list.get(position).name);
				intent.putExtra("album", album);
				startActivityForResult(intent, 1024);
			}
		});
		// The thread-pool executor lets this scan run alongside other AsyncTasks instead of
		// queuing behind them.
		new MySearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private long album;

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
		// Both request and result codes must be 1024. Without isadded this screen stays open so
		// another folder can be chosen.
		if (requestCode == 1024
				&& resultCode == 1024) {
			if (data.getBooleanExtra("isadded", false)) {
				setResult(1024, data);
				finish();
			}
		}
	}

	/**
	 * The adapter's backing list; only onProgressUpdate changes it, on the UI thread.
	 */
	private List<ImageFolder> list;

	/**
	 * Synchronous scan that, for each bucket, records the first image's directory, the bucket's
	 * total image count, and every image that is not yet in the database and has non-zero size,
	 * together with its thumbnail path.
	 */
	private List<ImageFolder> getFiles() {
		List<ImageFolder> list = new ArrayList<ImageFolder>();
		// The "distinct " prefix in the projection makes the query return each bucket name once.
		String[] imageProj = {
				"distinct " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
		Cursor imageCur = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProj, null,
				null, null);
		if (imageCur != null) {
			while (imageCur.moveToNext()) {
				ImageFolder mImageFolder = new ImageFolder();
				String name = imageCur.getString(imageCur
						.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
				String[] tempProj = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA };
				Cursor tempCur = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						tempProj,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
								+ "=?", new String[] { name }, null);
				if (tempCur != null) {
					tempCur.moveToFirst();
					String coverPath = tempCur.getString(tempCur
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					// Directory of the first image: "/sdcard/DCIM/Camera/a.jpg" gives
					// "/sdcard/DCIM/Camera".
					mImageFolder.path = coverPath.substring(0,
							coverPath.lastIndexOf("/"));
					mImageFolder.pisNum = tempCur.getCount();
					do {
						int id = tempCur.getInt(tempCur
								.getColumnIndex(MediaStore.Images.Media._ID));
						String oldpath = tempCur.getString(tempCur
								.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
						// File.length() is 0 for missing or empty files, so those are skipped
						// along with already-stored photos.
						if (!mPhotoDatabase
								.findPhotoIsExistByPath(oldpath)
								&& new File(oldpath).length() > 0) {
							String[] tempProjection = { Thumbnails.DATA };
							Cursor tempCursor = getContentResolver().query(
									Thumbnails.EXTERNAL_CONTENT_URI,
									tempProjection, Thumbnails.IMAGE_ID + "=?",
									new String[] { id+"" }, null);
							String thumbnail = "";
							if (tempCursor != null && tempCursor.moveToFirst()) {
								thumbnail = tempCursor
										.getString(tempCursor
												.getColumnIndex(Thumbnails.DATA));
							}
							if (tempCursor != null) {
								tempCursor.close();
							}
							Photo photo = new Photo();
							photo.setOldPath(oldpath);
							photo.setThumbnail(thumbnail);
							mImageFolder.filePathes
									.add(photo);
						}
					} while (tempCur.moveToNext());
					list.add(mImageFolder);
					tempCur.close();
				}
			}
			imageCur.close();
		}
		return list;
	}

	class MySearchAsyncTask extends AsyncTask<Void, List, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// An image counts as already imported if its original path is recorded, or if this
			// directory plus its encrypted display name is recorded.
			String dir = Environment.getExternalStorageDirectory().getPath() + File.separator
					+ ".bridera" + File.separator + "album" + File.separator;
			List<ImageFolder> list = new ArrayList<ImageFolder>();
			String[] imageProj = {
					"distinct "
							+ MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			Cursor imageCur = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProj,
					null, null, null);
			if (imageCur != null) {
				while (imageCur.moveToNext()) {
					ImageFolder mImageFolder = new ImageFolder();
					String name = imageCur.getString(imageCur
							.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
					mImageFolder.name = name;

					String[] tempProj = {
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DISPLAY_NAME };
					Cursor tempCur = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							tempProj,
							MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
									+ "=?", new String[] { name }, MediaStore.Images.Media.DATE_TAKEN + " desc");
					// Empty buckets are skipped so moveToFirst is never read on a cursor without
					// rows.
					if (tempCur != null && tempCur.getCount() > 0) {
						tempCur.moveToFirst();
						String coverPath = tempCur.getString(tempCur
								.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
						mImageFolder.path = coverPath.substring(0,
								coverPath.lastIndexOf("/"));
						do {
							int id = tempCur.getInt(tempCur
									.getColumnIndex(MediaStore.Images.Media._ID));
							String oldpath = tempCur.getString(tempCur
									.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							String fileName = tempCur.getString(tempCur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
							if (!mPhotoDatabase
									.findPhotoIsExistByOldPath(oldpath) && !mPhotoDatabase.findPhotoIsExistByPath(dir+Encryption.encrypt(fileName))
									&& new File(oldpath).length() > 0) {
								// Only the first new photo gets a thumbnail lookup and a Photo
								// entry, while pisNum counts every new photo. For example, 5 new
								// images give one filePathes entry and pisNum 5.
								if(mImageFolder.pisNum==0){
									String[] tempProjection = { Thumbnails.DATA };
									Cursor tempCursor = getContentResolver().query(
											Thumbnails.EXTERNAL_CONTENT_URI,
											tempProjection, Thumbnails.IMAGE_ID + "=?",
											new String[] { id+"" }, null);
									String thumbnail = "";
									if (tempCursor != null && tempCursor.moveToFirst()) {
										thumbnail = tempCursor
												.getString(tempCursor
														.getColumnIndex(Thumbnails.DATA));
									}
									if (tempCursor != null) {
										tempCursor.close();
									}
									Photo photo = new Photo();
									photo.setOldPath(oldpath);
									photo.setThumbnail(thumbnail);
									mImageFolder.filePathes
											.add(photo);
								}
								mImageFolder.pisNum=mImageFolder.pisNum+1;
							}
						} while (tempCur.moveToNext());
						// Folders with no new photos are left out of the list.
						if (mImageFolder.filePathes.size() > 0) {
							list.add(mImageFolder);
							// Published after each qualifying folder, so folders appear one by one
							// while the scan continues.
							publishProgress(list);
						}
						tempCur.close();
					}
				}
				imageCur.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(List... values) {
			super.onProgressUpdate(values);
			// Cleared and refilled in place because the adapter holds this exact list instance.
			ChooseMorePhotoActivity.this.list.clear();
			ChooseMorePhotoActivity.this.list.addAll(values[0]);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}
}
