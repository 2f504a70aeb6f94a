/*
 * Builds the settings screen from four corner list views, each filled by a SettingAdapter from a
 * string array, and routes item clicks by position to other screens, small dialogs or preference
 * writes. The click handlers read and write the private "setting" preferences and the cloud
 * preferences loaded in onCreate, which runs before onCreateView attaches them. onResume rebuilds
 * the third list from one of two arrays depending on the "isAdsShow" flag, and the payment dialog
 * clears that flag after a successful payment. A helper also copies every stored photo back to its
 * old path on a background task, showing per-file and total progress in a dialog that cannot be
 * cancelled.
 */
package cn.bridera.album.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.AboutUsActivity;
import cn.bridera.album.activity.AlbumManagerActivity;
import cn.bridera.album.activity.BackupIntoComputerActivity;
import cn.bridera.album.activity.ChineseCalendarActivity;
import cn.bridera.album.activity.FavoriteActivity;
import cn.bridera.album.activity.GesturePasswordVerifyActivity;
import cn.bridera.album.activity.PasswordManagerActivity;
import cn.bridera.album.activity.RecommandBackgroundActivity;
import cn.bridera.album.activity.SystemAlbumFolderActivity;
import cn.bridera.album.activity.TextPasswordVerifyActivity;
import cn.bridera.album.adapter.SettingAdapter;
import cn.bridera.album.cloud.CloudLoginActivity;
import cn.bridera.album.cloud.CloudSyncActivity;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.pay.Alipay;
import cn.bridera.album.util.CheckUpdate;
import cn.bridera.album.util.Utils;
import cn.bridera.album.view.CornerListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public class SettingFragment extends Fragment{

	/**
	 * The adapters for the first three lists are kept in fields so they can be refreshed or
	 * replaced later; the fourth list's adapter is created inline and not stored.
	 */
	private SettingAdapter mSettingAdapter_1;
	private SettingAdapter mSettingAdapter_2;
	private SettingAdapter mSettingAdapter_3;
	private CornerListView mCornerListView_1;
	private CornerListView mCornerListView_2;
	private CornerListView mCornerListView_3;
	private CornerListView mCornerListView_4;
	/**
	 * Progress dialog for the photo restore; it is shown before the background task starts and
	 * dismissed in onPostExecute.
	 */
	private AlertDialog dialog;
	/**
	 * The database and photo list are loaded by restoreAllPhotosIntoSystem and then read from the
	 * background thread.
	 */
	private PhotoDatabase mPhotoDatabase;
	private List<Photo> list;
	/**
	 * Shared editor for the "setting" preferences; the payment callback replaces it with a fresh
	 * editor before writing.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences setting;
	/**
	 * Cloud preferences; only the "islogin" key is read here, on each cloud sync click.
	 */
	private SharedPreferences cloudSetting;
	private Boolean islogin;
	/**
	 * Price handed to the payment helper for the ad-removal item.
	 */
	private int ads_price=10;
	Map<String,String> resultunifiedorder;
	/**
	 * Kept in a field so the payment callback, which runs after showdialogPay returns, can dismiss
	 * it.
	 */
	private Dialog Paydialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.i("setting onCreate");
		// Both preference sources are loaded here so the listeners attached in onCreateView can
		// read them on any click.
		cloudSetting=CloudUtils.getCloudSetting(getActivity());
		setting = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);// 加载配置文件
		editor = setting.edit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.i("setting onCreateView");
		// 加载Fragment布局
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		// 加载四个ListView
		mCornerListView_1 = (CornerListView) view
				.findViewById(R.id.fragment_setting_listview_1);
		// Each list takes its labels from a string array resource; the click positions handled
		// below must match the item order in these arrays.
		mSettingAdapter_1 = new SettingAdapter(getActivity(), getResources()
				.getStringArray(R.array.setting_items_1));
		mCornerListView_1.setAdapter(mSettingAdapter_1);

		mCornerListView_2 = (CornerListView) view
				.findViewById(R.id.fragment_setting_listview_2);
		mSettingAdapter_2 = new SettingAdapter(getActivity(), getResources()
				.getStringArray(R.array.setting_items_2));
		mCornerListView_2.setAdapter(mSettingAdapter_2);


		mCornerListView_3 = (CornerListView) view
				.findViewById(R.id.fragment_setting_listview_3);
		mSettingAdapter_3 = new SettingAdapter(getActivity(), getResources()
				.getStringArray(R.array.setting_items_3));
		mCornerListView_3.setAdapter(mSettingAdapter_3);
		
		mCornerListView_4 = (CornerListView) view
				.findViewById(R.id.fragment_setting_listview_4);
		mCornerListView_4.setAdapter(new SettingAdapter(getActivity(), getResources()
				.getStringArray(R.array.setting_items_4)));
		// 为第一个ListView设置事件
		mCornerListView_1
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:// 农历日历
							Intent chineseCalendar = new Intent(getActivity(), ChineseCalendarActivity.class);
							startActivity(chineseCalendar);
							break; 
						case 1:// 云同步
							// The login flag is read again on every click rather than cached, so a
							// login made elsewhere takes effect on the next tap; a missing key
							// counts as false and opens the login screen.
							islogin=cloudSetting.getBoolean("islogin", false);
							if (islogin) {
								Intent intent=new Intent(getActivity(), CloudSyncActivity.class);
								startActivity(intent);
							}else {
								Intent intent=new Intent(getActivity(), CloudLoginActivity.class);
								startActivity(intent);
							}
							
							break;
						case 2:// 收藏照片
							Intent favorite = new Intent(getActivity(),
									FavoriteActivity.class);
							startActivity(favorite);
							break;
						default:
							break;
						}
					}
				});

		// 为第二个ListView设置事件
		mCornerListView_2
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:// 推荐背景
							Intent background = new Intent(getActivity(),
									RecommandBackgroundActivity.class);
							getActivity().startActivity(background);
							break;
						case 1:// 相册管理
							Intent album_manage = new Intent(getActivity(),
									AlbumManagerActivity.class);
							getActivity().startActivity(album_manage);
							break;
						case 2:// 图库设置
							// Choosing a browse mode stores the clicked row index as
							// "browse_mode", so the order of the browse_modes array defines each
							// stored value; for example, tapping the second entry saves 1.
							final Dialog objectDialog = new Dialog(
									getActivity(), R.style.MyDialog);//设置对话框样式
							View objectLayout = getActivity()
									.getLayoutInflater().inflate(
											R.layout.dialog_password_object,
											null);
							ListView objectListview = (ListView) objectLayout
									.findViewById(R.id.dialog_password_object_listview);
							objectListview
									.setAdapter(ArrayAdapter.createFromResource(
											getActivity(),
											R.array.browse_modes,
											R.layout.item_password_object_list));
							objectDialog.setContentView(objectLayout);
							objectDialog.show();
							objectListview
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											editor.putInt("browse_mode",
													position);
											editor.commit();
											// Notifying the adapter makes the second list redraw
											// its rows after the new mode is saved.
											mSettingAdapter_2
													.notifyDataSetChanged();//更新视图
											objectDialog.dismiss();
										}
									});
							break;
						case 3:// 应用锁
							// 如果未设置密码则跳到密码管理界面
							if (TextUtils.isEmpty(setting.getString(
									"password", ""))) {
								Intent password = new Intent(getActivity(),
										PasswordManagerActivity.class);
								getActivity().startActivity(password);
							}
							// 如果已经设置了密码则跳转到密码验证界面
							else {
								Intent intent = null;
								// The type defaults to 1, so a stored password with no saved type
								// opens gesture verification.
								switch (setting
										.getInt("password_type", 1)) {
								case 0:// 如果密码类型是文本密码，则启动文本密码验证界面
									intent = new Intent(getActivity(),
											TextPasswordVerifyActivity.class);
									break;
								case 1:// 如果密码类型是手势密码，则启动手势密码验证界面
									intent = new Intent(getActivity(),
											GesturePasswordVerifyActivity.class);
									break;
								}
								intent.setAction(String
										.valueOf(2));//将验证模式设置为开锁模式
								startActivity(intent);
							}
							break;
						case 4:// 备注信息
							// The checkbox is looked up inside the clicked row view, toggled, and
							// its new state saved as "extra_remarks"; the local editor declared
							// here hides the field of the same name.
							CheckBox remarks = (CheckBox) view
									.findViewById(R.id.setting_list_checkbox);
							remarks.setChecked(!remarks.isChecked());
							SharedPreferences.Editor editor = setting.edit();
							editor.putBoolean("extra_remarks",
									remarks.isChecked());
							editor.commit();
							break;
						}
					}
				});

		// 为第三个ListView设置事件
		mCornerListView_3
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						
						case 0:// APP目录
							Intent systemAlbum = new Intent(getActivity(),
									SystemAlbumFolderActivity.class);
							startActivity(systemAlbum);

							break;
						case 1:// 备份到电脑
							Intent backup = new Intent(getActivity(),
									BackupIntoComputerActivity.class);
							startActivity(backup);
							break;
						case 2:// 去广告
							// Opens the payment dialog; a successful payment there flips
							// "isAdsShow", which changes this list on the next onResume.
							showdialogPay();
							break;
						}
					}

					
				});

		// 为第四ListView设置事件
		mCornerListView_4
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:// 建议&反馈
							// The feedback mail carries the feedback subject and a body built by
							// getPhoneInfo from the app version, OS release and device model.
							Uri emailUri = Uri.parse("mailto:feedback@support.example");
							Intent email = new Intent(Intent.ACTION_SENDTO,
									emailUri);
							email.putExtra(Intent.EXTRA_SUBJECT,
									getActivity().getResources().getString(
											R.string.feed_back));
							email.putExtra(Intent.EXTRA_TEXT, getPhoneInfo());
							startActivity(email);
							break;
						case 1:// 检查更新
							new CheckUpdate(getActivity(),true).checkUpdate();
							break;
						case 2:// 关于
							Intent aboutUsIntent = new Intent(getActivity(),
									AboutUsActivity.class);
							startActivity(aboutUsIntent);
							break;
						case 3:// 评分
							// Opens the store listing for this package through the market URI
							// scheme.
							Uri rateUri = Uri
									.parse("market://details?id=cn.bridera.album");
							Intent rate = new Intent(Intent.ACTION_VIEW,
									rateUri);
							getActivity().startActivity(rate);
							break;
						default:
							break;
						}
					}
				});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		//根据是否购买去除广告的item
        if (setting.getBoolean("isAdsShow", true)) {
        	 mSettingAdapter_3 = new SettingAdapter(getActivity(), getResources()
    				.getStringArray(R.array.setting_items_3));
		}else {
			 mSettingAdapter_3 = new SettingAdapter(getActivity(), getResources()
	    				.getStringArray(R.array.setting_items_3_no_pay));
		}
		// A new adapter is set on every resume so the list follows the current "isAdsShow" value;
		// the click listener attached in onCreateView stays in place.
		mCornerListView_3.setAdapter(mSettingAdapter_3);//重新设置第三个listview的适配器
	}

	/**
	 * 将所有照片移入系统相册
	 */
	private void restoreAllPhotosIntoSystem() {
		// The photo list is read on the calling thread before the task starts, so the background
		// loop works on a fixed snapshot of records.
		mPhotoDatabase = new PhotoDatabase(getActivity());// 相册数据库
		list = mPhotoDatabase.findAllPhotos();// 获取所有照片
		// 获取对话框布局
		View copy_file = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_copy_file, null);
		// 文件名
		final TextView file_name = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_name);
		// 当前照片进度条
		final ProgressBar item_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress);
		// 当前进度百分比
		final TextView item_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_text);
		// 当前进度文件大小
		final TextView item_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_size);
		// 总进度条
		final ProgressBar total_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress);
		// 总计进度百分比
		final TextView total_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_text);
		// 总进度数量
		final TextView total_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_size);

		// 创建Dialog
		dialog = new AlertDialog.Builder(getActivity())
				.setView(copy_file)
				.setTitle(R.string.moving)
				.setMessage(R.string.please_wait_when_moving)
				.setCancelable(false)// 不允许取消
				.create();
		// The dialog is shown before the task starts and cannot be cancelled, so it stays up until
		// onPostExecute dismisses it.
		dialog.show();
		new AsyncTask<Void, String, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// The total count drives the overall progress; with no photos the loop is skipped
				// and the dialog closes as soon as the task finishes.
				int count = list.size();// 获取照片总量
				for (int i = 0; i < count; i++) {
					// 原加密文件
					File oldFile = new File(list.get(i).getPath());

					// The database record is removed first, whether or not the copy below
					// succeeds.
					mPhotoDatabase.deletePhotoByPath(oldFile.getPath());// 将照片从数据库中删除

					File newFile;
					try {
						// 原文件
						newFile = new File(list.get(i).getOldPath() + "");

						// 创建原文件所在的文件夹
						File dir = new File(newFile.getPath().substring(0,
								newFile.getPath().lastIndexOf(File.separator)));
						if (!dir.exists()) {
							dir.mkdirs();
							Utils.i("原目录不存在，重新创建");
						}
						FileInputStream fis = new FileInputStream(oldFile);
						FileOutputStream fos = new FileOutputStream(newFile);
						// 从原文件中复制数据到新文件
						byte[] bt = new byte[1024 * 100];
						int len = -1;
						while ((len = fis.read(bt)) != -1) {
							fos.write(bt, 0, len);

							// 当前文件名
							String file_name = oldFile.getName();
							// 当前文件移动至的百分比
							String item_progress = 100 * newFile.length()
									/ oldFile.length() + "";
							String item_progress_text = 100 * newFile.length()
									/ oldFile.length() + "%";
							// 当前文件移动至的大小
							String item_progress_size = newFile.length() / 1024
									+ "kb/" + oldFile.length() / 1024 + "kb";
							// 总进度百分比
							String total_progress = 100 * i / count + "";
							String total_progress_text = 100 * i / count + "%";
							String total_progress_size = i + "/" + count;
							// 更新进度
							publishProgress(file_name, item_progress,
									item_progress_text, item_progress_size,
									total_progress, total_progress_text,
									total_progress_size);
						}
						fos.flush();
						fos.close();
						fis.close();

						// The media scanner broadcast is sent only after the copy finishes,
						// because an exception jumps past it.
						refreshAlbum(newFile);// 更新指定文件的相册
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// The result is always null, and onPostExecute does not read it.
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				// Values arrive in the fixed order published above: name, item percent, item text,
				// item size, total percent, total text, total count; indexes 1 and 4 must stay
				// plain integers for parseInt.
				file_name.setText(values[0]);// 当前照片名称

				item_progress.setProgress(Integer.parseInt(values[1]));// 当前文件进度条
				item_progress_text.setText(values[2]);// 当前文件进度百分比
				item_progress_size.setText(values[3]);// 当前文件进度大小

				total_progress.setProgress(Integer.parseInt(values[4]));// 总进度条
				total_progress_text.setText(values[5]);// 总进度百分比
				total_progress_size.setText(values[6]);// 总进度数量

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismiss();// 移动完毕后取消对话框
				// Runs on the main thread after the last photo, whether or not each copy
				// succeeded.
				Utils.toast(getActivity(), R.string.complete_moving);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 更新相册
	 */
	private void refreshAlbum(File file) {
		// Asks the media scanner to index the restored file so gallery apps can list it.
		getActivity()
				.sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(file)));
	}

	/**
	 * 获取手机信息
	 */
	private String getPhoneInfo() {
		// Joins bracketed sections for the version, OS release and model, then appends the
		// keep_info string, to form the feedback mail body.
		return getAppVersion() + getSDKVersion() + getPhoneModel()
				+ getResources().getString(R.string.keep_info);
	}

	/**
	 * 获取应用版本号
	 */
	private String getAppVersion() {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		// The result reads as "[" + version label + app name + versionName + "]".
		return "["
				+ getResources().getString(R.string.version)
				+ getActivity().getResources().getString(R.string.app_name)
				+ version + "]";
	}

	/**
	 * 获取SDK版本
	 */
	private String getSDKVersion() {
		// Uses the user-visible release string, not the API level number.
		return "[" + getResources().getString(R.string.sdk)
				+ android.os.Build.VERSION.RELEASE + "]";
	}

	/**
	 * 获取手机型号
	 */
	private String getPhoneModel() {
		// Uses the device model string reported by the platform.
		return "[" + getResources().getString(R.string.model)
				+ android.os.Build.MODEL + "]";
	}
	/**
	 * 显示支付对话框
	 */
	private void showdialogPay() {
		// The dialog closes on an outside touch and has no title bar; requestWindowFeature is
		// called before setContentView, which the platform requires.
		Paydialog = new Dialog(getActivity(), R.style.date_picker_dialog);
		Paydialog.setCanceledOnTouchOutside(true);
		Paydialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		// 获取布局
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_ads_pay, null);
		// 初始化控件
		LinearLayout taobao_pay_line = (LinearLayout) view
				.findViewById(R.id.taobao_pay_line);
		LinearLayout weixin_pay_line = (LinearLayout) view
				.findViewById(R.id.weixin_pay_line);
		// 淘宝支付按钮点击事件
		taobao_pay_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取支付实体类
				Alipay pay = new Alipay(getActivity(),
						getString(R.string.removeads),
						getString(R.string.removeads), ads_price,
						1);
				pay.pay(new Alipay.ResultListener() {
					@Override
					public void result(int resultCode) {
						// Only result code 10001 removes ads: it writes isAdsShow=false, which
						// onResume reads to choose the no-pay list, and closes the dialog; any
						// other code leaves the dialog open.
						if (resultCode == 10001) {
							editor = setting.edit();
							editor.putBoolean("isAdsShow", false);
							editor.commit();
							Paydialog.dismiss();
						}
					}
				});
			}
		});
		// 微信支付按钮点击事件
		weixin_pay_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		Paydialog.setContentView(view);
		Paydialog.show();

	}
}
