/*
 * Edits one album passed in as the "album" extra: it renames the album, opens the cover and play
 * setting screens, and deletes the album with its photos. The name field and header come from the
 * intent's copy. onResume reloads the album from the database by createtime, so a cover changed on
 * the cover screen shows on return. When no cover file exists, a built-in drawable is shown
 * instead.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;

public class AlbumEditActivity extends BaseActivity{
	private Album album;
	private AlbumDatabase mAlbumDatabase;
	private PhotoDatabase mPhotoDatabase;
	private EditText mAlbumName;
	private TextView mHeaderTitle;
	private CheckBox mCheckbox;
	private BitmapUtils mBitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;
	private ImageView cover;
	/**
	 * Built-in covers for album ids 1 to 6, indexed by id minus one.
	 */
	private int[] coverId={R.drawable.cover_personal,R.drawable.cover_family,R.drawable.cover_scenery,R.drawable.cover_baby,R.drawable.cover_business,R.drawable.cover_private};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_edit);
		mAlbumDatabase=new AlbumDatabase(this);
		mPhotoDatabase=new PhotoDatabase(this);
		album=(Album) getIntent().getSerializableExtra("album");
		
		cover=(ImageView)findViewById(R.id.album_edit_cover_imageview);
		// The cover preview is fixed at 35dp square, the same bound later given to the bitmap
		// loader.
		ViewGroup.LayoutParams params=cover.getLayoutParams();
		params.height=Utils.dipToPX(this, 35);
		params.width=Utils.dipToPX(this, 35);
		cover.setLayoutParams(params);
		mBitmapUtils=Utils.getBitmapUtils(this);
		mDisplayConfig=Utils.getBitmapDisplayConfig();
		mDisplayConfig.setAutoRotation(true);
		
		mHeaderTitle=(TextView)findViewById(R.id.activity_head_title_textview);
		mHeaderTitle.setText(album.getName());
		mAlbumName=(EditText)findViewById(R.id.album_edit_name_text);
		mAlbumName.setText(album.getName());
		// Puts the cursor after the last character of the current name.
		mAlbumName.setSelection(album.getName().length());
		mCheckbox=(CheckBox)findViewById(R.id.album_edit_code_checkbox);
		// Checked when the album's password flag is 1.
		mCheckbox.setChecked(album.getPassword()==1);
	}

	public void click(View view){
		switch(view.getId()){
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			String newName=mAlbumName.getText().toString();
			// An empty field closes without saving, and whitespace alone shows an error and keeps
			// the screen open. Anything else is saved trimmed, so "  Trip " is stored as "Trip".
			if(TextUtils.isEmpty(newName)){
				finish();
			}else if(TextUtils.isEmpty(newName.trim())){
				mAlbumName.setError(getResources().getString(R.string.album_not_null));
			}else{
				mAlbumDatabase.updateAlbumName(newName.trim(),album.getCreatetime(),album.getId());
				finish();
			}
			break;
		case R.id.album_edit_cover:
			Intent cover=new Intent(AlbumEditActivity.this,CoverSettingActivity.class);
			cover.putExtra("album", album);
			startActivity(cover);
			break;
		case R.id.album_edit_play_setting:
			Intent intent=new Intent(AlbumEditActivity.this,PlaySettingActivity.class);
			intent.putExtra("album", album);
			startActivity(intent);
			break;
		case R.id.album_edit_button_delete:
			new AlertDialog.Builder(this).setTitle(R.string.dialog_delete_album_title).
			setMessage(R.string.dialog_delete_album_message).
			setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The album row goes first, then every photo row keyed by the album's
					// createtime; no files on disk are touched here.
					mAlbumDatabase.deleteAlbum(album.getCreatetime(),album.getId());
					mPhotoDatabase.deletePhotoByAlbum(album.getCreatetime());
					finish();
				}
			}).
			setNegativeButton(R.string.cancel, null).create().show();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// findAlbumById is given the createtime, the same key the other database calls use.
		album=mAlbumDatabase.findAlbumById(album.getCreatetime());
		String coverPath=album.getCover();
		File file=null;
		if(!TextUtils.isEmpty(coverPath))
			file=new File(coverPath);
		// This branch runs when the cover path is empty or the file is gone. Id 3 picks coverId[(3
		// - 1) % 6] = coverId[2], the scenery cover, and ids from 7 up get the default cover.
		if(file==null||!file.exists()){
			if(album.getId()<7){
				cover.setImageResource(coverId[(album.getId()-1)%6]);
			}else{
				cover.setImageResource(R.drawable.cover_default);
			}
			
		}else{
			// The loader decodes the cover no larger than the 35dp view.
			mDisplayConfig.setBitmapMaxSize(new BitmapSize(Utils.dipToPX(this, 35),Utils.dipToPX(this, 35)));
			mBitmapUtils.display(cover,coverPath, mDisplayConfig);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Asks the media scanner to scan one file.
	 */
	private void refreshAlbum(File file) {
		Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri=Uri.fromFile(file);
		intent.setData(uri);
		sendBroadcast(intent);
	}
}
