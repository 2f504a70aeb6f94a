// Stand-in for the Tencent X5 web view (not rebuilt): the system android.webkit.WebView.
package com.tencent.smtt.sdk;

import android.content.Context;

public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		super(context);
	}
}
