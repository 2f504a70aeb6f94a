// Stand-in for the GDT ad SDK (not rebuilt): every load answers onNoAD, and there is nothing to show.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.splash.SplashAD;

public class InterstitialAD {

	private AbstractInterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String posId) {
	}

	public void setADListener(AbstractInterstitialADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		final AbstractInterstitialADListener l = listener;
		if (l != null)
			new Handler(Looper.getMainLooper()).post(() -> l.onNoAD(SplashAD.NO_AD));
	}

	public void show() {
	}
}
