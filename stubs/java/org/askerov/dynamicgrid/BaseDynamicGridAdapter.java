// Replacement for the unserved DynamicGrid library: an adapter over its own copy of the items, which DynamicGridView reorders.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

	private final List<Object> items = new ArrayList<Object>();

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, unlike the library's stable per-item ids, which survive
		// reordering.
		return position;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void add(List<?> items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	void reorder(int from, int to) {
		items.add(to, items.remove(from));
		notifyDataSetChanged();
	}
}
