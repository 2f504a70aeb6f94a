/*
 * Loads image files as bitmaps scaled down toward a requested size, and reports their dimensions
 * with EXIF rotation applied. getBitMapSize reads only the bounds, swapping width and height for
 * 90 and 270 degree orientations. Both create methods call it first, derive an inSampleSize from
 * it, and decode under a lock on a shared options object. createBitmap then rotates the pixels to
 * the EXIF orientation, while createBitmapForList leaves them as stored.
 */
package cn.bridera.album.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import cn.bridera.album.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MyBitmapUtil {

	/**
	 * Returned when the file is missing or cannot be opened; the create methods compare against it
	 * to return null.
	 */
	private static final Size ZERO_SIZE = new Size(0, 0);

	/**
	 * Public and mutable; because inJustDecodeBounds is set, decoding with it fills
	 * outWidth/outHeight and returns no pixels. getBitMapSize is synchronized, so two threads do
	 * not read each other's sizes.
	 */
	public static final BitmapFactory.Options OPTIONS_GET_SIZE = new BitmapFactory.Options();
	/**
	 * Shared by both create methods, so inSampleSize is set and used inside one synchronized block
	 * on this object, keeping concurrent decodes from overwriting each other's value.
	 */
	private static final BitmapFactory.Options OPTIONS_DECODE = new BitmapFactory.Options();

	static {
		// 只读取大小
		OPTIONS_GET_SIZE.inJustDecodeBounds = true;
	}

	/*根据路径求原始图片大小*/
	public static synchronized Size getBitMapSize(String filePath) {
		File file = new File(filePath);
		final Size size;

		if (file.exists()) {

			InputStream is = null;

			try {
				is = new FileInputStream(file);
				// Fills outWidth and outHeight from the header; the returned value is discarded
				// since no pixels are decoded.
				BitmapFactory.decodeStream(is, null, OPTIONS_GET_SIZE);
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(filePath);
				} catch (Throwable e) { }
				// If the ExifInterface constructor threw, exif is still null here and the
				// orientation is taken as undefined.
				final int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED : exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				// A 4000x3000 file tagged ROTATE_90 yields 3000x4000, its size as displayed.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						// no break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// 宽高翻转
						size = new Size(OPTIONS_GET_SIZE.outHeight,
								OPTIONS_GET_SIZE.outWidth);
						break;
					default:
						size = new Size(OPTIONS_GET_SIZE.outWidth, OPTIONS_GET_SIZE.outHeight);
						break;
				}
			} catch (FileNotFoundException exception) {
				return ZERO_SIZE;
			} finally {
				closeInputStream(is);
			}
		} else {
			size = ZERO_SIZE;
		}

		return size;
	}

	/**
	 * 根据大小和文件路径创建一个Bitmap，保持了宽高比
	 * @param filePath 文件路径
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @return Bitmap
	 */
	public static Bitmap createBitmap(String filePath, int width, int height) {
		File file = new File(filePath);
		Bitmap bitmap = null;
		if (file.exists()) {

			InputStream is = null;
			try {
				is = new FileInputStream(file);

				// Opens the file again under the class lock; the stream opened above is kept for
				// the pixel decode.
				Size size = getBitMapSize(filePath);
				if(size.equals(ZERO_SIZE)){
					return null;
				}

				// Integer division gives a shrink factor per axis and the larger wins, e.g. a
				// 4000x3000 size at 400x400 gives 10 and 7, so inSampleSize is 10.
				int widthPoor = size.getWidth() / width;
				int heightPoor = size.getHeight() / height;
				int poor = Math.max(widthPoor, heightPoor);

				synchronized (OPTIONS_DECODE) {
					OPTIONS_DECODE.inSampleSize = poor;
					bitmap = BitmapFactory.decodeStream(is, null, OPTIONS_DECODE);

					// 计算旋转角度
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(filePath);
					} catch (Throwable e) { }
					// The size was already computed with the rotation applied, but this decode is
					// unrotated, so the bitmap is rotated here (not when the EXIF could not be read).
					final int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED : exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					int degrees;
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							degrees = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							degrees = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							degrees = 270;
							break;
						default:
							degrees = 0;
							break;
					}

					// 根据角度旋转图片
					if (degrees != 0) {
						// 旋转Bitmap
						Matrix matrix = new Matrix();
						matrix.postRotate(degrees);
						// Builds a new rotated bitmap, after which the unrotated source is
						// recycled to release its pixels.
						Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);
						bitmap.recycle();
						return b;
					} else {
						return bitmap;
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				closeInputStream(is);
			}
		}
		// Reached only when the file is missing or could not be opened, so bitmap is still null.
		return bitmap;
	}


	/**
	 * Same sampling as createBitmap, but with no EXIF lookup or rotation, and it logs the inputs
	 * and computed scale.
	 */
	public static Bitmap createBitmapForList(String filePath, int width, int height) {
		File file = new File(filePath);
		if (file.exists()) {

			InputStream is = null;
			try {
				is = new FileInputStream(file);

				Size size = getBitMapSize(filePath);
				if(size.equals(ZERO_SIZE)){
					return null;
				}

				int widthPoor = size.getWidth() / width;
				int heightPoor = size.getHeight() / height;
				int poor = Math.max(widthPoor, heightPoor);

				Utils.i("width : "+width);
				Utils.i("height : "+height);
				Utils.i("size.getWidth() : "+size.getWidth());
				Utils.i("size.getHeight() : "+size.getHeight());
				Utils.i("scale : "+poor);

				synchronized (OPTIONS_DECODE) {
					OPTIONS_DECODE.inSampleSize = poor;
					return BitmapFactory.decodeStream(is, null, OPTIONS_DECODE);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				closeInputStream(is);
			}
		}
		return null;
	}

	/**
	 * Recycles only a non-null, not yet recycled bitmap, so null or repeated calls do nothing.
	 */
	public static void destory(Bitmap bitmap){
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	/**
	 * A close failure is printed and swallowed so it cannot replace the caller's result.
	 */
	private static void closeInputStream(InputStream is) {
		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

}
