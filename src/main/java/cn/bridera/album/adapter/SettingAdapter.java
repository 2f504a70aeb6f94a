/*
 * Builds settings rows from an array of titles and fills extra state from the setting preferences
 * by matching each title against entries of the setting_items_2 array. The row equal to entry 2
 * shows the name of the current browse mode. The row equal to entry 4 shows a checkbox for
 * extra_remarks. Content and checkbox are reset on every bind, so recycled rows never keep another
 * row's state.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.bridera.album.R;

/**
 * 设置列表：浏览模式一行显示当前模式，备注信息一行带复选框
 */
public class SettingAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] items;
	private SharedPreferences setting;

	public SettingAdapter(Context context, String[] items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_setting_list, parent, false);
		}
		TextView title = (TextView) view.findViewById(R.id.setting_list_texview_title);
		TextView content = (TextView) view.findViewById(R.id.setting_list_texview_content);
		CheckBox cb = (CheckBox) view.findViewById(R.id.setting_list_checkbox);
		title.setText(items[position]);
		// Looked up on every bind. Titles are matched by text, so the items passed in must use the
		// same strings as this array.
		String[] items2 = context.getResources().getStringArray(R.array.setting_items_2);
		if (items[position].equals(items2[2])) {
			// browse_mode indexes the browse_modes array and defaults to 1 when unset; for
			// example, a stored 0 shows the first mode name.
			content.setText(context.getResources().getStringArray(R.array.browse_modes)[setting.getInt("browse_mode", 1)]);
		} else {
			content.setText("");
		}
		if (items[position].equals(items2[4])) {
			cb.setVisibility(View.VISIBLE);
			// Read from preferences on each bind, so the box reflects the saved value once the
			// list is refreshed.
			cb.setChecked(setting.getBoolean("extra_remarks", false));
		} else {
			cb.setVisibility(View.GONE);
		}
		return view;
	}
}
