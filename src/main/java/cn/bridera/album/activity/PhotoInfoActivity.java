/*
 * Shows the details of one photo (album name, creation time, resolution, size and an optional
 * address) and lets the user edit its remarks. onCreate reloads the photo from PhotoDatabase using
 * only the id of the serialized Photo in the intent, so every displayed value comes from the
 * database copy. click saves the remarks to the database, then hands the updated photo and the
 * received index back to the caller under result code PhotoBrowseActivity.INFO.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

import java.util.Calendar;

public class PhotoInfoActivity extends BaseActivity {

	private PhotoDatabase mPhotoDatabase;
	private AlbumDatabase mAlbumDatebase;

	private Photo mPhoto;

	private TextView mAlbum;
	private TextView mCreateTime;
	private TextView mResolution;
	private TextView mSize;
	private TextView mAdress;
	private EditText mRemarks;

	private int index;
	private LinearLayout photo_info_adress_lin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_info);
		mAlbum = (TextView) findViewById(R.id.photo_info_album);
		mCreateTime = (TextView) findViewById(R.id.photo_info_createtime);
		mResolution = (TextView) findViewById(R.id.photo_info_resolution);
		mSize = (TextView) findViewById(R.id.photo_info_size);
		photo_info_adress_lin = (LinearLayout) findViewById(R.id.photo_info_adress_lin);
		mAdress = (TextView) findViewById(R.id.photo_info_adress);
		mRemarks = (EditText) findViewById(R.id.photo_info_remarks_edittext);
		mRemarks.clearFocus();
		mPhotoDatabase = new PhotoDatabase(this);

		Intent intent = getIntent();
		// Defaults to 0 when absent; it is not used here except to be returned unchanged, so the
		// caller can find which photo changed.
		index = intent.getIntExtra("index", 0);
		// The "photo" extra must be present; only its id is read, and the fresh database row is
		// what gets shown and later saved.
		mPhoto = mPhotoDatabase.findPhotoById(((Photo) intent
				.getSerializableExtra("photo")).getId());

		mAlbumDatebase = new AlbumDatabase(this);

		String albumName = mAlbumDatebase.findAlbumNameById(mPhoto.getAlbum()) ;

		Calendar calendar = Calendar.getInstance();
		// The stored create time is treated as epoch milliseconds.
		calendar.setTimeInMillis(mPhoto.getCreatetime());
		mAlbum.setText(albumName);
		mCreateTime.setText(Utils.yMdHms.format(calendar.getTime()));
		mResolution.setText(mPhoto.getWidth() + "x" + mPhoto.getHeight());
		// Integer division truncates, so 2047 shows as "1Kb" and anything under 1024 as "0Kb".
		mSize.setText((mPhoto.getSize() / 1024) + "Kb");

		// 有地址时才显示地址栏
		if (mPhoto.getAddress() != null && !"".equals(mPhoto.getAddress())) {
			photo_info_adress_lin.setVisibility(LinearLayout.VISIBLE);
			mAdress.setText(""+ mPhoto.getAddress());
		} else {
			photo_info_adress_lin.setVisibility(LinearLayout.GONE);
		}

		mRemarks.setText(mPhoto.getRemarks());
		// Puts the cursor after the existing remarks so typing appends.
		mRemarks.setSelection(mRemarks.getText().toString().length());

	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			// The database is written before the in-memory copy, so the Photo sent back matches
			// what was stored.
			mPhotoDatabase.updatePhotoRemarks(mPhoto.getId(), 
					mPhoto.getPath(), mRemarks.getText().toString());
			mPhoto.setRemarks(mRemarks.getText().toString());
			Utils.toast(this, R.string.save_success);
			Intent data = new Intent();
			data.putExtra("index", index);
			data.putExtra("photo", mPhoto);
			// The caller tells this result apart by the INFO code and uses index to replace its
			// entry.
			setResult(PhotoBrowseActivity.INFO, data);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
