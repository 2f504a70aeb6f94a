/*
 * Shows favourite items in a grid and opens the tapped one, photos in PhotoBrowseActivity and
 * videos in an outside player. Two lists are loaded from PhotoDatabase: mList, from
 * findAllByFavorite, is what the grid shows, and mPhotoList, from findPhotoByFavorite, is what the
 * photo browser receives. onCreate makes the lists, onCreateView builds the adapter, and onResume
 * and onHiddenChanged reload both lists from the database. onResume uses the adapter, so it
 * depends on onCreateView having run first.
 */
package cn.bridera.album.fragment.sub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.bridera.album.R;
import cn.bridera.album.activity.PhotoBrowseActivity;
import cn.bridera.album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class FavoriteGridFragment extends Fragment {

	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;
	private DynamicGridView mGridView;
	/**
	 * mList is indexed by grid position; mPhotoList is matched to it by photo id, not by position.
	 */
	private List<Photo> mList, mPhotoList;
	private AlbumPhotoGridAdapter mAlbumPhotoGridAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AlbumApplication) getActivity().getApplication();
		mPhotoDatabase = new PhotoDatabase(getActivity());
		mList = new ArrayList<Photo>();
		mPhotoList = new ArrayList<Photo>();
	}

	@Override
	public void onResume() {
		super.onResume();
		mList.clear();
		mList.addAll(mPhotoDatabase.findAllByFavorite());
		mPhotoList.clear();
		mPhotoList.addAll(mPhotoDatabase.findPhotoByFavorite());
		// The adapter's contents are replaced with the freshly loaded mList, so the grid matches
		// the database each time the fragment comes back.
		mAlbumPhotoGridAdapter.clear();
		mAlbumPhotoGridAdapter.add(mList);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Only the counts are compared, so a change that keeps the number of favourites the
			// same is not shown until the next onResume.
			if (mList.size() != mPhotoDatabase.findAllByFavorite().size()) {
				mList.clear();
				mList.addAll(mPhotoDatabase.findAllByFavorite());
				mPhotoList.clear();
				mPhotoList.addAll(mPhotoDatabase.findPhotoByFavorite());
				mAlbumPhotoGridAdapter.clear();
				mAlbumPhotoGridAdapter.add(mList);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite_grid, container, false);
		mGridView = (DynamicGridView) view.findViewById(R.id.favorite_gridview);
		mAlbumPhotoGridAdapter = new AlbumPhotoGridAdapter(getActivity(), mList, app.getSize(), 3);
		mGridView.setAdapter(mAlbumPhotoGridAdapter);
		mGridView.setEmptyView(view.findViewById(R.id.emptyView_add));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// type 1 is a video, everything else is opened in the photo browser
				if (mList.get(position).getType() != 1) {
					Intent intent = new Intent(getActivity(), PhotoBrowseActivity.class);
					int index = 0;
					// Finds the clicked item's place in mPhotoList by id. The loop does not stop
					// early, so the last match wins, and if nothing matches the browser opens at
					// 0. Example: ids [4, 7, 9] and a click on id 7 give index 1.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == mList.get(position).getId()) {
							index = i;
						}
					}
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("index", index);
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					File file = new File(mList.get(position).getPath());
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "video/*");
					getActivity().startActivity(intent);
				}
			}
		});
		return view;
	}
}
