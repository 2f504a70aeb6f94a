/*
 * Works through photos one reverse-geocode request at a time. onStartCommand builds a list from
 * the photos the database reports without a city, keeping those with a nonzero coordinate, and
 * getLocation sends a request for the photo at index. Each reply arrives in
 * onGetReverseGeoCodeResult, which saves a successful address, advances index and asks for the
 * next one. list and index are therefore shared between each request and its reply, and a null
 * list means no run is active.
 */
package cn.bridera.album.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 补全相册照片的地理位置：有经纬度而还没有城市的照片，依次用百度地图反向地理编码，
 * 把省、市、区、地址写回photo表，全部查完后停止服务（同UpdateNewPhotoService对newphotos表的做法）。
 */
public class CityService extends Service implements OnGetGeoCoderResultListener {

	private PhotoDatabase mPhotoDatabase;
	// 百度地图搜索类
	private GeoCoder mSearch;
	// 需要获取地理位置的照片，查询进行中时不为null
	private List<Photo> list;
	/**
	 * Position of the photo whose request is pending; only one request is outstanding at a time,
	 * which is why a reply can be matched to list.get(index).
	 */
	private int index;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPhotoDatabase = new PhotoDatabase(this);
		mSearch = GeoCoder.newInstance();
		// The listener is set once at creation, before any request is sent.
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 上一轮还没查完时不重新开始
		if (list == null) {
			list = new ArrayList<Photo>();
			for (Photo photo : mPhotoDatabase.findPhotoCityIsNull()) {
				// Keeps a photo if either coordinate is nonzero: (0, 116.4) is queried, (0, 0) is
				// skipped.
				if (photo.getLatitude() != 0 || photo.getLongitude() != 0) {
					list.add(photo);
				}
			}
			Utils.i("有" + list.size() + "张照片需要获取地理位置");
			// Each run starts from the first photo of a freshly built list.
			index = 0;
			getLocation();
		}
		// The system does not restart the service after killing it; a later start builds a new
		// list.
		return START_NOT_STICKY;
	}

	/**
	 * 查询第index张照片的地理位置，查完或没有网络时停止服务
	 */
	private void getLocation() {
		// Network is checked before each request, so losing it mid-run ends the run and leaves the
		// remaining photos untouched.
		if (index >= list.size() || !Utils.isNetworkConnected(this)) {
			// Cleared before stopping so the next start builds a new list instead of being
			// ignored.
			list = null;
			stopSelf();
			return;
		}
		Photo photo = list.get(index);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(photo.getLatitude(), photo.getLongitude())));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Replies that arrive after the run has ended are dropped.
		if (list == null) {
			return;
		}
		// A failed or null reply writes nothing, but index still moves on, so one bad point can't
		// stall the run.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();
			mPhotoDatabase.updatePhotoCity(list.get(index).getId(), detail.province, detail.city, detail.district, result.getAddress());
		}
		index++;
		getLocation();
	}
}
