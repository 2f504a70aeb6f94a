/*
 * Imports videos from one media-store bucket into an album. onCreate reads the bucket name from
 * the path extra and the album id from album. getData then lists that bucket's videos on a
 * background thread, newest taken first, leaving out files already recorded by original path and
 * empty files. The grid shows mVideoList, and selection lives in the parallel selected array used
 * by ImageAdapter. Complete gathers the ticked videos into mSelectedList. saveVideo copies each
 * one into the album folder, stores a thumbnail, inserts a row of type 1, and finally returns
 * result 1024 with isadded set.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Video;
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
import cn.bridera.album.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 导入视频：列出"path"（视频文件夹的显示名）里还没导入的视频，选中的复制到.bridera/album，
 * 作为视频（type 1）记入"album"相册，并存一张缩略图。做法同MorePhotoActivity。
 */
public class VideoActivity extends BaseActivity {

	/**
	 * Root folder on external storage: copies go into its album subfolder and generated thumbnails
	 * into its thumbnail subfolder.
	 */
	private String dir = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera";

	private GridView mGridView;
	private Button mSelectButton;
	private List<Photo> mVideoList;
	private List<Photo> mSelectedList;
	private PhotoDatabase mPhotoDatabase;
	private ImageAdapter mImageAdapter;
	private long album;
	private String name;
	/**
	 * One selection flag per grid position, fixed at 10000 entries; getData stops listing at that
	 * size, so every listed index has a flag.
	 */
	private boolean[] selected;
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		mPhotoDatabase = new PhotoDatabase(this);
		mVideoList = new ArrayList<Photo>();
		mSelectedList = new ArrayList<Photo>();
		name = getIntent().getStringExtra("path");
		album = getIntent().getLongExtra("album", 0);
		selected = new boolean[10000];

		mGridView = (GridView) findViewById(R.id.video_gridview);
		mImageAdapter = new ImageAdapter(this, mVideoList, selected, ((AlbumApplication) getApplication()).getSize(), 1 /* 视频 */);
		mGridView.setAdapter(mImageAdapter);
		mSelectButton = (Button) findViewById(R.id.button_select);
		getData();
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_select:
			// 按钮文字就是全选/全不选的状态
			boolean isSelectAll = getString(R.string.select_all).equals(mSelectButton.getText().toString());
			// The whole array is set, including slots past the list; those slots are ignored
			// because complete reads only indexes below mVideoList.size().
			for (int i = 0; i < selected.length; i++) {
				selected[i] = isSelectAll;
			}
			mSelectButton.setText(isSelectAll ? R.string.deselect_all : R.string.select_all);
			mImageAdapter.notifyDataSetChanged();
			break;
		case R.id.button_complete:
			mSelectedList.clear();
			// Only indexes inside the current list are read, so mSelectedList keeps the grid's
			// order.
			for (int i = 0; i < mVideoList.size(); i++) {
				if (selected[i]) {
					mSelectedList.add(mVideoList.get(i));
				}
			}
			if (mSelectedList.size() > 0) {
				saveVideo();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 后台查询该文件夹的视频（按拍摄时间倒序），跳过已导入的（按原路径）和空文件
	 */
	private void getData() {
		// Each progress update carries the whole growing list, so the UI thread can replace
		// mVideoList in one step.
		new AsyncTask<Void, List, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<Photo> list = new ArrayList<Photo>();
				Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] { Video.Media._ID, Video.Media.DATA }, Video.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { name }, Video.Media.DATE_TAKEN + " desc");
				// With no cursor the grid simply stays empty.
				if (cursor == null) {
					return null;
				}
				while (list.size() < selected.length && cursor.moveToNext()) {// 不超出选择数组
					int id = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
					String oldpath = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
					// Videos whose original path is already in the photo table are not listed.
					// Neither are videos whose file is missing or zero length, since File.length
					// gives 0 in both cases.
					if (!mPhotoDatabase.findPhotoIsExistByOldPath(oldpath) && new File(oldpath).length() > 0) {
						// 系统的视频缩略图，没有时为""
						String thumbnail = "";
						Cursor thumbCursor = getContentResolver().query(Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] { Video.Thumbnails.DATA }, Video.Thumbnails.VIDEO_ID + "=?", new String[] { id + "" }, null);
						if (thumbCursor != null) {
							if (thumbCursor.moveToFirst()) {
								thumbnail = thumbCursor.getString(thumbCursor.getColumnIndex(Video.Thumbnails.DATA));
							}
							thumbCursor.close();
						}
						Photo photo = new Photo();
						photo.setOldPath(oldpath);
						photo.setThumbnail(thumbnail);
						list.add(photo);
						// Publishing after each accepted video lets the grid fill in while the
						// query is still running.
						publishProgress(list);
					}
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onProgressUpdate(List... values) {
				// Replaces rather than appends, because each update already holds every video
				// found so far.
				mVideoList.clear();
				mVideoList.addAll(values[0]);
				mImageAdapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 显示进度对话框，逐个复制选中的视频并写入数据库，完成后返回1024（isadded）并关闭
	 */
	private void saveVideo() {
		View copy_file = LayoutInflater.from(this).inflate(R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_size);

		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		dialog = new AlertDialog.Builder(this).setView(copy_file).setTitle(R.string.moving).setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
		dialog.show();
		new AsyncTask<Void, String, Integer>() {
			boolean ok = true;// 有视频没复制成时为 false

			@Override
			protected Integer doInBackground(Void... arg0) {
				// 已导入过而跳过的个数
				int skipped = 0;
				int count = mSelectedList.size();
				// Numbers continue from the highest stored one. max is raised for every selected
				// video, including skipped or failed ones, so the numbers can have gaps.
				int max = mPhotoDatabase.findMaxNumber();
				File albumDir = new File(dir, "album");
				albumDir.mkdirs();
				for (int i = 0; i < count; i++) {
					max++;
					Photo video = mSelectedList.get(i);
					try {
						File oldFile = new File(video.getOldPath());
						// A second check by path at copy time; each hit counts toward the repeat
						// notice shown afterwards.
						if (mPhotoDatabase.findPhoto(oldFile.getPath())) {
							skipped++;
							continue;
						}
						// MIN_VALUE stays when the media store has no row for this path, and it is
						// then passed to the calendar and the insert unchanged.
						long createtime = Long.MIN_VALUE;
						long modifytime = Long.MIN_VALUE;
						int width = 0, height = 0;
						double latitude = 0, longitude = 0;
						Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] { Video.Media.DATE_TAKEN, Video.Media.DATE_MODIFIED, Video.Media.WIDTH, Video.Media.HEIGHT, Video.Media.LATITUDE, Video.Media.LONGITUDE }, Video.Media.DATA + "=?", new String[] { oldFile.getPath() }, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								createtime = cursor.getLong(0);
								// DATE_MODIFIED是秒
								modifytime = cursor.getLong(1) * 1000;
								width = cursor.getInt(2);
								height = cursor.getInt(3);
								latitude = cursor.getDouble(4);
								longitude = cursor.getDouble(5);
							}
							cursor.close();
						}
						// 加密相册里的文件用加密后的文件名
						boolean encrypt = new AlbumDatabase(VideoActivity.this).findAlbumById(album).getPassword() == 1;
						String fileName = oldFile.getName();
						// 相册里已有同名的文件（从别的文件夹导入）时换个名字，免得盖掉它
						if (new File(albumDir, fileName).exists() || new File(albumDir, Encryption.encrypt(fileName)).exists()) {
							fileName = System.currentTimeMillis() + "_" + fileName;
						}
						// Only the file name is encrypted here; the bytes are copied unchanged.
						File newFile = new File(albumDir, encrypt ? Encryption.encrypt(fileName) : fileName);
						FileInputStream fis = new FileInputStream(oldFile);
						FileOutputStream fos = new FileOutputStream(newFile);
						// 100 KB buffer, with progress published after every chunk.
						byte[] bt = new byte[1024 * 100];
						long copied = 0;
						int read;
						while ((read = fis.read(bt)) != -1) {
							fos.write(bt, 0, read);
							copied += read;
							// Published values, as strings: file name, percent of this file, KB
							// done/total, percent of videos finished before this one, and
							// index/count. Example: 300 KB copied of a 1200 KB file gives 25; on
							// the second of four videos the total shows 25 and 1/4.
							publishProgress(oldFile.getName(), 100 * copied / oldFile.length() + "", copied / 1024 + "kb/" + oldFile.length() / 1024 + "kb", i * 100 / count + "", i + "/" + count);
						}
						fos.close();
						fis.close();

						// 没有系统缩略图时从视频取一帧存到.bridera/thumbnail
						String thumbnail = video.getThumbnail();
						// Also runs when the system thumbnail file found while listing no longer
						// exists.
						if (!new File(thumbnail).exists()) {
							thumbnail = dir + File.separator + "thumbnail" + File.separator + System.currentTimeMillis() + ".jpg";
							BitmapUtil.saveImage(ThumbnailUtils.createVideoThumbnail(oldFile.getPath(), Video.Thumbnails.MINI_KIND), thumbnail);
						}
						// This one calendar gives both texts for the row, formatted with
						// Utils.yyyyMM and Utils.yMd.
						Calendar createCalendar = Calendar.getInstance();
						createCalendar.setTimeInMillis(createtime);
						// The 1 passed here marks the row as a video, matching the 1 given to the
						// adapter in onCreate.
						mPhotoDatabase.insertPhoto(newFile.getPath(), oldFile.getPath(), album, Calendar.getInstance().getTimeInMillis(), Utils.yyyyMM.format(createCalendar.getTime()), createtime, modifytime, height, width, oldFile.length(), Utils.yMd.format(createCalendar.getTime()), 1, latitude, longitude, thumbnail, max);
					} catch (Exception e) {
						// A failure only sets ok to false, and the loop moves on to the next
						// video.
						Utils.i("发现异常 " + e.toString());
						ok = false;
					}
				}
				// Returns the number skipped as already imported, not the number saved.
				return skipped;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				file_name.setText(values[0]);
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[1] + "%");
				item_progress_size.setText(values[2]);
				total_progress.setProgress(Integer.parseInt(values[3]));
				total_progress_text.setText(values[3] + "%");
				total_progress_size.setText(values[4]);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Any skipped video shows the repeat notice before the completion message.
				if (result != 0) {
					Utils.toast(VideoActivity.this, R.string.repeat_pictures);
				}
				// Both services start once after the batch, whether or not every copy worked.
				startService(new Intent(VideoActivity.this, CityService.class));
				startService(new Intent(VideoActivity.this, EncryptService.class));
				dialog.dismiss();
				Utils.toast(VideoActivity.this, ok ? R.string.complete_moving : R.string.save_fail);
				// 一秒后返回结果并关闭，ChooseVideoActivity和ChoosePhotoActivity随之关闭
				mGridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Result 1024 with isadded true is sent even when some copies failed; only
						// the toast differs.
						setResult(1024, new Intent().putExtra("isadded", true));
						finish();
					}
				}, 1000);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
