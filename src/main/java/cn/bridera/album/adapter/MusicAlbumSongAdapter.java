/*
 * Lists a music album's songs as single-choice rows, ticking each song whose getPostion value
 * equals the current music string. setMuisc replaces that string, and the change shows once the
 * list is refreshed.
 */
package cn.bridera.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import cn.bridera.album.domian.MusicalbumSong;

import java.util.List;

/**
 * 音乐影集的歌曲列表，当前歌曲打勾
 */
public class MusicAlbumSongAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<MusicalbumSong> list;
	private String music;

	public MusicAlbumSongAdapter(Context context, List<MusicalbumSong> list, String music) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.music = music;
	}

	public void setMuisc(String music) {
		this.music = music;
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
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView name = (CheckedTextView) view;
		name.setText(list.get(position).getName());
		// Each row is compared on its own, so several rows are ticked if songs share the value. A
		// null music ticks none, while a song whose value is null throws here.
		name.setChecked(list.get(position).getPostion().equals(music));
		return view;
	}
}
