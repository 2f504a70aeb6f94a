/*
 * Supplies square cells for a draggable grid of Photo items held by BaseDynamicGridAdapter, which
 * getView reads through getItem. Type 0 items are images loaded by xUtils BitmapUtils with a
 * shared display config capped at the cell size, and get a GIF badge when their real file name
 * ends in .gif. Type 1 items are videos: the video overlay is shown, and the thumbnail comes from
 * the stored thumbnail file if it exists, else it is generated from the old path or the current
 * path. After hasAds(true), the last item is drawn through Picasso as an ad tile.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.imageloader.ImageManager2;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class AlbumPhotoGridAdapter extends BaseDynamicGridAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Side length of each square cell, also used as the maximum bitmap size for images.
     */
    private int size;
    private BitmapUtils mBitmapUtils;
    /**
     * One config is shared by every cell and changed on each bind, so any change to it affects all
     * later loads.
     */
    private BitmapDisplayConfig mDisplayConfig;
    private boolean hasAds = false;

    public AlbumPhotoGridAdapter(Context context, List<Photo> list, int size, int columnCount) {
        super(context, list, columnCount);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.size = size;

        mBitmapUtils = Utils.getBitmapUtils(context);
        mDisplayConfig = Utils.getBitmapDisplayConfig();
        // Bitmaps are rotated automatically, so images with rotation metadata show upright.
        mDisplayConfig.setAutoRotation(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_photo_grid, parent, false);
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_grid_item);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo_grid_imageview);
            viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Width and height are both set to size, so every cell is square whatever the column
        // width.
        ViewGroup.LayoutParams lp = viewHolder.layout.getLayoutParams();
        lp.height = size;
        lp.width = size;
        viewHolder.layout.setLayoutParams(lp);

        // getCount comes from the base adapter's item list, so the ad tile is its last Photo,
        // whose path Picasso loads.
        if (hasAds && position == getCount() - 1) {
            viewHolder.video.setVisibility(View.GONE);
            Picasso.with(context).load(((Photo) getItem(position)).getPath()).resize(size, size).centerCrop().into(viewHolder.iv);
        } else {
            switch (((Photo) getItem(position)).getType()) {
                case 0:

                    viewHolder.video.setVisibility(View.GONE);

                    File file = null;
                    // new File(null) throws NullPointerException, so a Photo with no path falls
                    // back to its old path here.
                    try {
                        file = new File(((Photo) getItem(position)).getPath());
                    } catch (Exception e) {
                        Log.e("album", "Exception=" + ((Photo) getItem(position)).getPath());
                        file = new File(((Photo) getItem(position)).getOldPath());
                    }

                    // Names without an extension are stored encrypted
                    String fileName = file.getName();
                    if (!fileName.contains(".")) {
                        fileName = Encryption.desEncrypt(fileName);
                    }
                    // The extension is taken after the last dot; for example, "cat.gif" gives
                    // "GIF" and turns the badge on.
                    if (fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase().equals("GIF")) {
                        viewHolder.video.setVisibility(View.VISIBLE);
                        // The video overlay view is reused as the GIF badge by swapping in the gif
                        // drawable.
                        viewHolder.video.setImageResource(R.drawable.gif);
                    }
                    // The same value is set on every bind, so the shared config always caps loads
                    // at the cell size.
                    mDisplayConfig.setBitmapMaxSize(new BitmapSize(size, size));
                    // Display still uses getPath, even when the name check above fell back to the
                    // old path.
                    mBitmapUtils.display(viewHolder.iv, ((Photo) getItem(position)).getPath(), mDisplayConfig);
                    break;
                case 1:
                    Log.e("album", "视频");
                    // Shown for videos whichever thumbnail source is used below.
                    viewHolder.video.setVisibility(View.VISIBLE);

                    // String.valueOf turns a null thumbnail into the text "null" rather than
                    // throwing.
                    File newTnFile = new File(String.valueOf(((Photo) getItem(position)).getThumbnail()));
                    File oldTnfile = new File(((Photo) getItem(position)).getOldPath());
                    if (newTnFile != null && newTnFile.exists()) {
                        // ImageManager2 loads the stored thumbnail at 100 by 100 and shows the
                        // loading drawable until it is ready.
                        ImageManager2.from(context.getApplicationContext()).displayImage(viewHolder.iv, ((Photo) getItem(position)).getThumbnail(), R.drawable.loading, 100, 100);
                    } else {
                        if (oldTnfile != null && oldTnfile.exists()) {
                            // Without a stored thumbnail, a MINI_KIND frame is built from the
                            // video file on the calling thread, trying the old path before the
                            // current one.
                            viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(((Photo) getItem(position)).getOldPath(), MediaStore.Video.Thumbnails.MINI_KIND));
                        } else {
                            viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(((Photo) getItem(position)).getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
                        }
                    }
                    break;
            }
        }

        return convertView;
    }

    /**
     * Takes effect on the next bind, so the grid must be redrawn for the ad tile to appear or go.
     */
    public void hasAds(boolean hasAds) {
        this.hasAds = hasAds;
    }

    public boolean isHasAds() {
        return hasAds;
    }

    static class ViewHolder {
        RelativeLayout layout;
        ImageView iv;
        ImageView video;
    }
}
