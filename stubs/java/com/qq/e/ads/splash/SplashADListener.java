// Stand-in for the GDT ad SDK (not rebuilt): what a splash ad reports.
package com.qq.e.ads.splash;

public interface SplashADListener {

	void onADPresent();

	void onADDismissed();

	void onNoAD(int errorCode);
}
