/*
 * Keeps decoded bitmaps in one process-wide LruCache keyed by path and requested size. Misses and
 * recycled entries are decoded again through MyBitmapUtil.createBitmap and stored.
 */
package cn.bridera.album.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存：按路径和大小缓存MyBitmapUtil.createBitmap的结果，供幻灯片和浏览界面反复取用。
 */
public class MyBitmapLRU {

	// 最多占用八分之一的可用内存，单位KB
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	private static String key(String filePath, int width, int height) {
		// Size is part of the key, so one file at two sizes is cached twice.
		return filePath + "_" + width + "_" + height;
	}

	/**
	 * 先取缓存，没有（或已回收）时按大小解码并放入缓存
	 * @return Bitmap，文件不存在或无法解码时为null
	 */
	public static Bitmap createBitmap(String filePath, int width, int height) {
		String key = key(filePath, width, height);
		Bitmap bitmap = CACHE.get(key);
		// A bitmap recycled elsewhere counts as a miss; put then replaces it.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = MyBitmapUtil.createBitmap(filePath, width, height);
			if (bitmap != null) {
				CACHE.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/*移除一张图片的缓存，图片可能还在显示，所以不回收*/
	public static void deleteCache(String filePath, int width, int height) {
		CACHE.remove(key(filePath, width, height));
	}

	/*清空缓存，编辑保存后重新解码*/
	public static void cleanCache() {
		CACHE.evictAll();
	}
}
