/*
 * Image methods return new ARGB_8888 bitmaps built from the source. Color filters pass each pixel
 * through colorMatrix. Emboss and sketch work on gray values read with getPixels. Blur and sketch
 * share the in-place boxBlur. Frames copy the image and paint over its edges, with widths taken
 * from border. compound maps view coordinates back to image pixels and draws a sticker onto a copy
 * of the background. The file methods decode a scaled photo through MyBitmapUtil, then pass it to
 * write, which creates parent directories and compresses at quality 90.
 */
package cn.bridera.album.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.bridera.album.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：滤镜、相框、贴图合成、压缩和保存。每个方法都返回新的Bitmap，不改动原图。
 */
public class BitmapUtil {

	/*增强：提高对比度*/
	public static Bitmap heighten(Bitmap bitmap) {
		// Each channel becomes 1.3·c − 38, which stretches contrast around about 127: 200 becomes
		// 222, and 20 gives −12, which clamp turns into 0.
		return colorMatrix(bitmap, new float[] {
				1.3f, 0, 0, -38,
				0, 1.3f, 0, -38,
				0, 0, 1.3f, -38 });
	}

	/*怀旧：棕褐色*/
	public static Bitmap oldRemeber(Bitmap bitmap) {
		// Each output channel mixes all three inputs, so pure white gives about 344 for red
		// (0.393+0.769+0.189 times 255), and clamp cuts it to 255.
		return colorMatrix(bitmap, new float[] {
				0.393f, 0.769f, 0.189f, 0,
				0.349f, 0.686f, 0.168f, 0,
				0.272f, 0.534f, 0.131f, 0 });
	}

	/*粉红*/
	public static Bitmap pink(Bitmap bitmap) {
		// These tints only add offsets and scale down one channel; red 220 plus 40 is clamped to
		// 255.
		return colorMatrix(bitmap, new float[] {
				1, 0, 0, 40,
				0, 0.85f, 0, 0,
				0, 0, 1, 20 });
	}

	/*冷色：偏蓝*/
	public static Bitmap cool(Bitmap bitmap) {
		return colorMatrix(bitmap, new float[] {
				0.85f, 0, 0, 0,
				0, 1, 0, 10,
				0, 0, 1, 40 });
	}

	/*偏黄*/
	public static Bitmap yellow(Bitmap bitmap) {
		return colorMatrix(bitmap, new float[] {
				1, 0, 0, 30,
				0, 1, 0, 30,
				0, 0, 0.8f, 0 });
	}

	/*暖色：偏橙红*/
	public static Bitmap warm(Bitmap bitmap) {
		return colorMatrix(bitmap, new float[] {
				1, 0, 0, 35,
				0, 1, 0, 10,
				0, 0, 0.85f, 0 });
	}

	/*浮雕：与左上方像素的灰度差加上中灰*/
	public static Bitmap emboss(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = getPixels(bitmap);
		int[] out = new int[px.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				// The neighbor is one row up and one column left; on the first row or column a
				// pixel is compared with itself, which gives flat gray 128.
				int prev = (x > 0 && y > 0) ? px[i - w - 1] : px[i];
				// Example: gray 100 against a neighbor of 60 gives 168; the +128 keeps flat areas
				// mid gray.
				int v = clamp(gray(px[i]) - gray(prev) + 128);
				out[i] = Color.argb(Color.alpha(px[i]), v, v, v);
			}
		}
		return create(out, w, h);
	}

	/*黑白*/
	public static Bitmap blackWhite(Bitmap bitmap) {
		// Same weights as gray(), but applied in float, so all three channels get one value.
		return colorMatrix(bitmap, new float[] {
				0.299f, 0.587f, 0.114f, 0,
				0.299f, 0.587f, 0.114f, 0,
				0.299f, 0.587f, 0.114f, 0 });
	}

	/*胶片：负片*/
	public static Bitmap film(Bitmap bitmap) {
		// Each channel becomes 255 − c, so 30 becomes 225; alpha is kept.
		return colorMatrix(bitmap, new float[] {
				-1, 0, 0, 255,
				0, -1, 0, 255,
				0, 0, -1, 255 });
	}

	/**
	 * 素描：灰度图与其反相模糊图做颜色减淡
	 * @param radius 模糊半径
	 * @param times 模糊次数
	 */
	public static Bitmap sketch(Bitmap bitmap, int radius, int times) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = getPixels(bitmap);
		int[] inverted = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			int v = 255 - gray(px[i]);
			inverted[i] = Color.rgb(v, v, v);
		}
		// If radius is below 1 nothing is blurred, and every pixel then comes out white, since
		// g·255/g is 255.
		boxBlur(inverted, w, h, radius, times);
		for (int i = 0; i < px.length; i++) {
			int g = gray(px[i]), b = Color.red(inverted[i]);
			// Color dodge g·255/(255 − b): g=100, b=55 gives 25500/200 = 127. The b ≥ 255 branch
			// avoids division by zero and gives white.
			int v = b >= 255 ? 255 : Math.min(255, g * 255 / (255 - b));
			px[i] = Color.argb(Color.alpha(px[i]), v, v, v);
		}
		return create(px, w, h);
	}

	/**
	 * 模糊：横竖两个方向的均值模糊，重复times次
	 * @param radius 模糊半径
	 * @param times 模糊次数
	 */
	public static Bitmap blur(Bitmap bitmap, int radius, int times) {
		int[] px = getPixels(bitmap);
		// px is blurred in place; create then puts it into a new bitmap, so the source stays as it
		// is.
		boxBlur(px, bitmap.getWidth(), bitmap.getHeight(), radius, times);
		return create(px, bitmap.getWidth(), bitmap.getHeight());
	}

	/*普通相框：白边加一条灰色内线*/
	public static Bitmap getBitmapNormalFrame(Bitmap bitmap) {
		// Canvas needs a mutable bitmap, which copy provides.
		Bitmap out = copy(bitmap);
		Canvas canvas = new Canvas(out);
		// For example, 1000x800 gives b = 40.
		int w = out.getWidth(), h = out.getHeight(), b = border(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		drawBorder(canvas, w, h, b, paint);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		// Stroke width is b/8 but at least 1, so the minimum border of 4 gives a 1 px line
		// centered on the inner edge.
		paint.setStrokeWidth(Math.max(1, b / 8));
		canvas.drawRect(b, b, w - b, h - b, paint);
		return out;
	}

	/*花边相框：粉色边上画一圈五瓣小花*/
	public static Bitmap getBitmapFlowerFrame(Bitmap bitmap) {
		Bitmap out = copy(bitmap);
		Canvas canvas = new Canvas(out);
		int w = out.getWidth(), h = out.getHeight(), b = border(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFF48FB1);
		// The border must be painted first, because drawFlower leaves the shared paint white and
		// then yellow.
		drawBorder(canvas, w, h, b, paint);
		// c is the middle of the border strip; flowers sit one border width apart.
		float c = b / 2f;
		for (float x = c; x < w; x += b) {
			drawFlower(canvas, x, c, b, paint);
			drawFlower(canvas, x, h - c, b, paint);
		}
		// Side columns start one cell below the top row and stop above the bottom strip, so corner
		// flowers are not drawn twice.
		for (float y = c + b; y < h - b; y += b) {
			drawFlower(canvas, c, y, b, paint);
			drawFlower(canvas, w - c, y, b, paint);
		}
		return out;
	}

	/*半圆相框：蓝色边，内沿一排半圆*/
	public static Bitmap getBitmapSemicircleFrame(Bitmap bitmap) {
		Bitmap out = copy(bitmap);
		Canvas canvas = new Canvas(out);
		int w = out.getWidth(), h = out.getHeight(), b = border(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF64B5F6);
		drawBorder(canvas, w, h, b, paint);
		// 圆心在内沿上，露出的一半就是半圆
		float r = b / 2f;
		// Running from b+r to w−b−r keeps every circle within the inner edge span, clear of the
		// corners: w=1000, b=40, r=20 gives centers 60, 100, …, 940.
		for (float x = b + r; x <= w - b - r; x += b) {
			canvas.drawCircle(x, b, r, paint);
			canvas.drawCircle(x, h - b, r, paint);
		}
		for (float y = b + r; y <= h - b - r; y += b) {
			canvas.drawCircle(b, y, r, paint);
			canvas.drawCircle(w - b, y, r, paint);
		}
		return out;
	}

	/*胶片相框：上下黑边，带白色齿孔*/
	public static Bitmap getBitmapFilmFrame(Bitmap bitmap) {
		Bitmap out = copy(bitmap);
		Canvas canvas = new Canvas(out);
		// The strips are twice the usual border: 40 becomes 80.
		int w = out.getWidth(), h = out.getHeight(), b = border(out) * 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, w, b, paint);
		canvas.drawRect(0, h - b, w, h, paint);
		paint.setColor(Color.WHITE);
		// Holes fill the middle third of each strip, from hole to 2·hole at the top. They are
		// spaced 2·hole apart, start at hole/2, and the loop stops before a hole would cross the
		// right edge.
		float hole = b / 3f;
		for (float x = hole / 2; x + hole <= w; x += hole * 2) {
			canvas.drawRoundRect(new RectF(x, hole, x + hole, hole * 2), hole / 4, hole / 4, paint);
			canvas.drawRoundRect(new RectF(x, h - hole * 2, x + hole, h - hole), hole / 4, hole / 4, paint);
		}
		return out;
	}

	/*邮票相框：白边，外沿一圈深灰齿孔*/
	public static Bitmap getBitmapStampFrame(Bitmap bitmap) {
		Bitmap out = copy(bitmap);
		Canvas canvas = new Canvas(out);
		int w = out.getWidth(), h = out.getHeight(), b = border(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		drawBorder(canvas, w, h, b, paint);
		paint.setColor(Color.LTGRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1, b / 8));
		canvas.drawRect(b, b, w - b, h - b, paint);
		// The stroke style is reset to fill for the dots after the stroked inner line.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		// With r = b/3 the spacing 3r equals b; centers lie on the canvas edge, so only inner
		// halves show, cutting perforation notches.
		float r = b / 3f;
		for (float x = 0; x <= w; x += r * 3) {
			canvas.drawCircle(x, 0, r, paint);
			canvas.drawCircle(x, h, r, paint);
		}
		for (float y = 0; y <= h; y += r * 3) {
			canvas.drawCircle(0, y, r, paint);
			canvas.drawCircle(w, y, r, paint);
		}
		return out;
	}

	/**
	 * 把贴图合成到背景图上。背景显示在viewWidth x viewHeight的ImageView里（默认FIT_CENTER：等比缩放后居中），
	 * (x,y)是贴图中心在该View中的坐标；贴图按View里的大小画，所以和背景一起换算回原图坐标。
	 */
	public static Bitmap compound(Bitmap bg, Bitmap overlay, int viewWidth, int viewHeight, int x, int y) {
		Bitmap out = copy(bg);
		// This matches FIT_CENTER: the smaller ratio fits the whole background, and dx, dy center
		// it. For a 2000x1000 image in a 1000x1000 view, scale is 0.5, dx is 0 and dy is 250.
		float scale = Math.min((float) viewWidth / bg.getWidth(), (float) viewHeight / bg.getHeight());
		float dx = (viewWidth - bg.getWidth() * scale) / 2, dy = (viewHeight - bg.getHeight() * scale) / 2;
		Matrix matrix = new Matrix();
		// The overlay center is moved to the origin, enlarged by 1/scale so it keeps its on-screen
		// size, then moved to the touch point in image pixels. In the example, (500,500) maps to
		// (1000,500), and a 100 px overlay covers 200 image px.
		matrix.postTranslate(-overlay.getWidth() / 2f, -overlay.getHeight() / 2f);
		matrix.postScale(1 / scale, 1 / scale);
		matrix.postTranslate((x - dx) / scale, (y - dy) / scale);
		new Canvas(out).drawBitmap(overlay, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/*压缩成合成视频用的图片（约800x600），方向摆正*/
	public static void compressPhoto(String srcPath, String destPath, Bitmap.CompressFormat format) {
		compress(srcPath, destPath, format, 800, 600);
	}

	/*上传前压缩：缩到屏幕长边左右，方向摆正*/
	public static void OSScompressPhoto(Context context, String srcPath, String destPath, Bitmap.CompressFormat format) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The longer screen side is used as both bounds, so portrait and landscape photos get the
		// same limit.
		int side = Math.max(dm.widthPixels, dm.heightPixels);
		compress(srcPath, destPath, format, side, side);
	}

	/*保存图片，bitmap为null或路径为空时不保存；.png存为PNG，其余存为JPEG*/
	public static void saveImage(Bitmap bitmap, String path) {
		if (bitmap == null || TextUtils.isEmpty(path)) {
			Utils.e("saveImage: 没有图片或路径为空");
			return;
		}
		// The check ignores case, so ".PNG" also gives PNG; anything else, including no extension,
		// becomes JPEG.
		write(bitmap, path, path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
	}

	private static void compress(String srcPath, String destPath, Bitmap.CompressFormat format, int width, int height) {
		Bitmap bitmap = MyBitmapUtil.createBitmap(srcPath, width, height);
		if (bitmap == null) {
			Utils.e("无法解码：" + srcPath);
			return;
		}
		write(bitmap, destPath, format);
		// The decoded bitmap is used only for this write, so it is recycled straight after.
		bitmap.recycle();
	}

	/*写文件，先建好上级目录*/
	private static boolean write(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		// getParentFile is null for a bare file name. The result of mkdirs is ignored; if the
		// directory is missing, opening the stream throws FileNotFoundException, an IOException.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 applies to lossy formats; PNG ignores it. The result is compress's own
			// success flag.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			Utils.e("保存失败：" + path + " " + e);
			return false;
		} finally {
			// The stream is closed on success and on failure; a failed close is only printed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*3x4矩阵：每行是r,g,b的系数加偏移*/
	private static Bitmap colorMatrix(Bitmap bitmap, float[] m) {
		// m holds three rows of four: channel k = m[4k]·r + m[4k+1]·g + m[4k+2]·b + m[4k+3],
		// clamped to 0..255, and alpha is copied.
		int[] px = getPixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int c = px[i], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
			px[i] = Color.argb(Color.alpha(c),
					clamp(m[0] * r + m[1] * g + m[2] * b + m[3]),
					clamp(m[4] * r + m[5] * g + m[6] * b + m[7]),
					clamp(m[8] * r + m[9] * g + m[10] * b + m[11]));
		}
		return create(px, bitmap.getWidth(), bitmap.getHeight());
	}

	/*均值模糊：先按行后按列滑动求平均，边缘取最近的像素，透明度不变*/
	private static void boxBlur(int[] px, int w, int h, int radius, int times) {
		if (radius < 1) {
			return;
		}
		// A times value of 0 or less still runs one round.
		for (int t = 0; t < Math.max(1, times); t++) {
			boxBlurLines(px, w, h, 1, w, radius);
			boxBlurLines(px, h, w, w, 1, radius);
		}
	}

	/*len个像素一条线，共lines条；step是线内相邻像素的下标差，lineStep是相邻两条线起点的下标差*/
	private static void boxBlurLines(int[] px, int len, int lines, int step, int lineStep, int radius) {
		// line copies the current row or column, because px is overwritten while the window still
		// needs the original values.
		int[] line = new int[len];
		int n = radius * 2 + 1;
		for (int l = 0; l < lines; l++) {
			int start = l * lineStep;
			for (int i = 0; i < len; i++) {
				line[i] = px[start + i * step];
			}
			int sr = 0, sg = 0, sb = 0;
			// This primes the sums for pixel 0. Indices below 0 read pixel 0, so with radius 2
			// pixel 0 counts three times and every window has n samples.
			for (int i = -radius; i <= radius; i++) {
				int c = line[Math.min(Math.max(i, 0), len - 1)];
				sr += Color.red(c);
				sg += Color.green(c);
				sb += Color.blue(c);
			}
			for (int i = 0; i < len; i++) {
				px[start + i * step] = Color.argb(Color.alpha(line[i]), sr / n, sg / n, sb / n);
				int out = line[Math.max(i - radius, 0)], in = line[Math.min(i + radius + 1, len - 1)];
				sr += Color.red(in) - Color.red(out);
				sg += Color.green(in) - Color.green(out);
				sb += Color.blue(in) - Color.blue(out);
			}
		}
	}

	private static void drawFlower(Canvas canvas, float cx, float cy, int b, Paint paint) {
		// Five white petals of radius b/5, centered b/5 from (cx,cy) at 72° steps, then a yellow
		// center; the paint is left yellow.
		float r = b / 5f;
		paint.setColor(Color.WHITE);
		for (int k = 0; k < 5; k++) {
			double a = Math.PI * 2 * k / 5;
			canvas.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, r, paint);
		}
		paint.setColor(0xFFFFD54F);
		canvas.drawCircle(cx, cy, r * 0.8f, paint);
	}

	/*四条宽为b的边*/
	private static void drawBorder(Canvas canvas, int w, int h, int b, Paint paint) {
		// Top and bottom span the full width, and the sides fill only between them, so each corner
		// is painted once.
		canvas.drawRect(0, 0, w, b, paint);
		canvas.drawRect(0, h - b, w, h, paint);
		canvas.drawRect(0, b, b, h - b, paint);
		canvas.drawRect(w - b, b, w, h - b, paint);
	}

	/*边宽：短边的1/20*/
	private static int border(Bitmap bitmap) {
		// 1000x800 gives 40; 60x60 gives 3, which is raised to 4.
		return Math.max(4, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 20);
	}

	private static Bitmap copy(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	private static int[] getPixels(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Pixels are row-major at index y·w + x, which emboss and boxBlur rely on.
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static Bitmap create(int[] px, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	private static int gray(int c) {
		// Integer weights out of 1000: white gives 255, pure red gives 76.
		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
	}

	private static int clamp(float v) {
		// The cast truncates, so 254.9 becomes 254.
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}
}
