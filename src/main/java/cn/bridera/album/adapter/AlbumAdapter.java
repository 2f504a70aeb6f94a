/*
 * Binds a list of Album objects to a grid of cells and pads the grid with blank cells past the
 * last real album. Each real cell sizes its frame to the given image dimensions and draws the
 * photo and info bar at 99% of that size, so a thin margin of frame shows round them. The cover
 * comes from its file path when that file exists, else from a bundled drawable chosen by album id,
 * else from a default drawable. Photo counts come from PhotoDatabase, and the lock icon depends on
 * values in the "setting" SharedPreferences read on every bind. After hasAds(true), the last album
 * is drawn as an ad tile through Picasso, with no name, count or lock.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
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
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private PhotoDatabase mPhotoDatabase;
    private List<Album> album_list;
    /**
     * Minimum height applied to every cell, blank padding cells included, so rows keep one height.
     */
    private int album_height;
    /**
     * Frame size for real cells; the photo inside is scaled from these by scale.
     */
    private int image_height;
    private int image_width;
    private SharedPreferences setting;
    /**
     * Stays false until hasAds(true) is called; when true, the last entry of album_list is treated
     * as an ad, not an album.
     */
    private boolean hasAds = false;

    /**
     * Six built-in covers, picked with (id - 1) % 6 for album ids below 7 that have no cover file.
     */
    private int[] coverId = {R.drawable.cover_personal, R.drawable.cover_family, R.drawable.cover_scenery,
            R.drawable.cover_baby, R.drawable.cover_business, R.drawable.cover_private};
    /**
     * Fraction of the frame the photo fills; half of the rest goes on each side as margin. For
     * image_width 300, the photo is 297 wide and each side margin is (int)(300 * 0.01 / 2) = 1.
     */
    private float scale = 0.99f;

    public AlbumAdapter(Context context, List<Album> list, int album_height, int image_height, int image_width) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // One database helper per adapter, queried once for each real album cell bound in getView.
        this.mPhotoDatabase = new PhotoDatabase(context);
        this.album_list = list;
        this.album_height = album_height;
        this.image_height = image_height;
        this.image_width = image_width;
        this.setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    // Pads the grid with empty cells: at least six, eight for exactly six albums, otherwise an even count
    @Override
    public int getCount() {
        int count = 0;
        int len = album_list.size();
        if (len < 6) {
            count = 6;
        } else if (len == 6) {
            count = 8;
        } else {
            // For example, 3 albums give 6 cells, 7 give 8, and 10 give 10.
            if (len % 2 == 0) {
                count = album_list.size();
            } else {
                count = album_list.size() + 1;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Album; callers must index album_list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void hasAds(boolean hasAds) {
        this.hasAds = hasAds;
    }

    public boolean isHasAds() {
        return hasAds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_album_list, null);
            holder.album_list_item = (RelativeLayout) convertView
                    .findViewById(R.id.album_list_item);
            holder.album_info_layout = (RelativeLayout) convertView
                    .findViewById(R.id.album_info_layout);
            holder.album_list_frame = (FrameLayout) convertView
                    .findViewById(R.id.album_list_frame);
            holder.album_list_photo = (ImageView) convertView
                    .findViewById(R.id.album_list_photo);
            holder.album_list_lock = (ImageView) convertView
                    .findViewById(R.id.album_list_lock);
            holder.album_ads_hot=(TextView)convertView.findViewById(R.id.album_ads_hot);
            holder.album_list_name = (TextView) convertView
                    .findViewById(R.id.album_list_name);
            holder.album_list_number = (TextView) convertView
                    .findViewById(R.id.album_list_number);
            // The holder is stored on the view so a recycled view skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.album_list_item.setMinimumHeight(album_height);
        // Positions at or beyond album_list.size() are the padding cells added by getCount.
        if (position < album_list.size()) {
            holder.album_list_frame.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp1 = holder.album_list_frame.getLayoutParams();
            lp1.height = image_height;
            lp1.width = image_width;
            holder.album_list_frame.setLayoutParams(lp1);
            ViewGroup.LayoutParams lp2 = holder.album_list_photo.getLayoutParams();
            lp2.height = (int) (image_height * scale);
            lp2.width = (int) (image_width * scale);
            holder.album_list_photo.setLayoutParams(lp2);

            // This cast only works while album_info_layout sits directly inside a FrameLayout in
            // item_album_list.
            FrameLayout.LayoutParams lp_info = (FrameLayout.LayoutParams) holder.album_info_layout.getLayoutParams();
            lp_info.setMargins((int) (image_width * (1 - scale) / 2), 0, (int) (image_width * (1 - scale) / 2), (int) (image_height * (1 - scale) / 2));
            lp_info.width = (int) (image_width * scale);
            holder.album_info_layout.setLayoutParams(lp_info);

            // The ad tile is the last real album, not a padding cell, so it still gets the frame
            // sizing above.
            if (hasAds && position == album_list.size() - 1) {
                holder.album_info_layout.setVisibility(View.GONE);
                holder.album_list_lock.setVisibility(View.GONE);
                holder.album_info_layout.setVisibility(View.GONE);
                holder.album_list_lock.setVisibility(View.GONE);
                // The cover string is handed to Picasso as its load source, and the result is
                // cropped to the photo size.
                Picasso.with(context).load(album_list.get(position).getCover()).resize((int) (image_width * scale), (int) (image_height * scale)).centerCrop().into(holder.album_list_photo);
                // The "hot" label shows unless showAdsHot has been stored as false; it defaults to
                // true.
                if (setting.getBoolean("showAdsHot", true)) {
                    holder.album_ads_hot.setVisibility(View.VISIBLE);
                } else {
                    holder.album_ads_hot.setVisibility(View.GONE);
                }
            } else {
                // The info bar must be made visible again, because a recycled view may last have
                // been an ad tile that hid it.
                holder.album_info_layout.setVisibility(View.VISIBLE);
                String path = album_list.get(position).getCover();
                File file = null;
                if (!TextUtils.isEmpty(path)) {
                    file = new File(path);
                }
                if (file != null && file.exists()) {
                    // The file is decoded at full size here, with no scaling to the photo size.
                    holder.album_list_photo.setImageBitmap(BitmapFactory.decodeFile(path));
                } else {
                    // For example, id 3 picks coverId[2], cover_scenery; ids 7 and up get
                    // cover_default.
                    if (album_list.get(position).getId() < 7) {
                        holder.album_list_photo.setImageResource(coverId[(album_list.get(position).getId() - 1) % 6]);
                    } else {
                        holder.album_list_photo.setImageResource(R.drawable.cover_default);
                    }
                }
                holder.album_list_name.setText(album_list.get(position).getName());
                // Photos are counted by the album's createtime, not by its id.
                holder.album_list_number.setText(String.valueOf(mPhotoDatabase.findAlbumCountById(album_list.get(position).getCreatetime())));
                // The lock shows only when a non-empty password is stored, password_object is 0
                // (it defaults to 1) and the album's password flag is 1.
                if (!TextUtils.isEmpty(setting.getString("password", ""))) {
                    if (setting.getInt("password_object", 1) == 0) {
                        if (album_list.get(position).getPassword() == 1) {
                            holder.album_list_lock.setVisibility(View.VISIBLE);
                        } else {
                            holder.album_list_lock.setVisibility(View.GONE);
                        }
                    } else {
                        holder.album_list_lock.setVisibility(View.GONE);
                    }
                } else {
                    holder.album_list_lock.setVisibility(View.GONE);
                }
            }
        } else {
            // Hiding only the frame leaves an empty cell that still keeps album_height.
            holder.album_list_frame.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        RelativeLayout album_list_item;
        RelativeLayout album_info_layout;
        FrameLayout album_list_frame;
        ImageView album_list_photo;
        ImageView album_list_lock;
        TextView album_ads_hot;
        TextView album_list_name;
        TextView album_list_number;
    }

}
