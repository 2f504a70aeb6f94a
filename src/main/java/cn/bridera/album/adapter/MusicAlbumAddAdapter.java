/*
 * Binds Album rows to list items showing a cover, the album name with its photo count, and a lock
 * icon. The cover comes from the first case that applies: an existing local file at the cover
 * path, a built-in drawable for ids below 7, or a generic default. The count is queried from
 * PhotoDatabase on every bind, and the lock depends on the shared "setting" preferences.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;

import java.io.File;
import java.util.List;

public class MusicAlbumAddAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Album> list;
	private int size;
	private int[] coverId = { R.drawable.cover_personal,
			R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_baby, R.drawable.cover_business,
			R.drawable.cover_private };
	private SharedPreferences setting;
	private PhotoDatabase mPhotoDatabase;

	private int image_width, image_height;

	public MusicAlbumAddAdapter(Context context, List<Album> list,
			int size) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.size = size;
		mPhotoDatabase = new PhotoDatabase(context);
		setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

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
			convertView = inflater.inflate(
					R.layout.item_musicalbum_addpic_list, null);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.folder_list_imageview);
			viewHolder.tv = (TextView) convertView
					.findViewById(R.id.folder_list_path);
			viewHolder.musicalbum_list_lock = (ImageView) convertView.findViewById(R.id.musicalbum_list_lock);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		File file = null;
		String cover = list.get(position).getCover();
		if (!TextUtils.isEmpty(cover)) {
			file = new File(cover);
		}
		// Decodes the file at full size; an empty cover or a path with no file falls through to
		// the drawable cases.
		if (file != null && file.exists()) {
			viewHolder.iv.setImageBitmap(BitmapFactory.decodeFile(cover));
		} else if (list.get(position).getId() < 7) {// 当无封面时加载默认图片
			viewHolder.iv.setImageResource(coverId[((list.get(position)
					.getId() - 1) % 6)]);
		} else {// 当无封面且不是默认相册时加载默认封面
			viewHolder.iv.setImageResource(R.drawable.cover_default);
		}
		// The count is looked up by the album's createtime, not by its id.
		viewHolder.tv.setText(list.get(position).getName() + " ("
				+ mPhotoDatabase.findAlbumCountById(list.get(position).getCreatetime())
				+ ")");
		
		// The lock shows only when a non-empty password is stored, password_object is 0 (a missing
		// value reads as 1), and the album's password flag is 1; every other case hides it so a
		// recycled row does not keep a stale icon.
		if (!TextUtils.isEmpty(setting.getString("password", ""))) {
			if (setting.getInt("password_object", 1) == 0) {
				if (list.get(position).getPassword() == 1) {
					viewHolder.musicalbum_list_lock.setVisibility(View.VISIBLE);
				} else {
					viewHolder.musicalbum_list_lock.setVisibility(View.GONE);
				}
			} else {
				viewHolder.musicalbum_list_lock.setVisibility(View.GONE);
			}
		} else {
			viewHolder.musicalbum_list_lock.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView iv;// 文件夹中的第一张图片
		TextView tv;// 文件夹的名字和总图片数量
		ImageView musicalbum_list_lock;
	}
}
