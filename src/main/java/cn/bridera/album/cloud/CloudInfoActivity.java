/*
 * Shows the signed-in cloud user's profile and lets the user edit name, phone, address, birthday,
 * gender and avatar, then sends the changes to the server. The profile is read from a JSON string
 * cached in the cloud settings, and on a successful upload that same cache is overwritten with the
 * JSON that was sent. Avatar edits go through one temporary file: the picker dialog opens either
 * the gallery with crop extras or the camera followed by a crop, and all of them write to that
 * file. On save, the temporary file is copied to the permanent avatar path in the background, and
 * the request includes the image only if that copy succeeded. Signing out clears every cloud
 * setting, deletes the local avatar and finishes this screen and the sync screen.
 */
package cn.bridera.album.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.BaseActivity;
import cn.bridera.album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the upload listener, so the upload utility calls back into
 * onPrepareUpload and onFinishUpload. The edited values stay in the fields below until save, and
 * nothing is written to the cache before the server confirms.
 */
public class CloudInfoActivity extends BaseActivity implements
		CloudUploadUtils.OnUploadProcessListener {

	private static final String ROOT_URL = "http://www.photo-cloud.example/AlbumSystem/";
	/**
	 * Width and height in pixels of the square avatar, passed to both crop requests as outputX and
	 * outputY.
	 */
	private static final int HEADER_SIDE_LENGTH = 300;
	// 头像对应URL
	private static final String HEADER_URL = "/headphoto/";
	// 文件提交URL
	private static final String FILE_URL = "http://www.photo-cloud.example:8088/AlbumSystem/updateinfor.action";
	// 信息提交URL
	private static final String STRING_URL = "http://www.photo-cloud.example:8088/AlbumSystem/UpdateInforServlet";
	// 参数key
	private static final String PARAMS_KEY = "updateinfor";
	// 文件key
	private static final String FILE_KEY = "img";

	private TextView nameTextView;
	private TextView birthTextView;
	private TextView addrTextView;
	private TextView phoneNumTextView;
	private ImageView headerImageView;
	private ImageView genderImageView;
	private TextView spaceRestTextView;
	private TextView spaceDateTextView;

	private String name;
	private String birth;
	private String phoneNum;
	private String addr;
	private String userId;
	private String headerImageUrl;
	private String gender;
	private int userType;

	/**
	 * A file Uri pointing at the temporary avatar file, built in showPicturePicker. It is passed
	 * as EXTRA_OUTPUT to the gallery, camera and crop intents, so all three write to the same
	 * file.
	 */
	private Uri headerImageUri;
	/**
	 * Set only when the picker dialog is opened, which is why close checks it for null before
	 * deleting.
	 */
	private File tempHeaderFile;

	/**
	 * Request codes that let onActivityResult tell which external activity returned.
	 */
	private static final int ALBUM_WITH_DATA = 1001;
	private static final int CAMERA_WITH_DATA = 1002;
	private static final int CROP = 1003;

	private SharedPreferences cloudSetting;
	private SharedPreferences.Editor cloudEditor;

	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cloud_info);

		cloudSetting = CloudUtils.getCloudSetting(this);
		cloudEditor = CloudUtils.getCloudEditor(this);

		init();
		genderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getString(R.string.nan).equals(gender)) {
					genderImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.female));
					gender = getString(R.string.nv);
				} else {
					genderImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.male));
					gender = getString(R.string.nan);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request writes into PATH_TEMP_HEADER and asks for no returned data, so the result
		// is judged by the file's contents rather than by the Intent.
		File temp = new File(Utils.PATH_TEMP_HEADER);
		switch (requestCode) {
		case ALBUM_WITH_DATA:
			// showPicturePicker creates the temp file empty beforehand, so a length of 0 means
			// nothing was written. Deleting the file on failure makes saveHeaderImage later return
			// false, and the upload then sends no image.
			if (resultCode == Activity.RESULT_OK && temp.exists()
					&& temp.length() > 0) {
				showHeader(Utils.PATH_TEMP_HEADER);
			} else {
				temp.delete();
			}
			break;
		case CAMERA_WITH_DATA:
			if (resultCode == Activity.RESULT_OK && temp.exists()
					&& temp.length() > 0) {
				// The camera output is not yet square, so it is cropped in place with the same
				// Uri, and that result arrives under CROP.
				cropImageUri();
			} else {
				temp.delete();
			}
			break;
		case CROP:
			// If the crop is cancelled, the temp file is left as the camera wrote it.
			if (resultCode == Activity.RESULT_OK) {
				showHeader(Utils.PATH_TEMP_HEADER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置监听方法
	 */
	public void click(View view) {
		// Dispatches on view id. Name, phone and address share showInputDialog, which uses the
		// same id again to choose the input type and the field it writes.
		switch (view.getId()) {
		case R.id.back:
			// Back goes through close so the temporary avatar file is removed before the activity
			// finishes.
			close();

			break;
		case R.id.save:
			upload();
			break;
		case R.id.header_layout:
			showPicturePicker(this);
			break;
		case R.id.name_layout:
			showInputDialog(getString(R.string.user_name), name,
					R.id.name_layout);
			break;
		case R.id.birth_layout:
			showDateTimePicker();
			break;
		case R.id.phoneNum_layout:
			showInputDialog(getString(R.string.user_phone), phoneNum,
					R.id.phoneNum_layout);
			break;
		case R.id.addr_layout:
			showInputDialog(getString(R.string.user_addr), addr,
					R.id.addr_layout);
			break;
		case R.id.cloud_space_buy_layout:
			Intent intent = new Intent(this, SpaceBuyActivity.class);
			startActivity(intent);
			break;
		case R.id.signOut:
			signOut();
			break;
		default:
			break;
		}

	}

	/**
	 * 初始化
	 */
	private void init() {
		initDatas();

	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// With the empty default, or if any listed key is missing, getString throws and the catch
		// leaves that field and every later one unset. The views are still initialised afterwards.
		String message = cloudSetting.getString("user_information", "");
		try {
			JSONObject jsonObject = new JSONObject(message);
			userId = jsonObject.getString("numbers");
			headerImageUrl = jsonObject.getString("photo");
			userType = jsonObject.getInt("type");
			name = jsonObject.getString("name");
			gender = jsonObject.getString("gender");
			birth = jsonObject.getString("birthday");
			phoneNum = jsonObject.getString("telephone");
			addr = jsonObject.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		initViews();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		headerImageView = (ImageView) findViewById(R.id.header);
		nameTextView = (TextView) findViewById(R.id.name);
		birthTextView = (TextView) findViewById(R.id.birth);
		phoneNumTextView = (TextView) findViewById(R.id.phoneNum);
		addrTextView = (TextView) findViewById(R.id.addr);
		genderImageView = (ImageView) findViewById(R.id.gender);
		spaceRestTextView = (TextView) findViewById(R.id.cloud_space_rest);
		spaceDateTextView = (TextView) findViewById(R.id.cloud_space_date);
		showViews();
		updateSpaceViews();
	}

	/**
	 * 显示视图
	 */
	private void showViews() {
		nameTextView.setText(name);
		// An empty birthday shows today's date, but birth itself stays empty until the date picker
		// changes it.
		birthTextView.setText(TextUtils.isEmpty(birth) ? Utils.yyyynMMyddr
				.format(new Date()) : birth);
		phoneNumTextView.setText(phoneNum);
		addrTextView.setText(addr);
		// Any gender value other than the male string shows the female icon, which matches the
		// toggle in onCreate.
		genderImageView.setImageResource(getString(R.string.nan).equals(gender) ? R.drawable.male
				: R.drawable.female);
		// Prefers the saved local avatar and falls back to the remote image only when no local
		// file exists.
		showHeader(Utils.PATH_HEADER);
	}

	private int cloudSpaceType;
	private String dateStr;

	/**
	 * 显示磁盘空间
	 */
	private void updateSpaceViews() {
		// The space type is mapped to a total size by CloudUtils, and the used size is read from
		// the settings. Both default to 0 when not set.
		cloudSpaceType = cloudSetting.getInt("cloud_space_type", 0);
		dateStr = cloudSetting.getString("cloud_space_date", "");
		if (TextUtils.isEmpty(dateStr)) {
			spaceDateTextView.setVisibility(View.GONE);
		} else {
			spaceDateTextView.setVisibility(View.VISIBLE);
			spaceDateTextView.setText(String.format(
					getString(R.string.cloud_space_date), dateStr));
		}
		long totalSpace = CloudUtils.getCloudSpaceSize(cloudSpaceType);
		long usedSpace = cloudSetting.getLong("cloud_space_size", 0);
		long restSpace = totalSpace - usedSpace;
		float restMB = restSpace / 1024f / 1024f;
		// Rounds to one decimal place. For example, 1,600,000 bytes left gives 1.5259 MB, then
		// Math.round(15.259) = 15, and 15 / 10 = 1.5. The float cast keeps the division from
		// truncating.
		restMB = (float) Math.round(restMB * 10) / 10;

		spaceRestTextView.setText(String.format(
				getString(R.string.cloud_space_rest), restMB));
	}

	/**
	 * 根据路径显示头像
	 */
	private void showHeader(String path) {
		File file = new File(path);
		if (!file.exists()) {
			// The remote address is built from the root URL, the user id, the avatar folder and
			// the file name stored in the profile JSON.
			if (TextUtils.isEmpty(headerImageUrl)) {// 本地头像不存在并且云头像不存在，显示默认头像
				headerImageView.setImageResource(R.drawable.default_header);
			} else {
				// 本地头像不存在，云头像存在
				Picasso.with(this)
						.load(ROOT_URL + userId + HEADER_URL + headerImageUrl)
						.error(R.drawable.default_header)
						.into(headerImageView);
			}
		} else {// 本地头像存在，直接读取
			headerImageView.setImageBitmap(BitmapFactory.decodeFile(file
					.getPath()));
		}
	}

	/**
	 * 上传个人信息
	 */
	private void upload() {
		// The avatar file copy runs off the main thread, and the request is built in onPostExecute
		// once the copy has finished.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return saveHeaderImage();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Kept in a field so onFinishUpload can store exactly what was sent when the
				// server reports success.
				obj = new JSONObject();
				try {
					obj.put("numbers", userId);
					obj.put("name", Utils.convertNullStr(name));
					obj.put("gender", Utils.convertNullStr(gender));
					obj.put("birthday", Utils.convertNullStr(birth));
					obj.put("telephone", Utils.convertNullStr(phoneNum));
					obj.put("address", Utils.convertNullStr(addr));
					obj.put("type", userType);
					// The photo name is always header.jpg, whether or not a new image goes with
					// this request.
					obj.put("photo", Utils.convertNullStr("header.jpg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put(PARAMS_KEY, obj.toString());

				CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
				// The result is true only when a non-empty temp avatar was copied. In that case
				// the file is sent with FILE_KEY to the file endpoint; otherwise only the JSON
				// parameter goes to the info endpoint.
				if (result) {
					File headerImage = new File(Utils.PATH_HEADER);
					Map<String, File> fileMap = new HashMap<String, File>();
					fileMap.put(headerImage.getName(), headerImage);
					uploadUtils.upload(0, 0, fileMap, FILE_KEY, FILE_URL,
							paramsMap, CloudInfoActivity.this);
				} else {
					uploadUtils.upload(0, 0, null, null, STRING_URL, paramsMap,
							CloudInfoActivity.this);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 拍照窗口
	 */
	public void showPicturePicker(Context context) {

		// Creates the folder and an empty destination file first so the external apps have
		// somewhere to write. This empty file is why onActivityResult checks the length.
		File dir = new File(Utils.DIR_HEADER);
		tempHeaderFile = new File(Utils.PATH_TEMP_HEADER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!tempHeaderFile.exists()) {
			try {
				tempHeaderFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		headerImageUri = Uri.parse("file://" + tempHeaderFile.getPath());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Item 0 of R.array.take_pictures opens the gallery and item 1 opens the camera. Any other
		// index does nothing.
		builder.setItems(R.array.take_pictures,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case 0:
							startAlbum();
							break;
						case 1:
							startCamera();
							break;
						default:
							break;
						}
					}
				}).create().show();
	}

	/**
	 * 开始拍照
	 */
	private void startCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headerImageUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	/**
	 * 打开相册
	 */
	private void startAlbum() {
		// Asks the picker to return a square JPEG of HEADER_SIDE_LENGTH pixels written into
		// headerImageUri, so no separate crop step follows a gallery pick.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", HEADER_SIDE_LENGTH);
		intent.putExtra("outputY", HEADER_SIDE_LENGTH);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headerImageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, ALBUM_WITH_DATA);
	}

	/**
	 * 裁剪图片至正方形
	 */
	private void cropImageUri() {
		// Crops the camera photo stored at headerImageUri and writes the square result back into
		// the same file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(headerImageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", HEADER_SIDE_LENGTH);
		intent.putExtra("outputY", HEADER_SIDE_LENGTH);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headerImageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, CROP);
	}

	/**
	 * 保存头像图片
	 */
	private boolean saveHeaderImage() {
		// Copies the temp avatar to PATH_HEADER through a channel transfer and deletes the temp
		// file only after the transfer succeeds. The method returns false if the temp file is
		// missing or empty, or if any IOException occurs. Because of that deletion, a second save
		// without a new pick sends no image.
		boolean isSucceed = true;
		File file = new File(Utils.PATH_TEMP_HEADER);
		if (file.exists() && file.length() != 0) {
			File target = new File(Utils.PATH_HEADER);
			FileInputStream fis = null;
			FileOutputStream fos = null;
			FileChannel in = null;
			FileChannel out = null;
			try {
				fis = new FileInputStream(file);
				fos = new FileOutputStream(target);
				in = fis.getChannel();
				out = fos.getChannel();
				in.transferTo(0, in.size(), out);
				file.delete();
			} catch (IOException e) {
				e.printStackTrace();
				isSucceed = false;
			} finally {
				try {
					fis.close();
					in.close();
					fos.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			isSucceed = false;
		}
		return isSucceed;
	}

	/**
	 * 退出云同步
	 */
	private void signOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.qqimg);
		builder.setTitle(getString(R.string.sync_cloud));
		builder.setMessage(getString(R.string.sync_unlogin_tip));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						signOutWithDialog();
					}
				}).create().show();
	}

	/**
	 * 退出云同步登录
	 */
	private void signOutWithDialog() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.cloud_data_removing));

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Removes every key in the cloud settings, including the cached profile and the
				// space values. commit writes synchronously, which is acceptable on this
				// background thread.
				cloudEditor.clear();
				cloudEditor.commit();

				File header = new File(Utils.PATH_HEADER);
				if (header.exists()) {
					header.delete();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// Also finishes the sync screen through its static instance, so the user does not
				// return to it after signing out.
				CloudSyncActivity.instance.finish();
				close();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * 显示日期时间选择对话框
	 */
	private void showDateTimePicker() {
		// The calendar starts at the current birthday. If the birthday cannot be parsed, for
		// example when it is empty, the calendar falls back to today.
		final Calendar mCalendar = Calendar.getInstance();
		Date date;
		try {
			date = Utils.yyyynMMyddr.parse(birth);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		mCalendar.setTime(date);
		final Dialog dialog = new Dialog(this, R.style.date_picker_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DatePicker picker = new DatePicker(this);
		// Calendar months are zero-based both in get and in the listener, so they pass through
		// unchanged. Each change rewrites birth and its label right away, because the dialog has
		// no confirm button.
		picker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						mCalendar.set(year, month, day);
						birth = Utils.yyyynMMyddr.format(mCalendar.getTime());
						birthTextView.setText(birth);
					}
				});
		dialog.setContentView(picker);
		dialog.show();

	}

	/**
	 * Shows a one-line edit dialog prefilled with content. The id picks the keyboard type and
	 * decides which field the confirm button updates.
	 */
	private void showInputDialog(String title, String content, final int id) {
		final Dialog dialog = new Dialog(this, R.style.holo_dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_sync_info_eidt, null);
		dialog.setContentView(view);
		dialog.show();
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView.setText(title);
		final EditText contentEditText = (EditText) view
				.findViewById(R.id.content);
		contentEditText.setText(content);
		switch (id) {
		case R.id.name_layout:
			contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.phoneNum_layout:
			contentEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case R.id.addr_layout:
			contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		default:
			break;
		}

		view.findViewById(R.id.confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the raw text, even when empty, and updates the label together
						// with it so that what is displayed is exactly what upload sends.
						String contentStr = contentEditText.getText()
								.toString();
						switch (id) {
						case R.id.name_layout:
							name = contentStr;
							nameTextView.setText(contentStr);
							break;
						case R.id.phoneNum_layout:
							phoneNum = contentStr;
							phoneNumTextView.setText(contentStr);
							break;
						case R.id.addr_layout:
							addr = contentStr;
							addrTextView.setText(contentStr);
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		// Places the cursor after the prefilled text.
		contentEditText.setSelection(content.length());
	}

	/**
	 * 返回
	 */
	private void close() {
		// Deletes the temp avatar in the background and finishes on the main thread once the
		// deletion is done.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				if (tempHeaderFile != null) {
					tempHeaderFile.delete();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				finish();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private JSONObject obj;

	/**
	 * 上传完成回调
	 */
	@Override
	public void onFinishUpload(int index, int length, int responseCode,
			String message, File file) {
		// Cancels the progress dialog created in onPrepareUpload.
		mDialog.cancel();
		switch (responseCode) {
		case CloudUploadUtils.RESPONSE_SUCCESS:
				Utils.toast(this, R.string.sync_alter_success);
				// On success, the JSON that was just sent replaces the cached profile, so the next
				// visit shows the saved values. On failure the cache is untouched and the screen
				// stays open so the user can retry.
				cloudEditor.putString("user_information", obj.toString());
				cloudEditor.commit();

				close();
			break;
		default:
			Utils.toast(this, R.string.sync_alter_fail);
			break;
		}

	}

	@Override
	public void onPrepareUpload(long size) {
		// A new dialog is created for each upload and is referenced by onFinishUpload.
		mDialog = new ProgressDialog(this);
		mDialog.setTitle(getString(R.string.sync_alter_info));
		mDialog.setMessage(getString(R.string.sync_altering));
		mDialog.show();
	}

	/**
	 * Progress reports are ignored, so the dialog shows no percentage.
	 */
	@Override
	public void onProcessUpload(int progress) {

	}
}
