/*
 * Shows a list of photos received through the intent "photos" in a full-screen swipeable pager,
 * starting at the page given by "index". A top popup shows the position as "n/total" and a bottom
 * popup holds the actions: back, set as wallpaper through a crop activity, slideshow, delete and
 * share. The activity and its pager adapter share one list object, so a deletion here is seen by
 * the adapter at once. The field index tracks the current page and every action reads it. Results
 * from the crop screen and the slideshow return through onActivityResult, keyed by CROP and
 * PLAY_INDEX.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.bitmap.MyBitmapLRU;
import cn.bridera.album.view.PhotoViewPager;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roisoleil.gifview.GifView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class NewPhotoBrowseActivity extends Activity {

	/**
	 * The same list object is handed to the adapter, so any removal here changes what the pager
	 * shows after notifyDataSetChanged.
	 */
	private ArrayList<NewPhoto> pathList;
	/**
	 * A separate copy of the list as received, so later removals from pathList leave it unchanged.
	 */
	private ArrayList<NewPhoto> tempPathList;
	/**
	 * Position of the photo the actions apply to; it is kept current by onPageSelected and clamped
	 * after a deletion.
	 */
	private int index = 0;
	private PhotoViewPager viewPager;
	private TextView popup_progress;
	private MyOwnPagerAdapter pagerAdapter;
	private AlbumApplication app;
	private View parent;
	/**
	 * File name under the external storage root where the crop activity writes its output and from
	 * which it is read back as the wallpaper.
	 */
	private static final String TEMP_PHOTO_PATH = "tempPhoto.jpg";

	private PopupWindow popup_menu_top;
	private PopupWindow popup_menu_bottom;

	public static final int CROP = 123456;
	/**
	 * Used both as the request code for the slideshow and as the result code the slideshow
	 * returns, and onActivityResult checks both.
	 */
	public static final int PLAY_INDEX = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_photo_browse);
		app = (AlbumApplication) getApplication();

		parent = findViewById(R.id.photo_browse_layout_main);

		View popup_view_top = LayoutInflater.from(this).inflate(R.layout.new_photo_browse_popup_menu_top, null);
		popup_menu_top = new PopupWindow(popup_view_top, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_top.setAnimationStyle(R.style.popup_window_animation_style);
		popup_progress = (TextView) popup_view_top.findViewById(R.id.popup_progress);

		View popup_view_bottom = LayoutInflater.from(this).inflate(R.layout.new_photo_browse_popup_menu_bottom, null);
		popup_menu_bottom = new PopupWindow(popup_view_bottom, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_bottom.setAnimationStyle(R.style.popup_window_animation_style_bottom);

		Intent intent = getIntent();
		// The extra must be present, because the next lines call addAll and size on it.
		pathList = (ArrayList<NewPhoto>) intent.getSerializableExtra("photos");
		tempPathList = new ArrayList<NewPhoto>();
		tempPathList.addAll(pathList);
		index = intent.getIntExtra("index", 0);

		viewPager = (PhotoViewPager) findViewById(R.id.photo_browse_viewpager);

		pagerAdapter = new MyOwnPagerAdapter(this, pathList);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(50);
		// Set after the adapter is attached so the pager opens directly on the photo that was
		// tapped.
		viewPager.setCurrentItem(index);
		
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// index still holds the last selected page here, so the text shows the page being
				// left until onPageSelected updates it; any scroll also hides both popups.
				popup_progress.setText(new StringBuilder(String.valueOf(index + 1)).append("/")
						.append(pathList.size()).toString());
				if (popup_menu_top != null && popup_menu_top.isShowing()) {
					popup_menu_top.dismiss();
					popup_menu_bottom.dismiss();
				}
			}

			@Override
			public void onPageSelected(int arg0) {
				index = arg0;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	public void click(View view) {
		switch (view.getId()) {
		 case R.id.popup_button_back:
			 this.finish();
			 break;
		case R.id.new_popup_button_set_wallpaper:

			 // Asks an external crop activity to cut the current photo to the wallpaper's
			 // proportions.
			 Intent wallpaperIntent = new Intent("com.android.camera.action.CROP");
			 wallpaperIntent.setDataAndType(Uri.fromFile(new
			 File(pathList.get(index).getPath())), "image/*");
			
			 WallpaperManager mWallpaperManager =
			 WallpaperManager.getInstance(this);
			 int width_temp = mWallpaperManager.getDesiredMinimumWidth();
			 int height_temp = mWallpaperManager.getDesiredMinimumHeight();
			 // Euclid's algorithm leaves the greatest common divisor in width_temp; for a desired
			 // size of 1440 by 1280, 1440 % 1280 = 160, then 1280 % 160 = 0, so width_temp ends as
			 // 160.
			 int temp = 1;
			 while (temp != 0) {
			 temp = width_temp % height_temp;
			 width_temp = height_temp;
			 height_temp = temp;
			 }
			 // Dividing both sides by the divisor gives the reduced ratio, 9:8 in the example
			 // above.
			 wallpaperIntent.putExtra("aspectX",
			 mWallpaperManager.getDesiredMinimumWidth() / width_temp);
			 wallpaperIntent.putExtra("aspectY",
			 mWallpaperManager.getDesiredMinimumHeight() / width_temp);
			
			 // 输出图片大小
			 wallpaperIntent.putExtra("outputX",
			 mWallpaperManager.getDesiredMinimumWidth());
			 wallpaperIntent.putExtra("outputY",
			 mWallpaperManager.getDesiredMinimumHeight());
			 wallpaperIntent.putExtra("crop", "true");
			 wallpaperIntent.putExtra("scale", true);
			 wallpaperIntent.putExtra("return-data", false);
			
			 // The cropped image goes to the temporary file and not back in the result intent,
			 // because return-data is false; onActivityResult reads it from the same URI.
			 wallpaperIntent.putExtra("output", getTempUri());
			 wallpaperIntent.putExtra("outputFormat",
			 Bitmap.CompressFormat.JPEG.toString());
			 startActivityForResult(wallpaperIntent, CROP);
			break;
		case R.id.new_popup_button_play:
			Intent intent = new Intent(NewPhotoBrowseActivity.this, NewPhotoPlayActivity.class);
			// The whole current list goes to the slideshow, and PLAY_INDEX lets onActivityResult
			// recognise the position it sends back.
			intent.putExtra("photos", pathList);
			intent.putExtra("index", index);
			startActivityForResult(intent, PLAY_INDEX);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.new_popup_button_delete:
			new AlertDialog.Builder(NewPhotoBrowseActivity.this).setTitle(R.string.newphoto_delete_delete)
					.setMessage(R.string.newphoto_delete_message).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							//是否刷新的标识
							SharedPreferences setting = NewPhotoBrowseActivity.this.getSharedPreferences("setting", Context.MODE_PRIVATE);
			                SharedPreferences.Editor editor = setting.edit();
			                // The refresh flag is committed before any delete step runs, so it is
			                // written even if a later step fails.
			                editor.putBoolean("new_photo_refreshed", true);
			                editor.commit();
							
							
							// The photo is removed in three places in turn: the file on disk, the
							// MediaStore row matched on its DATA path, and the app's own database.
							File file = new File(pathList.get(index).getPath());
							file.delete();
							getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "= ?", new String[] { file.getPath() });
							
							NewPhotoDatabase  newPhotoDatabase = new NewPhotoDatabase(NewPhotoBrowseActivity.this);
							newPhotoDatabase.deleteNewPhotoByPath(pathList.get(index));
							
							pathList.remove(index);
							if (pathList.size() == 0) {
								finish();
							} else {
								// Keeps index in range after removing the last item; with 3 photos
								// and index 2, the size drops to 2 and index becomes 1, so the
								// text reads "2/2".
								index = index > pathList.size() - 1 ? pathList.size() - 1 : index;
								popup_progress.setText(new StringBuilder(String.valueOf(index + 1)).append("/")
										.append(pathList.size()).toString());
								// Because getItemPosition returns POSITION_NONE, this rebuilds
								// every live page, so the pages after the removed one shift into
								// place.
								pagerAdapter.notifyDataSetChanged();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
			break;
		case R.id.new_popup_button_share:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
			// Shares the file itself as a stream with any app that accepts an image.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathList.get(index).getPath())));
			emailIntent.setType("image/*");
			startActivity(emailIntent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NewPhotoBrowseActivity.PLAY_INDEX && resultCode == NewPhotoBrowseActivity.PLAY_INDEX) {
			// The returned position shadows the field; the field is updated through onPageSelected
			// when setCurrentItem changes the page.
			int index = data.getIntExtra("index", 0);
			popup_progress.setText(new StringBuilder(String.valueOf(index + 1)).append("/").append(pathList.size())
					.toString());
			viewPager.setCurrentItem(index);
		}

		switch (requestCode) {
		case CROP:
			// The crop activity is treated as finished only when it returns an intent with extras;
			// the image is then decoded from the temporary file and set as the wallpaper, and a
			// failure is only printed.
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// 裁剪结果写在临时文件中
					try {
						Bitmap bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(getTempUri()));
						WallpaperManager mWallpaperManager = WallpaperManager.getInstance(this);
						mWallpaperManager.setBitmap(bm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window gains focus the popups toggle, so they appear when the screen first
		// shows and again on return from another screen.
		if (hasFocus) {
			showPopupWindow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the last photo is deleted the list is empty and index is 0, and this check skips
		// the cache lookup that would otherwise read past the end.
		if (index < pathList.size()) {
			MyBitmapLRU.deleteCache(pathList.get(index).getPath(), app.getWidth(), app.getHeight());
		}
		if (popup_menu_top.isShowing() && popup_menu_bottom.isShowing()) {
			popup_menu_top.dismiss();
			popup_menu_bottom.dismiss();
		}
	}

	private void showPopupWindow() {
		// Toggles both popups together; the progress text is refreshed only when they are shown.
		if (popup_menu_top.isShowing() && popup_menu_bottom.isShowing()) {
			popup_menu_top.dismiss();
			popup_menu_bottom.dismiss();
		} else {
			popup_menu_top.showAtLocation(parent, Gravity.TOP, 0, 0);
			popup_progress.setText(new StringBuilder(String.valueOf(index + 1)).append("/").append(pathList.size())
					.toString());
			popup_menu_bottom.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	private void refreshAlbum(File file) {
		// Asks the media scanner to index the given file.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	// 求两个数的最大公约数
	private int compute(int m, int n) {
		// n must not be zero, because m % n would throw; compute(12, 18) runs 12→(18,12),
		// 6→(12,6), 0→(6,0) and returns 6.
		int temp = 1;
		while (temp != 0) {
			temp = m % n;
			m = n;
			n = temp;
		}
		return m;
	}

	private Uri getTempUri() {
		// The crop request and the crop result both use this URI, so the two always point at the
		// same file.
		return Uri.fromFile(getTempFile());
	}

	private File getTempFile() {
		return new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_PATH);
	}

	/**
	 * Builds one page per photo, with a zoomable image view for still images and a GifView for
	 * files ending in .gif.
	 */
	@SuppressLint("UseSparseArrays")
	class MyOwnPagerAdapter extends PagerAdapter {

		/**
		 * The same list the activity holds, not a copy.
		 */
		private List<NewPhoto> pathList;
		private LayoutInflater inflater;
		private BitmapUtils mUtils;
		/**
		 * Decoded GIF movies, cached by path, so after a deletion each page still finds its own.
		 */
		private Map<String, Movie> movies = Collections.synchronizedMap(new HashMap<String, Movie>());
		private BitmapDisplayConfig mConfig;

		public MyOwnPagerAdapter(Context context, List<NewPhoto> pathList) {
			super();
			this.pathList = pathList;
			inflater = LayoutInflater.from(context);
			mUtils = new BitmapUtils(NewPhotoBrowseActivity.this);
			mConfig = new BitmapDisplayConfig();
			// Display settings for every page; auto rotation is turned on.
			mConfig.setAutoRotation(true);
		}

		@Override
		public int getCount() {
			return pathList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the inflated layout itself as the page key, so the key and
			// the view are compared by identity.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, final int position) {

			// The layout holds three views (the still image, the GIF view and a progress bar), and
			// each branch below hides the ones it does not need.
			View layout = inflater.inflate(R.layout.new_item_viewpager, null, false);
			final PhotoView imageView = (PhotoView) layout.findViewById(R.id.new_photo_browse_viewpager_imageview);
			final GifView gifView = (GifView) layout.findViewById(R.id.new_photo_browse_viewpager_gif);
			final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.new_photo_browse_viewpager_pb);
			// 单击屏幕
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					 // A tap on the photo shows or hides the popups, like regaining focus.
					 showPopupWindow();
				}
			});

			final String path = pathList.get(position).getPath();
			// Even a GIF is first shown as a still image, which stays visible until its Movie has
			// been decoded.
			mUtils.display(imageView, path, mConfig);

			// Compares the text after the last dot, ignoring case: "a.gif" gives "GIF"; a path
			// with no dot is compared whole.
			if (path.substring(path.lastIndexOf(".") + 1).toUpperCase().equals("GIF")) {
				// 判断是否是gif文件
				 new AsyncTask<Void, Void, Movie>() {
					 @Override
					 protected void onPreExecute() {
					 }
					
					 @Override
					 protected Movie doInBackground(Void... arg0) {
						 // Runs on the thread pool while other tasks may touch the same map at the
						 // same time, so the map is synchronized.
						 Movie mMovie = movies.get(path);
						 if (mMovie == null) {
							 mMovie = Movie.decodeFile(path);
							 movies.put(path, mMovie);
						 }
						 return mMovie;
					 }
					
					 @Override
					 protected void onPostExecute(Movie result) {
						 super.onPostExecute(result);
						 // Runs on the UI thread, so the views may be changed here; the still
						 // image and the progress bar are hidden once the animation is set.
						 gifView.setMovie(result);
						 imageView.setVisibility(View.GONE);
						 progress.setVisibility(View.GONE);
					 }
				 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // 异步加载图片防止卡屏
			} else {
				// A non-GIF page needs only the still image view.
				gifView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}

			((ViewPager) container).addView(layout, 0);
			// The same object is given to destroyItem to remove it and to isViewFromObject to
			// match it.
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, and restoreState ignores what it gets.
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so after a deletion no stale page stays at its old
			// position.
			return POSITION_NONE;
		}

	}
}
