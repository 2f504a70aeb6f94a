/*
 * One shared loader hands each local file to Picasso, with an optional placeholder and target
 * size.
 */
package cn.bridera.album.util.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * 异步加载本地图片到ImageView：交给Picasso在后台线程按大小解码并缓存；
 * 同一个ImageView再次加载时旧的请求被取消，复用的列表项不会显示旧图。
 */
public class ImageManager2 {

	private static ImageManager2 instance;

	private final Context context;

	private ImageManager2(Context context) {
		// Holding the application context keeps the singleton from holding an Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * synchronized so two first calls on different threads create one instance; contexts from
	 * later calls are ignored.
	 */
	public static synchronized ImageManager2 from(Context context) {
		if (instance == null) {
			instance = new ImageManager2(context);
		}
		return instance;
	}

	/**
	 * 先显示占位图，再显示按width x height居中裁剪的图片
	 * @param placeholderResId 占位图，0表示没有
	 */
	public void displayImage(ImageView imageView, String path, int placeholderResId, int width, int height) {
		RequestCreator request = Picasso.with(context).load(new File(path));
		if (placeholderResId != 0) {
			request.placeholder(placeholderResId);
		}
		// Picasso只在宽高都大于0时才能居中裁剪
		if (width > 0 && height > 0) {
			// centerCrop fills the whole width x height box and cuts the longer side.
			request.resize(width, height).centerCrop();
		}
		request.into(imageView);
	}
}
