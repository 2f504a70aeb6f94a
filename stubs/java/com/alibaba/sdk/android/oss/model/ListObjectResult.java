// Replacement for the unserved Aliyun OSS SDK: the objects a listing found.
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

	public ListObjectResult(List<ObjectInfo> objectInfoList) {
		this.objectInfoList = objectInfoList;
	}

	public List<ObjectInfo> getObjectInfoList() {
		return objectInfoList;
	}
}
