/*
 * Lists the images of one media-store bucket that the photo database does not yet hold, lets the
 * user tick them in a grid, and copies the ticked files into the app's album folder while a modal
 * dialog shows progress for each file and for the whole batch. getData fills mImageList on a
 * background task, and the adapter draws it against the shared selected array. Pressing the
 * complete button gathers the ticked entries into mSelectedImageList. saveAlbum then copies each
 * one, writes a database row per copied file, starts the city and encrypt services, sets a result
 * and finishes.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.ImageAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.service.CityService;
import cn.bridera.album.service.EncryptService;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MorePhotoActivity extends BaseActivity {

	private GridView mGridView;
	private Button mSelectButton;
	/**
	 * Grid contents. The list is changed in place rather than reassigned, so the instance handed
	 * to the adapter in onCreate is the one that gets filled.
	 */
	private List<Photo> mImageList;
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Entries that were ticked when the complete button was pressed; it is rebuilt on each press
	 * and read by the copy task in saveAlbum.
	 */
	private List<Photo> mSelectedImageList;

	private ImageAdapter mImageAdapter;
	/**
	 * Target album id from the "album" extra, 0 when the extra is absent; it is stored on each
	 * inserted row and used to look up the album's password field.
	 */
	private long album;
	/**
	 * Bucket display name from the "path" extra; it filters the media-store query in getData.
	 */
	private String name;
	/**
	 * Set to true in click when at least one entry is ticked, and decides whether saveAlbum runs.
	 */
	private boolean isSelected = false;
	/**
	 * Tick flags indexed by grid position, shared with the adapter.
	 */
	private boolean[] selected;
	private AlbumApplication app;
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_photo);
		mPhotoDatabase = new PhotoDatabase(this);
		Intent intent = getIntent();
		mImageList = new ArrayList<Photo>();
		mSelectedImageList = new ArrayList<Photo>();
		name = intent.getStringExtra("path");
		album = intent.getLongExtra("album", 0);

		// The array length also bounds the loading loop in getData, so at most 10000 images are
		// listed.
		selected = new boolean[10000];

		mGridView = (GridView) findViewById(R.id.more_photo_gridview);
		app = (AlbumApplication) getApplication();
		mImageAdapter = new ImageAdapter(this, mImageList, selected, app.getSize(), 0);

		mGridView.setAdapter(mImageAdapter);
		mSelectButton = (Button) findViewById(R.id.button_select);
		// Loading starts only after the adapter is attached, because every progress update
		// notifies that adapter.
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void click(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_select:
			// The button label doubles as state. If it reads "select all", every flag is set true
			// and the label flips to deselect; otherwise every flag is cleared. All 10000 flags
			// are written, including positions past the loaded images.
			boolean isSelectAll = getString(R.string.select_all).equals(mSelectButton.getText().toString());
			for (int i = 0; i < selected.length; i++) {
				selected[i] = isSelectAll;
			}
			mSelectButton.setText(isSelectAll ? R.string.deselect_all : R.string.select_all);
			mImageAdapter.notifyDataSetChanged();
			break;
		case R.id.button_complete:
			// Only the first mImageList.size() flags are read, so flags at positions past the
			// loaded images have no effect here.
			int count = mImageList.size();
			mSelectedImageList.clear();
			for (int i = 0; i < count; i++) {
				if (mImageAdapter.getSelected()[i]) {
					mSelectedImageList.add(mImageList.get(i));
					Utils.i(new File(mImageList.get(i).getOldPath()).getName());
					isSelected = true;
				}
			}
			if (isSelected) {
				saveAlbum();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Queries external images in the named bucket, newest taken first. It skips any image whose
	 * path the photo database already has, and any whose file length is 0, which includes missing
	 * files. For each image it keeps, it looks up a thumbnail path by image id, using an empty
	 * string when there is none. A null or empty cursor ends the task with nothing shown.
	 */
	private void getData() {
		new AsyncTask<Void, List, Void>() {

			@SuppressWarnings("resource")
			@Override
			protected Void doInBackground(Void... params) {
				List<Photo> list = new ArrayList<Photo>();
				String[] tempProj = new String[] { ImageColumns._ID, ImageColumns.DATA };
				Cursor tempCur = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, tempProj, ImageColumns.BUCKET_DISPLAY_NAME + "=?", new String[] { name }, ImageColumns.DATE_TAKEN + " desc");
				if (tempCur == null || tempCur.getCount() <= 0) {
					return null;
				}
				while (list.size() < selected.length && tempCur.moveToNext()) {// 不超出选择数组
					int id = tempCur.getInt(tempCur.getColumnIndex(ImageColumns._ID));
					String oldpath = tempCur.getString(tempCur.getColumnIndex(ImageColumns.DATA));
					if (!mPhotoDatabase.findPhotoIsExistByOldPath(oldpath) && new File(oldpath).length() > 0) {
						String[] tempProjection = new String[] { Images.Thumbnails.DATA };
						Cursor tempCursor = getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, tempProjection, Images.Thumbnails.IMAGE_ID + "=?", new String[] { id + "" }, null);
						String thumbnail = "";
						if (tempCursor != null && tempCursor.moveToFirst()) {
							thumbnail = tempCursor.getString(tempCursor.getColumnIndex(Images.Thumbnails.DATA));
						}
						if (tempCursor != null) {
							tempCursor.close();
						}
						Photo photo = new Photo();
						photo.setOldPath(oldpath);
						photo.setThumbnail(thumbnail);
						list.add(photo);
						// Each kept photo publishes the same growing list. onProgressUpdate copies
						// it into mImageList on the UI thread, so the grid fills in as rows
						// arrive.
						publishProgress(list);
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(List... values) {
				super.onProgressUpdate(values);
				mImageList.clear();
				mImageList.addAll(values[0]);
				mImageAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds a dialog that cannot be cancelled, with item and total progress views, shows it, then
	 * runs the copy on the thread pool. The final view fields captured here are touched only in
	 * onProgressUpdate, which runs on the UI thread.
	 */
	private void saveAlbum() {

		View copy_file = LayoutInflater.from(MorePhotoActivity.this).inflate(R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_size);

		dialog = new AlertDialog.Builder(this).setView(copy_file).setTitle(R.string.moving).setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
		dialog.show();
		new AsyncTask<Void, String, Integer>() {
			boolean ok = true;// 有照片没复制成时为 false

			@Override
			protected Integer doInBackground(Void... arg0) {
				// Counts selected photos skipped because the database already has them; a non-zero
				// result triggers the repeat-pictures toast.
				int exit = 0;
				int count = mSelectedImageList.size();
				// max goes up once per selected photo, including skipped and failed ones, and its
				// current value is stored with each inserted row. Example: findMaxNumber returns 7
				// and three photos are selected, so they use 8, 9 and 10 in order.
				int max = mPhotoDatabase.findMaxNumber();
				for (int i = 0; i < count; i++) {
					max++;
					try {
						File oldFile = new File(mSelectedImageList.get(i).getOldPath());
						File newFile = null;
						FileInputStream fis = new FileInputStream(oldFile);
						FileOutputStream fos = null;
						byte[] bt = new byte[1024 * 100];
						Cursor cursor = MorePhotoActivity.this.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { ImageColumns._ID, ImageColumns.DATE_TAKEN, ImageColumns.DATE_MODIFIED, ImageColumns.LATITUDE, ImageColumns.LONGITUDE }, ImageColumns.DATA + "=?", new String[] { mSelectedImageList.get(i).getOldPath() }, null);
						// Long.MIN_VALUE and zero coordinates remain when the media store has no
						// row for this path, and they are then passed on to createCalendar and
						// insertPhoto.
						long createtime = Long.MIN_VALUE;
						long modifytime = Long.MIN_VALUE;
						double latitude = 0;
						double longitude = 0;
						if (cursor != null && cursor.moveToFirst()) {
							createtime = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_TAKEN));
							// MediaStore keeps DATE_MODIFIED in seconds and DATE_TAKEN in
							// milliseconds, so multiplying by 1000 makes both values milliseconds.
							modifytime = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_MODIFIED)) * 1000;
							latitude = cursor.getDouble(cursor.getColumnIndex(ImageColumns.LATITUDE));
							longitude = cursor.getDouble(cursor.getColumnIndex(ImageColumns.LONGITUDE));
							cursor.close();
						}
						Calendar calendar = Calendar.getInstance();
						Calendar createCalendar = Calendar.getInstance();
						createCalendar.setTimeInMillis(createtime);
						// The lookup uses the original path. When it finds the photo, the photo
						// counts toward exit and is not copied.
						boolean isExist = mPhotoDatabase.findPhoto(oldFile.getPath());
						Size size = MyBitmapUtil.getBitMapSize(oldFile.getPath());
						if (!isExist) {
							AlbumDatabase mAlbumDatabase = new AlbumDatabase(MorePhotoActivity.this);
							String fileName = oldFile.getName();
							File albumDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera" + File.separator + "album");
							// 相册里已有同名的文件（从别的文件夹导入）时换个名字，免得盖掉它
							if (new File(albumDir, fileName).exists() || new File(albumDir, Encryption.encrypt(fileName)).exists()) {
								fileName = System.currentTimeMillis() + "_" + fileName;
							}
							// Albums whose password field is 1 store the copy under an
							// Encryption.encrypt'ed file name. Other albums keep that name in the
							// same folder.
							if (mAlbumDatabase.findAlbumById(album).getPassword() == 1) {
								newFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera" + File.separator + "album" + File.separator + Encryption.encrypt(fileName));
							} else {
								newFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera" + File.separator + "album" + File.separator + fileName);
							}
							fos = new FileOutputStream(newFile);
						} else {
							exit++;
							continue;// 已导入过的不再复制
						}
						// Copies in chunks of up to 100 KB, the buffer size above. After each
						// chunk it publishes seven strings in the order onProgressUpdate reads
						// them.
						while (true) {
							int length = fis.read(bt);
							if (length == -1) {
								fos.flush();
								fos.close();
								fis.close();
								break;
							}
							Utils.i("长度:" + length);
							fos.write(bt, 0, length);
							String file_name;
							String item_progress;
							String item_progress_text;
							String item_progress_size;
							String total_progress;
							String total_progress_text;
							String total_progress_size;
							file_name = oldFile.getName();
							// Item percent comes from the destination's current length. Example:
							// after 300 KB of a 1000 KB file, 100 * 307200 / 1024000 = 30.
							item_progress = 100 * newFile.length() / oldFile.length() + "";
							item_progress_text = 100 * newFile.length() / oldFile.length() + "%";
							item_progress_size = newFile.length() / 1024 + "kb/" + oldFile.length() / 1024 + "kb";
							// Total percent counts only files finished before this one. With 4
							// selected, the second file (i = 1) shows 25% and "1/4", so the bar
							// does not reach 100 inside the loop.
							total_progress = i * 100 / count + "";
							total_progress_text = i * 100 / count + "%";
							total_progress_size = i + "/" + count;
							publishProgress(file_name, item_progress, item_progress_text, item_progress_size, total_progress, total_progress_text, total_progress_size);
						}
						// The database row is written once every byte is copied. The insert time is
						// now, and the month and day keys come from the taken time.
						mPhotoDatabase.insertPhoto(newFile.getPath(), oldFile.getPath(), album, calendar.getTimeInMillis(), Utils.yyyyMM.format(createCalendar.getTime()), createtime, modifytime, size.getHeight(), size.getWidth(), oldFile.length(), Utils.yMd.format(createCalendar.getTime()), 0, latitude, longitude, mSelectedImageList.get(i).getThumbnail(), max);

					} catch (Exception e) {
						// A failure on one photo is logged, sets ok to false and moves on to the
						// next photo. The dialog still closes, and the final toast picks its
						// message from ok.
						e.printStackTrace();
						Utils.i("发现异常 " + e.toString());
						ok = false;
					}
				}
				return exit;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				file_name.setText(values[0]);
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A non-zero result means some selected photos were skipped as duplicates.
				if (result != 0) {
					Utils.toast(MorePhotoActivity.this, R.string.repeat_pictures);
				}
				// Both services start after the copy loop ends, whether or not any copy succeeded.
				Intent service = new Intent(MorePhotoActivity.this, CityService.class);
				startService(service);
				Intent encrypt = new Intent(MorePhotoActivity.this, EncryptService.class);
				startService(encrypt);
				dialog.dismiss();
				Utils.toast(MorePhotoActivity.this, ok ? R.string.complete_moving : R.string.save_fail);
				// After a one-second sleep on a new thread, the activity sets result code 1024
				// with "isadded" true and finishes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							Intent intent = new Intent();
							intent.putExtra("isadded", true);
							setResult(1024, intent);
							finish();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes the media-store image row whose DATA column equals path.
	 */
	private void deleteImage(String path) {
		getContentResolver().delete(Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + " = ?", new String[] { path });
	}
}
