/*
 * Scans MediaStore images whose path contains "DCIM", records each new one in NewPhotoDatabase,
 * and then fills in street addresses for the photos that findNewPhotoCityIsNull returns. The scan
 * and the database call that follows it run on a background thread. When that work finishes, the
 * reverse geocoding starts on the main thread. The Baidu GeoCoder handles one photo at a time. The
 * fields list and index are shared between getLocation, which sends a request for list[index], and
 * onGetReverseGeoCodeResult, which stores the answer, advances index and requests the next photo.
 * The service stops itself when the list is used up or there is no network.
 */
package cn.bridera.album.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;

import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.Utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * <p>Title:UpdateNewPhotoService</p>
 */
public class UpdateNewPhotoService extends Service implements OnGetGeoCoderResultListener {
	
	// 存储更新后的图像所在目录
	private String camera = "DCIM";
	
	/**
	 * Created in onCreate. It is used by the background scan in insertNewPhoto and later by the
	 * main-thread geocoding callbacks.
	 */
	private NewPhotoDatabase newPhotoDatabase;
	// 百度地图搜索类
	private GeoCoder mSearch = null;
	// 需要获取地理位置的图片
	private List<NewPhoto> list; 
	/**
	 * Position in list of the photo whose reverse geocode is pending. The callback reads it to
	 * know which photo a result belongs to, which works because only one request is in flight at a
	 * time.
	 */
	private int index;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound, so there is no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.i("===============开始服务===============");
		// The database must exist before updateNewPhotoDatabase, because the background task uses
		// it immediately.
		newPhotoDatabase = new NewPhotoDatabase(this);
		updateNewPhotoDatabase();
	}
	
	/**
	 * <p>Title: updateNewPhotoDatabase</p>
	 * <p>Description: 更新图库</p>
	 */
	private void updateNewPhotoDatabase() {
		// The order is fixed: scan and insert, then the database cleanup call, both off the main
		// thread. Geocoding starts in onPostExecute, so it never begins before the scan ends.
		new AsyncTask<Void, Double, Void>() {
			
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// 1.遍历系统图片
					Utils.i("遍历系统图片");
					insertNewPhoto();
					// 2.删除无效图片
					Utils.i("删除无效图片");
					// Shares one try block with insertNewPhoto, so an exception during the scan
					// skips this step as well.
					newPhotoDatabase.deleteAllVoidNewPhoto();
				} catch (Exception e) {
					// Failures are only logged. onPostExecute still runs, so geocoding proceeds
					// even after a failed scan.
					Utils.i(e.toString());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					// 3.获取地理位置
					Utils.i("获取地理位置");
					// 百度地图
					getLocationBaidu();
				} catch (Exception e) {
					Utils.i(e.toString());
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * <p>Title: insertNewPhoto</p>
	 * <p>Description: 遍历系统图片，录入数据库</p>
	 */
	private void insertNewPhoto() {
		String[] projection = new String[] {MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, 
				MediaStore.Images.Media.LATITUDE, 
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME
		};
		// The LIKE pattern matches "DCIM" anywhere in the path, for example
		// /storage/emulated/0/DCIM/Camera/a.jpg. Rows come newest-taken first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + " like ?", new String[] {"%" + camera + "%"},
				MediaStore.Images.Media.DATE_TAKEN + " desc");
		Utils.i("插入" + cursor.getCount() + "条数据");
		while(cursor.moveToNext()){
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			// Skips index entries whose file is gone or empty, so no record is created for them.
			if(!new File(path).exists()||new File(path).length()==0)continue;
			// The path is the dedup key. Photos already stored are left untouched, so repeated
			// runs only add new images.
			NewPhoto newPhoto = newPhotoDatabase.findNewPhotoByPath(path);
			if(newPhoto == null) {
				NewPhoto mNewPhoto = new NewPhoto();
				mNewPhoto.setPath(path);
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				
				// 获取缩略图
				String[] thumbProj = { MediaStore.Images.Thumbnails.DATA };
				// Looks up a thumbnail by image id. When none exists, the thumbnail simply stays
				// unset.
				Cursor thumbCur = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbProj, 
						MediaStore.Images.Thumbnails.IMAGE_ID + "=?",  new String[] { "" + id }, null);
				// 若存在则直接获取
				if (thumbCur != null && thumbCur.getCount() > 0){
					thumbCur.moveToFirst();
					mNewPhoto.setThumbnail(thumbCur.getString(thumbCur.getColumnIndex(MediaStore.Images.Thumbnails.DATA)));
				}
				if (thumbCur != null) {
					thumbCur.close();
				}
				double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				long datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				long modify = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
				String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				mNewPhoto.setLatitude(latitude);
				mNewPhoto.setLongitude(longitude);
				mNewPhoto.setType(0);
				mNewPhoto.setDatetaken(datetaken);
				mNewPhoto.setModify(modify);
				mNewPhoto.setBucket(bucket);
				newPhotoDatabase.insertNewPhoto(mNewPhoto);
			}
		}
		// Closed only after every row is processed. An exception in the loop propagates to
		// doInBackground's catch.
		cursor.close();
	}
	
	/**
	 * <p>Title: getLocationBaidu</p>
	 * <p>Description: 百度地图接口</p>
	 */
	private void getLocationBaidu() {
		// 1.获取需要更新地理位置的取图片
		list = newPhotoDatabase.findNewPhotoCityIsNull();
		// list is replaced on each call, and index is reset below, so a previous run's position
		// does not carry over.
		Utils.i("有" + list.size() + "条数据需要更新");
		// 2.获取地理位置
		mSearch = GeoCoder.newInstance();
		// This service receives the results, in onGetReverseGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);
		// 依次获取地理位置
		index = 0;
		if(list.size() > 0) {
			// Starts the chain with only the first request. Every further request is sent from the
			// result callback.
			getLocation(index, list);
		} else {
			Utils.i("===============结束服务===============");
			stopSelf();
		}
	}
	
	/**
	 * <p>Title: getLocation</p>
	 * <p>Description: 获取地理位置</p>
	 */
	private void getLocation(int index, List<NewPhoto> list) {
		// Reached after the callback has advanced past the last photo. This ends the service.
		if(index >= list.size()) {
			Utils.i("===============结束服务===============");
			stopSelf();
		} else {
			NewPhoto newPhoto = list.get(index);
			int lati, longi;
			// Scaled by one million for the log only. For example, latitude 31.234567 is logged as
			// 31234567. The request itself uses the unscaled doubles.
			lati = (int) (newPhoto.getLatitude() * 1E6);
			longi = (int) (newPhoto.getLongitude() * 1E6);
			Utils.i("lati: " + lati + "  longi: " + longi);
			// Without a network the service stops at once. The remaining photos keep no address
			// and are picked up again the next time the service starts.
			if(Utils.isNetworkConnected(this)){
				LatLng ptCenter = new LatLng(newPhoto.getLatitude(), newPhoto.getLongitude());
				// Asynchronous. The answer arrives in onGetReverseGeoCodeResult, which continues
				// the chain.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
			} else {
				stopSelf();
			}

		}
	}

	/**
	 * <p>Title: getLocationGoogle</p>
	 * <p>Description: google 地图接口</p>
	 */
	private void getLocationGoogle() {
		// 1.获取需要更新地理位置的取图片
		List<NewPhoto> list = newPhotoDatabase.findNewPhotoCityIsNull();
		// Unlike the Baidu path, this resolves every photo synchronously in one loop and also sets
		// the country.
		Utils.i("有" + list.size() + "条数据需要更新");
		// 2.获取地理位置
		for(NewPhoto newPhoto : list) {
			double latitude = newPhoto.getLatitude();
			double longitude = newPhoto.getLongitude();
			// Skips photos whose latitude and longitude are both zero or negative, for example
			// 0,0.
			if (latitude > 0 || longitude > 0) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// 位置查询条件
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				String provider = locationManager.getBestProvider(criteria, true);
				// Lookup proceeds only when the best enabled provider has a last known location.
				// That location's coordinates are not used; the photo's own coordinates are
				// geocoded.
				Location location = locationManager.getLastKnownLocation(provider);
				Geocoder geocoder;
				if (location != null) {
					geocoder = new Geocoder(this, Locale.getDefault());
					try {
						// 获取地址信息
						List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
						if (addresses.size() > 0) {
							Address address = addresses.get(0);
							newPhoto.setCountry(address.getCountryName());
							newPhoto.setProvince(address.getAdminArea());
							newPhoto.setCity(address.getLocality());
							newPhoto.setStreet(address.getThoroughfare());
							newPhoto.setStreetnumber(address.getFeatureName());
							// Joins the first three address lines with no separator.
							newPhoto.setAddress(address.getAddressLine(0)+address.getAddressLine(1)+address.getAddressLine(2));
							newPhotoDatabase.updateNewPhoto(newPhoto);
						}
					} catch (Exception e) {
						// A failure only skips this photo. The loop continues with the next one.
						Utils.e("异常: " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Forward geocoding is never requested, so this callback does nothing.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}
	
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On success, the address fields of the current photo are written and persisted. On a null
		// or failed result the photo is left unchanged. Both branches advance index, so one failed
		// lookup does not stop the chain.
		if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR){
			
			NewPhoto newPhoto = list.get(index);
			newPhoto.setProvince(result.getAddressDetail().province);
			newPhoto.setCity(result.getAddressDetail().city);
			newPhoto.setStreet(result.getAddressDetail().street);
			newPhoto.setStreetnumber(result.getAddressDetail().streetNumber);
			newPhoto.setAddress(result.getAddress());
			newPhotoDatabase.updateNewPhoto(newPhoto);
			
			index ++;
			getLocation(index, list);
		}
		else {
			index ++;
			getLocation(index, list);
		}
	}
	
}
