/*
 * Shows music albums as a list of cover tiles, with the final row drawn as an "add" tile, and
 * opens MusicAlbumUpdateActivity for the album whose edit area is tapped. A cover whose address
 * contains "album-bucket" is looked up by file name in a hidden album folder on external storage.
 * A cached copy is loaded from disk. Otherwise Picasso loads the address while asyncGetData
 * downloads the same object from the OSS bucket and writes it into that folder, so later binds
 * find the local file.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.MusicAlbumUpdateActivity;
import cn.bridera.album.cloud.OSSMusicAlbumservices;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Musicalbum;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MusicAlbumAdapter extends BaseAdapter {
	private List<Musicalbum> album_list;
	private Context context;
	private int album_height, image_height, image_width;
	private LayoutInflater inflater;
	private int[] coverId = { R.drawable.cover_personal,
			R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_baby, R.drawable.cover_business,
			R.drawable.cover_private };

	/**
	 * With scale at 1, getView computes zero left, right and bottom margins for the info strip and
	 * gives it the full image_width; a scale of 0.8 on a 200-pixel-wide image would give 20-pixel
	 * side margins and a 160-pixel width.
	 */
	private float scale = 1;
	private SharedPreferences setting;
	private PhotoDatabase mPhotoDatabase;
	private OSSMusicAlbumservices oss;
	private OSSService ossService;
	private OSSBucket bucket;
	// 在默认sd卡中创建目录
	private String photopath = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + ".bridera" + File.separator + "album";
	File dir;

	public MusicAlbumAdapter(Context context, List<Musicalbum> list,
			int album_height, int image_height, int image_width) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mPhotoDatabase = new PhotoDatabase(context);
		this.album_list = list;
		this.album_height = album_height;
		this.image_height = image_height;
		this.image_width = image_width;
		setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		oss = new OSSMusicAlbumservices();
		// The service is initialised with the context before its static ossService field is read
		// and asked for the bucket named by bucketName.
		oss.initOssService(context);
		ossService = OSSMusicAlbumservices.ossService;
		bucket = ossService.getOssBucket(oss.bucketName);
		dir = new File(photopath);
		// The folder is created here so asyncGetData can open output files inside it.
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public int getCount() {
		return album_list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Musicalbum; getView reads album_list
		// directly instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled with their ViewHolder, so each bind resets sizes, visibility, text and
		// image, because a reused row may still show another album or the add tile.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.item_music_album_list, null);
			holder.album_list_item = (RelativeLayout) convertView
					.findViewById(R.id.album_list_item);
			holder.album_info_layout = (RelativeLayout) convertView
					.findViewById(R.id.album_info_layout);
			holder.album_list_frame = (FrameLayout) convertView
					.findViewById(R.id.album_list_frame);
			holder.album_list_photo = (ImageView) convertView
					.findViewById(R.id.album_list_photo);
			holder.album_list_name = (TextView) convertView
					.findViewById(R.id.album_list_name);
			holder.album_list_update_layout = (RelativeLayout) convertView
					.findViewById(R.id.album_list_update_layout);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.album_list_item.setMinimumHeight(album_height - 10);
		ViewGroup.LayoutParams params_frame = holder.album_list_frame
				.getLayoutParams();
		params_frame.height = image_height;
		params_frame.width = image_width;
		holder.album_list_frame.setLayoutParams(params_frame);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.album_info_layout
				.getLayoutParams();// 获取控件的布局对象
		params.setMargins((int) (image_width * (1 - scale) / 2), 0,
				(int) (image_width * (1 - scale) / 2),
				(int) (image_height * (1 - scale) / 2));// 设置左上右下的边距
		params.width = (int) (image_width * scale);
		holder.album_info_layout.setLayoutParams(params);// 将布局应用于控件上

		// The last position is the add tile: it shows a fixed drawable and hides the name strip,
		// so the last entry of album_list is never drawn as an album.
		if (position == album_list.size() - 1) {
			holder.album_list_photo.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.music_album_add));
			holder.album_info_layout.setVisibility(View.GONE);
		} else {
			holder.album_info_layout.setVisibility(View.VISIBLE);
			holder.album_list_name.setText(album_list.get(position).getTitle());
			String cover = album_list.get(position).getCover();
			// The cached file name is the text after the last slash, e.g. ".../u1/t1/cover.jpg"
			// gives "cover.jpg", looked up in the same folder as photopath.
			if (cover.contains("album-bucket")) {
				String temp[] = cover.trim().split("\\/");
				String fileName = temp[temp.length - 1];
				File file = new File(Environment.getExternalStorageDirectory()
						.getPath()
						+ File.separator
						+ ".bridera"
						+ File.separator
						+ "album" + File.separator + fileName);
				if (file.exists()) {
					Picasso.with(context).load(file).resize(image_width, image_height).centerCrop().into(holder.album_list_photo);
				} else {
					// While no cached copy exists, each bind of this row shows the remote image
					// and starts another download.
					Picasso.with(context).load(cover).resize(image_width, image_height).centerCrop().into(holder.album_list_photo);
					asyncGetData(album_list.get(position).getPhonema(),album_list.get(position).getCreatetime(), fileName);
				}
			} 
			else {
					Picasso.with(context).load(cover).resize(image_width, image_height).centerCrop().into(holder.album_list_photo);
				}
		}
		
		// Set on every row, including the add tile; it captures position and sends the album at
		// that index as the "musicalbum" extra.
		holder.album_list_update_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent album_manage = new Intent(context,
								MusicAlbumUpdateActivity.class);
						album_manage.putExtra("musicalbum", album_list.get(position));
						context.startActivity(album_manage);

					}
				});

		return convertView;
	}

	/**
	 * Builds the object key as userId, createtime and fileName joined by File.separator, e.g.
	 * "u1", "t1", "cover.jpg" give "u1/t1/cover.jpg", and fetches its bytes in the background;
	 * onSuccess saves them as fileName in dir, replacing any file of that name.
	 */
	public void asyncGetData(String userId, String createtime,
			final String fileName) {
		OSSData data = ossService.getOssData(bucket, userId + File.separator + createtime
				+ File.separator + fileName);
		data.getInBackground(new GetBytesCallback() {
			@Override
			public void onSuccess(String objectKey, byte[] bytedata) {
				Log.d("album", "[onSuccess] - " + objectKey + " length: "
						+ bytedata.length);
				File file2 = new File(dir, fileName);
				InputStream is = new ByteArrayInputStream(bytedata);
				FileOutputStream fos = null;
				// If the output file cannot be opened, the trace is printed and nothing is
				// written.
				try {
					fos = new FileOutputStream(file2);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				byte[] buffer = new byte[1024];
				int count;
				try {
					// Copies the bytes in 1 KB chunks; a failed write is printed and the loop
					// moves on to the next chunk, and each stream is closed in its own try so one
					// failing close does not skip the other.
					while ((count = is.read(buffer)) > 0) {
						try {
							fos.write(buffer, 0, count);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(String objectKey, int byteCount,
					int totalSize) {
			}

			@Override
			public void onFailure(String objectKey, OSSException ossException) {
				// Failures are only logged; the row keeps the remote image, and the next bind
				// retries because the local file is still absent.
				Log.e("album",
						"[onFailure] - download " + objectKey + " failed!\n"
								+ ossException.toString());
			}
		});
	}

	static class ViewHolder {
		RelativeLayout album_list_item;
		RelativeLayout album_info_layout;
		FrameLayout album_list_frame;
		ImageView album_list_photo;
		TextView album_list_name;
		RelativeLayout album_list_update_layout;

	}

}
