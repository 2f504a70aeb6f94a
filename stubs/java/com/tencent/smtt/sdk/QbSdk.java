// Stand-in for the Tencent X5 SDK (not rebuilt): there is no X5 core to load; pre-init reports ready at once, and WebView is the system one.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {

	public interface PreInitCallback {
		void onCoreInitFinished();

		/**
		 * The X5 SDK passes a boolean here telling whether the X5 core loaded.
		 */
		void onViewInitFinished();
	}

	private static volatile boolean inited;

	public static boolean isTbsCoreInited() {
		return inited;
	}

	public static void preInit(Context context, final PreInitCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			inited = true;
			if (callback != null) {
				callback.onCoreInitFinished();
				callback.onViewInitFinished();
			}
		});
	}
}
