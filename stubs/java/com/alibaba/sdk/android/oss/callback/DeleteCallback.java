// Replacement for the unserved Aliyun OSS SDK: the answer to a delete.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public interface DeleteCallback {

	void onSuccess(String objectKey);

	void onFailure(String objectKey, OSSException ossException);
}
