/*
 * Hosts the photo editing session: the picked photo is decoded into the static BITMAP_CACHE, which
 * acts as an undo history that the tool screens read from and append to. index marks the step on
 * screen; previous and next walk it, the compare button flashes entry 0, and launching any tool
 * first drops the steps after index so the tool reads the shown step as the newest. onResume jumps
 * to the newest step, so a tool's pushed result appears on return. Save writes the shown bitmap to
 * a new file on a worker thread, records it in PhotoDatabase and reports through MyHandler on the
 * main looper, which toasts and finishes.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapLRU;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 编辑图片
 */
@SuppressLint("HandlerLeak")
public class PhotoEditActivity extends Activity
{
	public static final int CROP = 1;// 裁剪图片

	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/**
	 * Shared across activities and cleared in onDestroy; entry 0 is the decoded original and each
	 * later entry is one edit step.
	 */
	public static final List<Bitmap> BITMAP_CACHE = new ArrayList<Bitmap>();// 缓存操作过的图片

	private Photo mPhoto;// 传递过来的图片
	private String imagePath;// 图片路径
	/**
	 * Holds the step currently on screen, which is what saveFile writes.
	 */
	private Bitmap bitmap;// 原始图片
	/**
	 * Position in BITMAP_CACHE of the bitmap on screen; previous and next move it and onResume
	 * resets it to the last entry.
	 */
	private int index = 0;
	private Button compare;
	private ImageButton previous;// 上一步
	private ImageButton next;// 下一步
	private ImageView image;

	private AlbumApplication app;
	private Looper looper;// 线程间通信消息

	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit);
		app = (AlbumApplication)getApplication();
		image = (ImageView)findViewById(R.id.image);
		previous = (ImageButton)findViewById(R.id.previous);
		next = (ImageButton)findViewById(R.id.next);
		compare = (Button)findViewById(R.id.compare);
		compare.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Pressing shows the original and releasing restores the current step;
						// returning false lets the button process the event as well.
						image.setImageBitmap(BITMAP_CACHE.get(0));
						break;

					case MotionEvent.ACTION_UP:
						image.setImageBitmap(BITMAP_CACHE.get(index));
						break;
				}
				return false;
			}
		});

		initData();
		// Makes sure the temp file in external storage exists; it is the file handed to the crop
		// action and is then overwritten with the newest bitmap.
		File PHOTO_FILE = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
		if (!PHOTO_FILE.exists())
		{
			try
			{
				PHOTO_FILE.createNewFile();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		index = BITMAP_CACHE.size() - 1;
		bitmap = BITMAP_CACHE.get(index);

		// 第一次进入时保存，将原图作为临时文件保存
		saveTempFile(bitmap);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		index = BITMAP_CACHE.size() - 1;
		// After returning from a tool the newest step is shown, so next is disabled and previous
		// is enabled only when there is more than one step, e.g. with 3 entries index is 2.
		previous.setEnabled(index == 0 ? false : true);
		next.setEnabled(index == BITMAP_CACHE.size() - 1 ? false : true);
		bitmap = BITMAP_CACHE.get(index);
		image.setImageBitmap(bitmap);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the static list here drops the whole history once the editor itself is
		// destroyed.
		BITMAP_CACHE.clear();
	}

	private void initData()
	{
		looper = getMainLooper();
		myHandler = new MyHandler(looper);
		// The launching intent must carry a serialized Photo under the key photo; its path is
		// decoded scaled to the application's width and height.
		mPhoto = (Photo)getIntent().getSerializableExtra("photo");
		imagePath = mPhoto.getPath();
		bitmap = MyBitmapUtil.createBitmap(imagePath, app.getWidth(), app.getHeight());
		BITMAP_CACHE.add(bitmap);
		image.setImageBitmap(bitmap);
	}

	public void click(View v)
	{
		switch (v.getId())
		{
			case R.id.save:
				save(false);
				MyBitmapLRU.cleanCache();
				break;

			case R.id.cancel:
				finish();
				break;

			case R.id.previous:
				index--;
				if (index >= 0 && index < BITMAP_CACHE.size())
				{
					Utils.i("index : " + index);
					// Button states follow the new index, e.g. with 3 entries moving to index 0
					// disables previous and enables next.
					previous.setEnabled(index == 0 ? false : true);
					next.setEnabled(index == BITMAP_CACHE.size() - 1 ? false : true);
					bitmap = BITMAP_CACHE.get(index);
					image.setImageBitmap(bitmap);
				}
				break;

			case R.id.next:
				index++;
				if (index >= 0 && index < BITMAP_CACHE.size())
				{
					Utils.i("index : " + index);
					previous.setEnabled(index == 0 ? false : true);
					next.setEnabled(index == BITMAP_CACHE.size() - 1 ? false : true);
					bitmap = BITMAP_CACHE.get(index);
					image.setImageBitmap(bitmap);
				}
				break;

			case R.id.crop:// 裁剪
				// Trims the history to the shown step so the tool's result becomes the step right
				// after it.
				clearBitmapList();
				// Crop works on the temp file, which holds the bitmap last passed to saveTempFile,
				// and writes its output back over that same file.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(Uri.fromFile(getTempFile()), "image/*");
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("scale", true);// 去黑边
				cropIntent.putExtra("return-data", false);// 不传递数据
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri()); // 专入目标文件
				cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(cropIntent, CROP);
				break;

			case R.id.rotate:// 旋转
				clearBitmapList();
				Intent ra = new Intent(this, PhotoRotateActivity.class);
				startActivity(ra);
				break;

			case R.id.frame:// 相框
				clearBitmapList();
				Intent f = new Intent(this, PhotoFrameActivity.class);
				startActivity(f);
				break;

			case R.id.color:// 曝光、饱和度、对比度设置
				clearBitmapList();
				Intent ca = new Intent(this, PhotoColorActivity.class);
				startActivity(ca);
				break;

			case R.id.tool:// 工具
				clearBitmapList();
				Intent t = new Intent(this, PhotoToolActivity.class);
				startActivity(t);
				break;

			case R.id.dialog:// 对话框
				clearBitmapList();
				Intent d = new Intent(this, PhotoDialogActivity.class);
				startActivity(d);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// The crop result is read back from the temp file rather than from the returned
			// extras, which are only checked for null; it is appended as a new step and rewritten
			// to the temp file for the next crop.
			case CROP:
				if (data != null)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						try
						{
							Bitmap bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(getTempUri()));
							BITMAP_CACHE.add(bm);
							saveTempFile(bm);
						}
						catch (FileNotFoundException e)
						{
							Utils.i("FileNotFoundException");
							e.printStackTrace();
						}
					}
				}
				else
				{
					Utils.i("data is null");
				}
				break;
		}
	}

	/**
	 * 清楚当前没用的Bitmap
	 */
	private void clearBitmapList()
	{
		// Removes at index + 1 once per trailing entry, so later items shift into that slot; e.g.
		// size 4 with index 1 removes twice and leaves entries 0 and 1.
		int count = BITMAP_CACHE.size();
		for (int i = index + 1; i < count; i++)
		{
			BITMAP_CACHE.remove(index + 1);
		}
	}

	private Uri getTempUri()
	{
		return Uri.fromFile(getTempFile());
	}

	/**
	 * 临时文件
	 */
	private File getTempFile()
	{
		return new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
	}

	/**
	 * 保存临时文件
	 */
	private void saveTempFile(Bitmap bitmap)
	{
		File PHOTO_FILE = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
		BufferedOutputStream bos;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(PHOTO_FILE));
			// JPEG at quality 100; exceptions are only printed, so callers get no signal of a
			// failed write.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void saveFile(boolean isCover, String path)
	{
		File PHOTO_FILE = null;

		// An empty path means overwrite the photo's own file; otherwise a new file is created at
		// the given path.
		if (TextUtils.isEmpty(path))
		{
			PHOTO_FILE = new File(imagePath);
		}
		else
		{
			PHOTO_FILE = new File(path);
			try
			{
				PHOTO_FILE.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		BufferedOutputStream bos;
		try
		{
			bos = new BufferedOutputStream(new FileOutputStream(PHOTO_FILE));
			// Writes the field bitmap, i.e. whichever step is on screen, not necessarily the
			// newest entry.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();

			// When overwriting, the photo's existing database row gets the file's new modification
			// time, dimensions and length.
			if (isCover)
			{
				PhotoDatabase mPhotoDatabase = new PhotoDatabase(this);
				Size size = MyBitmapUtil.getBitMapSize(PHOTO_FILE.getPath());
				mPhotoDatabase.updatePhotoTHWS(mPhoto.getId(), PHOTO_FILE.lastModified(), size.getHeight(), size.getWidth(),
						PHOTO_FILE.length());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);// 写不成时 save 报告失败，不记新行
		}
	}

	/**
	 * @param isCover
	 *            是否覆盖原文件
	 */
	private void save(final boolean isCover)
	{
		// One Calendar reading supplies the file name, the old-path name and the database times,
		// so they all agree; e.g. millis 12345 with imagePath /a/b/c.jpg gives /a/b/12345.jpg.
		Calendar calendar = Calendar.getInstance();
		new Thread()
		{
			@Override
			public void run()
			{
				// The worker prepares a looper only because of the Looper.loop call below; the looper
				// is quit first, so the loop returns and the thread ends after the message is sent.
				Looper.prepare();
				// The message starts with what set to 0, which MyHandler treats as success; only
				// the catch below sets it to 1.
				Message msg = myHandler.obtainMessage();
				try
				{
					Thread.sleep(1000);

					String path = null;
					if (isCover)
					{
						saveFile(isCover, null);
					}
					else
					{
						path = imagePath.substring(0, imagePath.lastIndexOf(File.separator)) + File.separator + calendar.getTimeInMillis() + ".jpg";
						saveFile(isCover, path);
						String oldPath = mPhoto.getOldPath().substring(0, mPhoto.getOldPath().lastIndexOf(File.separator)) + File.separator
								+ calendar.getTimeInMillis() + ".jpg";

						PhotoDatabase mPhotoDatabase = new PhotoDatabase(PhotoEditActivity.this);
						Size size = MyBitmapUtil.getBitMapSize(path);
						File file = new File(path);
						// The new row is numbered one past the highest existing number.
						int lastPosition = mPhotoDatabase.findMaxNumber() + 1;
						mPhotoDatabase.insertPhoto(path, oldPath, mPhoto.getAlbum(), calendar.getTimeInMillis(),
								Utils.yyyyMM.format(calendar.getTime()), mPhoto.getModifytime(), file.lastModified(), size.getHeight(),
								size.getWidth(), file.length(), Utils.yMd.format(calendar.getTime()), 0, path, lastPosition);
					}

					Intent intent = new Intent();
					// path stays null when overwriting, so the caller receives a null path in that
					// case.
					intent.putExtra("path", path);
					setResult(PhotoBrowseActivity.EDIT, intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					msg.what = 1;
				}
				myHandler.sendMessage(msg);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Bound to the main looper in initData, so the toast and finish run on the UI thread even
	 * though save posts from a worker.
	 */
	class MyHandler extends Handler
	{

		public MyHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// Both outcomes finish the editor, after which onDestroy clears the history.
				case 0:
					Utils.toast(PhotoEditActivity.this, R.string.save_success);
					finish();
					break;
				case 1:
					Utils.toast(PhotoEditActivity.this, R.string.save_fail);
					finish();
					break;
			}
		}
	}// Handler
}
