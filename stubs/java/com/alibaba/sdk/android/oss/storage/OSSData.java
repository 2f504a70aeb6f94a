// Replacement for the unserved Aliyun OSS SDK: one object of a bucket, read, written and deleted as a file on a worker thread that also runs the callbacks.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.DeleteCallback;
import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.OSSResponseInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OSSData {

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

	private final OSSBucket bucket;
	private final String key;
	private byte[] data;

	public OSSData(OSSBucket bucket, String key) {
		this.bucket = bucket;
		this.key = key;
	}

	/**
	 * The content type is ignored here; the SDK sends it with the upload as the object's
	 * Content-Type.
	 */
	public void setData(byte[] data, String contentType) {
		this.data = data;
	}

	public void uploadInBackground(final SaveCallback callback) {
		final byte[] bytes = data;
		WORKER.execute(() -> {
			File file = bucket.file(key);
			try {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), bytes);
			} catch (IOException e) {
				callback.onFailure(key, new OSSException(e));
				return;
			}
			callback.onProgress(key, bytes.length, bytes.length);
			callback.onSuccess(key);
		});
	}

	public void getInBackground(final GetBytesCallback callback) {
		WORKER.execute(() -> {
			File file = bucket.file(key);
			if (!file.isFile()) {
				callback.onFailure(key, new OSSException(new OSSResponseInfo(404, "NoSuchKey",
						"The specified key does not exist.", UUID.randomUUID().toString(), bucket.name)));
				return;
			}
			byte[] bytes;
			try {
				bytes = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				callback.onFailure(key, new OSSException(e));
				return;
			}
			callback.onProgress(key, bytes.length, bytes.length);
			callback.onSuccess(key, bytes);
		});
	}

	// 删除不存在的对象也算成功
	public void deleteInBackground(final DeleteCallback callback) {
		WORKER.execute(() -> {
			File file = bucket.file(key);
			if (file.exists() && !file.delete())
				callback.onFailure(key, new OSSException(new IOException("cannot delete " + file)));
			else
				callback.onSuccess(key);
		});
	}
}
