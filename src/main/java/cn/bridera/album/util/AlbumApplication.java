/*
 * Application-wide holder for shared values: a changed flag, a per-process random number, and
 * screen and grid sizes set by other code. At start it also points Utils.LUNAR_DATABASE_PATH at
 * the app's data directory.
 */
package cn.bridera.album.util;

import android.app.Application;

import java.util.Random;

/**
 * <p>Title:AlbumApplication</p>
 * <p>Description: 用于存储Application的全局变量</p>
 */
public class AlbumApplication extends Application {
	// 是否改变
	private boolean isChanged;
	private int random;

	// 屏幕宽高、网格单元和图片的大小（像素）
	private int width;
	private int height;
	private int size;
	private int image_width;
	private int image_height;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, before any activity or service runs, so code using this static path
		// sees the data directory.
		Utils.LUNAR_DATABASE_PATH = getApplicationInfo().dataDir;
		// 最小值是闭区间、最大值是开区间
		random = new Random().nextInt(5) + 1;
	}
	
	public boolean getIsChanged() {
		return isChanged;
	}

	public void setIsChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}
	
	/**
	 * Fixed once per process in onCreate. nextInt(5) yields 0 to 4, so after adding 1 this is
	 * always between 1 and 5.
	 */
	public int getRandomNumber() {
		return random;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setImage_width(int image_width) {
		this.image_width = image_width;
	}

	public void setImage_height(int image_height) {
		this.image_height = image_height;
	}
}
