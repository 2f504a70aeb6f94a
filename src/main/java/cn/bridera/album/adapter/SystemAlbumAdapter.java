/*
 * Shows the photos of one device folder as a square grid with an optional delete mode. A
 * position-keyed selection map and an edit flag drive the checkboxes: startDeleteAction turns edit
 * mode on and fills the map, the setters change it, and getView shows a checkbox in each cell only
 * while editing. Each cell shows the photo's thumbnail file if it exists, else the photo itself,
 * plus a GIF badge when the file's extension reads GIF.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 设备上图片文件夹内的图片
 * 
 */

public class SystemAlbumAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Keys are list positions. In edit mode getView unboxes the entry for each position it draws,
	 * so that entry must exist before the grid redraws.
	 */
	private Map<Integer, Boolean> selected;
	private List<Photo> list;
	private int size;
	private boolean isEdit;

	public SystemAlbumAdapter(Context con, List<Photo> list, int size) {
		this.context = con;
		this.inflater = LayoutInflater.from(con);
		this.list = list;
		this.size = size;
		this.selected = new HashMap<Integer, Boolean>();
		this.isEdit = false;
	}

	/**
	 * Fills one entry per item, with only the long-pressed position true: 4 items and position 2
	 * give {0:false, 1:false, 2:true, 3:false}.
	 */
	public void startDeleteAction(int howLongPos) {
		this.isEdit = true;
		for(int i = 0; i < list.size(); i ++){
			selected.put(i, (i == howLongPos ? true : false));
		}
	}
	
	/**
	 * The map keeps its contents; only the checkbox visibility changes on the next redraw.
	 */
	public void stopDeleteAction() {
		this.isEdit = false;
	}
	
	public boolean getEditStatus(){
		return isEdit;
	}
	
	public void setSelectedAtPosition(int position, boolean isselected) {
			selected.put(position, isselected);
	}

	/**
	 * Copies into the existing map rather than replacing it, so a map obtained earlier from
	 * getSelected stays current.
	 */
	public void setSelected(Map<Integer, Boolean> selected) {
		this.selected.clear();
		this.selected.putAll(selected);
	}
	
	public void setAllSelected(boolean b) {
		// Covers keys 0 up to the map's current size, which equals the item count once
		// startDeleteAction has run.
		for(int i = 0; i < selected.size(); i ++){
			selected.put(i,	b);
		}
	}
	
	public Map<Integer, Boolean> getSelected() {
		return selected;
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
			convertView = inflater.inflate(R.layout.item_system_album_grid, parent, false);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.album_grid_layout);
			holder.iv = (ImageView) convertView.findViewById(R.id.album_grid_imageview);
			holder.cb = (CheckBox) convertView.findViewById(R.id.album_grid_checkbox);
			holder.video = (ImageView) convertView.findViewById(R.id.album_grid_video);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LayoutParams layoutParams = holder.layout.getLayoutParams();
		layoutParams.height = size;
		layoutParams.width = size;
		holder.layout.setLayoutParams(layoutParams);
		
		Photo photo = list.get(position);
		File file;
		// new File throws on a null path, so the old path is used for the extension check.
		try {
			file = new File(list.get(position).getPath());
		} catch (Exception e) {
			file = new File(list.get(position).getOldPath());
		}
		String name = file.getName();
		if (!name.contains(".")) {
			name = Encryption.desEncrypt(name);
		}
		// Keeps the extension after the last dot, upper-cased. A name with no dot is kept whole,
		// since lastIndexOf returns -1.
		name = name.substring(name.lastIndexOf(".") + 1).toUpperCase();
		if (name.equals("GIF")) {
			holder.video.setVisibility(ImageView.VISIBLE);
			holder.video.setImageResource(R.drawable.gif);
		}else {
			holder.video.setVisibility(View.GONE);
		}
		// An existing thumbnail file is preferred; otherwise the full photo is loaded. Both are
		// cropped to the cell size.
		File f = new File(photo.getThumbnail());
		if (f.exists()) {
			Picasso.with(context).load(f).resize(size, size).centerCrop()
					.into(holder.iv);
		} else {
			Picasso.with(context).load(new File(photo.getPath())).resize(size, size).centerCrop()
					.into(holder.iv);
		}
		
		// The checked state is set only while editing; outside edit mode the checkbox is hidden,
		// so a value left on a recycled view is never seen.
		holder.cb.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		if (isEdit) {
			holder.cb.setChecked(selected.get(position));
		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
		CheckBox cb;
	}
}
