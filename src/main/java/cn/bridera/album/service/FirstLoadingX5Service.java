/*
 * Starts X5 core pre-initialisation unless it is already done, and stops itself once the view side
 * reports it has finished.
 */
package cn.bridera.album.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

/**
 * 预加载 X5 内核，加载完成（或已加载过）即停止
 */
public class FirstLoadingX5Service extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (QbSdk.isTbsCoreInited()) {
			stopSelf();
		} else {
			QbSdk.preInit(getApplicationContext(), new QbSdk.PreInitCallback() {
				@Override
				public void onCoreInitFinished() {
				}

				@Override
				public void onViewInitFinished() {
					// Stopping is tied to view init; onCoreInitFinished does nothing.
					stopSelf();
				}
			});
		}
		return START_NOT_STICKY;
	}
}
