/*
 * Lists the device's image folders; each row shows a cover picture, the folder name with its
 * picture count, and its path. The same position-keyed selection map and edit flag as the photo
 * grid control the row checkboxes. startDeleteAction enters edit mode with only the long-pressed
 * row selected, and stopDeleteAction hides the checkboxes again. The cover is the first entry's
 * thumbnail file if it exists, else that entry's own file.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.util.Constant;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 设备上图片文件夹
 * 
 */

public class SystemAlbumFolderAdapter extends BaseAdapter {

	private Context context;
	private List<Constant.ImageFolder> list;
	private LayoutInflater inflater;
	private Map<Integer, Boolean> selected;
	private boolean isEdit;

	public SystemAlbumFolderAdapter(Context con, List<Constant.ImageFolder> list) {
		super();
		this.context = con;
		this.inflater = LayoutInflater.from(con);
		this.list = list;
		this.selected = new HashMap<Integer, Boolean>();
		this.isEdit = false;
	}

	/**
	 * The loop rewrites every position, the long-pressed one included, so afterwards the map holds
	 * one entry per folder with only howLongPos true.
	 */
	public void startDeleteAction(int howLongPos) {
		this.isEdit = true;
		setSelectedAtPosition(howLongPos, true);
		for(int i = 0; i < list.size(); i ++){
			selected.put(i, (i == howLongPos ? true : false));
		}
	}
	
	public boolean getEditStatus(){
		return isEdit;
	}
	
	public void stopDeleteAction() {
		this.isEdit = false;
	}
	
	public void setSelectedAtPosition(int position, boolean isselected) {
			selected.put(position, isselected);
	}

	public void setSelected(Map<Integer, Boolean> selected) {
		this.selected.clear();
		this.selected.putAll(selected);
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
			// Inflated without a parent, so the layout_ attributes on the row's root are not
			// applied and the list supplies default layout params.
			convertView = inflater.inflate(
					R.layout.item_system_album_folder_list, null);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.folder_list_imageview);
			holder.name = (TextView) convertView
					.findViewById(R.id.folder_list_name);
			holder.path = (TextView) convertView
					.findViewById(R.id.folder_list_path);
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.folder_list_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Constant.ImageFolder imageFolder = list.get(position);
		// Appending "" turns a null thumbnail into the text "null", so new File does not throw.
		// Each folder needs at least one entry for get(0).
		File imgFile = new File(imageFolder.filePathes.get(0).getThumbnail() + "");
		if (imgFile.exists()) {
			Picasso.with(context).load(imgFile).into(holder.iv);
		}else {
			Picasso.with(context).load(new File(imageFolder.filePathes.get(0).getPath()))
			.into(holder.iv);
		}
		
		// A folder named Camera holding 12 pictures shows "Camera(12)".
		holder.name.setText(imageFolder.name + "(" + imageFolder.pisNum + ")");
		holder.path.setText(imageFolder.path.trim());
		holder.cb.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		// A row is checked only when its position is below the map's size, so an entry that was
		// never added is not unboxed. With keys 0..n-1 from startDeleteAction, every row is
		// covered.
		if (isEdit &&   selected.size()>position) {
			holder.cb.setChecked(selected.get(position));
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView iv;
		CheckBox cb;
		TextView name;
		TextView path;
	}
}
