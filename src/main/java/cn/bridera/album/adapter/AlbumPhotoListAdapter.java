/*
 * Reuses the favorites list adapter for a single album, taking the album id from the first photo
 * in the list for both browsing and reloading.
 */
package cn.bridera.album.adapter;

import android.content.Context;

import cn.bridera.album.domian.Photo;

import java.util.List;

/**
 * 相册的列表模式：与收藏列表相同，只是照片来自这个相册
 */
public class AlbumPhotoListAdapter extends FavoritePhotoListAdapter {

	public AlbumPhotoListAdapter(Context context, List<Photo> list, int size) {
		super(context, list, size);
	}

	@Override
	protected List<Photo> findBrowsePhotos() {
		// Needs a non-empty list, since the album id is read from element 0.
		return mPhotoDatabase.findPhotoByAlbum(list.get(0).getAlbum());
	}

	@Override
	protected void reloadList() {
		// The id is read before clearing, because the list is the only place it comes from.
		long album = list.get(0).getAlbum();
		list.clear();
		list.addAll(mPhotoDatabase.findAllByAlbum(album));
	}
}
