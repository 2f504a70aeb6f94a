/*
 * Binds a square grid of photos and videos, each with a checkbox, for a draggable grid from the
 * dynamicgrid library. Items are handed to the base adapter and read back through getItem.
 * Selection lives in a caller-supplied boolean array indexed by position: getView reads it and
 * setSelected writes it, so it needs at least one slot per item. Images load through Picasso
 * cropped to the cell size. Videos show a stored thumbnail when that file exists, else a frame
 * decoded from the video itself.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.imageloader.ImageManager2;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * 
 * 文件夹相册
 * 
 */

public class PhotoAdapter extends BaseDynamicGridAdapter {

	private LayoutInflater inflater;
	private int size;
	private Context context;
	/**
	 * Stored by reference, not copied, so getSelected hands back the caller's own array and a
	 * change made on either side shows on both.
	 */
	private boolean[] selected;

	public PhotoAdapter(Context con, List<Photo> list, boolean[] selected, int size, int columnCount) {
		super(con, list, columnCount);
		this.context = con;
		inflater = LayoutInflater.from(con);
		this.selected = selected;
		this.size = size;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public boolean[] getSelected() {
		return selected;
	}
	
	public void setSelected(int position, boolean b) {
		selected[position] = b;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_image_list, parent, false);
			holder.layout = (RelativeLayout) view.findViewById(R.id.image_list_item);
			holder.iv = (ImageView) view.findViewById(R.id.image_list_imageview);
			holder.video = (ImageView) view.findViewById(R.id.image_list_video);
			holder.cb = (CheckBox) view.findViewById(R.id.image_list_checkbox);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		// Every cell is forced to size by size pixels, the same value Picasso resizes to, so a
		// recycled view never keeps an earlier size.
		LayoutParams layoutParams = holder.layout.getLayoutParams();
		layoutParams.height = size;
		layoutParams.width = size;
		holder.layout.setLayoutParams(layoutParams);
		
		// The position tag lets a handler that holds only the checkbox work out which item it
		// belongs to.
		holder.cb.setTag(Integer.valueOf(position));
		holder.cb.setChecked(selected[position]);
		Photo photo = (Photo) getItem(position);
		switch (photo.getType()) {
		case 0:
			holder.video.setVisibility(View.GONE);
			File file;
			// new File throws on a null path, so the old path is used in that case, though only
			// for reading the extension.
			try {
				file = new File(((Photo) getItem(position)).getPath());
			} catch (Exception e) {
				file = new File(((Photo) getItem(position)).getOldPath());
			}
			String name = file.getName();
			// A name with no dot is passed through Encryption.desEncrypt first, so an extension
			// can be read from the result.
			if (!name.contains(".")) {
				name = Encryption.desEncrypt(name);
			}
			// Keeps the text after the last dot, upper-cased, so "IMG_7.gif" gives "GIF". With no
			// dot, lastIndexOf is -1 and the whole name is kept.
			name = name.substring(name.lastIndexOf(".") + 1).toUpperCase();
			if (name.equals("GIF")) {
				holder.video.setVisibility(ImageView.VISIBLE);
				holder.video.setImageResource(R.drawable.gif);
			}
			Picasso.with(context).load(new File(((Photo) getItem(position)).getPath()))
					.resize(size, size).centerCrop().into(holder.iv);
			break;
		case 1:
			holder.video.setVisibility(ImageView.VISIBLE);
			String videoPath = ((Photo) getItem(position)).getThumbnail();
			// String.valueOf turns a null thumbnail into the text "null", so the File constructor
			// does not throw; the isEmpty test below still catches the null case.
			File videoTbFile =  new File(String.valueOf(videoPath));
			File videoOldTbFile =  new File(((Photo) getItem(position)).getOldPath());
			if (!TextUtils.isEmpty(videoPath) && videoTbFile.exists()) {
				ImageManager2.from(context.getApplicationContext()).displayImage(holder.iv, videoPath, R.drawable.loading, 100, 100);
				
			}else {
				// Without a usable thumbnail, a MINI_KIND frame is decoded on the calling thread,
				// from the old path if that file exists and otherwise from the current path.
				if (  videoOldTbFile!=null&&videoOldTbFile.exists()) {
					holder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(((Photo) getItem(position)).getOldPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				}else {
					holder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(((Photo) getItem(position)).getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
				}
			}
			
			break;
		default:
			break;
		}
		return view;
	}

	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
		CheckBox cb;
	}
}
