/*
 * Offers a companion calendar app: the download button launches it if its package is installed,
 * otherwise CheckUpdate downloads the APK. Installation is detected by whether getPackageInfo
 * succeeds; any exception is swallowed and leaves packageInfo null. onResume repeats the check and
 * relabels the button, so returning after an install shows the open label.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.bridera.album.R;
import cn.bridera.album.util.CheckUpdate;

public class ChineseCalendarActivity extends BaseActivity {
	private Button btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the layout set in BaseActivity.onCreate, so this layout has to provide the main
		// view that BaseActivity gives a background.
		setContentView(R.layout.activity_chinese_calendar);
		btn = (Button) findViewById(R.id.download);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.download:
			// Stays null when getPackageInfo throws because the package is not installed, which
			// sends the click to the download branch.
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						"cn.bridera.calendar", 0);
			} catch (Exception e) {
			}

			if (packageInfo != null) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(
						"cn.bridera.calendar");
				startActivity(intent);
			} else {
				CheckUpdate checkUpdate = new CheckUpdate(this, false);
				checkUpdate
						.downloadCalendar("http://downloads.example/apk/calendar.apk");
			}
			break;
		case R.id.close:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so an install or uninstall made while away is reflected in
		// the button text.
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(
					"cn.bridera.calendar", 0);
		} catch (Exception e) {
		}

		if (packageInfo != null) {
			btn.setText(R.string.calendar_open);
		} else {
			btn.setText(R.string.calendar_download);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
