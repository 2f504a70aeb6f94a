// Replacement for the unserved xUtils library: how BitmapUtils shows an image.
package com.lidroid.xutils.bitmap;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapDisplayConfig {

	private BitmapSize bitmapMaxSize;

	public BitmapSize getBitmapMaxSize() {
		return bitmapMaxSize;
	}

	public void setBitmapMaxSize(BitmapSize bitmapMaxSize) {
		this.bitmapMaxSize = bitmapMaxSize;
	}

	// 照片总是按 EXIF 方向转正（Picasso 这样做）
	public void setAutoRotation(boolean autoRotation) {
	}
}
