/*
 * Obtains an OSSService from OSSServiceProvider and keeps it in a static field shared by every
 * instance, next to a per-instance bucket name; ossService stays null until initOssService has
 * run.
 */
package cn.bridera.album.cloud;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;

/**
 * 音乐影集图片用的对象存储服务，图片地址是 http://album-bucket.oss.example/<key>
 */
public class OSSMusicAlbumservices {

	public static OSSService ossService;
	public String bucketName = "album-bucket";

	public void initOssService(Context context) {
		ossService = OSSServiceProvider.getService();
	}
}
