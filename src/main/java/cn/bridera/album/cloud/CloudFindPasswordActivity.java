/*
 * Requests a password-recovery mail. The "userId" intent extra prefills the email field. The get
 * button checks the format and posts the address through the shared CloudUploadUtils instance.
 * This activity, as the upload listener, then reports the outcome: a dialog showing a masked
 * address on success, or a not-exist toast for any other response code.
 */
package cn.bridera.album.cloud;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.activity.BaseActivity;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CloudFindPasswordActivity extends BaseActivity implements
		CloudUploadUtils.OnUploadProcessListener {

	private EditText userIdEditText;
	private static final String STRING_URL = "http://album-service.example:8088/AlbumSystem/MailServlet";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_find_password);

		userIdEditText = (EditText) findViewById(R.id.userId);
		String id = getIntent().getStringExtra("userId");
		userIdEditText.setText(id);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.get:
			// Input that is not an email stops here with a toast, so no request is sent.
			if (!Utils.isEmail(userIdEditText.getText().toString())) {
				Utils.toast(CloudFindPasswordActivity.this,R.string.sync_email_wrong_format);
				return;
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", userIdEditText.getText().toString());
			CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();
			// Sends no file, only the "email" parameter, with this activity receiving the
			// callbacks.
			uploadUtils.upload(0, 0, null, null, STRING_URL, paramsMap, this);
			break;
		default:
			break;
		}
	}

	/**
	 * Size and progress callbacks are left empty; only the finish callback acts.
	 */
	@Override
	public void onPrepareUpload(long fileSize) {
		
	}

	@Override
	public void onProcessUpload(int sendSize) {
		
	}

	@Override
	public void onFinishUpload(int index, int length,
			int responseCode, String responseMessage, File file) {
		// Only the call where index equals length is handled; any other finish call does nothing.
		if (index == length) {
			switch (responseCode) {
			case CloudUploadUtils.RESPONSE_SUCCESS:
				final Dialog dialog = new Dialog(
						CloudFindPasswordActivity.this, R.style.holo_dialog);
				View view = LayoutInflater.from(CloudFindPasswordActivity.this)
						.inflate(R.layout.dialog_find_password, null);
				dialog.setContentView(view);
				dialog.show();
				String userId = userIdEditText.getText().toString();
				TextView msgTextView = (TextView) view
						.findViewById(R.id.message);
				msgTextView.setText(getString(R.string.sync_find_password_str_1)
						+ userId.substring(0, 1)
						+ "******"
						+ userId.substring(userId.indexOf("@"))
						+ getString(R.string.sync_find_password_str_2));
				view.findViewById(R.id.close).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				break;
			// Every code other than RESPONSE_SUCCESS is reported as the email not existing.
			default:
				Utils.toast(CloudFindPasswordActivity.this,R.string.sync_email_not_exist);
				break;
			}
		}
	}
}
