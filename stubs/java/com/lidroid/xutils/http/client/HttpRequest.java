// Replacement for the unserved xUtils library: the HTTP methods HttpUtils sends.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
