// Stand-in for the GDT ad SDK (not rebuilt): one native ad; the stand-in never delivers any.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {

	String getTitle();

	String getDesc();

	String getIconUrl();

	String getImgUrl();

	void onExposured(View view);

	void onClicked(View view);
}
