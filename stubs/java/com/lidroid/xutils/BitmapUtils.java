// Replacement for the unserved xUtils library: shows a file or URL image in an ImageView through Picasso.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class BitmapUtils {

	private final Context context;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	// 本地路径按文件读，带 scheme 的（http://、file://、content://）按 URI 读；Picasso 按 EXIF 转正照片
	public void display(ImageView view, String uri, BitmapDisplayConfig config) {
		Picasso picasso = Picasso.with(context);
		RequestCreator request = uri == null || uri.contains("://") ? picasso.load(uri) : picasso.load(new File(uri));
		// A null config throws here; xUtils uses its default config instead.
		BitmapSize max = config.getBitmapMaxSize();
		if (max != null && max.getWidth() > 0 && max.getHeight() > 0)
			request.resize(max.getWidth(), max.getHeight()).centerInside().onlyScaleDown();
		request.into(view);
	}
}
