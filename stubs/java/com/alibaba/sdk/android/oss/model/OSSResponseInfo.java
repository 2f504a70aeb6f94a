// Replacement for the unserved Aliyun OSS SDK: the store's error answer.
package com.alibaba.sdk.android.oss.model;

public class OSSResponseInfo {

	private final int statusCode;
	private final String code;
	private final String message;
	private final String requestId;
	private final String hostId;

	public OSSResponseInfo(int statusCode, String code, String message, String requestId, String hostId) {
		this.statusCode = statusCode;
		this.code = code;
		this.message = message;
		this.requestId = requestId;
		this.hostId = hostId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getHostId() {
		return hostId;
	}
}
