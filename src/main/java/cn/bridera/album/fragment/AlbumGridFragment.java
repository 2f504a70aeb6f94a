/*
 * Shows the items of one album in a three-column draggable grid. The album arrives through the
 * arguments set by create. onCreate opens the database and makes two lists. onCreateView builds
 * the adapter and click handlers, and each onResume reloads both lists from the database, keyed by
 * the album's creation time. mList holds what the grid shows, with at most one trailing ad entry,
 * and mPhotoList is what the photo browser receives. A tap opens the browser or a video player,
 * and a long press opens the manager screen.
 */
package cn.bridera.album.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.bridera.album.R;
import cn.bridera.album.activity.PhotoBrowseActivity;
import cn.bridera.album.activity.PhotoManagerActivity;
import cn.bridera.album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AdsUtils;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class AlbumGridFragment extends Fragment{
	private static final long Inmobi_NativeAd_ID = 1446988082585L;


	private static final String ARG_PAGE = "album";
	
	private DynamicGridView mGridView;
	private AlbumPhotoGridAdapter mAlbumPhotoGridAdapter;	
	/**
	 * Sent whole to the photo browser; a grid item is matched into it by id to find the start
	 * index.
	 */
	private List<Photo> mPhotoList;
	private PhotoDatabase mPhotoDatabase;
	private Album album;
	private AlbumApplication app;
	private SharedPreferences setting;

	/**
	 * Backs the grid and is indexed by adapter position in both click handlers, so it must match
	 * the adapter's order.
	 */
	private List<Photo> mList;
	private Photo mNativePhoto;
	/**
	 * The album is stored as a Serializable argument under "album" and read back in onCreate. A
	 * fragment built without create has no arguments and fails there.
	 */
	public static AlbumGridFragment create(Album album) {
        AlbumGridFragment f = new AlbumGridFragment();
        Bundle b = new Bundle();
        b.putSerializable(ARG_PAGE, album);
        f.setArguments(b);
        return f;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AlbumApplication) getActivity().getApplication();
		setting = getActivity().getSharedPreferences("setting",Activity.MODE_PRIVATE);
		mPhotoDatabase = new PhotoDatabase(getActivity());
		mList = new ArrayList<Photo>();
		mPhotoList=new ArrayList<Photo>();
		album = (Album) getArguments().getSerializable(ARG_PAGE);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both lists are cleared and refilled in place on every resume, so returning from the
		// browser or manager shows current database contents.
		mList.clear();
		mList.addAll(mPhotoDatabase.findAllByAlbum(album.getCreatetime()));
		mPhotoList.clear();
		mPhotoList.addAll(mPhotoDatabase.findPhotoByAlbum(album.getCreatetime()));
	
		// The ad flag is reset each time. It is set again only if the "isAdsShow" setting (default
		// true) is on, an ad item exists and at least one real item was loaded. The ad is always
		// appended last.
		mAlbumPhotoGridAdapter.hasAds(false);
		if(setting.getBoolean("isAdsShow", true)
				&& mNativePhoto != null
				&&  mList.size()>0){
			mList.add(mNativePhoto);
			mAlbumPhotoGridAdapter.hasAds(true);
		}
		// The adapter is emptied and then given the whole rebuilt list, so no item from the
		// previous resume stays behind.
		mAlbumPhotoGridAdapter.clear();
		mAlbumPhotoGridAdapter.add(mList);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_album_grid, container, false);
		mGridView = (DynamicGridView) view.findViewById(R.id.album_gridview);	
		mGridView.setEmptyView(view.findViewById(R.id.emptyView_add));
		// Each cell is getSize() pixels wide, in 3 columns.
		mAlbumPhotoGridAdapter = new AlbumPhotoGridAdapter(getActivity(), mList,getSize(),3);
		mGridView.setAdapter(mAlbumPhotoGridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// With an ad present it is the last entry, so that position is ignored. For
				// example, 5 items plus an ad give size 6, and a tap at position 5 does nothing.
				if(!mAlbumPhotoGridAdapter.isHasAds() || position !=  mList.size()-1){
					// type 1 is a video, everything else opens in the photo browser
					if (mList.get(position).getType() != 1) {
						Intent i = new Intent(getActivity(),PhotoBrowseActivity.class);
						// Index stays 0 when no id matches, so the browser then opens at the first
						// photo. If ids repeat, the last match wins.
						int index=0;
						for(int j=0;j<mPhotoList.size();j++){
							if(mPhotoList.get(j).getId()==mList.get(position).getId()){
								index=j;
							}
						}
						i.putExtra("photos", (Serializable)mPhotoList);
						i.putExtra("index", index);
						startActivity(i);
					} else {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						it.putExtra("oneshot",0);
						it.putExtra("configchange",0);
						Uri uri = Uri.fromFile(new File(mList.get(position).getPath()));
						it.setDataAndType(uri, "video/*");
						startActivity(it);
					}
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				if(!mAlbumPhotoGridAdapter.isHasAds() || position !=  mList.size()-1){
				Intent photomanage=new Intent(getActivity(),PhotoManagerActivity.class);
				photomanage.putExtra("album", album);
				photomanage.putExtra("position", position);
				startActivity(photomanage);
				}
				// Returns true even for the ad tile, so the long press is consumed and no ordinary
				// click follows it.
				return true;
			}
		});
		return view;
	}
	
	/**
	 * Requests an ad only when the list has items. The reply string goes to Integer.parseInt,
	 * which throws NumberFormatException if it is not numeric.
	 */
	private void getNativeAds(){
		//native ads
		if(mList.size() != 0){
			AdsUtils.getAlbumAds(new AdsUtils.DoneListener() {
				@Override
				public void done(String v) {
					int type=Integer.parseInt(v);
					switch (type) {
		
					case 88:
						break;

					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Screen width less Utils.dipToPX(activity, 8), divided by 3 with integer division. If that
	 * call gives 24 on a 1080-pixel-wide screen, each cell is (1080 - 24) / 3 = 352 pixels.
	 */
	private int getSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (dm.widthPixels - Utils.dipToPX(getActivity(), 8)) / 3;
	}
}
