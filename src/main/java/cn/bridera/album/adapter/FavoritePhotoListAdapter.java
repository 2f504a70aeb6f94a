/*
 * Binds favorited photos and videos to grid cells whose width comes from the size passed in and
 * whose height follows each photo's stored dimensions. Two lists are kept: list holds the
 * displayed items, and mPhotoList holds the set handed to PhotoBrowseActivity when an image cell
 * is tapped; both are read from PhotoDatabase through different queries. Tapping the heart flips
 * the favorite flag in the database, then reloadList and refreshPhotoList reload both lists in
 * that order before notifyDataSetChanged redraws the grid. Photos load through BitmapUtils; video
 * cells use a stored thumbnail file or build one from the video file.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.PhotoBrowseActivity;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.imageloader.ImageManager2;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavoritePhotoListAdapter extends BaseAdapter {

	/**
	 * The Activity or other Context used to inflate cells, open the image browser and play videos.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The displayed items; this is the caller's list object, and reloadList changes it in place.
	 */
	protected List<Photo> list;
	private int size;

	protected PhotoDatabase mPhotoDatabase;
	/**
	 * The photos passed to the browser, matched to the tapped cell by id.
	 */
	protected List<Photo> mPhotoList;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;

	public FavoritePhotoListAdapter(Context context, List<Photo> list, int size) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		// If 2 dp and 18 dp convert to 2 and 18 pixels, a passed size of 100 gives 300 + 8 - 36 =
		// 272 pixels per cell.
		this.size = 3 * size + Utils.dipToPX(context, 2.0F) * 4 - Utils.dipToPX(context, 18.0F) * 2;
		mPhotoDatabase = new PhotoDatabase(context);
		mBitmapUtils = Utils.getBitmapUtils(context);
		mDisplayConfig = Utils.getBitmapDisplayConfig();
		mDisplayConfig.setAutoRotation(true);
		Utils.i("FavoritePhotoListAdapter : " + list.size());
		// The browse list is only queried when there is something on screen; otherwise it starts
		// empty.
		if (list.size() != 0) {
			mPhotoList = findBrowsePhotos();
		} else {
			mPhotoList = new ArrayList<Photo>();
		}
	}

	/**
	 * Depends on list already being reloaded, because its emptiness decides whether the database
	 * is queried. The non-empty branch refills the same list object, while the empty branch
	 * replaces it.
	 */
	public void refreshPhotoList() {
		if (list.size() != 0) {
			mPhotoList.clear();
			mPhotoList.addAll(findBrowsePhotos());
		} else {
			mPhotoList = new ArrayList<Photo>();
		}
	}

	// 点开大图时浏览的照片
	protected List<Photo> findBrowsePhotos() {
		return mPhotoDatabase.findPhotoByFavorite();
	}

	// 收藏改变后重新加载显示的列表
	protected void reloadList() {
		list.clear();
		list.addAll(mPhotoDatabase.findAllByFavorite());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its ViewHolder in the view tag, so the findViewById lookups run
		// only once per inflated cell.
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_photo_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo_list_imageview);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams imageParams = viewHolder.iv.getLayoutParams();
		int width = list.get(position).getWidth();
		int height = list.get(position).getHeight();
		// Type 0 is a photo and type 1 a video; any other type leaves the recycled cell's previous
		// layout size in place.
		switch (list.get(position).getType()) {
		// Photos keep their aspect ratio: height = size * height / width. With size 272 and a
		// 4000x3000 photo, the height is 204. A width of 0 (no size stored) gives a square cell.
		case 0:
			imageParams.width = size;
			imageParams.height = width == 0 ? size : size * height / width;
			break;
		case 1:
			imageParams.width = size;
			imageParams.height = size;
			break;
		default:
			break;
		}
		viewHolder.iv.setLayoutParams(imageParams);

		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);

			File file = null;
			// new File throws NullPointerException on a null path, so a photo with no current path
			// falls back to its old path.
			try {
				file = new File(list.get(position).getPath());
			} catch (Exception e) {
				file = new File(list.get(position).getOldPath());
			}
			String name = file.getName();
			// A file name without a dot is first passed through Encryption.desEncrypt so that its
			// extension can be checked.
			if (!name.contains(".")) {
				name = Encryption.desEncrypt(name);
			}
			// The check is case-insensitive, so "a.gif" and "B.GIF" both match; with no dot at
			// all, lastIndexOf gives -1 and the whole name is compared. For GIFs, the video
			// overlay view is reused to show a GIF badge.
			if (name.substring(name.lastIndexOf(".") + 1).toUpperCase().equals("GIF")) {
				viewHolder.video.setVisibility(View.VISIBLE);
				viewHolder.video.setImageResource(R.drawable.gif);
			}

			// Limits decode size to the cell dimensions worked out for the layout above.
			mDisplayConfig.setBitmapMaxSize(new BitmapSize(size, imageParams.height));
			mBitmapUtils.display(viewHolder.iv, list.get(position).getPath(), mDisplayConfig);
			break;
		case 1:// video
			Utils.i("视频");
			viewHolder.video.setVisibility(View.VISIBLE);
			String videoPath = list.get(position).getThumbnail();
			// String.valueOf turns a null thumbnail into "null", so the File can be built; the
			// isEmpty check below still rejects null.
			File videoTbFile = new File(String.valueOf(videoPath));
			File videoOldTbFile = new File(list.get(position).getOldPath());
			if (!TextUtils.isEmpty(videoPath) && videoTbFile.exists()) {
				ImageManager2.from(context.getApplicationContext()).displayImage(viewHolder.iv, videoPath, R.drawable.loading, 100, 100);
			} else {
				// With no usable thumbnail file, a MINI_KIND frame is decoded on the calling
				// thread, from the old path if that file exists and from the current path
				// otherwise.
				if (videoOldTbFile != null && videoOldTbFile.exists()) { // 原视频存在!
					viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getOldPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				} else {
					viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				}
			}
			break;
		default:
			break;
		}

		viewHolder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (list.get(position).getType() != 1) {// 不是视频
					Intent intent = new Intent(context, PhotoBrowseActivity.class);
					int index = 0;
					// The loop keeps the last matching id; if nothing matches, the browser opens
					// at index 0.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == list.get(position).getId())
							index = i;
					}
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("index", index);
					context.startActivity(intent);
				} else {// 播放视频
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Adds an intent flag before starting the external video player.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					Uri uri = Uri.fromFile(new File(list.get(position).getPath()));
					intent.setDataAndType(uri, "video/*");
					context.startActivity(intent);
				}
			}
		});

		// remarks and favorite are looked up on every bind rather than when the holder is created.
		viewHolder.remarks = (TextView) convertView.findViewById(R.id.photo_list_remarks);
		viewHolder.remarks.setText(list.get(position).getRemarks());

		viewHolder.favorite = (ImageView) convertView.findViewById(R.id.photo_list_favorite);
		viewHolder.favorite.setImageResource((list.get(position).getFavorite() == 1) ? R.drawable.button_favorite_red : R.drawable.button_favorite_gray);
		viewHolder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes 0 when the flag is 1 and 1 otherwise; the toast always shows
				// favorite_cancel. The database must be updated before the two reloads so that
				// they read the new flag.
				mPhotoDatabase.updatePhotoFavorite(list.get(position).getId(), (list.get(position).getFavorite() == 1) ? 0 : 1);
				Utils.toast(context, R.string.favorite_cancel);
				reloadList();
				refreshPhotoList();
				notifyDataSetChanged();
			}
		});

		return convertView;
	}



	static class ViewHolder {
		ImageView iv, video, favorite;
		RelativeLayout layout;
		TextView remarks;
	}

}
