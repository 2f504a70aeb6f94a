/*
 * Shows a grid of square photo or video cells, each with a checkbox, for choosing items. The
 * selected array is shared with the caller, indexed by position, and kept up to date both by
 * checkbox taps and by taps on the image. type is fixed at construction and picks photo handling
 * (0) or video handling (1) for all cells. Photos load through Picasso from a thumbnail file or
 * their original file; videos use the MediaStore thumbnail lookup.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Photo> list;
	/**
	 * Must have at least as many entries as list. getSelected returns this same array, so the
	 * caller reads the choices from it directly.
	 */
	private boolean[] selected;
	private int size;

	private int type;

	public ImageAdapter(Context context, List<Photo> list, boolean[] selected, int size, int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selected = selected;
		this.size = size;
		this.type = type;
	}

	public boolean[] getSelected() {
		return selected;
	}

	public void setSelected(int position, boolean b) {
		this.selected[position] = b;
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_image_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.image_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.image_list_imageview);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
			viewHolder.cb = (CheckBox) convertView.findViewById(R.id.image_list_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Makes the whole cell a size-by-size square before its content is bound.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);

		// setChecked restores the recycled checkbox to this position's state; it does not fire the
		// OnClickListener, so restoring does not write back into selected.
		viewHolder.cb.setTag(position);
		viewHolder.cb.setChecked(selected[position]);

		// Final copy so that the listeners below can reach this cell's views.
		final ViewHolder holder = viewHolder;

		viewHolder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When onClick runs, the checkbox has already toggled itself, so isChecked holds
				// the new state.
				selected[position] = holder.cb.isChecked();
				if (selected[position]) {
					Utils.i("选中了第" + position + "张");
				} else {
					Utils.i("取消了第" + position + "张");
				}
			}
		});

		viewHolder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox from code fires no click listener, so the array is updated
				// here as well.
				holder.cb.setChecked(!holder.cb.isChecked());
				selected[position] = holder.cb.isChecked();
				if (selected[position]) {
					Utils.i("选中了第" + position + "张");
				} else {
					Utils.i("取消了第" + position + "张");
				}
			}
		});

		switch (type) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);

			// The "" + prefix turns a null old path into "null", so new File does not throw.
			File file = new File("" + list.get(position).getOldPath());
			String name = file.getName();
			if (!name.contains(".")) {
				// A file name without a dot is passed through Encryption.desEncrypt before the GIF
				// check, which reuses the video overlay as a badge.
				name = Encryption.desEncrypt(name);
			}
			if (name.substring(name.lastIndexOf(".") + 1).toUpperCase().equals("GIF")) {
				viewHolder.video.setVisibility(View.VISIBLE);
				viewHolder.video.setImageResource(R.drawable.gif);
			}
			// A cover is loaded from the thumbnail file if it exists; otherwise the original file
			// is loaded and cropped to the same square.
			File imgFile = new File("" + list.get(position).getThumbnail());
			if (imgFile != null && imgFile.exists()) {
				Picasso.with(context).load(imgFile).resize(size, size).centerCrop().into(viewHolder.iv);
			} else {
				Picasso.with(context).load(file).resize(size, size).centerCrop().into(viewHolder.iv);
			}
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			String path = null;
			int id = 0;
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// Looks up the MediaStore video id by matching the old path, then that id's thumbnail
			// file; both cursors are closed whether or not a row was found.
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data=?", new String[] { (list.get(position).getOldPath()) }, null);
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

			// If no thumbnail file is found, MediaStore's MICRO_KIND thumbnail is requested for
			// id, which stays 0 when no video row matched.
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

		return convertView;
	}

	static class ViewHolder {
		CheckBox cb;
		ImageView iv, video;
		RelativeLayout layout;
	}

}
