// Replacement for the unserved Aliyun OSS SDK: hands out the one OSSService.
package com.alibaba.sdk.android.oss;

public class OSSServiceProvider {

	private static final OSSService SERVICE = new OSSService();

	public static OSSService getService() {
		return SERVICE;
	}
}
