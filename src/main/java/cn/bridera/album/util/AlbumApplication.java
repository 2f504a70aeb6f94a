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
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 最小值是闭区间、最大值是开区间
		random = new Random().nextInt(5) + 1;
	}
	
	public boolean getIsChanged() {
		return isChanged;
	}

	public void setIsChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}
	
	public int getRandomNumber() {
		return random;
	}
}
