/*
 * Shows background music names as single-choice rows and ticks the row whose position equals
 * select. setSelect changes that position, and the change shows once the list view is refreshed.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * 背景音乐列表，选中的一行打勾（select 为 -1 时没有）
 */
public class MusicAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> names;
	private int select;

	public MusicAdapter(Context context, List<String> names, int select) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.select = select;
	}

	public void setSelect(int select) {
		this.select = select;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView name = (CheckedTextView) view;
		name.setText(names.get(position));
		// Compared on every bind, so a recycled row is unticked when it is not the chosen one. Any
		// select outside 0 to size-1, such as -1, ticks no row.
		name.setChecked(position == select);
		return view;
	}
}
