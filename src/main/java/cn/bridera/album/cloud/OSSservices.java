/*
 * Same arrangement with its own static ossService and bucket name: one initOssService call sets
 * the handle for all instances, and reads before that call see null.
 */
package cn.bridera.album.cloud;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;

/**
 * 云同步照片用的对象存储服务
 */
public class OSSservices {

	public static OSSService ossService;
	public String bucketName = "photo-bucket";

	public void initOssService(Context context) {
		ossService = OSSServiceProvider.getService();
	}
}
