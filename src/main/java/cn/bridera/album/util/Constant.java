/*
 * Holds shared constants and ImageFolder, a mutable record of a device folder's name, path, file
 * count, bucket id and its photos.
 */
package cn.bridera.album.util;

import cn.bridera.album.domian.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * 常量与公用的数据结构
 */
public class Constant {

	/**
	 * 设备上的一个图片（或视频）文件夹
	 */
	public static class ImageFolder {
		// 文件夹名
		public String name;
		// 文件夹路径
		public String path;
		// 文件数量
		public int pisNum;
		public int bucket_id;
		/**
		 * Starts as an empty list for each folder, so callers can add to it without a null check.
		 */
		public List<Photo> filePathes = new ArrayList<Photo>();
	}
}
