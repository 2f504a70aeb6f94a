/*
 * Shows the launch screen, then routes the user onward after a half-second delay. With external
 * storage mounted it clears the album database file and marks the first boot in the "setting"
 * preferences. It then either shows a splash ad or enters the app at once. Without storage it
 * blocks with a dialog that closes the screen. The ad is tried only when the network is up, no ad
 * was dismissed today and ads_type is 7. Its dismiss and no-ad callbacks, like every other branch,
 * end in enter(), which picks the main screen or a password check from the stored password
 * settings.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import java.io.File;
import java.util.Calendar;

/**
 * 欢迎界面-SplashActivity
 */
@SuppressLint("HandlerLeak")
public class SplashActivity extends Activity implements SplashADListener {
    
    /**
     * 设置
     */
    private SharedPreferences setting;
    
    /**
     * 提示条
     */
    private ProgressDialog dialog;
    
    /**
     * Handler 的 what 值
     */
    private final int SCAN = 1;
    
    /**
     * Set only when an ad load starts in showGDTSplashAds; the ad SDK reports back through this
     * activity as its SplashADListener.
     */
    private SplashAD splashAD;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        
        setting = getSharedPreferences("setting", ContextWrapper.MODE_PRIVATE);
        
        // Posted to a Handler created on the main thread, so after 500 ms the checks and the
        // dialogs below run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // Runs on every launch with storage mounted, so album.db under .bridera on
                    // external storage is removed each time and never survives a restart.
                    deleteDatabase();
                    // first_boot defaults to true when absent, so a fresh install takes the first
                    // branch. It is written false before the scan step, so later launches go
                    // straight to the ad path.
                    boolean first = setting.getBoolean("first_boot", true);
                    if(first) {
                    	Utils.i("first boot");
                        dialog = new ProgressDialog(SplashActivity.this);
                        dialog.setMessage(getResources().getString(R.string.prepare));
                        dialog.show();
                        
                        Editor editor = setting.edit();
                        editor.putBoolean("first_boot", false);
                        editor.commit();
                        
                        Message msg = new Message();
                        msg.what = SCAN;
                        // handleMessage is called directly rather than sent, so it runs now on
                        // this thread. The progress dialog is dismissed and showGDTSplashAds runs
                        // within this same Runnable.
                        mHandler.handleMessage(msg);
                    } else {
                    	Utils.i("showGDTSplashAds ");
                    	showGDTSplashAds();
                    }
                } else {
                    // The dialog cannot be cancelled, so the only way out is the confirm button,
                    // which finishes the activity.
                    new AlertDialog.Builder(SplashActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.can_not_use)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                }
            }
        }, 500);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the splash is up, so the user cannot leave before routing
        // finishes; every other key gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // SCAN is the only what value acted on; any other message is ignored.
            case SCAN:
                if(dialog != null) {
                    dialog.dismiss();
                }
                showGDTSplashAds();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * 删除数据库
     */
    private void deleteDatabase() {
        File db = new File(Environment.getExternalStorageDirectory().getPath()
            + File.separator + ".bridera" + File.separator
            + "database" + File.separator + "album.db");
        if(db.exists()) {
            db.delete();
        }
    }
    
    /**
     * 进入应用
     */
    private void enter() {
        Utils.i("进入应用");
    	// The lock screen is skipped when no password is stored or when password_object is
    	// anything but 1 (its default). For example, a stored password with password_object 2 goes
    	// straight to MainActivity.
    	if(TextUtils.isEmpty(setting.getString("password", "")) || setting.getInt("password_object", 1) != 1) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = null;
            // password_type 0 opens the text check and 1, the default, opens the gesture check.
            switch (setting.getInt("password_type", 1)) {
            case 0:
                intent = new Intent(SplashActivity.this, TextPasswordVerifyActivity.class);
                break;
            case 1:
                intent = new Intent(SplashActivity.this, GesturePasswordVerifyActivity.class);
                break;
            }
            // Each verify screen gets action "0". Every branch of enter() finishes the splash, so
            // it is no longer on the back stack behind the next screen.
            intent.setAction(String.valueOf(0));
            startActivity(intent);
            finish();
        }
    }
    
    private void showGDTSplashAds() {
		// The ad is attempted only when online, not yet dismissed today, and ads_type equals 7.
		// Because ads_type defaults to 1, the ad stays off unless 7 was stored. Every other case
		// enters the app at once.
		if(Utils.isNetworkConnected(SplashActivity.this) && !getAdsIsShown()) {
	    	RelativeLayout container = (RelativeLayout) this.findViewById(R.id.main);
	    	if(setting.getInt("ads_type", 1) == 7) {
	    		Utils.i("加载展示开屏...");
		    	// Building the SplashAD starts loading it into the main container. Control then
		    	// waits for onADDismissed or onNoAD, and both call enter().
		    	splashAD = new SplashAD(this, container, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", SplashActivity.this);
	    	} else {
	    		enter();
	    	}
    	} else {
    		enter();
    	}
    }
    
	@Override
	public void onADPresent() {
		Log.i("AD_DEMO", "SplashADPresent");
	}

	@Override
	public void onADDismissed() {
	    Log.i("AD_DEMO", "SplashADDismissed");
	    // The day is recorded only on dismissal, so a failed load through onNoAD leaves today open
	    // for another attempt on the next launch.
	    setAdsIsShown();
	    enter();
	}

	@Override
	public void onNoAD(int errorCode) {
	    Log.i("AD_DEMO", "LoadSplashADFail,ecode=" + errorCode);
	    enter();
	}
	
	private boolean getAdsIsShown() {
		Calendar today = Calendar.getInstance();
		// When ads_date is absent, the default is "first_boot" plus today's date, which can never
		// equal the bare date, so the result is false. A stored date from yesterday also gives
		// false; only today's date gives true.
		String dateStr = setting.getString("ads_date", "first_boot" + Utils.yMd.format(today.getTime()));
		return dateStr.equals(Utils.yMd.format(today.getTime()));
	}
	
	private void setAdsIsShown() {
		Calendar today = Calendar.getInstance();
		
		Editor editor = setting.edit();
		// Stores today's date with the same Utils.yMd formatter that getAdsIsShown compares
		// against, so both methods must keep one format.
		editor.putString("ads_date", Utils.yMd.format(today.getTime()));
		editor.commit();
	}
}
