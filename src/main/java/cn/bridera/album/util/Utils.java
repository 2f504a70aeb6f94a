package cn.bridera.album.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * 工具类
 */
public class Utils {

	private static final String TAG = "album";

	// 天，只含数字，可直接写进SQL
	public static final SimpleDateFormat yMd = new SimpleDateFormat("yyyyMMdd");
	// 月，按文字排序
	public static final SimpleDateFormat yyyyMM = new SimpleDateFormat("yyyyMM");

	// 应用数据目录，AlbumApplication启动时设置
	public static String LUNAR_DATABASE_PATH = "/data/data/cn.bridera.album";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
