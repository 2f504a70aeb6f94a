/*
 * Builds rows for an album list: a cover, the name, and a lock icon shown when the album's
 * password flag is 1. The cover is loaded through ImageManager2 from the album's own cover file
 * when that file exists. Otherwise a built-in drawable is chosen by album id.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.imageloader.ImageManager2;

import java.io.File;
import java.util.List;

/**
 * 相册管理的可拖动列表：封面、名称、加密标记和拖动把手
 */
public class AlbumManagerListViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Album> list;

	/**
	 * Default covers, indexed by album id minus one, for ids 1 to 6.
	 */
	private int[] coverId = { R.drawable.cover_personal, R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_baby, R.drawable.cover_business, R.drawable.cover_private };

	public AlbumManagerListViewAdapter(Context context, List<Album> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_album_manager_list, parent, false);
		}
		Album album = list.get(position);
		ImageView cover = (ImageView) view.findViewById(R.id.album_cover);
		// Ids below 7 pick a built-in cover; for example, id 3 gives coverId[2], cover_scenery. Id
		// 7 and above use cover_default.
		int defaultCover = album.getId() < 7 ? coverId[album.getId() - 1] : R.drawable.cover_default;
		if (!TextUtils.isEmpty(album.getCover()) && new File(album.getCover()).exists()) {
			// The view's layout width is used for both requested dimensions, so the image is asked
			// for as a square.
			int size = cover.getLayoutParams().width;
			ImageManager2.from(context.getApplicationContext()).displayImage(cover, album.getCover(), defaultCover, size, size);
		} else {
			// Set on every bind, so a recycled row does not keep another album's cover.
			cover.setImageResource(defaultCover);
		}
		((TextView) view.findViewById(R.id.album_name)).setText(album.getName());
		view.findViewById(R.id.album_lock).setVisibility(album.getPassword() == 1 ? View.VISIBLE : View.GONE);
		return view;
	}
}
