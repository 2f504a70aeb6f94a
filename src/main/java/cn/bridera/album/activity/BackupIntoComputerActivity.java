/*
 * Shows the folder that holds the album files on external storage so the user can copy it to a
 * computer; the back button only finishes.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.bridera.album.R;

import java.io.File;

/**
 * 备份到电脑：告诉用户相册文件所在的文件夹（外部存储的.bridera/album），用数据线复制到电脑
 */
public class BackupIntoComputerActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_into_computer);
		// The path is built from the external storage root, for example a root of /sdcard gives
		// /sdcard/.bridera/album.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera" + File.separator + "album";
		((TextView) findViewById(R.id.backup_into_computer_path)).setText(getString(R.string.backup_into_computer_path, path));
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}
}
