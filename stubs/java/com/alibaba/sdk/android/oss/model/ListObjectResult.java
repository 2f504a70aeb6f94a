// Replacement for the unserved Aliyun OSS SDK: the objects a listing found, one page of at most maxKeys.
package com.alibaba.sdk.android.oss.model;

import java.util.List;

public class ListObjectResult {

	public static class ObjectInfo {

		private final String objectKey;
		private final long size;

		public ObjectInfo(String objectKey, long size) {
			this.objectKey = objectKey;
			this.size = size;
		}

		public String getObjectKey() {
			return objectKey;
		}

		public long getSize() {
			return size;
		}
	}

	private final List<ObjectInfo> objectInfoList;
	private final boolean truncated;

	public ListObjectResult(List<ObjectInfo> objectInfoList, boolean truncated) {
		this.objectInfoList = objectInfoList;
		this.truncated = truncated;
	}

	// 还有没列出的对象
	public boolean isTruncated() {
		return truncated;
	}

	// 下一页从这个 key 之后开始
	public String getNextMarker() {
		return truncated ? objectInfoList.get(objectInfoList.size() - 1).getObjectKey() : "";
	}

	public List<ObjectInfo> getObjectInfoList() {
		return objectInfoList;
	}
}
