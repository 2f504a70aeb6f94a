package cn.bridera.album.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CityService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
