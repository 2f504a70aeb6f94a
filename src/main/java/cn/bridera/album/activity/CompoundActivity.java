/*
 * Shows the photos of the album passed in the intent as a selectable grid and sends the checked
 * ones, in grid order, to the drag-and-sort screen. onCreate loads the photos by the album's
 * create time and builds a boolean array of the same length, which the adapter uses for selection.
 * On completion the checked indices are gathered into a list. A returning result with request and
 * result code 1025 and a true "compound" extra closes this screen as well.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.ImageAdapter;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 合成界面. <br>
 * 
 */
public class CompoundActivity extends BaseActivity {
	private GridView mGridView;
	private ImageAdapter mCompoundAdapter;
	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;
	private Album album;
	private List<Photo> mPhotoList;
	private boolean[] selected;
	private boolean isSelected = false;
	private ArrayList<Photo> mSelectedPhotoList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compound);
		app = (AlbumApplication) getApplication();
		album = (Album) getIntent().getSerializableExtra("album");
		mPhotoDatabase = new PhotoDatabase(this);
		mSelectedPhotoList = new ArrayList<Photo>();
		mPhotoList = mPhotoDatabase.findPhotoByAlbum(album.getCreatetime());
		// One flag per photo; index i matches mPhotoList index i, and all flags start false.
		selected = new boolean[mPhotoList.size()];
		mGridView = (GridView) findViewById(R.id.compound_gridview);
		mCompoundAdapter = new ImageAdapter(this, mPhotoList, selected,
				app.getSize(), 0);
		mGridView.setAdapter(mCompoundAdapter);
	}

	/**
	 * 界面上触发的事件,都到这里来了.
	 * 
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back: // 返回
			finish();
			break;
		case R.id.button_complete: // 完成按钮
			Utils.i("完成");
			int count = mPhotoList.size();
			mSelectedPhotoList.clear();
			// Reset on every press, like the cleared list above, so a second press recomputes the
			// selection from scratch.
			isSelected = false;
			for (int i = 0; i < count; i++) {
				if (mCompoundAdapter.getSelected()[i]) {
					mSelectedPhotoList.add(mPhotoList.get(i));
					isSelected = true;
				}
			}
			// With nothing checked only a toast shows and no screen opens.
			if (isSelected) {
				// 进入排序拖动页
				Intent intent = new Intent(CompoundActivity.this,
						CompoundDragAndSortActivity.class);
				intent.putExtra("list", mSelectedPhotoList);
				startActivityForResult(intent, 1025);
			} else {
				Utils.toast(CompoundActivity.this, R.string.select_no_photos);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1025 && resultCode == 1025) {
			if (data.getBooleanExtra("compound", false)) {
				finish();
			}
		}
	}
}
