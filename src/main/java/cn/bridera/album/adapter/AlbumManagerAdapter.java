/*
 * Binds a list of Album objects to cells in item_album_list, with exactly one cell per album and
 * no padding. Each cell sizes both the frame and the photo to the full image dimensions. When the
 * cover path names an existing file, ImageManager2 loads it with a built-in cover as placeholder;
 * otherwise a built-in or default drawable is set directly. The lock icon follows only each
 * album's own password flag.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.imageloader.ImageManager2;

import java.io.File;
import java.util.List;

@Deprecated
public class AlbumManagerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Album> album_list;
    private int album_height;
    private int image_height;
    private int image_width;

    /**
     * Built-in covers indexed by album id minus one.
     */
    private int[] coverId = {R.drawable.cover_personal, R.drawable.cover_family, R.drawable.cover_scenery,
            R.drawable.cover_baby, R.drawable.cover_business, R.drawable.cover_private};

    public AlbumManagerAdapter(Context context, List<Album> list, int album_height, int image_height, int image_width) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.album_list = list;
        this.album_height = album_height;
        this.image_height = image_height;
        this.image_width = image_width;
    }

    @Override
    public int getCount() {
        // With no padding cells, every position maps to a real album.
        return album_list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Album.
        return position;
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
            // Inflated with a null parent, so the frame and photo sizes come from the layout
            // params set below on each bind.
            convertView = inflater.inflate(R.layout.item_album_list, null);
            holder.album_list_item = (RelativeLayout) convertView
                    .findViewById(R.id.album_list_item);
            holder.album_list_frame = (FrameLayout) convertView
                    .findViewById(R.id.album_list_frame);
            holder.album_list_photo = (ImageView) convertView
                    .findViewById(R.id.album_list_photo);
            holder.album_list_lock = (ImageView) convertView
                    .findViewById(R.id.album_list_lock);
            holder.album_list_name = (TextView) convertView
                    .findViewById(R.id.album_list_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Applied on each bind, since a recycled view keeps whatever height it was given before.
        holder.album_list_item.setMinimumHeight(album_height);
        // Because getCount equals album_list.size(), this holds for every position the list asks
        // for.
        if (position < album_list.size()) {
            holder.album_list_frame.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp1 = holder.album_list_frame.getLayoutParams();
            lp1.height = image_height;
            lp1.width = image_width;
            holder.album_list_frame.setLayoutParams(lp1);
            ViewGroup.LayoutParams lp2 = holder.album_list_photo.getLayoutParams();
            // Unlike the frame-and-margin look elsewhere, the photo here fills the whole frame.
            lp2.height = image_height;
            lp2.width = image_width;
            holder.album_list_photo.setLayoutParams(lp2);

            String path = album_list.get(position).getCover();
            File file = null;
            if(!TextUtils.isEmpty(path)){
                file = new File(path);
            }

            // ImageManager2 loads the file at image_width by image_height and shows coverId[(id -
            // 1) % 6] until it is ready; for id 8 that is coverId[1], cover_family.
            if (file != null && file.exists()) {
                ImageManager2.from(context.getApplicationContext()).displayImage(holder.album_list_photo, path,
                        coverId[(album_list.get(position).getId() - 1) % 6], image_width, image_height);
            } else {
                if (album_list.get(position).getId() < 7) {
                    // Here the index is id - 1 with no modulo, and this branch is only taken for
                    // ids below 7; for example, id 1 gives cover_personal.
                    holder.album_list_photo.setImageResource(coverId[album_list.get(position).getId() - 1]);
                } else {
                    holder.album_list_photo.setImageResource(R.drawable.cover_default);
                }
            }
            holder.album_list_name.setText(album_list.get(position).getName());
            // The lock shows whenever the album's password flag is 1, with no check of any stored
            // setting.
            if (album_list.get(position).getPassword() == 1) {
                holder.album_list_lock.setVisibility(View.VISIBLE);
            } else {
                holder.album_list_lock.setVisibility(View.GONE);
            }
        } else {
            holder.album_list_frame.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the views of one cell; this layout's info bar and count views are not used here.
     */
    static class ViewHolder {
        RelativeLayout album_list_item;
        FrameLayout album_list_frame;
        ImageView album_list_photo;
        ImageView album_list_lock;
        TextView album_list_name;
    }

}
