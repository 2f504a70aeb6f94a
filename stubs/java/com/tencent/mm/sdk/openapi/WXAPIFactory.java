// Stand-in for the WeChat SDK (not rebuilt): WeChat is not on this machine, so registering answers false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return id -> false;
	}
}
