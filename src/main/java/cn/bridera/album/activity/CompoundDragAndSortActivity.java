/*
 * Lets the user reorder the chosen photos by drag, then builds a video with a music track off the
 * main thread. Drag callbacks keep mPhotoList in the grid's order. Pressing compound copies its
 * paths into list. compress writes a shrunken copy of each photo as a frame, compound prepares the
 * music and encodes the frames, and the task then copies frame 0 as thumbnail and stores the video
 * row. Afterwards the temporary images and music are deleted, and on success the share screen
 * opens; its close result is passed back to the caller.
 */
package cn.bridera.album.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.util.bitmap.ImagesToVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * 合成排序拖动图片界面. <br>
 *
 */

public class CompoundDragAndSortActivity extends BaseActivity {

	private DynamicGridView mGridView;
	private AlbumPhotoGridAdapter mCompoundAdapter;
	private AlbumApplication app;
	private Button complete;
	private View compound;
	private ArrayList<Photo> mPhotoList;
	private List<String> list;
	private ProgressDialog dialog;
	private PhotoDatabase mPhotoDatabase;
	private SharedPreferences setting;

	private String thumbnail_path = "";
	private String video_path = "";
	private String video_thumbnail_path;
	private List<String> frames = new ArrayList<String>();

	/**
	 * All working folders sit under external storage; images and music are scratch space emptied
	 * by deleteFiles, while thumbnails and finished videos are kept in their own folders.
	 */
	private String dir_path = Environment.getExternalStorageDirectory()
			.getPath()
			+ File.separator + ".bridera" + File.separator + "imagesToVideo";
	private String images_dir_path = dir_path + File.separator + "images";
	private String music_dir_path = dir_path + File.separator + "music";
	private String thumbnail_dir_path = dir_path + File.separator + "thumbnail";
	private String video_dir_path = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + ".bridera" + File.separator
			+ "album";

	/**
	 * At 0.5 frames per second each photo stays on screen for two seconds; the music length is
	 * computed from the same value.
	 */
	public static final float FRAMES = 0.5f; // 每秒的帧数

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compound_drag_sort);

		setting = getSharedPreferences("setting", MODE_PRIVATE);

		mPhotoDatabase = new PhotoDatabase(this);

		// Folders are created before any compression so the output streams have a parent directory
		// to write into.
		createDir();

		app = (AlbumApplication) getApplication();
		complete = (Button) findViewById(R.id.button_complete);

		compound = findViewById(R.id.button_compound);
		mPhotoList = (ArrayList<Photo>) getIntent().getSerializableExtra("list");
		// 传递图像的路径到ffmpeg
		list = new ArrayList<String>();
		for (Photo photo : mPhotoList) {
			list.add(photo.getPath());
		}

		// gridView排序拖动
		mGridView = (DynamicGridView) findViewById(R.id.compound_drag_sort_gridview);
		mCompoundAdapter = new AlbumPhotoGridAdapter(this, mPhotoList,
				app.getSize(), 3);
		mGridView.setAdapter(mCompoundAdapter);
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press enters edit mode with that item picked up and hides the compound
				// button until editing stops.
				mGridView.startEditMode(position);
				compound.setVisibility(View.GONE);
				return true;
			}
		});

		mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				complete.setText(R.string.complete);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				// 调整 mPhotoList
				if (oldPosition >= newPosition) {
					mPhotoList.add(newPosition,
							mPhotoList.get(oldPosition));
					mPhotoList.remove(oldPosition + 1);
				} else {
					mPhotoList.add(newPosition + 1,
							mPhotoList.get(oldPosition));
					mPhotoList.remove(oldPosition);
				}
			}
		});
	}

	/**
	 * 界面上触发的事件,都到这里来了.
	 *
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back: // 返回
			// In edit mode back only leaves editing; otherwise it closes the screen.
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				finish();
			}
			break;
		case R.id.button_complete: // 完成按钮
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				complete.setText(R.string.complete);
				compound.setVisibility(View.GONE);
				mGridView.startEditMode();
			}
			break;
		case R.id.button_compound: // 开始合成
			// The dialog is only built here; the task's onPreExecute shows it, and the user cannot
			// dismiss it while the work runs.
			dialog = new ProgressDialog(CompoundDragAndSortActivity.this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			// 合成：按拖动后的顺序
			list.clear();
			for (Photo photo : mPhotoList) {
				list.add(photo.getPath());
			}
			compoundVideo(list);
			break;
		}
	}

	/**
	 * Restores the button label and the compound button that were changed when editing began.
	 */
	private void stopEditMode() {
		mGridView.stopEditMode();
		complete.setText(R.string.compound_drag_sort);
		compound.setVisibility(View.VISIBLE);
	}

	// 返回键监听
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same as the back button: a back key in edit mode is consumed to end editing.
			if (mGridView.isEditMode()) {
				stopEditMode();
				result = true;
			} else {
				result = super.onKeyUp(keyCode, event);
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * 创建相关文件夹.
	 */
	private void createDir() {
		// 创建相关的文件夹
		File file = new File(dir_path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(images_dir_path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(music_dir_path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(thumbnail_dir_path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 合成视频.
	 *
	 */
	private void compoundVideo(final List<String> list) {

		// Runs on the thread pool executor; doInBackground does all the file and database work,
		// and the dialog is touched only in the UI-thread callbacks.
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				dialog.setMessage("正在压缩...");
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... arg0) {

				// 压缩照片
				compress(list);
				// Moves the dialog from its compress message to its compound message once all
				// frames are written.
				publishProgress();

				int result = -1;
				result = compound();

				// 结果不为-1时,以第一张压缩后的图片作为视频缩略图并写入数据库
				if (result != -1) {
					// 将第一帧缩略图拷贝到指定的地方
					FileInputStream fis = null;
					FileOutputStream fos = null;
					File oldFile = new File(video_thumbnail_path);
					// The first frame is copied out of the images folder because deleteFiles
					// empties that folder after the task; the copy gets its own timestamped name
					// in the thumbnail folder.
					thumbnail_path = thumbnail_dir_path
							+ File.separator
							+ System.currentTimeMillis()
							+ ".jpg";
					File newFile = new File(thumbnail_path);
					try {
						fis = new FileInputStream(oldFile);
						fos = new FileOutputStream(newFile);
						byte[] bt = new byte[1024 * 100];
						int count = 0;
						while ((count = fis.read(bt)) != -1) {
							fos.write(bt, 0, count);
						}
						fos.close();
						fis.close();

						//将视频信息插入到数据库中
						File file = new File(video_path);
						// The new entry takes the number one above the largest stored.
						int number = mPhotoDatabase.findMaxNumber()+1;
						//将视频插入到数据中去
						mPhotoDatabase.insertPhoto(video_path, "", mPhotoList
								.get(0).getAlbum(), Calendar.getInstance()
								.getTimeInMillis(), Utils.yyyyMM
								.format(Calendar.getInstance().getTime()),
								Calendar.getInstance().getTimeInMillis(), Calendar
										.getInstance().getTimeInMillis(), 600,
								800, file.length(), Utils.yMd
										.format(Calendar.getInstance().getTime()),
								1, 0.0, 0.0, newFile.getPath(), number);

					} catch (Exception e) {
						// A failed copy or insert is only logged; result stays as compound
						// returned it, so onPostExecute still treats the run as a success.
						e.printStackTrace();
						Utils.i("合成发生异常： " + e.toString());
					}
				}
				return result;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				dialog.setMessage("正在合成...");
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Any result other than -1 opens the share page; -1 only shows a failure toast.
				if (result != -1) {
					Utils.toast(CompoundDragAndSortActivity.this, "合成成功");
					Intent intent = new Intent(
							CompoundDragAndSortActivity.this,
							CompoundShareActivity.class);
					intent.putExtra("thumbnail", thumbnail_path);
					intent.putExtra("video", video_path);
					startActivityForResult(intent, 1025);
				} else {
					Utils.toast(CompoundDragAndSortActivity.this, "合成失败");
				}
				// Temporary frames and music are removed on both outcomes, after the dialog
				// closes.
				dialog.dismiss();
				deleteFiles();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 压缩照片并保存到指定的压缩文件夹中.
	 *
	 * @param list
	 */
	private void compress(List<String> list) {
		frames.clear();
		// Frame i is written as i plus an extension, so the frame order equals the order of list.
		for (int i = 0; i < list.size(); i++) {
			String path = list.get(i);
			String image = ".jpg"; // 默认jpg图片
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// JPEG, GIF and BMP sources become JPEG. The PNG test is on the path as given, so only
			// a lowercase .png stays PNG, and any other ending also falls to JPEG.
			if (path.toLowerCase().endsWith(".jpg")
					|| path.toLowerCase().endsWith(".jpeg")
					|| path.toLowerCase().endsWith(".gif")
					|| path.toLowerCase().endsWith(".bmp")) {
				image = ".jpg";
				format = Bitmap.CompressFormat.JPEG;
			} else if (path.endsWith(".png")) {
				image = ".png";
				format = Bitmap.CompressFormat.PNG;
			}
			String filePath = images_dir_path + File.separator + i + image;

			// 把第一张图片保存到指定的地方作为视频的缩略图
			if (i == 0) {
				// Remembered for doInBackground, which copies this file as the video thumbnail.
				video_thumbnail_path = filePath;
			}
			BitmapUtil.compressPhoto(path, filePath, format);
			frames.add(filePath);
		}
	}

	/**
	 * 合成视频.
	 */
	private int compound() {
		// Stays -1 unless encode reports more than zero.
		int result = -1;

		String daybyday = getResources().getString(R.string.music_daybyday);
		String qingguniaoming = getResources().getString(R.string.music_bird);
		String fengxv = getResources().getString(R.string.music_breeze);

		// The stored setting is either one of the three built-in track names or a file path; the
		// default is the first track.
		String music = setting.getString("image_to_video_music", daybyday);

		// 拷贝相应的音乐到music文件夹中
		String song;
		if (daybyday.equals(music)) {
			song = copyRawMusic(R.raw.daybyday);
		} else if (qingguniaoming.equals(music)) {
			song = copyRawMusic(R.raw.qingguniaoming);
		} else if (fengxv.equals(music)) {
			song = copyRawMusic(R.raw.breeze);
		} else {
			// Anything that is not a built-in name is treated as a path to a user file.
			song = copyPathMusic(music);
		}

		// jcodec按顺序把压缩后的图片编成视频，拷贝好的音乐做它的声音
		video_path = video_dir_path + File.separator + System.currentTimeMillis() + ".mp4";
		try {
			if (ImagesToVideo.encode(frames, song, video_path, FRAMES, 800, 600) > 0) {
				result = 0;
			}
		} catch (Exception e) {
			Utils.i("合成视频异常： " + e.toString());
		}
		return result;
	}

	/**
	 * 从raw拷贝音乐到指定的文件中.
	 *
	 * @param rawId
	 */
	private String copyRawMusic(int rawId) {
		{
			// The raw track is first copied to temp.mp3; if that copy fails an empty string is
			// returned as the song path.
			File file = new File(music_dir_path + File.separator + "temp"
					+ ".mp3");
			try {
				InputStream is = getResources().openRawResource(rawId);
				FileOutputStream fos = new FileOutputStream(music_dir_path
						+ File.separator + "temp" + ".mp3");
				byte[] buffer = new byte[8192];
				int count = 0;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				return "";
			}
		}

		// 如果合成的视频比音频长，则需循环拼接音频以对齐视频的帧数
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.reset();
		try {
			mPlayer.setDataSource(this,
					Uri.parse(music_dir_path + File.separator + "temp"
							+ ".mp3"));
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Duration in milliseconds, used to measure how many whole copies of the track fit the
		// video.
		int totalTime = mPlayer.getDuration(); // 音频的长度
		// Video length in ms divided by track length, truncated. With 10 photos the video lasts 10
		// / 0.5 = 20 s = 20000 ms, so an 8000 ms track gives 2.5, truncated to m = 2.
		int m = (int) ((list.size() / FRAMES) * 1000 / totalTime); // 合成最终音频的次数

		// 将合成的音频写到指定的文件中去
		File file = new File(music_dir_path + File.separator + "music" + ".mp3");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 合成最终的音频
		for (int i = 0; i < m; i++) {
			try {
				FileInputStream fis = new FileInputStream(music_dir_path
						+ File.separator + "temp" + ".mp3");
				byte[] bytes = new byte[fis.available()];
				int len = bytes.length;
				while (fis.read(bytes) != -1) {
					fos.write(bytes, 0, len);
				}
				fos.flush();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 如果最终的音频长度比要合成的音频长度还短的话
		int l = (int) ((list.size() / FRAMES) * 1000 - m * totalTime);
		try {
			FileInputStream fis = new FileInputStream(music_dir_path
					+ File.separator + "temp" + ".mp3");
			// A leading slice of the track, sized in proportion to the missing time: with 4000 of
			// 8000 ms it takes about half the file's bytes.
			byte[] bytes = new byte[(int) (((long) fis.available() * l + 2.0f) / totalTime)];
			int len = bytes.length;
			fis.read(bytes);
			fos.write(bytes, 0, len);
			fos.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Path of the lengthened track that is handed to the encoder.
		return music_dir_path + File.separator + "music" + ".mp3";
	}

	/**
	 * 从自定义的音乐中拷贝.
	 *
	 * @param path
	 * @return
	 */
	private String copyPathMusic(String path) {
		// The copy keeps the source's extension from its last dot, and so does the lengthened
		// output.
		File file = new File(music_dir_path + File.separator + "temp"
				+ path.substring(path.lastIndexOf(".")));
		try {
			InputStream is = new FileInputStream(path);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			return "";
		}

		// 如果合成的视频比音频长，则需循环拼接音频以对齐视频的帧数
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.reset();
		try {
			mPlayer.setDataSource(this,
					Uri.parse(music_dir_path + File.separator + "temp"
							+ path.substring(path.lastIndexOf("."))));
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int totalTime = mPlayer.getDuration(); // 音频的长度
		// Same count as for built-in tracks: the truncated video length divided by the track
		// length.
		int m = (int) ((list.size() / FRAMES) * 1000 / totalTime); // 合成最终音频的次数

		// 将合成的音频写到指定的文件中去
		File file2 = new File(music_dir_path + File.separator + "music"
				+ path.substring(path.lastIndexOf(".")));
		FileOutputStream fos2 = null;
		try {
			fos2 = new FileOutputStream(file2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 合成最终的音频
		for (int i = 0; i < m; i++) {
			try {
				FileInputStream fis = new FileInputStream(music_dir_path
						+ File.separator + "temp"
						+ path.substring(path.lastIndexOf(".")));
				byte[] bytes = new byte[fis.available()];
				int len = bytes.length;
				while (fis.read(bytes) != -1) {
					fos2.write(bytes, 0, len);
				}
				fos2.flush();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 如果最终的音频长度比要合成的音频长度还短的话
		int l2 = (int) ((list.size() / FRAMES) * 1000 - m * totalTime);
		try {
			FileInputStream fis = new FileInputStream(music_dir_path
					+ File.separator + "temp"
					+ path.substring(path.lastIndexOf(".")));
			// The same leading slice; the product is taken in long, as a large file times l2
			// would pass the int range.
			byte[] bytes = new byte[(int) ((long) fis.available() * l2 / totalTime)];
			int len = bytes.length;
			fis.read(bytes);
			fos2.write(bytes, 0, len);
			fos2.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return music_dir_path + File.separator + "music"
				+ path.substring(path.lastIndexOf(".")); // 最终的音乐文件
	}

	/**
	 * Empties only the images and music folders; the folders themselves, the thumbnails and the
	 * videos stay.
	 */
	private void deleteFiles() {
		File images_dir = new File(images_dir_path);
		File music_dir = new File(music_dir_path);

		File[] images = images_dir.listFiles();
		File[] musics = music_dir.listFiles();

		for (File file : images) {
			if (file.exists()) {
				file.delete();
			}
		}

		for (File file : musics) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set by the share screen on close; the same code and intent are passed on so the
		// selection screen also finishes.
		if (requestCode == 1025 && resultCode == 1025) {
			if (data.getBooleanExtra("compound", false)) {
				setResult(1025, data);
				finish();
			}
		}
	}

}
