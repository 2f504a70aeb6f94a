/*
 * Shows all photos ordered by place in a three-column grid and opens the tapped one in
 * NewPhotoBrowseActivity. The same list feeds the adapter and the browser intent, so a grid
 * position is also the browser index. onCreateView loads the list and onResume reloads it when the
 * count has changed.
 */
package cn.bridera.album.fragment.sub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.activity.NewPhotoBrowseActivity;
import cn.bridera.album.adapter.PlaceAdapter;
import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaceFragment extends Fragment {

	private GridView mGridView;
	private PlaceAdapter mAdapter;
	private List<NewPhoto> list;
	private NewPhotoDatabase newPhotoDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newPhotoDatabase = new NewPhotoDatabase(getActivity());
		list = new ArrayList<NewPhoto>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_place, container, false);
		// Cleared before loading because onCreateView runs again each time the view is rebuilt
		// while the fragment and its list live on.
		list.clear();
		list.addAll(newPhotoDatabase.findAllPhotosOrderPlace());
		mGridView = (GridView) view.findViewById(R.id.gridview);
		mAdapter = new PlaceAdapter(getActivity(), list, getSize());
		mGridView.setAdapter(mAdapter);
		mGridView.setEmptyView(view.findViewById(R.id.emptyView));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent intent = new Intent(getActivity(), NewPhotoBrowseActivity.class);
				intent.putExtra("photos", (Serializable) list);
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<NewPhoto> temp = newPhotoDatabase.findAllPhotosOrderPlace();
		// Right after onCreateView the counts match, so the first resume does no extra work;
		// later, only a change in count triggers a reload.
		if (temp.size() != list.size()) {
			list.clear();
			list.addAll(temp);
			mAdapter.notifyDataSetChanged();
		}
	}

	private int getSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Cell width is the screen width minus 8 dp, split into three and truncated. Example: if 8
		// dp is 24 px on a 1080 px wide screen, each cell is (1080 - 24) / 3 = 352 px.
		return (dm.widthPixels - Utils.dipToPX(getActivity(), 8)) / 3;
	}

}
