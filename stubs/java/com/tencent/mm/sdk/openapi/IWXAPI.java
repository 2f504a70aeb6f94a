// Stand-in for the WeChat SDK (not rebuilt): the handle the app registers with WeChat through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);
}
