/*
 * Lists cloud-space plans from a string array, where a plan's index is its type number, and lets
 * the user buy a plan whose type is higher than the one stored in the cloud settings. The screen
 * is always drawn from settings: showViews reads cloud_space_type and cloud_space_date, while
 * querySpace calls CloudUploadUtils.getCloudSpace and, through saveCloudSpace, stores a successful
 * answer before redrawing. Buying sends the user number and chosen type to payForSpace with this
 * activity as listener. Its onPrepareUpload opens a progress dialog, and onFinishUpload closes it,
 * reports the outcome and re-queries on success.
 */
package cn.bridera.album.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.BaseActivity;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买云空间：列出空间套餐（序号即 cloud_space_type），查询当前套餐，购买更大的套餐。
 * 由 SyncService 打开时（extra "service"）提示空间不足。
 */
public class SpaceBuyActivity extends BaseActivity implements
		CloudUploadUtils.OnUploadProcessListener {

	/**
	 * Cloud settings read for the user record, the current plan type and the plan date.
	 */
	private SharedPreferences cloudSetting;
	private String userId;
	/**
	 * Plan names from resources; an entry's index is the plan type sent to the server and compared
	 * with cloud_space_type.
	 */
	private String[] plans;
	private ListView mListView;
	private TextView currentTextView, dateTextView;
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_buy);
		cloudSetting = CloudUtils.getCloudSetting(this);
		try {
			// user_information is stored as JSON and its numbers field is the user id; if parsing
			// fails, userId stays null and later calls send "" through convertNullStr.
			userId = new JSONObject(cloudSetting.getString("user_information", "")).getString("numbers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The tip appears only when the starter sets the boolean extra service to true.
		if (getIntent().getBooleanExtra("service", false)) {
			findViewById(R.id.cloud_space_tip).setVisibility(View.VISIBLE);
		}
		currentTextView = (TextView) findViewById(R.id.cloud_space_current);
		dateTextView = (TextView) findViewById(R.id.cloud_space_date);
		plans = getResources().getStringArray(R.array.cloud_space_plans);
		String[] items = new String[plans.length];
		for (int i = 0; i < plans.length; i++) {
			// Each row reads name, two spaces and size, e.g. a plan whose size is 10 GiB shows as
			// "<name>  10GB".
			items[i] = plans[i] + "  " + getSizeText(i);
		}
		mListView = (ListView) findViewById(R.id.cloud_space_listview);
		// Single-choice rows let setItemChecked mark the current plan.
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// ListView moves the check to the tapped row before calling this listener, so
				// showViews puts it back on the stored plan; the check only moves once a new query
				// confirms a purchase.
				showViews();
				// 只能购买比当前更大的套餐
				if (position > cloudSetting.getInt("cloud_space_type", 0)) {
					new AlertDialog.Builder(SpaceBuyActivity.this)
							.setMessage(getString(R.string.cloud_space_buy_confirm, plans[position]))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// position is final so the dialog's listener can pass the
									// tapped index on.
									buy(position);
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			}
		});
		// Draws from cached settings at once; querySpace then refreshes from the server and
		// redraws only on a successful answer.
		showViews();
		querySpace();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private String getSizeText(int type) {
		// Integer division by 1 GiB truncates: 5368709120 bytes gives "5GB", and 1.5 GiB would
		// show as "1GB".
		return CloudUtils.getCloudSpaceSize(type) / (1L << 30) + "GB";
	}

	/** 显示当前套餐（来自设置） */
	private void showViews() {
		int type = cloudSetting.getInt("cloud_space_type", 0);
		// type is used directly as a row index and as an index into plans.
		mListView.setItemChecked(type, true);
		currentTextView.setText(getString(R.string.cloud_space_current, plans[type] + "  " + getSizeText(type)));
		String date = cloudSetting.getString("cloud_space_date", "");
		// With no stored date the date line is hidden, though its text is still set.
		dateTextView.setVisibility(TextUtils.isEmpty(date) ? View.GONE : View.VISIBLE);
		dateTextView.setText(getString(R.string.cloud_space_date, date));
	}

	/** 向服务器查询当前套餐 */
	private void querySpace() {
		// Only the finish callback matters here; prepare and progress events are ignored.
		CloudUploadUtils.getInstance().getCloudSpace(Utils.convertNullStr(userId), new CloudUploadUtils.OnUploadProcessListener() {
			@Override
			public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
				// && keeps saveCloudSpace from running on failed responses, and a false return
				// leaves the screen showing its old values.
				if (responseCode == CloudUploadUtils.RESPONSE_SUCCESS && saveCloudSpace(SpaceBuyActivity.this, message)) {
					showViews();
				}
			}

			@Override
			public void onPrepareUpload(long fileSize) {
			}

			@Override
			public void onProcessUpload(int uploadSize) {
			}
		});
	}

	/**
	 * 保存 SelectFlowSizeServlet 的回答：{"message":"success","cloud_space_type":n,"cloud_space_date":".."}，
	 * 只有成功的回答才写入设置
	 */
	public static boolean saveCloudSpace(Context context, String message) {
		try {
			JSONObject obj = new JSONObject(message);
			// Any other message value leaves the settings untouched and returns false.
			if (CloudUploadUtils.SUCCESS.equals(obj.getString("message"))) {
				// A JSON null date is stored as "", which showViews treats as no date; a missing
				// cloud_space_type key throws before commit, so nothing is written.
				CloudUtils.getCloudEditor(context).putInt("cloud_space_type", obj.getInt("cloud_space_type"))
						.putString("cloud_space_date", obj.isNull("cloud_space_date") ? "" : obj.getString("cloud_space_date"))
						.commit();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for non-success answers and for any exception, including malformed JSON.
		return false;
	}

	/** 购买套餐：付款由服务器完成，成功后重新查询套餐 */
	private void buy(int type) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("numbers", Utils.convertNullStr(userId));
			// type is the tapped list position, i.e. the plan index.
			obj.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The whole request travels as one JSON string under the buyflow parameter.
		paramsMap.put("buyflow", obj.toString());
		// This activity is the listener, so the dialog and result handling below run for the
		// purchase.
		CloudUploadUtils.getInstance().payForSpace(paramsMap, this);
	}

	@Override
	public void onPrepareUpload(long fileSize) {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.cloud_space_paying));
		// Not cancelable, so the user can't dismiss it while the payment request is in flight.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	public void onProcessUpload(int uploadSize) {
	}

	@Override
	public void onFinishUpload(int index, int length, int responseCode, String message, File file) {
		// Relies on onPrepareUpload having created mDialog before this callback arrives.
		mDialog.dismiss();
		switch (responseCode) {
		case CloudUploadUtils.RESPONSE_SUCCESS:
			Utils.toast(this, R.string.cloud_space_pay_success);
			// Re-querying is what moves the check and the current-plan text to the new plan.
			querySpace();
			break;
		// RESPONSE_EXIST gets its own message, and the stored plan is not re-queried.
		case CloudUploadUtils.RESPONSE_EXIST:
			Utils.toast(this, R.string.cloud_space_pay_exist);
			break;
		default:
			// Any other response code counts as failure, with no re-query.
			Utils.toast(this, R.string.cloud_space_pay_fail);
			break;
		}
	}
}
