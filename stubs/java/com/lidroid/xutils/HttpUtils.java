// Replacement for the unserved xUtils library: HTTP requests over HttpURLConnection on a worker thread, answered on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Unlike xUtils, whose send returns an HttpHandler that can cancel the request, this returns
	 * nothing and always delivers a String body.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<String> callBack) {
		main.post(callBack::onStart);
		WORKERS.execute(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod(method.name());
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (method == HttpRequest.HttpMethod.POST) {
					conn.setDoOutput(true);
					conn.getOutputStream().close();
				}
				int code = conn.getResponseCode();
				InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;)
						out.write(buf, 0, n);
					in.close();
				}
				final String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
				final long size = out.size();
				conn.disconnect();
				if (code >= 200 && code < 300) {
					main.post(() -> {
						// onLoading is called once, after the whole body has arrived, whereas
						// xUtils reports progress while downloading.
						callBack.onLoading(size, size, false);
						callBack.onSuccess(new ResponseInfo<String>(body));
					});
				} else {
					final String msg = code + " " + conn.getResponseMessage();
					main.post(() -> callBack.onFailure(new HttpException(msg), body));
				}
			} catch (final IOException e) {
				main.post(() -> callBack.onFailure(new HttpException(e.toString()), e.getMessage()));
			}
		});
	}
}
