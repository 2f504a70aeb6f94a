/*
 * All three public methods send the same request. request fetches the configured URL on a new
 * thread, reads the first line as an integer and posts that number as text to the listener on the
 * main thread. On any failure the error is logged and the listener is never called.
 */
package cn.bridera.album.util;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向广告配置服务查询要显示的广告类型，结果（一个数字）在主线程交给 DoneListener
 */
public class AdsUtils {

	private static final String ADS_TYPE_URL = "http://www.album-service.example:8088/AlbumSystem/AdsTypeServlet";

	public interface DoneListener {
		void done(String msg);
	}

	// 启动和主界面的广告
	public static void getAdsType(DoneListener listener) {
		request(listener);
	}

	// 主界面相册格子里的广告
	public static void getHomeAds(DoneListener listener) {
		request(listener);
	}

	// 相册里的广告
	public static void getAlbumAds(DoneListener listener) {
		request(listener);
	}

	private static void request(final DoneListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(ADS_TYPE_URL).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Parsing and reformatting normalise the line, e.g. " 02 " becomes "2"; a
					// missing line or a non-number throws and ends in the catch.
					final String type = String.valueOf(Integer.parseInt(reader.readLine().trim()));
					reader.close();
					// Callbacks run on the main thread, so listeners may touch views.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.done(type);
						}
					});
				} catch (Exception e) {
					// No callback on failure, so callers must not wait on one.
					Utils.e("ads type : " + e);
				}
			}
		}).start();
	}
}
