/*
 * Lets the user pick camera photos from the device media store and copy them into the app's hidden
 * album folder on external storage. Each copy is recorded in the photo database under the album id
 * from the "album" extra. init binds a grid adapter to mImageList and a shared selection array.
 * refreshData then scans the media store in the background and republishes the growing list. The
 * complete button gathers the checked entries into mSelectedImageList, and saveAlbum copies them
 * in another background task while a non-cancelable dialog shows per-file and total progress.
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

/**
 * 选择相机中的图片移入相册
 * 
 */
public class ChoosePhotoActivity extends BaseActivity {

	private Button mSelectButton;

	private ImageAdapter mImageAdapter;

	private GridView mGridView;

	// 临时图片存储集合
	private ArrayList<Photo> mImageList = new ArrayList<Photo>();

	// 选中图片存储集合
	private List<Photo> mSelectedImageList = new ArrayList<Photo>();

	private PhotoDatabase mPhotoDatabase;
	/**
	 * Album id read from the "album" extra. It is stored with every inserted photo and used to
	 * check whether that album's password flag is 1.
	 */
	private long album;

	/**
	 * 获取图片的路径
	 */
	private String camera = "DCIM";

	/**
	 * Copy-progress dialog built in saveAlbum and dismissed when the copy task ends.
	 */
	private AlertDialog dialog;

	private Button mMoreImageButton;

	/**
	 * Passed to ImageAdapter in init. The select-all button writes every slot of it directly and
	 * then notifies the adapter to redraw.
	 */
	private boolean[] selected;

	/**
	 * Set when the complete button finds at least one checked entry; it decides between calling
	 * saveAlbum and showing the no-photos toast.
	 */
	private boolean isSelected = false;

	private AlbumApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_photo);
		mPhotoDatabase = new PhotoDatabase(this);
		// Without an "album" extra, photos are saved to album id 1.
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

		mMoreImageButton = (Button) findViewById(R.id.choose_photo_button_more_image);
		// Stays disabled until the scan task publishes its first photo or finishes, so the
		// more-images picker can't be opened before loading starts.
		mMoreImageButton.setEnabled(false);
		mGridView = (GridView) findViewById(R.id.choose_photo_gridview);

		// The selection array has a fixed length of 10000 and is shared with the adapter, so index
		// i marks the i-th entry of mImageList; the scan stops at this many photos, so the list never
		// runs past the array.
		selected = new boolean[10000];
		app = (AlbumApplication) getApplication();
		mImageAdapter = new ImageAdapter(this, mImageList, selected,
				app.getSize(), 0/* 图片 */);
		mGridView.setAdapter(mImageAdapter);
		// 刷新界面中的图片
		refreshData();
		mSelectButton = (Button) findViewById(R.id.button_select);

	}

	/**
	 * 功能：按钮点击事件
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.choose_photo_button_more_image: {
			Intent intent = new Intent(this, ChooseMorePhotoActivity.class);
			intent.putExtra("album", album);
			// Both the more-images and the video pickers use request code 1024, so
			// onActivityResult handles them the same way.
			startActivityForResult(intent, 1024 /* 显示更多图片请求码 */);
		}
			break;
		case R.id.choose_photo_button_choose_video: {
			Intent intent = new Intent(this, ChooseVideoActivity.class);
			intent.putExtra("album", album);
			startActivityForResult(intent, 1024 /* 显示视频请求码 */);
		}
			break;
		case R.id.button_select: {// 全选或全不选
			// The current label decides the direction. If it reads the select-all string, every
			// slot becomes true and the label switches to deselect-all; otherwise every slot
			// becomes false and the label switches back.
			boolean select = getString(R.string.select_all).equals(
					mSelectButton.getText().toString());
			// Covers all 10000 slots, not just loaded photos, so entries added later by a
			// still-running scan show up in the chosen state.
			for (int i = 0; i < selected.length; i++) {
				selected[i] = select;
			}
			mSelectButton
					.setText(select ? R.string.deselect_all : R.string.select_all);
			mImageAdapter.notifyDataSetChanged();
		}
			break;
		case R.id.button_complete: {
			// Only the first mImageList.size() flags are read, and flags beyond the loaded photos
			// are ignored. For example, with 3 photos and slots 0 and 2 checked,
			// mSelectedImageList gets two photos in list order.
			int size = mImageList.size();
			mSelectedImageList.clear();
			for (int i = 0; i < size; i++) {
				if (mImageAdapter.getSelected()[i]) {
					mSelectedImageList.add(mImageList.get(i));
					isSelected = true;
				}
			}
			if (isSelected) {
				saveAlbum();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
		}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1024 together with isadded true closes this screen; any other result
		// leaves it open.
		if (requestCode == 1024/* 请求码 */ && resultCode == 1024/* 返回码 */) {
			boolean isadded = data.getBooleanExtra("isadded", false);
			if (isadded/* 是否有文件添加 */) {
				finish();
			}
		}
	}
	/**
	 * 功能：获取相机中的图片文件
	 */
	private void refreshData() {
		// Each progress update carries the whole tmpList, which onProgressUpdate copies into
		// mImageList on the UI thread. The adapter therefore reads a list that is only changed on
		// the UI thread.
		new AsyncTask<Void, List, ArrayList<Photo>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected ArrayList<Photo> doInBackground(Void... params) {
				Utils.i("doInBackground : " + System.currentTimeMillis());
				// 将获取的数据存储到ArrayList
				ArrayList<Photo> tmpList = new ArrayList<Photo>();
				// 获取内存中的图片
				String[] projection = { Images.Media._ID,
						Images.Media.DATA, Images.Media.DISPLAY_NAME };
				// 按照降序顺序查询相机里面的照片
				Cursor cursor = getContentResolver().query(
						Images.Media.EXTERNAL_CONTENT_URI, projection,
						Images.Media.DATA + " like ?",
						new String[] { "%" + camera + "%" },
						Images.ImageColumns.DATE_TAKEN + " desc");

				if (cursor != null) {
					Utils.i("有数据" + cursor.getCount());
					// Album folder prefix ending in a separator, used to build the two stored
					// paths that the duplicate check looks up.
					String topath = Environment.getExternalStorageDirectory()
							.getPath()
							+ File.separator
							+ ".bridera"
							+ File.separator + "album" + File.separator;
					// Rows arrive newest first by date taken, and the loop stops once
					// selected.length (10000) photos have been accepted, matching the size of the
					// selection array.
					while (tmpList.size() < selected.length && cursor.moveToNext()) {
						
						int id = cursor.getInt(cursor
								.getColumnIndex(Images.Media._ID));
						// 根据图片id获取图片的缩略图
						String[] tempProj = { Images.Thumbnails.DATA };
						// One thumbnail query per image. When no thumbnail row exists the path
						// stays "".
						Cursor tempCursor = getContentResolver().query(
								Images.Thumbnails.EXTERNAL_CONTENT_URI,
								tempProj, Images.Thumbnails.IMAGE_ID + "=?",
								new String[] { id + "" }, null);
						String thumbnail = "";
						if (tempCursor != null && tempCursor.moveToFirst()) {
							thumbnail = tempCursor.getString(tempCursor
									.getColumnIndex(Images.Media.DATA));
						}
						if (tempCursor != null) {
							tempCursor.close();
						}
						// 获取原文件路径
						String oldpath = cursor
								.getString(cursor
										.getColumnIndex(Images.Media.DATA));
						String fileName = cursor
								.getString(cursor
										.getColumnIndex(Images.Media.DISPLAY_NAME));
						// 跳过已存入相册（明文或加密文件名）及空文件
						if (!mPhotoDatabase.findPhotoIsExistByPath(topath
								+ fileName)
								&& !mPhotoDatabase
										.findPhotoIsExistByPath(topath
												+ Encryption
														.encrypt(fileName))
								&& new File(oldpath).length()>0) {
							Photo mPhoto = new Photo();
							mPhoto.setOldPath(oldpath);
							mPhoto.setThumbnail(thumbnail);
							tmpList.add(mPhoto);

							// Publishes after every accepted photo, so the grid fills in while the
							// scan runs; each update replaces mImageList completely.
							publishProgress(new List[] { tmpList });
						}

					}
					cursor.close();
				}
				Utils.i(tmpList.size() + "");
				return tmpList;
			}

			protected void onProgressUpdate(List... values) {
				super.onProgressUpdate(values);
				// Enables the more-images button on the first published photo. onPostExecute
				// enables it as well, which covers a scan that accepts no photos.
				mMoreImageButton.setEnabled(true);
				mImageList.clear();
				mImageList.addAll(values[0]);
				mImageAdapter.notifyDataSetChanged(); 
			}

			@Override
			protected void onPostExecute(ArrayList<Photo> tmpList) {
				Utils.i("onPostExecute : " + System.currentTimeMillis());
				// Leaves the button alone once the activity is finishing.
				if (ChoosePhotoActivity.this != null
						&& !ChoosePhotoActivity.this.isFinishing()) {
					mMoreImageButton.setEnabled(true); 
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 将选中的图片另存为
	 */
	private void saveAlbum() {
		// 创建复制文件进度显示对话框
		View copy_file = LayoutInflater.from(this).inflate(
				R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_size);

		dialog = new AlertDialog.Builder(this).setView(copy_file)
				.setTitle(R.string.moving).setMessage(R.string.please_wait_when_moving)
				.setCancelable(false).create();
		dialog.show();
		// 异步线程复制文件到存储目录
		new AsyncTask<Void, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				int size = mSelectedImageList.size();

				// Each photo gets a number one above the previous, starting from the database
				// maximum. For example, with a maximum of 7 and three selected photos, the numbers
				// are 8, 9 and 10. The increment comes before the try, so a failed copy still uses
				// up its number.
				int max = mPhotoDatabase.findMaxNumber();
				boolean ok = true;

				for (int i = 0; i < size; i++) {
					max++;
					try {
						String oldPath = mSelectedImageList.get(i).getOldPath();
						Cursor cursor = getContentResolver().query(
								Images.Media.EXTERNAL_CONTENT_URI, new String[] {
										Images.Media._ID,
										Images.ImageColumns.DATE_TAKEN,
										Images.Media.DATE_MODIFIED,
										Images.Media.LATITUDE,
										Images.Media.LONGITUDE },
								Images.Media.DATA + "=?",
								new String[] { oldPath }, null);
						// These defaults are stored as they are when no media-store row matches
						// the path. DATE_TAKEN is already in milliseconds, while DATE_MODIFIED is
						// in seconds and is therefore multiplied by 1000.
						long createtime = Long.MIN_VALUE;
						long modifytime = Long.MIN_VALUE;
						double latitude = 0;
						double longitude = 0;
						if (cursor != null && cursor.moveToFirst()) {

							createtime = cursor.getLong(cursor
									.getColumnIndex(Images.ImageColumns.DATE_TAKEN));
							modifytime = cursor.getLong(cursor
									.getColumnIndex(Images.Media.DATE_MODIFIED)) * 1000;
							latitude = cursor.getDouble(cursor
									.getColumnIndex(Images.Media.LATITUDE));
							longitude = cursor.getDouble(cursor
									.getColumnIndex(Images.Media.LONGITUDE));
							cursor.close();
						}

						// 创建源文件引用
						File oldFile = new File(oldPath);
						FileInputStream fis = new FileInputStream(oldFile);
						byte[] bt = new byte[1024 * 100];
						// calendar holds the current time, used as the insertion time.
						// createCalendar holds the date taken, which is formatted into the yyyyMM
						// and yMd strings passed to insertPhoto.
						Calendar calendar = Calendar.getInstance();
						Calendar createCalendar = Calendar.getInstance();
						createCalendar.setTimeInMillis(createtime);
						Size mSize = MyBitmapUtil.getBitMapSize(oldFile
								.getPath());
						// 判断是否加密
						AlbumDatabase mAlbumDatabase = new AlbumDatabase(
								ChoosePhotoActivity.this);
						File newFile;
						String fileName = oldFile.getName();
						File albumDir = new File(Environment.getExternalStorageDirectory()
								.getPath() + File.separator + ".bridera" + File.separator + "album");
						// 相册里已有同名的文件（从别的文件夹导入）时换个名字，免得盖掉它
						if (new File(albumDir, fileName).exists()
								|| new File(albumDir, Encryption.encrypt(fileName)).exists()) {
							// For example, IMG_1.jpg becomes <current millis>_IMG_1.jpg. The
							// encrypted name in the password branch is then derived from this new
							// name.
							fileName = System.currentTimeMillis() + "_" + fileName;
						}

						// Albums whose password flag equals 1 store the copy under an encrypted
						// file name. Either way the target name is derived from the source name,
						// renamed above when the album already holds that name.
						if (mAlbumDatabase.findAlbumById(album).getPassword() == 1) {
							newFile = new File(
									Environment.getExternalStorageDirectory()
											.getPath()
											+ File.separator
											+ ".bridera"
											+ File.separator
											+ "album"
											+ File.separator
											+ Encryption.encrypt(fileName));
						} else {
							newFile = new File(
									Environment.getExternalStorageDirectory()
											.getPath()
											+ File.separator
											+ ".bridera"
											+ File.separator
											+ "album"
											+ File.separator
											+ fileName);
						}

						// Creates the target file, or truncates it if it already exists, before
						// copying in 100 KB chunks.
						FileOutputStream fos = new FileOutputStream(newFile);

						int temp;
						while ((temp = fis.read(bt)) != -1) {
							fos.write(bt, 0, temp);
							// 返回文件名称，进度等到主线程刷新界面
							String file_name = oldFile.getName();

							// The per-file percent is the number of bytes written so far over the
							// source length. For a 250 KB source after two chunks, 200 KB written
							// gives 200*100/250 = 80.
							String item_progress = (100 * newFile.length() / oldFile
									.length())
									+ "";
							String item_progress_text = (100 * newFile.length() / oldFile
									.length())
									+ "%";

							String item_progress_size = newFile.length() / 1024
									+ "kb/" + oldFile.length() / 1024 + "kb";

							// i is the index of the file being copied, so only finished files
							// count toward the total. With 4 files, the second file shows 25% and
							// 1/4, and the total stays below 100% until the dialog closes.
							String total_progress = (i * 100 / size) + "";
							String total_progress_text = (i * 100 / size) + "%";
							String total_progress_size = i + "/" + size;
							publishProgress(new String[] { file_name,
									item_progress, item_progress_text,
									item_progress_size, total_progress,
									total_progress_text, total_progress_size });
						}
						fos.flush();
						fos.close();
						fis.close();
						// 复制完才写入行，复制失败就不记这张
						mPhotoDatabase.insertPhoto(newFile.getPath(),
								oldFile.getPath(), album,
								calendar.getTimeInMillis(),
								Utils.yyyyMM.format(createCalendar.getTime()),
								createtime, modifytime, mSize.getHeight(),
								mSize.getWidth(), oldFile.length(),
								Utils.yMd.format(createCalendar.getTime()),
								0, latitude, longitude,
								mSelectedImageList.get(i).getThumbnail(), max);

					} catch (Exception e) {
						Utils.i("有异常发生：" + e.toString());
						e.printStackTrace();
						// A failure on one photo makes the overall result false, but the loop goes
						// on with the remaining photos.
						ok = false;
					}
				}
				return ok;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				// 刷新界面
				file_name.setText(values[0]);
				// Indexes follow the order of the array in publishProgress. Positions 1 and 4 hold
				// integer strings for the two progress bars.
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Both services are started whether or not every copy succeeded.
				Intent service = new Intent(ChoosePhotoActivity.this,
						CityService.class);
				ChoosePhotoActivity.this.startService(service);

				Intent encrypt = new Intent(ChoosePhotoActivity.this,
						EncryptService.class);
				ChoosePhotoActivity.this.startService(encrypt);

				dialog.dismiss();
				Utils.toast(ChoosePhotoActivity.this, result ? R.string.complete_moving : R.string.save_fail);
				// Sleeps one second on a separate thread so the toast is visible, then calls
				// finish from that thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							ChoosePhotoActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).start();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Removes any media-store image rows whose data column equals the given path.
	 */
	private void deleteImage(String imagePath) {
		getContentResolver().delete(Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.ImageColumns.DATA + " = ?",
				new String[] { imagePath });
	}
}
