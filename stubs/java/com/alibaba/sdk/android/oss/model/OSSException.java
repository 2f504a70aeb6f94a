// Replacement for the unserved Aliyun OSS SDK: a failure, either here (LOCAL_EXCEPTION) or answered by the store (OSS_EXCEPTION, e.g. 404 NoSuchKey).
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

	public enum ExceptionType {
		LOCAL_EXCEPTION, OSS_EXCEPTION
	}

	private final ExceptionType exceptionType;
	private final OSSResponseInfo ossRespInfo;

	public OSSException(Exception local) {
		super(local.toString(), local);
		exceptionType = ExceptionType.LOCAL_EXCEPTION;
		ossRespInfo = null;
	}

	public OSSException(OSSResponseInfo info) {
		super(info.getStatusCode() + " " + info.getCode() + ": " + info.getMessage());
		exceptionType = ExceptionType.OSS_EXCEPTION;
		ossRespInfo = info;
	}

	public ExceptionType getExceptionType() {
		return exceptionType;
	}

	public OSSResponseInfo getOssRespInfo() {
		return ossRespInfo;
	}
}
