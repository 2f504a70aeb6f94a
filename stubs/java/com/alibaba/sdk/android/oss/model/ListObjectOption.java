// Replacement for the unserved Aliyun OSS SDK: which objects a listing returns.
package com.alibaba.sdk.android.oss.model;

public class ListObjectOption {

	private String prefix = "";
	private int maxKeys = 100;
	private String marker = "";

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public int getMaxKeys() {
		return maxKeys;
	}

	public void setMaxKeys(int maxKeys) {
		this.maxKeys = maxKeys;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}
}
