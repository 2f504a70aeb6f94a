// Stand-in for the InMobi ad SDK (not rebuilt): every load answers onAdLoadFailed, and there is nothing to show.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class InMobiInterstitial {

	public interface InterstitialAdListener {
		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdDismissed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

		void onUserLeftApplication(InMobiInterstitial ad);
	}

	private final InterstitialAdListener listener;

	/**
	 * The context and placement id are ignored; the SDK uses the placement id to choose which ad
	 * to request.
	 */
	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(this, new InMobiAdRequestStatus()));
	}

	public void show() {
	}
}
