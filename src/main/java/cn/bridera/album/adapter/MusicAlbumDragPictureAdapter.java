/*
 * Shows the pictures stored in MusicAlbumDatabase in a draggable square grid, with a delete button
 * on each cell. Deleting needs a network connection. The picture's database row is removed by path
 * and the grid is refilled from the database. For pictures whose path lacks ".bridera", the
 * matching object is also deleted from the OSS bucket in the background. In the constructor, the
 * OSS service is initialised before its static service field is read to find the bucket.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.cloud.OSSMusicAlbumservices;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.domian.MusicalbumPicture;
import cn.bridera.album.util.Utils;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.DeleteCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class MusicAlbumDragPictureAdapter extends BaseDynamicGridAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int size;
	/**
	 * Used on delete to remove one row by path and then to reload every remaining picture.
	 */
	MusicAlbumDatabase mPhotoDatabase;
	/**
	 * The same list passed to the base adapter at construction; a delete clears it before the grid
	 * is refilled.
	 */
	List<MusicalbumPicture> list;
	private OSSMusicAlbumservices oss;
	private OSSService ossService;
	private OSSBucket bucket;


	public MusicAlbumDragPictureAdapter(Context context,
			List<MusicalbumPicture> list, int size, int columnCount) {
		super(context, list, columnCount);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.size = size;
		this.list = list;
		mPhotoDatabase = new MusicAlbumDatabase(context);
		oss = new OSSMusicAlbumservices();
		oss.initOssService(context);
		ossService = OSSMusicAlbumservices.ossService;
		bucket = ossService.getOssBucket(oss.bucketName);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_musicalbum_dragpic_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.image_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.image_list_imageview);
			viewHolder.delete=(ImageView) convertView.findViewById(R.id.image_list_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);

		// Paths containing ".bridera" are local files; if the file is gone the path is tried as
		// a URL with a fallback image.
		if (((MusicalbumPicture) getItem(position)).getPath().contains(".bridera")) {
			File file=new File(((MusicalbumPicture) getItem(position)).getPath());
			if(file.exists()){
				Picasso.with(context).load(file).resize(size, size).centerCrop().into(viewHolder.iv);
			}else{
				Picasso.with(context).load(((MusicalbumPicture) getItem(position)).getPath()).resize(size, size).centerCrop().error(R.drawable.default_header).into(viewHolder.iv);
			}
		}else{
			Picasso.with(context).load(((MusicalbumPicture) getItem(position)).getPath()).resize(size, size).centerCrop().error(R.drawable.default_header).into(viewHolder.iv);
		}
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Without a connection only a toast appears and nothing is deleted, even for local
				// pictures.
				if(!Utils.isNetworkConnected(context)){
					Utils.toast(context, R.string.update_connect_network);
				}
				else{
					        if(((MusicalbumPicture) getItem(position)).getPath().contains(".bridera")){
					        	mPhotoDatabase.deleteMusicAlbumDragOnePictures(((MusicalbumPicture) getItem(position)).getPath());
								// Empties both this list and the base adapter's items, then
								// refills the adapter with the rows findAllMusicAlbumDragPicture
								// returns, so the grid shows the database's current contents in
								// that order.
								list.clear();
								List<MusicalbumPicture> mPhotoList=mPhotoDatabase.findAllMusicAlbumDragPicture();
								clear();
								add(mPhotoList);
					        	notifyDataSetChanged();
					        }
					        else{
					        	// The object key is the last three path segments, e.g. a path
					        	// ending ".../u1/t1/p.jpg" gives "u1/t1/p.jpg".
					        	String temp[]=((MusicalbumPicture) getItem(position)).getPath().split("\\/");
					        	String pathname=temp[temp.length-3]+File.separator+temp[temp.length-2]+
					        	File.separator+temp[temp.length-1];
					        	// The remote delete runs in the background and the database row is
					        	// removed right away without waiting, so a failed remote delete
					        	// only appears in the log.
					        	asyncDelete(((MusicalbumPicture) getItem(position)).getPath(),pathname);
					        	mPhotoDatabase.deleteMusicAlbumDragOnePictures(((MusicalbumPicture) getItem(position)).getPath());
								list.clear();
								List<MusicalbumPicture> mPhotoList=mPhotoDatabase.findAllMusicAlbumDragPicture();

								clear();
								add(mPhotoList);
					        	notifyDataSetChanged();
					        }
				}
			}
		});

		return convertView;
	}
	/**
	 * Looks up the object named pathname in the bucket, starts a background delete, and logs
	 * success or failure with the object key.
	 */
	public void asyncDelete(String path,String pathname) {
    	Log.e("msgs", "开始异步删除数据");
		OSSData data = ossService.getOssData(bucket, pathname);
		data.deleteInBackground(new DeleteCallback() {
			@Override
			public void onSuccess(String objectKey) {
				Log.e("album", "[onSuccess] - delete " + objectKey + " success!");
			}

			@Override
			public void onFailure(String objectKey, OSSException ossException) {
				Log.e("album", "[onFailure] - delete " + objectKey + " failed!\n" + ossException.toString());
			}
		});
    }

	/**
	 * listitem图层
	 * 
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView delete;
	}
}
