/*
 * Feeds a sticky-header grid of photos and videos grouped by city, with one header above each run
 * of consecutive items that share a header id. getHeaderId hashes the city name and getHeaderView
 * prints it, so items must arrive ordered by city for each city to form a single section. Cells
 * are squares of the given size and images load through Picasso. Each video cell first looks up
 * its thumbnail in the system media store, and if that yields no usable file it decodes a frame
 * from the video.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.Encryption;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.List;

public class PlaceAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
	}
	
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Held by reference and read live by getCount and getView, so after changing it the caller has
	 * to call notifyDataSetChanged.
	 */
	private List<NewPhoto> list;
	private int size;
	
	public PlaceAdapter(Context context, List<NewPhoto> list, int size) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_photo_grid, parent, false);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_grid_item);
			holder.iv = (ImageView) convertView.findViewById(R.id.photo_grid_imageview);
			holder.video = (ImageView)convertView.findViewById(R.id.image_list_video);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each cell is forced to size by size pixels to match the Picasso resize below.
		LayoutParams layoutParams = holder.layout.getLayoutParams();
		layoutParams.height = size;
		layoutParams.width = size;
		holder.layout.setLayoutParams(layoutParams);
		
		switch (list.get(position).getType()) {
		case 0:
			holder.video.setVisibility(View.GONE);
			File file = new File(list.get(position).getPath());
			String name = file.getName();
			// A name without a dot is passed through Encryption.desEncrypt so an extension can be
			// read from the result; "a.gif" and "a.GIF" both give "GIF".
			if (!name.contains(".")) {
				name = Encryption.desEncrypt(name);
			}
			name = name.substring(name.lastIndexOf(".") + 1).toUpperCase();
			if (name.equals("GIF")) {
				holder.video.setVisibility(ImageView.VISIBLE);
				holder.video.setImageResource(R.drawable.gif);
			}
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size).centerCrop().into(holder.iv);
			break;
		case 1:
			holder.video.setVisibility(ImageView.VISIBLE);
			// Stays null unless both media store lookups below find a row.
			String thumbnail =  null;
			
				// look up the video's id, then its thumbnail file in the media store
				String[] projection = new String[] { BaseColumns._ID };
				// First query: find the media store row whose DATA column equals this file's path
				// and take its _ID.
				Cursor cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
						projection, Video.Media.DATA + "=?", new String[] { list.get(position).getPath() }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int videoId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						String[] thumbnailColumns = { MediaStore.Video.Thumbnails.DATA };
						// Second query: use that id to find the matching thumbnail row and read
						// its file path. Both cursors are closed once read, and a missing row at
						// either step leaves thumbnail null.
						Cursor thumbnailCursor = context.getContentResolver().query(
								Video.Thumbnails.EXTERNAL_CONTENT_URI,
								thumbnailColumns,Video.Thumbnails.VIDEO_ID + "=?",
										new String[] {videoId + ""}, null);
						if (thumbnailCursor != null) {
							if (thumbnailCursor.moveToFirst()) {
								thumbnail = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(Video.Thumbnails.DATA));
							}
							thumbnailCursor.close();
						}
					}
					cursor.close();
				}
			File videoTbFile =  new File(list.get(position).getPath());
			// The stored thumbnail is used only if the media store named one and the file still
			// exists. Otherwise a MINI_KIND frame is decoded from the video on the calling thread.
			// The lookup is repeated on every bind of a video cell, since no result is kept.
			if (!TextUtils.isEmpty(thumbnail) && new File(thumbnail).exists()) {
				Picasso.with(context).load(new File(thumbnail))
						.resize(size, size).centerCrop().into(holder.iv);
			}else {
				if (  videoTbFile!=null&&videoTbFile.exists()) {
					holder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getPath(),MediaStore.Video.Thumbnails.MINI_KIND));
				}else {
					holder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				}
			}
			break;

		default:
			break;
		}
		
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// A null or empty city becomes "", which hashes to 0, so ten photos in a row with no city
		// form one section.
		String city = ((NewPhoto) getItem(position)).getCity();
		if (TextUtils.isEmpty(city)) {
			city = "";
		}
		return city.hashCode();
	}

	static class HeaderViewHolder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.item_header, parent, false);
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		// Only the first text line is used; the other two are hidden on every bind so that only
		// the city shows.
		holder.tv2.setVisibility(View.GONE);
		holder.tv3.setVisibility(View.GONE);
		// Shows the no_address_info text for the same null-or-empty case that getHeaderId
		// collapses into one group.
		if (TextUtils.isEmpty(((NewPhoto) getItem(position)).getCity())) {
			holder.tv1.setText(R.string.no_address_info);
		} else {
		holder.tv1.setText(((NewPhoto) getItem(position)).getCity());}
		return convertView;
	}
}
