/*
 * A list form of one album's items, using the same create and argument pattern as the grid
 * fragment. onCreateView builds an AlbumPhotoListAdapter over mList, with a size taken from the
 * application object. Each onResume reloads mList and mPhotoList from the database by the album's
 * creation time, then makes the adapter refresh and redraw. onCreate must run before onCreateView,
 * since the adapter needs the list and the application object it sets up.
 */
package cn.bridera.album.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumPhotoListAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends Fragment{
	
	private static final String ARG_PAGE = "album";
	
	private ListView mListView;
	private AlbumPhotoListAdapter mAlbumPhotoListAdapter;
	private List<Photo> mList;
	private List<Photo> mPhotoList;
	private PhotoDatabase mPhotoDatabase;	
	private Album album;
	private AlbumApplication app;
	/**
	 * Like the grid fragment, the album travels as a Serializable argument under "album", read
	 * back in onCreate.
	 */
	public static AlbumListFragment create(Album album) {
        AlbumListFragment f = new AlbumListFragment();
        Bundle b = new Bundle();
        b.putSerializable(ARG_PAGE, album);
        f.setArguments(b);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AlbumApplication) getActivity().getApplication();
		mPhotoDatabase = new PhotoDatabase(getActivity());
		mList = new ArrayList<Photo>();
		mPhotoList=new ArrayList<Photo>();
		album = (Album) getArguments().getSerializable(ARG_PAGE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter was handed this same list object in onCreateView, so the list is cleared and
		// refilled rather than replaced, or the adapter would keep the old one.
		mList.clear();
		mList.addAll(mPhotoDatabase.findAllByAlbum(album.getCreatetime()));
		mPhotoList.clear();
		mPhotoList.addAll(mPhotoDatabase.findPhotoByAlbum(album.getCreatetime()));
		// refreshPhotoList runs before notifyDataSetChanged, so the redraw uses the adapter's
		// state after it has seen the reloaded list.
		mAlbumPhotoListAdapter.refreshPhotoList();
		mAlbumPhotoListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_album_list, container, false);
		mListView = (ListView) view.findViewById(R.id.album_listview);
		mListView.setEmptyView(view.findViewById(R.id.emptyView_add));
		// Unlike the grid, which measures the screen itself, the item size comes from
		// app.getSize().
		mAlbumPhotoListAdapter = new AlbumPhotoListAdapter(getActivity(), mList,app.getSize());
		mListView.setAdapter(mAlbumPhotoListAdapter);
		return view;
	}
}
