/*
 * Feeds albums to a list view, one recycled row per album, showing the name and a checkbox ticked
 * when the album's password flag equals 1. The adapter keeps no selection of its own, so a changed
 * flag shows only after the list is refreshed.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.domian.Album;

import java.util.List;

/**
 * 选择加密的相册：每行一个相册，勾选表示加密
 */
public class AlbumEncryptSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Album> list;

	public AlbumEncryptSelectAdapter(Context context, List<Album> list) {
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
		// Positions double as ids, so an id follows the row's place in the list, not the album.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is, which is why the name and checkbox are both set on every
		// call.
		if (view == null) {
			view = inflater.inflate(R.layout.item_album_encrypt_select, parent, false);
		}
		((TextView) view.findViewById(R.id.album_name)).setText(list.get(position).getName());
		((CheckBox) view.findViewById(R.id.album_checkbox)).setChecked(list.get(position).getPassword() == 1);
		return view;
	}
}
