// Replacement for the unserved Aliyun OSS SDK: the answer to a download.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public interface GetBytesCallback {

	void onSuccess(String objectKey, byte[] data);

	void onProgress(String objectKey, int byteCount, int totalSize);

	void onFailure(String objectKey, OSSException ossException);
}
