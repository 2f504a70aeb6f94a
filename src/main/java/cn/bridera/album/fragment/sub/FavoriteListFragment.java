/*
 * Shows favourite items in a ListView backed by FavoritePhotoListAdapter. onCreate makes mList,
 * onCreateView gives it to the adapter, and onResume and onHiddenChanged refill it from
 * PhotoDatabase.findAllByFavorite before telling the adapter to refresh and redraw.
 */
package cn.bridera.album.fragment.sub;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.FavoritePhotoListAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends Fragment {

	private ListView mListView;
	private List<Photo> mList;
	private FavoritePhotoListAdapter mFavoritePhotoListAdapter;
	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AlbumApplication) getActivity().getApplication();
		mPhotoDatabase = new PhotoDatabase(getActivity());
		mList = new ArrayList<Photo>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mList is cleared and refilled in place rather than replaced, so the list object handed
		// to the adapter in onCreateView stays the one holding current data.
		mList.clear();
		mList.addAll(mPhotoDatabase.findAllByFavorite());
		// The adapter is refreshed after mList is refilled, then told its data changed so the
		// ListView redraws.
		mFavoritePhotoListAdapter.refreshPhotoList();
		mFavoritePhotoListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Reloads only when the number of favourites differs, so a swap that keeps the count
			// is picked up by the next onResume instead.
			if (mList.size() != mPhotoDatabase.findAllByFavorite().size()) {
				mList.clear();
				mList.addAll(mPhotoDatabase.findAllByFavorite());
				mFavoritePhotoListAdapter.refreshPhotoList();
				mFavoritePhotoListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);
		mListView = (ListView) view.findViewById(R.id.favorite_listview);
		mListView.setEmptyView(view.findViewById(R.id.emptyView_add));
		mFavoritePhotoListAdapter = new FavoritePhotoListAdapter(getActivity(), mList, app.getSize());
		mListView.setAdapter(mFavoritePhotoListAdapter);
		return view;
	}
}
