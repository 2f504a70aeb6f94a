// Stand-in for the GDT ad SDK (not rebuilt): every load answers onNoAD.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.splash.SplashAD;

import java.util.List;

public class NativeAD {

	public interface NativeAdListener {
		void onADLoaded(List<NativeADDataRef> list);

		void onNoAD(int errorCode);

		void onADStatusChanged(NativeADDataRef ref);
	}

	private final NativeAdListener listener;

	public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
		this.listener = listener;
	}

	/**
	 * The count is ignored; the SDK requests up to that many ads.
	 */
	public void loadAD(int count) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(SplashAD.NO_AD));
	}
}
