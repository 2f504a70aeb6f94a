/*
 * Lets the user add photos from one album to the music album's ordered picture list, up to 20
 * pictures in total. Already-added pictures come from MusicAlbumDatabase and the album's photos
 * from PhotoDatabase. Photos whose file name matches an added picture are flagged and cannot be
 * toggled. Each tap rebuilds the selected-path list from the adapter's selection flags, capping
 * the total and updating the "n/20" counter. Completing inserts every selected path into the
 * database and closes this screen and the add screen.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumChosePhotoAdapter;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.MusicalbumPicture;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class MusicAlbumPicChosePhotoActivity extends BaseActivity {
	private static String TAG = "msgs";
	private DynamicGridView mGridView;
	private List<Photo> mPhotoList;
	private AlbumApplication app;
	/**
	 * Index of a photo to preselect from the intent; -1 means none.
	 */
	private int position = -1;
	private MusicAlbumChosePhotoAdapter mPhotoAdapter;
	private PhotoDatabase mPhotoDatabase;
	private Album album;
	private List<MusicalbumPicture> musicalbumPhotoList;
	/**
	 * Both arrays run parallel to mPhotoList: `selected` is the adapter's tap state, and
	 * `isPicChecked` marks photos already in the music album.
	 */
	private boolean[] selected;
	private boolean[] isPicChecked;
	MusicAlbumDatabase musicalbumPhotoDatabase;
	private List<String> mSelectedPhotoPathList = new ArrayList<String>();
	private List<String> OSSPathList = new ArrayList<String>();
	/**
	 * Set once any photo is accepted into the selection; Complete writes to the database only when
	 * this is true.
	 */
	private boolean isSelected = false;
	TextView count_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_pic_chose_photo);
		Intent intent = getIntent();
		album = (Album) intent.getSerializableExtra("album");
		position = intent.getIntExtra("position", -1);
		// 获取已选择的图片
		musicalbumPhotoDatabase = new MusicAlbumDatabase(this);
		musicalbumPhotoList = new ArrayList<MusicalbumPicture>();
		musicalbumPhotoList = musicalbumPhotoDatabase.findAllMusicAlbumDragPicture();
		// 获取所有图片
		mPhotoDatabase = new PhotoDatabase(this);
		mPhotoList = mPhotoDatabase.findAllByAlbum(album.getCreatetime());

		selected = new boolean[mPhotoList.size()];
		isPicChecked = new boolean[mPhotoList.size()];
		if (position != -1) {
			// A passed position must be a valid index into this album's photo list.
			selected[position] = true;
		}
		getCheckedData();
		count_title = (TextView) findViewById(R.id.count_title);
		mGridView = (DynamicGridView) findViewById(R.id.photo_manage_gridview);
		app = (AlbumApplication) getApplication();
		mPhotoAdapter = new MusicAlbumChosePhotoAdapter(this,
				mPhotoList,
				selected,
				app.getSize(),
				3,
				isPicChecked);
		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.image_list_checkbox);
				// Photos already in the music album ignore taps.
				if (!isPicChecked[position]) {
					// Flips the tapped photo's selection to the opposite of its checkbox state.
					mPhotoAdapter.setSelected(position, !cb.isChecked());
					mPhotoAdapter.notifyDataSetChanged();
					mSelectedPhotoPathList.clear();
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoAdapter.getSelected()[i]) {
							// When 20 are already counted, the photo that would pass the limit is
							// unselected again, so the checks match the list.
							if (musicalbumPhotoList.size() + mSelectedPhotoPathList.size() > 19) {
								Utils.toast(MusicAlbumPicChosePhotoActivity.this, R.string.compound_max_selected);
								mPhotoAdapter.setSelected(i, false);
								mPhotoAdapter.notifyDataSetChanged();
							} else {
								mSelectedPhotoPathList.add(mPhotoList.get(i).getPath());
								Utils.i(new File(mPhotoList.get(i).getPath()).getName());
								isSelected = true;
							}
						}
					}
					count_title.setText(musicalbumPhotoList.size() + mSelectedPhotoPathList.size() + "/20");
				}
			}
		});
		count_title.setText(musicalbumPhotoList.size() + "/20");
	}

	/**
	 * Matches by file name only: a stored path containing "album-bucket" uses its last "/"
	 * segment, and any other path uses File.getName. A photo counts as added when its name equals
	 * any stored name, even if its folder differs.
	 */
	private void getCheckedData() {
		for (int i = 0; i < mPhotoList.size(); i++) {
			Log.e("msgs", "mPhotoList:" + mPhotoList.get(i).getPath());
			isPicChecked[i] = false;
			for (int j = 0; j < musicalbumPhotoList.size(); j++) {
				String fileName;
				if (musicalbumPhotoList.get(j).getPath().contains("album-bucket")) {
					String[] temp = musicalbumPhotoList.get(j).getPath().trim().split("\\/");
					fileName = temp[temp.length - 1];
				} else {
					fileName = new File(musicalbumPhotoList.get(j).getPath()).getName();
				}
				if (new File(mPhotoList.get(i).getPath()).getName().equals(fileName)) {
					isPicChecked[i] = true;
					break;
				}
			}
		}
	}

	public void click(View view) {
		switch (view.getId()) {
			case R.id.button_back:
				finish();
				break;
			case R.id.button_complete:
				if (isSelected) {
					if (mSelectedPhotoPathList.size() >= 20) {
						Utils.toast(this, R.string.compound_max_selected);
						return;
					}
					MusicAlbumDatabase musicAlbumDatabase = new MusicAlbumDatabase(this);
					// 得到数据库中的最大值number 进行新一轮number排序
					int maxNumber = musicAlbumDatabase.findMaxNumber();
					for (int i = 0; i < mSelectedPhotoPathList.size(); i++) {
						MusicalbumPicture picture = new MusicalbumPicture();
						picture.setPath(mSelectedPhotoPathList.get(i));
						picture.setNumber(maxNumber + 1);
						musicAlbumDatabase.insertMusicAlbumDragPicture(picture);
					}
					finish();
					// Also closes the add screen through its static instance, which must be set
					// when this screen completes.
					MusicAlbumAddActivity.instance.finish();
				} else {
					finish();
				}
				// Reset so a later Complete writes nothing unless new photos are selected.
				isSelected = false;
				break;
		}
	}
}
