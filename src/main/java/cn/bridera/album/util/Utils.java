/*
 * Static helpers shared across the app: logging under one tag, network checks, short toasts,
 * string and email checks, display metrics, date formats and fresh bitmap helper objects. Each
 * SimpleDateFormat field is a single instance shared by all callers.
 */
package cn.bridera.album.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 工具类
 */
public class Utils {

	/**
	 * Every log line from i and e carries this tag.
	 */
	private static final String TAG = "album";

	// 天，只含数字，可直接写进SQL
	public static final SimpleDateFormat yMd = new SimpleDateFormat("yyyyMMdd");
	// 月，按文字排序
	public static final SimpleDateFormat yyyyMM = new SimpleDateFormat("yyyyMM");
	/**
	 * Full date and time to the second.
	 */
	public static final SimpleDateFormat yMdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Chinese year-month-day form.
	 */
	public static final SimpleDateFormat yyyynMMyddr = new SimpleDateFormat("yyyy年MM月dd日");

	// 头像目录；云端资料保存的头像文件名是 header.jpg
	public static final String DIR_HEADER = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera" + File.separator + "header";
	public static final String PATH_HEADER = DIR_HEADER + File.separator + "header.jpg";
	// 拍照、裁剪头像时的临时文件
	public static final String PATH_TEMP_HEADER = DIR_HEADER + File.separator + "temp.jpg";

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
		// Needs an active network that is also connected; no active network gives false.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Looks only at the active network's type; no active network gives false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String convertNullStr(String str) {
		// Turns null into "" so callers can put the value into JSON or request parameters.
		return str == null ? "" : str;
	}

	public static boolean isEmail(String email) {
		return !TextUtils.isEmpty(email) && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static int dipToPX(Context context, float dip) {
		// Rounds to the nearest pixel: at density 1.5, 3 dip gives 4.5 + 0.5 = 5.0, so 5; at
		// density 2.0, 10 dip gives 20.5, cast to 20.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 屏幕宽度（像素）
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// 屏幕高度（像素）
	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	// 状态栏高度（像素）
	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is absent, which gives a height of 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	// 本地化的“月日”格式
	public static DateFormat getM_D(Context context) {
		// The "MMMd" skeleton is arranged for the default locale, so the order of month and day
		// follows that locale.
		return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd"));
	}

	// 本地化的“年月日”格式
	public static DateFormat getM_D_Y(Context context) {
		// The system chooses the format from this context's locale settings.
		return android.text.format.DateFormat.getMediumDateFormat(context);
	}

	public static BitmapUtils getBitmapUtils(Context context) {
		// Creates a new BitmapUtils on each call; nothing here caches it.
		return new BitmapUtils(context);
	}

	// 调用者会修改它，所以每次新建
	public static BitmapDisplayConfig getBitmapDisplayConfig() {
		return new BitmapDisplayConfig();
	}
}
