/*
 * Draws a square grid of Photo items for selection, each with a checkbox and a separate checked
 * overlay, on a dynamic grid base adapter that holds the item list. Two boolean arrays from the
 * caller hold per-position state. The adapter keeps those same arrays, so setSelected and
 * setPicChecked change the caller's data, and the change shows once notifyDataSetChanged redraws.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.domian.Photo;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class MusicAlbumChosePhotoAdapter extends BaseDynamicGridAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Indexed by grid position, so this array and isPicChecked must be at least as long as the
	 * photo list.
	 */
	private boolean[] selected;
	boolean[]isPicChecked;
	private int size;

	public MusicAlbumChosePhotoAdapter(Context context, List<Photo> list,
			boolean[] selected, int size, int columnCount,
			boolean[] isPicChecked) {
		super(context, list, columnCount);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.selected = selected;
		this.size = size;
		this.isPicChecked=isPicChecked;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public boolean[] getSelected() {
		return selected;
	}

	public void setSelected(int position, boolean bool) {
		selected[position] = bool;
	}

	public boolean[] isPicChecked() {
		return isPicChecked;
	}

	
	public void setPicChecked(int position, boolean bool) {
		isPicChecked[position] = bool;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_musicalbum_chosepic_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.image_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.image_list_imageview);
			viewHolder.ischecked=(ImageView)convertView.findViewById(R.id.image_list_ischecked);
			viewHolder.cb = (CheckBox) convertView.findViewById(R.id.image_list_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		// The position is stored on the checkbox so a click handler can tell which entry to
		// update.
		viewHolder.cb.setTag(position);
		viewHolder.cb.setChecked(selected[position]);
		// INVISIBLE rather than GONE keeps the overlay's space, so the cell layout does not shift.
		viewHolder.ischecked.setVisibility(isPicChecked[position]? View.VISIBLE : View.INVISIBLE);
		// Each Photo path is loaded as a local file and cropped to a size-by-size square.
		Picasso.with(context).load(new File(((Photo) getItem(position)).getPath()))
		.resize(size, size).centerCrop().into(viewHolder.iv);
		
		return convertView;
	}

	/**
	 * listitem div
	 * 
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView ischecked;
		CheckBox cb;
	}
}
