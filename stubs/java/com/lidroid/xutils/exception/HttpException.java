// Replacement for the unserved xUtils library: a failed request (no connection or an HTTP error status).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}
}
