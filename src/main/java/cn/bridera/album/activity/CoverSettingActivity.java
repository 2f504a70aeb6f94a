/*
 * Shows an album's photos in a three-column grid. A tap writes that photo's path as the album
 * cover, shows a toast and finishes. The photos are read once from PhotoDatabase by the album's
 * createtime. When the album has no photos, the grid's empty view is shown instead.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

import java.util.List;

/**
 * 封面设置：从相册的照片中选一张作为封面，AlbumEditActivity 在 onResume 中重新读取
 */
public class CoverSettingActivity extends BaseActivity {

	private Album album;
	private List<Photo> mPhotoList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover_setting);
		album = (Album) getIntent().getSerializableExtra("album");
		// The click handler indexes this same list by tap position, so it must stay the list the
		// adapter was given.
		mPhotoList = new PhotoDatabase(this).findPhotoByAlbum(album.getCreatetime());

		GridView gridView = (GridView) findViewById(R.id.cover_gridview);
		gridView.setEmptyView(findViewById(R.id.emptyView));
		// 三列正方形，和相册网格一样
		int size = (Utils.getWidth(this) - Utils.dipToPX(this, 8)) / 3;
		gridView.setAdapter(new AlbumPhotoGridAdapter(this, mPhotoList, size, 3));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new AlbumDatabase(CoverSettingActivity.this).updateAlbumCover(album.getCreatetime(),
						mPhotoList.get(position).getPath(), album.getId());
				Utils.toast(CoverSettingActivity.this, R.string.save_success);
				finish();
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}
}
