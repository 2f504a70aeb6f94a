/*
 * Feeds a sticky-header photo grid in which each NewPhoto in list becomes a square cell of side
 * size, and cells are grouped under headers by the calendar day they were taken. getView draws
 * pictures through Picasso. For videos it looks up the MediaStore thumbnail path and falls back to
 * ThumbnailUtils when that path cannot be used. getHeaderId gives every photo of the same day the
 * same id. getHeaderView fills a header from the time entry at that position, or formats the date
 * itself when time is shorter than list.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.ThumbnailUtils;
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
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class TimeAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/**
	 * Grid items in display order; the same position indexes both a cell here and its header entry
	 * in time.
	 */
	private List<NewPhoto> list;
	private LayoutInflater mInflater;
	/**
	 * Edge length in pixels, used both for each cell's layout and for Picasso's resize, so every
	 * cell is square.
	 */
	private int size;
	private Context context;
	/**
	 * Header strings indexed by position, each expected to hold three fields separated by "|".
	 */
	private List<String> time;

	public TimeAdapter(Context context, List<String> time, List<NewPhoto> list,
			int size) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.time = time;
		this.list = list;
		this.size = size;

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
		// Child views are looked up only when a view is freshly inflated; a recycled view reuses
		// the holder stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_photo_grid, parent,
					false);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.photo_grid_item);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.photo_grid_imageview);
			viewHolder.video = (ImageView) convertView
					.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The size is applied on every call, so a recycled view gets the square dimensions again.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);

		// Type 0 is drawn as an image and type 1 as a video; any other type resizes the cell but
		// leaves its image and badge as the recycled view had them.
		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			File file = new File(list.get(position).getPath());
			String name = file.getName();
			// A name with no dot is passed through Encryption.desEncrypt first, so the extension
			// is read from the returned name.
			if (!name.contains(".")) {
				name = Encryption.desEncrypt(name);
			}
			// Takes the text after the last dot and upper-cases it, so "clip.gif" gives "GIF";
			// with no dot, lastIndexOf returns -1 and the whole name is kept.
			name = name.substring(name.lastIndexOf(".") + 1).toUpperCase();
			// GIF images reuse the video badge view, showing the gif drawable in it.
			if (name.equals("GIF")) {
				viewHolder.video.setVisibility(View.VISIBLE);
				viewHolder.video.setImageResource(R.drawable.gif);
			}
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size).centerCrop().into(viewHolder.iv);
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);

			String path = null;
			String[] projection = { MediaStore.Video.Media._ID };
			// Finds the video's MediaStore id by matching its file path, then uses that id to find
			// a thumbnail row.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.Media.DATA + "=?",
					new String[] { list.get(position).getPath() }, null);
			// Only the first matching row is read; a null or empty cursor leaves path null.
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));
				String[] thumbailColumns = { MediaStore.Video.Thumbnails.DATA };
				Cursor thumbnailCursor = context.getContentResolver().query(
						MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
						thumbailColumns,
						MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
						new String[] { id + "" }, null);
				if (thumbnailCursor != null && thumbnailCursor.moveToFirst()) {
					path = thumbnailCursor
							.getString(thumbnailCursor
									.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if (thumbnailCursor != null) {
					thumbnailCursor.close();
				}
			}
			// The outer cursor is closed whether or not a row was found; the thumbnail cursor is
			// closed inside the branch above.
			if (cursor != null) {
				cursor.close();
			}

			final File videoOldTbFile = new File(list.get(position).getPath());
			// A stored thumbnail is used only if its path is non-empty and the file still exists;
			// otherwise a MINI_KIND thumbnail is built synchronously from the video file.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				Picasso.with(context).load(new File(path)).resize(size, size)
						.centerCrop().into(viewHolder.iv);
			} else if (null != videoOldTbFile && videoOldTbFile.exists()) {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
			} else {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
			}
			break;
		}
		return convertView;
	}

	/**
	 * 按拍摄日期分组，返回当天10:00的时间戳作为头部id
	 */
	@Override
	public long getHeaderId(int position) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((NewPhoto) getItem(position)).getDatetaken());
		// Milliseconds are dropped here because only hour, minute and second are reset below.
		// Without this step, two photos from one day could get ids that differ in the millisecond
		// part. For example, 18:42:07.350 and 09:05:00.120 on the same day both become
		// 10:00:00.000 of that day.
		cal.setTimeInMillis(cal.getTimeInMillis() / 1000 * 1000);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.item_header, parent, false);
			viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			viewHolder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		// When position lies past the end of time, tv1 shows a month-day date, with the year added
		// if it is not the current year; tv2 and tv3 are not set on this path.
		if (time.size() - 1 < position) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(list.get(position).getDatetaken());
			calendar.setTimeInMillis(calendar.getTimeInMillis() / 1000 * 1000);
			calendar.set(Calendar.HOUR_OF_DAY, 10);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)) {
				viewHolder.tv1.setText(Utils.getM_D(context).format(
						calendar.getTime()));
			} else {
				viewHolder.tv1.setText(Utils.getM_D_Y(context).format(
						calendar.getTime()));
			}
		} else {
			// The regex escapes "|" so it splits on the literal bar; an entry with fewer than
			// three fields throws ArrayIndexOutOfBoundsException.
			String[] str = time.get(position).split("\\|");
			viewHolder.tv1.setText(str[0]);
			viewHolder.tv2.setText(str[1]);
			viewHolder.tv3.setText(str[2].trim());
		}
		return convertView;
	}

	/**
	 * Holds a cell's child views in its tag so they are looked up once per inflated view.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
	}

	static class HeaderViewHolder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}
}
