/*
 * Static helpers for the cloud feature: access to the cloud preferences file, a check for whether
 * a named service is running, the byte size of a space plan, one lazily built shared HttpClient,
 * and MD5 hex hashing.
 */
package cn.bridera.album.cloud;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 云端同步用的工具：云端设置、服务状态、空间套餐、HTTP 和 MD5
 */
public class CloudUtils {

	// 各空间套餐的大小：0 免费，1、2 付费
	private static final long[] CLOUD_SPACE_SIZES = { 1L << 30, 10L << 30, 100L << 30 };

	private static HttpClient httpClient;

	public static SharedPreferences getCloudSetting(Context context) {
		return context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getCloudEditor(Context context) {
		return getCloudSetting(context).edit();
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches on full class names against each running service.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static long getCloudSpaceSize(int cloudSpaceType) {
		// The plan type indexes the table directly: 0 gives 1 GiB (1L << 30), 1 gives 10 GiB and 2
		// gives 100 GiB. Any other value throws ArrayIndexOutOfBoundsException.
		return CLOUD_SPACE_SIZES[cloudSpaceType];
	}

	// 多个上传任务共用，连接池是线程安全的。服务器都是 http：只注册 http，
	// 不加载 httpclient 的 SSL 工厂（它与 Android 自带的 org.apache.http.conn.ssl 旧类冲突）
	public static synchronized HttpClient getHttpClient() {
		// Because the method is synchronized, the first caller builds exactly one client, and
		// every thread then shares it.
		if (httpClient == null) {
			httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
		}
		return httpClient;
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Sign 1 makes BigInteger read the digest as positive, and %032x pads leading zeros so
			// the result is always 32 lowercase hex characters. For example, a digest starting
			// with byte 0x0a still begins with 0a.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so this only turns the checked
			// exceptions into an unchecked one.
			throw new RuntimeException(e);
		}
	}
}
