/*
 * Binds image or video folders to grid cells, each showing a cover taken from the folder's first
 * entry and a label of the folder name with its item count. type is fixed at construction and
 * chooses image handling (0) or video handling (1) for every cell. Image covers load through
 * Picasso, resized to a size-by-size square and center-cropped. Video covers come from the
 * MediaStore thumbnail table, or from MediaStore's thumbnail call when no thumbnail file is found.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.util.Constant;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Constant.ImageFolder> list;
	/**
	 * The side length, in pixels, of the square cover image.
	 */
	private int size;

	/**
	 * Applies to every folder in the list; a value other than 0 or 1 leaves the cover image and
	 * the video badge as the recycled cell had them.
	 */
	private int type;

	public FolderAdapter(Context context, List<Constant.ImageFolder> list, int size, int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.size = size;
		this.type = type;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// With a null parent, the inflated root's layout_* attributes are not applied.
			convertView = inflater.inflate(R.layout.item_folder_list, null);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.folder_list_imageview);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.folder_list_path);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Constant.ImageFolder folder = list.get(position);
		switch (type) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);

			// Reads entry 0, so every folder must hold at least one entry; the thumbnail is tried
			// first, then the original file at its old path.
			File imgFile = new File(folder.filePathes.get(0).getThumbnail());
			if (imgFile.exists()) {
				Picasso.with(context).load(imgFile).resize(size, size).centerCrop().into(viewHolder.iv);
			} else {
				Picasso.with(context).load(new File(folder.filePathes.get(0).getOldPath())).resize(size, size).centerCrop().into(viewHolder.iv);
			}
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			String path = null;
			int id = 0;
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// Finds the video's MediaStore id by matching _data against the first entry's old
			// path, then looks up that id's thumbnail file in the thumbnails table.
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data=?", new String[] { (folder.filePathes.get(0).getOldPath()) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
				String[] thumbProjection = new String[] { MediaStore.Video.Thumbnails.DATA };
				Cursor cursor2 = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, "video_id=?", new String[] { "" + id }, null);
				if (cursor2 != null && cursor2.moveToFirst()) {
					path = cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if (cursor2 != null) {
					cursor2.close();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// If no thumbnail file exists, MediaStore's MICRO_KIND thumbnail is requested for id,
			// which stays 0 when no video row matched the path.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				Picasso.with(context).load(new File(path)).resize(size, size).centerCrop().into(viewHolder.iv);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
				viewHolder.iv.setImageBitmap(bm);
			}
			break;
		default:
			break;
		}
		// For the path "/sdcard/DCIM/Camera" with pisNum 12, the label reads "Camera(12)".
		viewHolder.tv.setText(folder.path.substring(folder.path.lastIndexOf(File.separator) + 1) + "(" + folder.pisNum + ")");
		return convertView;
	}


	static class ViewHolder {
		ImageView iv, video;
		TextView tv;
	}

}
