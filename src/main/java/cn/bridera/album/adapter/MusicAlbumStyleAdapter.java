/*
 * Binds style names to grid cells, each pairing a name with a fixed preview image chosen by
 * position and marking the chosen style with a check icon. The chosen index is kept in style.
 * setStyle only stores it, so the caller must call notifyDataSetChanged to move the check mark.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;

import java.util.List;

public class MusicAlbumStyleAdapter extends BaseAdapter {
	List<String> list;
	private Context context;
	private LayoutInflater inflater;
	private  int size;
	int style;
	/**
	 * Preview images are picked by list position, so the name list must hold at most eight
	 * entries, in the same order as these drawables.
	 */
	private int[] StyleImage = {R.drawable.musicalbum_flower,
			R.drawable.musicalbum_xuejing,
			R.drawable.musicalbum_haidishije,
			R.drawable.musicalbum_lantianbaiyun,
			R.drawable.musicalbum_lvyuanran,
			R.drawable.musicalbum_caidai,
			R.drawable.musicalbum_wuyuefanxing,
			R.drawable.musicalbum_yutianxingqing };

	public MusicAlbumStyleAdapter(Context context, List<String> list, int size, int style) {
		this.context = context;
		this.list=list;
		inflater = LayoutInflater.from(context);
		this.size=size;
		this.style=style;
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
	public int getStyle(){
		return style;
	}
	public void setStyle(int style){
		this.style=style;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_musicalbum_style_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.image_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.image_list_imageview);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.image_list_check);
			viewHolder.style_name=(TextView) convertView.findViewById(R.id.musicalbum_list_style_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		// Each cell is size wide and size + 60 tall, e.g. 200 by 260, with the extra height below
		// the image size.
		params.height = size+60;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		viewHolder.iv.setImageResource(StyleImage[position]);
		viewHolder.style_name.setText(list.get(position));
		
		// Only the cell whose position equals style shows the check; a style matching no position
		// shows none, and INVISIBLE keeps the icon's space.
		if(style==position){
			viewHolder.check.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.check.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	/**
	 * listitem图层
	 * 
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView check;
		TextView style_name;
	}
}
