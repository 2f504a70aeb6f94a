/*
 * Full-screen pager over the Photo list passed as "photos", opened at "index". The index field
 * tracks the current page, and every menu action and refreshMenu read pathList.get(index). Top and
 * bottom popup menus toggle on window focus and photo taps, and close while swiping. Results from
 * the edit, info and play screens update pathList or index. The adapter returns POSITION_NONE, so
 * each notifyDataSetChanged rebuilds every page.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Movie;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapLRU;
import cn.bridera.album.view.PhotoViewPager;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roisoleil.gifview.GifView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 相册照片全屏浏览（NewPhotoBrowseActivity 的 Photo 版）：编辑、详情、播放、收藏、分享、删除
 */
public class PhotoBrowseActivity extends Activity {

	public static final int EDIT = 10001;// PhotoEditActivity 保存后的结果码
	public static final int INFO = 10002;// PhotoInfoActivity 保存备注后的结果码
	public static final int PLAY_INDEX = 1;// PhotoPlayActivity 的结果码

	/**
	 * The adapter keeps this same list by reference, so removing or inserting here is what the
	 * pager shows after notifyDataSetChanged.
	 */
	private ArrayList<Photo> pathList;
	/**
	 * Current page; it must stay inside pathList, which delete keeps true by clamping.
	 */
	private int index = 0;
	private PhotoViewPager viewPager;
	private MyOwnPagerAdapter pagerAdapter;
	private AlbumApplication app;
	private PhotoDatabase mPhotoDatabase;
	private View parent;

	private PopupWindow popup_menu_top;
	private PopupWindow popup_menu_bottom;
	private TextView popup_progress;
	private TextView popup_remarks;
	private Button popup_favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_photo_browse);
		app = (AlbumApplication) getApplication();
		mPhotoDatabase = new PhotoDatabase(this);
		parent = findViewById(R.id.photo_browse_layout_main);

		View popup_view_top = LayoutInflater.from(this).inflate(R.layout.new_photo_browse_popup_menu_top, null);
		popup_menu_top = new PopupWindow(popup_view_top, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_top.setAnimationStyle(R.style.popup_window_animation_style);
		popup_progress = (TextView) popup_view_top.findViewById(R.id.popup_progress);

		View popup_view_bottom = LayoutInflater.from(this).inflate(R.layout.photo_browse_popup_menu_bottom, null);
		popup_menu_bottom = new PopupWindow(popup_view_bottom, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_bottom.setAnimationStyle(R.style.popup_window_animation_style_bottom);
		popup_remarks = (TextView) popup_view_bottom.findViewById(R.id.popup_remarks);
		popup_favorite = (Button) popup_view_bottom.findViewById(R.id.popup_button_favorite);

		// 调用方传的是 List<Photo>（可能不是 ArrayList），复制一份自己维护
		pathList = new ArrayList<Photo>((List<Photo>) getIntent().getSerializableExtra("photos"));
		index = getIntent().getIntExtra("index", 0);

		viewPager = (PhotoViewPager) findViewById(R.id.photo_browse_viewpager);
		pagerAdapter = new MyOwnPagerAdapter(this, pathList);
		viewPager.setAdapter(pagerAdapter);
		// A 50px gap is shown between neighbouring pages while swiping.
		viewPager.setPageMargin(50);
		viewPager.setCurrentItem(index);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Both popups are shown and hidden together, so checking the top one covers both.
				if (popup_menu_top.isShowing()) {
					popup_menu_top.dismiss();
					popup_menu_bottom.dismiss();
				}
			}

			@Override
			public void onPageSelected(int arg0) {
				// Keep index in step with the pager so click and refreshMenu act on the visible
				// photo.
				index = arg0;
				refreshMenu();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		refreshMenu();
	}

	public void click(View view) {
		// Read before the switch, so every button acts on the photo currently on screen.
		Photo photo = pathList.get(index);
		switch (view.getId()) {
		case R.id.popup_button_back:
			finish();
			break;
		case R.id.popup_button_edit:
			Intent edit = new Intent(this, PhotoEditActivity.class);
			edit.putExtra("photo", photo);
			startActivityForResult(edit, EDIT);
			break;
		case R.id.popup_button_info:
			Intent info = new Intent(this, PhotoInfoActivity.class);
			info.putExtra("photo", photo);
			info.putExtra("index", index);
			startActivityForResult(info, INFO);
			break;
		case R.id.popup_button_play:
			Intent play = new Intent(this, PhotoPlayActivity.class);
			// The whole list goes to the player, which returns the position it stopped at under
			// "index".
			play.putExtra("photos", pathList);
			play.putExtra("index", index);
			startActivityForResult(play, PLAY_INDEX);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.popup_button_favorite:
			// Toggle: 1 becomes 0 and any other value becomes 1. The database is updated first,
			// then the in-memory Photo, so the button label changes without reloading.
			int favorite = photo.getFavorite() == 1 ? 0 : 1;
			mPhotoDatabase.updatePhotoFavorite(photo.getId(), favorite);
			photo.setFavorite(favorite);
			Utils.toast(this, favorite == 1 ? R.string.photo_browse_favorited : R.string.favorite_cancel);
			refreshMenu();
			break;
		case R.id.popup_button_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			// The photo is shared as a file URI built from its stored path.
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo.getPath())));
			share.setType("image/*");
			startActivity(Intent.createChooser(share, getString(R.string.share_to)));
			break;
		case R.id.popup_button_delete:
			new AlertDialog.Builder(this).setTitle(R.string.newphoto_delete_delete).setMessage(R.string.newphoto_delete_message)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delete();
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
			break;
		}
	}

	// 删除数据库记录和文件，再从列表中去掉；删光了就退出
	private void delete() {
		// After removal, index is clamped to the new last position. For example, deleting index 4
		// of 5 photos makes it 3, while deleting index 2 keeps 2, which now holds the following
		// photo.
		Photo photo = pathList.get(index);
		// The database row is found by path, so it is removed before the path's file is deleted.
		mPhotoDatabase.deletePhotoByPath(photo.getPath());
		new File(photo.getPath()).delete();
		pathList.remove(index);
		if (pathList.size() == 0) {
			finish();
			return;
		}
		index = index > pathList.size() - 1 ? pathList.size() - 1 : index;
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(index);
		refreshMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every handled result reads extras, so a missing result intent, as when the user backs
		// out, only skips to nothing.
		if (data == null) {
			return;
		}
		if (requestCode == PLAY_INDEX && resultCode == PLAY_INDEX) {
			// The player's final position becomes the current page.
			index = data.getIntExtra("index", 0);
			viewPager.setCurrentItem(index);
		} else if (requestCode == INFO && resultCode == INFO) {
			// 备注已保存，换上新的 Photo
			pathList.set(data.getIntExtra("index", index), (Photo) data.getSerializableExtra("photo"));
		} else if (requestCode == EDIT && resultCode == EDIT && data.getStringExtra("path") != null) {
			// 编辑后另存为新照片（number 最大，排在相册最前），加到列表最前并显示它
			pathList.add(0, mPhotoDatabase.findPhotoByPath(data.getStringExtra("path")));
			// The new photo sits at position 0, so the index resets to show it.
			index = 0;
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(0);
		}
		// The menu is refreshed after every non-null result so the page count, favorite label and
		// remarks match.
		refreshMenu();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Because showPopupWindow toggles, gaining focus opens the menus when they are hidden but
		// closes them if both are already showing.
		if (hasFocus) {
			showPopupWindow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This guard matters after the last photo is deleted: the list is then empty and index 0
		// is not below size 0.
		if (index < pathList.size()) {
			// Drops the cached bitmap for the current photo at the application's width and height.
			MyBitmapLRU.deleteCache(pathList.get(index).getPath(), app.getWidth(), app.getHeight());
		}
		popup_menu_top.dismiss();
		popup_menu_bottom.dismiss();
	}

	private void showPopupWindow() {
		// The menus are hidden only when both are showing; otherwise both are refreshed and shown.
		if (popup_menu_top.isShowing() && popup_menu_bottom.isShowing()) {
			popup_menu_top.dismiss();
			popup_menu_bottom.dismiss();
		} else {
			refreshMenu();
			popup_menu_top.showAtLocation(parent, Gravity.TOP, 0, 0);
			popup_menu_bottom.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	// 页码、收藏按钮文字和备注（设置中打开“备注信息”时才显示）
	private void refreshMenu() {
		Photo photo = pathList.get(index);
		popup_progress.setText((index + 1) + "/" + pathList.size());
		popup_favorite.setText(photo.getFavorite() == 1 ? R.string.photo_browse_favorite_cancel : R.string.photo_browse_favorite);
		// Remarks appear only when the "extra_remarks" setting is on and the photo has non-empty
		// remarks.
		boolean show = getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("extra_remarks", false);
		popup_remarks.setText(photo.getRemarks());
		popup_remarks.setVisibility(show && !TextUtils.isEmpty(photo.getRemarks()) ? View.VISIBLE : View.GONE);
	}

	class MyOwnPagerAdapter extends PagerAdapter {

		private List<Photo> pathList;
		private LayoutInflater inflater;
		private BitmapUtils mUtils;
		private BitmapDisplayConfig mConfig;
		/**
		 * Keyed by file path and locked in doInBackground because several page tasks can run on
		 * the pool at once; a failed decode is stored as null, so it is tried again next time.
		 */
		private Map<String, Movie> movies = new HashMap<String, Movie>();// 按路径缓存 gif

		public MyOwnPagerAdapter(Context context, List<Photo> pathList) {
			this.pathList = pathList;
			inflater = LayoutInflater.from(context);
			mUtils = new BitmapUtils(context);
			mConfig = new BitmapDisplayConfig();
			mConfig.setAutoRotation(true);
		}

		@Override
		public int getCount() {
			// The count comes from the shared list, so it follows deletes and inserts made by the
			// activity.
			return pathList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its own root view, as returned by instantiateItem.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View layout = inflater.inflate(R.layout.new_item_viewpager, container, false);
			final PhotoView imageView = (PhotoView) layout.findViewById(R.id.new_photo_browse_viewpager_imageview);
			final GifView gifView = (GifView) layout.findViewById(R.id.new_photo_browse_viewpager_gif);
			final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.new_photo_browse_viewpager_pb);
			// Tapping the photo toggles both popup menus.
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					showPopupWindow();
				}
			});

			final String path = pathList.get(position).getPath();
			// The still image always loads first; the gif task below hides it only when a movie
			// decodes.
			mUtils.display(imageView, path, mConfig);

			// 加密的照片文件名没有扩展名，先解出原文件名再判断是否 gif
			String name = new File(path).getName();
			// If decryption returns null, the check below treats the page as not a gif.
			if (!name.contains(".")) {
				name = Encryption.desEncrypt(name);
			}
			if (name != null && name.toUpperCase().endsWith(".GIF")) {
				// It runs on the shared thread pool rather than the serial executor; the lock on
				// movies still lets only one decode run at a time.
				new AsyncTask<Void, Void, Movie>() {
					@Override
					protected Movie doInBackground(Void... arg0) {
						synchronized (movies) {
							Movie movie = movies.get(path);
							if (movie == null) {
								movie = Movie.decodeFile(path);
								movies.put(path, movie);
							}
							return movie;
						}
					}

					@Override
					protected void onPostExecute(Movie result) {
						// On success the animation replaces the still image; on failure the still
						// image stays and the gif view is hidden. The spinner is hidden either
						// way.
						if (result != null) {
							gifView.setMovie(result);
							imageView.setVisibility(View.GONE);
						} else {
							gifView.setVisibility(View.GONE);
						}
						progress.setVisibility(View.GONE);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gifView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}

			// Index 0 only sets the child order; the pager places pages by position.
			container.addView(layout, 0);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view leaves the container when the pager drops it; nothing else is
			// released.
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// 删除或新增后重建所有页
			return POSITION_NONE;
		}
	}
}
