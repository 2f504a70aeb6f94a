/*
 * Settings screen for the app lock. It turns the password on or off, picks the text or gesture
 * method from a dialog, picks what is protected, and sets whether encrypted albums stay visible.
 * Every choice is stored in the "setting" preferences, and onResume reads them back after the
 * password-set screens return. Leaving through the back button or the back key starts
 * EncryptService.
 */
package cn.bridera.album.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.service.EncryptService;
import cn.bridera.album.util.Utils;

/**
 * 密码管理
 */
public class PasswordManagerActivity extends BaseActivity {
	// 界面布局声明
	private CheckBox openCheckBox;
	private CheckBox albumCheckBox;
	private TextView wayTextView;
	private TextView objectTextView;
	// 设置文字
	private String ways[];
	/**
	 * Both arrays are indexed directly by stored ints that default to 1, so each needs at least
	 * two entries and every stored value must be a valid index.
	 */
	private String objects[];
	// 数据保存
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_manager);
		setting = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		editor = setting.edit();
		// 界面布局初始化
		openCheckBox = (CheckBox) this.findViewById(R.id.password_manager_open_password_cb);
		objectTextView = (TextView) findViewById(R.id.password_manager_object_text);
		objects = getResources().getStringArray(R.array.password_manager_objects);
		wayTextView = (TextView) this.findViewById(R.id.password_manager_way_text);
		ways = getResources().getStringArray(R.array.password_manager_ways);
		albumCheckBox = (CheckBox) findViewById(R.id.password_manager_album_visible_cb);
		// 界面布局设置
		objectTextView.setText(objects[setting.getInt("password_object", 1)]);
		wayTextView.setText(ways[setting.getInt("password_type", 1)]);
		albumCheckBox.setChecked(setting.getBoolean("encrypted_album_visible", false));
	}

	/**
	 * 触发点击事件--
	 * 
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			startEncryptService();
			finish();
			break;
		case R.id.password_manager_open_password:// 设置密码
			// The box is flipped at once for feedback; onResume later sets it again from whether a
			// password is stored.
			openCheckBox.setChecked(!openCheckBox.isChecked());
			// With no password stored, the set screen for the current type opens. Otherwise the
			// password is cleared and "open_password" is set to 2.
			if (TextUtils.isEmpty(setting.getString("password", ""))) {
				switch (setting.getInt("password_type", 1)) {
				case 0:
					Intent t = new Intent(PasswordManagerActivity.this, TextPasswordSetActivity.class);
					startActivity(t);
					break;
				case 1:
					Intent g = new Intent(PasswordManagerActivity.this, GesturePasswordSetActivity.class);
					startActivity(g);
					break;
				default:
					break;
				}
			} else {
				// An empty string is stored rather than the key being removed; both count as "no
				// password" for TextUtils.isEmpty.
				editor.putString("password", "");
				editor.putInt("open_password", 2);
				editor.commit();
			}
			break;
		case R.id.password_manager_way:// 密码方式设置
			final Dialog wayDialog = new Dialog(this, R.style.MyDialog);
			LayoutInflater inflaterWay = getLayoutInflater();
			View viewWay = inflaterWay.inflate(R.layout.dialog_password_way, null);
			wayDialog.setContentView(viewWay);
			ListView way_listview = (ListView) viewWay.findViewById(R.id.dialog_password_way_listview);
			way_listview.setAdapter(ArrayAdapter.createFromResource(this, R.array.password_manager_ways,
					R.layout.item_password_way_list));
			wayDialog.show();
			way_listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The label changes even when the type is not saved here; onResume resets it
					// from the stored "password_type" when this screen comes back.
					wayTextView.setText(ways[position]);
					if (!TextUtils.isEmpty(setting.getString("password", ""))) {
						// Picking the type already in use while a password exists only closes the
						// dialog. A different type opens its set screen with "find" set to true
						// and does not write "password_type" here.
						if (setting.getInt("password_type", 1) != position) {// 相应的,进入密码输入界面
							switch (position) {
							case 0:
								Intent t = new Intent(PasswordManagerActivity.this, TextPasswordSetActivity.class);
								t.putExtra("find", true);
								startActivity(t);
								break;
							case 1:
								Intent g = new Intent(PasswordManagerActivity.this, GesturePasswordSetActivity.class);
								g.putExtra("find", true);
								startActivity(g);
								break;
							default:
								break;
							}
						}
					} else {
						// With no password set, the new type is saved directly, so the next
						// password set uses that screen.
						editor.putInt("password_type", position);
						editor.commit();
					}
					wayDialog.dismiss();
				}
			});
			break;
		case R.id.password_manager_object:
			final Dialog objectDialog = new Dialog(this, R.style.MyDialog);
			LayoutInflater inflaterObject = getLayoutInflater();
			View viewObject = inflaterObject.inflate(R.layout.dialog_password_object, null);
			ListView object_listview = (ListView) viewObject.findViewById(R.id.dialog_password_object_listview);
			object_listview.setAdapter(ArrayAdapter.createFromResource(this, R.array.password_manager_objects,
					R.layout.item_password_object_list));
			objectDialog.setContentView(viewObject);
			objectDialog.show();

			object_listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
					objectTextView.setText(objects[i]);
					// The choice is committed before branching, so picking 0 is stored even though
					// it also opens the album selection screen.
					editor.putInt("password_object", i);
					editor.commit();
					Utils.i("password_object 修改为 " + setting.getInt("password_object", 1));
					// Choosing 0 opens album selection, and the visibility row is then shown by
					// onResume on return. Any other choice hides the row now, because the stored
					// value is not 0.
					if (i == 0) {
						Intent intent = new Intent(PasswordManagerActivity.this, AlbumEncryptSelectActivity.class);
						startActivity(intent);
					} else {
						findViewById(R.id.password_manager_album_visible).setVisibility(
								setting.getInt("password_object", 1) == 0 ? View.VISIBLE
										: View.GONE);
					}
					objectDialog.dismiss();
				}
			});
			break;
		case R.id.password_manager_album_visible:
			// The pref gets the negation of the current box state and then the box is flipped, so
			// both end up with the same value.
			editor.putBoolean("encrypted_album_visible", !albumCheckBox.isChecked());
			editor.commit();
			albumCheckBox.setChecked(!albumCheckBox.isChecked());
			break;
		default:
			break;
		}
	}

	/**
	 * 对界面布局重新设置--
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The checked state depends only on whether a non-empty password string is stored.
		openCheckBox.setChecked(!TextUtils.isEmpty(setting.getString("password", "")));
		wayTextView.setText(ways[setting.getInt("password_type", 1)]);
		findViewById(R.id.password_manager_album_visible).setVisibility(
				setting.getInt("password_object", 1) == 0 ? View.VISIBLE
						: View.GONE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		// The back key is handled on key up like the back button: it starts the service and then
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startEncryptService();
			finish();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * 开启加密服务--
	 */
	private void startEncryptService() {
		Intent intent = new Intent(PasswordManagerActivity.this, EncryptService.class);
		startService(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
