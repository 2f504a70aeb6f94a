/*
 * Lists playback settings for one album, one row per title string. Each row's behaviour is picked
 * by matching its title against the music, animation and loop resource strings, so the titles
 * passed in must be exactly those strings. Every bind reads the album's current fields, so
 * setAlbum only swaps the reference and the rows change once the list is redrawn. Only the loop
 * row writes back, saving the checkbox state to AlbumDatabase keyed by the album id and creation
 * time captured at bind time.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.Utils;

import java.io.File;

public class PlaySettingAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private String[] items;
	private Album album;
	private Context context;
	private AlbumDatabase mAlbumDatebase;
	
	public PlaySettingAdapter(Context con, String[] data,Album album){
		this.context = con;
		this.inflater = LayoutInflater.from(con);
		this.items = data;
		this.album = album;
	}
	
	public void setAlbum(Album album){
		this.album = album;
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater
					.inflate(R.layout.item_setting_list, parent, false);
		}
		TextView title = (TextView) view
				.findViewById(R.id.setting_list_texview_title);
		final TextView content = (TextView) view
				.findViewById(R.id.setting_list_texview_content);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.setting_list_checkbox);
		title.setText(items[position]);
			
		final int ID = album.getId();
		String music = album.getMusic();
		// The stored animation value is shifted by one to index R.array.animation, so a stored 0
		// shows the array's second entry.
		final int animation = album.getAnimation() + 1;
		int isloop = album.getIsloop();
		final long createtime = album.getCreatetime();
		
		Utils.e("ID为："+ID);
		Utils.e("name为："+album.getName());
		Utils.e("music为："+music);
		Utils.e("Animation为："+animation);
		Utils.e("Isloop为："+isloop);
		
		if(items[position].equals(context.getString(R.string.play_setting_music))){
			final String music_none = context.getResources().getString(R.string.music_none);
			final String music_daybyday = context.getResources().getString(
					R.string.music_daybyday);
			final String music_bird = context.getResources().getString(
					R.string.music_bird);
			final String music_breeze = context.getResources().getString(
					R.string.music_breeze);
			Utils.i(music+"");
			if (TextUtils.isEmpty(music) || music.contains("resource://")) {
				content.setText(music_daybyday);
			} else if (music_none.equals(music)) {
				content.setText(music_none);
			} else if (music_daybyday.equals(music)) {
				content.setText(music_daybyday);
			} else if (music_bird.equals(music)) {
				content.setText(music_bird);
			} else if (music_breeze.equals(music)) {
				content.setText(music_breeze);
			} else {
				// Any other value is taken as a file path and shown as its file name without
				// extension, so "/sdcard/Music/song.mp3" gives "song".
				content.setText(music.subSequence(music.lastIndexOf(File.separator) + 1, music.lastIndexOf(".")));
			}
		}
			
		if(items[position].equals(context.getString(R.string.play_setting_animation))){
			content.setText(context.getResources()
					.getStringArray(R.array.animation)[animation]);
		}
		
		if(items[position].equals(context.getString(R.string.play_setting_loop))){
			cb.setVisibility(View.VISIBLE);
			// Checked only when isloop is exactly 1; any other stored value shows as unchecked.
			cb.setChecked(isloop == 1 ? true : false);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes 1 or 0 straight to the database for the id and creation time captured
					// at bind time; the album object held by this adapter is left unchanged.
					mAlbumDatebase = new AlbumDatabase(context);
					if(isChecked){
						mAlbumDatebase.updateIsloop(1,createtime,ID);
					}else{
						mAlbumDatebase.updateIsloop(0,createtime,ID);
					}
				}
			});
		}else {
			// Every row other than the loop row hides the checkbox, because a recycled view can
			// come back as any row.
			cb.setVisibility(View.GONE);
		}
		
		return view;
	}

}
