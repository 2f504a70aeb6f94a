/*
 * Shows the album grid on the main screen, with an optional native ad as the last cell and a round
 * header image that opens cloud login or sync. onCreate reads preferences and computes cell sizes
 * from the display, and onCreateView passes those sizes to the grid adapter and wires the click
 * handlers. onResume reloads albums from the database, may request an ad, and refreshes the
 * header. The adapter, the click handlers and the ad callback all share one album_list, so the ad
 * entry is appended last and removed only by reloading the list. Locked albums go through a
 * password activity first, with action "1" for a tap and "3" for a long press.
 */
package cn.bridera.album.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.activity.AlbumActivity;
import cn.bridera.album.activity.AlbumEditActivity;
import cn.bridera.album.activity.GesturePasswordVerifyActivity;
import cn.bridera.album.activity.TextPasswordVerifyActivity;
import cn.bridera.album.adapter.AlbumAdapter;
import cn.bridera.album.cloud.CloudLoginActivity;
import cn.bridera.album.cloud.CloudSyncActivity;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.util.AdsUtils;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.view.CircleImageView;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

	private static final String ROOT_URL = "http://photos.example/AlbumSystem/";
	private static final String HEADER_URL = "/headphoto/";
	/**
	 * Backing list handed to the adapter; it is only cleared and refilled in place, so the adapter
	 * keeps seeing the same instance.
	 */
	private List<Album> album_list;
	private GridView albumGridView;
	private AlbumAdapter albumAdapter;
	private SharedPreferences setting;
	private SharedPreferences cloudSetting;
	/**
	 * Set in onResume and read by the header click handler, which relies on onResume having run
	 * first.
	 */
	private Boolean islogin;

	private AlbumApplication app;

	/**
	 * Filled by compute() in onCreate, before onCreateView passes them to the adapter.
	 */
	private int image_height, image_width,album_height;

	private AlbumDatabase mAlbumDatebase;
	private Album mNativeAlbum;
	/**
	 * First ad from the latest load, used to report exposure and clicks on the ad cell.
	 */
	NativeADDataRef adItem;

	private CircleImageView headerImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.i("main onCreate");
		setting = getActivity().getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		cloudSetting = CloudUtils.getCloudSetting(getActivity());

		// Must run before onCreateView because the adapter needs the computed sizes.
		compute();
		mAlbumDatebase = new AlbumDatabase(getActivity());
		album_list = new ArrayList<Album>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.i("main onCreateView");
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		headerImg = (CircleImageView) view.findViewById(R.id.fragment_head_photo);
		albumGridView = (GridView) view.findViewById(R.id.fragment_main_gridview);
		albumAdapter = new AlbumAdapter(getActivity(), album_list, album_height,
				image_height, image_width);
		albumGridView.setAdapter(albumAdapter);

		albumGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Positions past the list are ignored.
				if (position < album_list.size()) {
					// When ads are shown, the last item is the native ad
					if (albumAdapter.isHasAds()
							&& position == album_list.size() - 1) {
						if (adItem != null) {
							adItem.onExposured((ViewGroup) itemView);
							adItem.onClicked((ViewGroup) itemView);

							// Stores today's date under album_native; onResume compares it with
							// today and skips the ad for the rest of the day.
							SharedPreferences.Editor editor = setting.edit();
							editor.putString("album_native",
									Utils.yMd.format(Calendar.getInstance().getTime()));
							editor.putBoolean("showAdsHot", false);
							editor.commit();
						}
						// After the ad is tapped, the list is rebuilt from the database without
						// the ad entry and the adapter's ad slot is switched off.
						mAlbumDatebase = new AlbumDatabase(getActivity());
						album_list.clear();
						// With a password set, password_object 0 and encrypted_album_visible true,
						// only findNoEncryptAlbum results are listed; otherwise every album is.
						if (!TextUtils.isEmpty(setting.getString("password", ""))
								&& setting.getInt("password_object", 1) == 0
								&& setting.getBoolean("encrypted_album_visible", false)) {
							album_list.addAll(mAlbumDatebase.findNoEncryptAlbum());
						} else {
							album_list.addAll(mAlbumDatebase.findAllAlbum());
						}
						albumAdapter.hasAds(false);
						albumAdapter.notifyDataSetChanged();
						mNativeAlbum = null;
					} else {
						Album album = album_list.get(position);
						// An album counts as locked when a password is set, password_object is 0
						// and its own password flag is 1; it must be verified before opening.
						if (!TextUtils.isEmpty(setting.getString("password", ""))
								&& setting.getInt("password_object", 1) == 0
								&& album.getPassword() == 1) {
							Intent intent = null;
							// password_type 0 picks text verification, 1 (the default) gesture
							// verification.
							switch (setting.getInt("password_type", 1)) {
							case 0:
								intent = new Intent(getActivity(),
										TextPasswordVerifyActivity.class);
								break;

							case 1:
								intent = new Intent(getActivity(),
										GesturePasswordVerifyActivity.class);
								break;
							}
							// Action "1" and the album extra tell the verify activity what to open
							// after a successful check.
							intent.setAction(String
									.valueOf(1));
							intent.putExtra("album",
									album_list.get(position));
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),
									AlbumActivity.class);
							intent.putExtra("album", album);
							startActivity(intent);
						}
					}
				}
			}
		});

		albumGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				if (position < album_list.size()) {
					// A long press on the ad cell is consumed without doing anything.
					if (albumAdapter.isHasAds()
							&& position == album_list.size() - 1) {
						return true;
					}
					Album album = album_list.get(position);
					if (!TextUtils.isEmpty(setting.getString("password", ""))
							&& setting.getInt("password_object", 1) == 0
							&& album.getPassword() == 1) {
						Intent intent = null;
						switch (setting.getInt("password_type", 1)) {
						case 0:
							intent = new Intent(getActivity(),
									TextPasswordVerifyActivity.class);
							break;

						case 1:
							intent = new Intent(getActivity(),
									GesturePasswordVerifyActivity.class);
							break;
						}
						// Action "3" marks the edit path for the verify activity, unlike "1" for a
						// normal tap.
						intent.setAction(String
								.valueOf(3));
						intent.putExtra("album",
								album_list.get(position));
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								AlbumEditActivity.class);
						intent.putExtra("album",
								album_list.get(position));
						startActivity(intent);
					}
					return true;
				}
				// Returning false leaves the event unconsumed for out-of-range positions.
				return false;
			}
		});
		
		headerImg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(islogin){
					Intent intent = new Intent(getActivity(),CloudSyncActivity.class); 
					startActivity(intent);
				}else{
					Intent intent = new Intent(getActivity(),CloudLoginActivity.class); 
					startActivity(intent);
				}
			}
		});


		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.i("main onResume");
		// Reloading on every resume picks up albums added, edited or deleted in other activities.
		mAlbumDatebase = new AlbumDatabase(getActivity());
		album_list.clear();
		if (!TextUtils.isEmpty(setting.getString("password", ""))
				&& setting.getInt("password_object", 1) == 0
				&& setting.getBoolean("encrypted_album_visible", false)) {
			album_list.addAll(mAlbumDatebase.findNoEncryptAlbum());
		} else {
			album_list.addAll(mAlbumDatebase.findAllAlbum());
		}
		// The ad slot is cleared first; getNativeAds loads asynchronously and may append the ad
		// later.
		albumAdapter.hasAds(false);
		if (setting.getBoolean("isAdsShow", true)) {
			Calendar today = Calendar.getInstance();
			// The default is "first" plus today's date, which never equals today's date alone. For
			// example, "firstX" differs from "X", so an ad is requested until a click stores
			// today's date.
			String msgDateStr = setting.getString("album_native", "first"
					+ Utils.yMd.format(today.getTime()));
			if (Utils.yMd.format(today.getTime()).equals(msgDateStr)) {
				Log.e("msgs", "没有广告！");
			} else {
				Log.e("msgs", "有广告！");
				getNativeAds();
			}
		}
		albumAdapter.notifyDataSetChanged();
		
		// Read here so the header and its click target follow login changes made in the cloud
		// activities.
		islogin = cloudSetting.getBoolean("islogin", false);
		showHeaderImage(islogin);
	}
	
	/**
	 * Uses the cached header file if present, otherwise loads it over the network when connected,
	 * otherwise shows the default image without a border.
	 */
	public void showHeaderImage(Boolean isLogin){
		if (isLogin) {
			String message = cloudSetting.getString("user_information", "");
			String userId = null;
			String headerImgUrl = null;
			
			try {
				// Expects JSON with numbers and photo; on a parse error headerImgUrl stays null
				// and the default image is shown.
				JSONObject obj = new JSONObject(message);
				userId = obj.getString("numbers");
				headerImgUrl = obj.getString("photo");
				
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			if(TextUtils.isEmpty(headerImgUrl)){
				headerImg.setBorderWidth(0);
				headerImg.setBorderColor(getResources().getColor(
						R.color.transparent));
				headerImg.setImageResource(R.drawable.default_header);
			} else {
				// The cached header is looked up in Utils.DIR_HEADER under the photo name.
				File file = new File(Utils.DIR_HEADER + File.separator + headerImgUrl);
				if (file.exists()) {
					headerImg.setBorderWidth(Utils.dipToPX(getActivity(), 1.5f));
					headerImg.setBorderColor(getResources().getColor(
							R.color.white));
			
					headerImg.setImageBitmap(BitmapFactory
							.decodeFile(file.getPath()));
				} else if (Utils.isNetworkConnected(getActivity())) {
					headerImg.setBorderWidth(Utils.dipToPX(getActivity(), 1.5f));
					headerImg.setBorderColor(getResources().getColor(
							R.color.white));

					// The URL is ROOT_URL + user number + HEADER_URL + photo name; on a load error
					// Picasso shows the default image.
					Picasso.with(getActivity())
							.load(ROOT_URL + userId +HEADER_URL + headerImgUrl)
							.error(R.drawable.default_header).into(headerImg);
				} else {
					headerImg.setBorderWidth(0);
					headerImg.setBorderColor(getResources().getColor(
							R.color.transparent));
					headerImg.setImageResource(R.drawable.default_header);
				}
			}
		} else {
			headerImg.setBorderWidth(0);
			headerImg.setBorderColor(getResources().getColor(
					R.color.transparent));
			headerImg.setImageResource(R.drawable.default_header);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void getNativeAds() {
		AdsUtils.getHomeAds(new AdsUtils.DoneListener() {
			@Override
			public void done(String msg) {
				Utils.i("done " + msg);
				// Only type 2 loads the GDT native ad; other values do nothing, and non-numeric
				// text makes parseInt throw NumberFormatException.
				int type = Integer.parseInt(msg);
				switch (type) {
				case 2:
					getGDTNativeAds();
					break;
				default:
					break;
				}
			}

		});
	}
	
	private void getTitleNativeAds(){
		
	}

	private void getGDTNativeAds() {
		Log.e("msgs", "getGDTNativeAds原生广告");
		NativeAD gdtnativead = new NativeAD(getActivity(), "YOUR_GDT_APP_ID",
				"YOUR_GDT_POSITION_ID", new NativeAD.NativeAdListener() {
					@Override
					public void onNoAD(int errorCode) {
					}

					@Override
					public void onADStatusChanged(NativeADDataRef ref) {
					}

					@Override
					public void onADLoaded(List<NativeADDataRef> list) {
						// The first ad is wrapped in a placeholder Album and appended last, at
						// size()-1, where both click handlers look for it.
						if (list.size() > 0) {
							adItem = list.get(0);
							mNativeAlbum = new Album();
							mNativeAlbum.setName(adItem.getTitle());
							mNativeAlbum.setCover(adItem.getImgUrl());
							album_list.add(mNativeAlbum);
							albumAdapter.hasAds(true);

							albumAdapter.notifyDataSetChanged();
						}
					}
				});
		// Requests a single ad.
		gdtnativead.loadAD(1);
	}
	
	private void getGDTtitleNativeAds(){
		
	}

	private void compute() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		app = (AlbumApplication) getActivity().getApplication();
		app.setHeight(dm.heightPixels);
		app.setWidth(dm.widthPixels);

		// Square thumbnail side: screen width minus four 2dp gaps, split into three columns. If
		// 2dp is 6 px on a 1080 px wide screen, (1080 - 24) / 3 = 352.
		app.setSize((dm.widthPixels - Utils.dipToPX(getActivity(), 2) * 4) / 3);
		Utils.i("图片边长 : " + app.getSize());

		int actionbarHeight = (int) getResources().getDimension(
				R.dimen.abs__action_bar_default_height);
		int statusHeight = Utils.getStatusHeight(getActivity());

		// Integer math: height 1920, action bar 144 and status bar 72 give (1920 - 288 - 72) / 3 =
		// 520, then image_height 390 and image_width 390 * 130 / 160 = 316.
		album_height = (app.getHeight() - actionbarHeight * 2 - statusHeight) / 3;
		image_height = (int) (album_height * 0.75);
		image_width = image_height * 130 / 160;
		app.setImage_height(image_height);
		app.setImage_width(image_width);
	}
}
