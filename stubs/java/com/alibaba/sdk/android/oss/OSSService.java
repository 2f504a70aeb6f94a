// Replacement for the unserved Aliyun OSS SDK: buckets are folders under the folder named by the system property oss.root (default java.io.tmpdir/oss).
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

public class OSSService {

	OSSService() {
	}

	public OSSBucket getOssBucket(String bucketName) {
		return new OSSBucket(bucketName);
	}

	public OSSData getOssData(OSSBucket bucket, String key) {
		return new OSSData(bucket, key);
	}
}
