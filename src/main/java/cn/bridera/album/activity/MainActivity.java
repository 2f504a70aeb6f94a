/*
 * Hosts the album's home screen. On creation it puts MainFragment into main_content, makes the
 * hidden storage folders and starts UpdateNewPhotoService. It then runs an update check and, once
 * per calendar day, may show a full-screen ad chosen by the stored ads_type. The "setting"
 * preferences file is the shared state: it holds NewFirst, isAdsShow, ads_type, ads_date and bg,
 * written by the ad callbacks and read again on later launches and resumes. Bottom-tab clicks open
 * the other activities, and the back key first closes the ad overlay, then needs two presses to
 * exit.
 */
package cn.bridera.album.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.cloud.CloundEncryptService;
import cn.bridera.album.fragment.MainFragment;
import cn.bridera.album.service.UpdateNewPhotoService;
import cn.bridera.album.util.AdsUtils;
import cn.bridera.album.util.CheckUpdate;
import cn.bridera.album.util.Utils;
import cn.bridera.album.view.CircleImageView;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiNative;
import com.inmobi.sdk.InMobiSdk;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The ad overlay (ads_change_bg) and the normal content (main_rel) are always toggled as a pair:
 * one is shown and the other hidden.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The same id creates the Tencent instance and is the app id for both the native and the
     * interstitial ad objects from com.qq.e.
     */
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";// 腾讯APP_ID
    private FragmentTransaction transaction;
    private FragmentManager manager;

    /**
     * Static, so while the class stays loaded a later instance of this activity reuses the first
     * one created instead of creating another.
     */
    public static Tencent mTencent;
    /**
     * Opened in onCreate before any ad logic runs, because showItstAds, getAdsIsShown and
     * setAdsIsShown all read or write it.
     */
    private SharedPreferences setting;
    private CircleImageView headerImg;
    private InMobiInterstitial mInterstitialAd;
    /**
     * 广点通原生广告
     */
    RelativeLayout ads_change_bg, main_rel, ads_image_rel;
    TextView ads_title, ads_content;
    ImageView gdtads_img;
    /**
     * Four overlay backgrounds; onCreate picks one at random each time the activity is created.
     */
    int[] ads_bg = new int[]{R.drawable.gdt_ad_bg1, R.drawable.gdt_ad_bg2, R.drawable.gdt_ad_bg3, R.drawable.gdt_ad_bg4};

    /**
     * InMobi
     */
    private long YOUR_PLACEMENT_ID = 1459152094795L;

    InMobiNative imNative = null;
    String nativeContent = "no-content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /**
         * 试水InMobi
         */
        // Set the LogLevel for Publisher SDK logging
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        // Initialize with the InMobi account id

        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID");
        // Same file name and mode as the one setBackground reads, so both see the same values.
        setting = getSharedPreferences("setting", MODE_PRIVATE);
        createDirectory();
        MainFragment mainFragment = new MainFragment();
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.main_content, mainFragment, "main");
        // Adds a back-stack entry with no name for the fragment swap.
        transaction.addToBackStack(null);
        transaction.commit();
        new CheckUpdate(this, false).checkUpdate();

        /**
         * 首次启动
         */
        if (setting.getInt("NewFirst", 0) == 0) {
            // Runs only while NewFirst is still 0, storing 1 so later launches skip it. Nothing in
            // this class reads the flag again.
            final SharedPreferences.Editor editor = setting.edit();
            editor.putInt("NewFirst", 1);
            editor.commit();
        }
        // Ads are on unless the key was stored as false. With no stored value, the default true
        // applies.
        boolean isAdsShow = setting.getBoolean("isAdsShow", true);
        setting.edit();
        if (isAdsShow) {
            // Skips the ad when today's date is already saved under ads_date. This keeps the
            // interstitial to at most one per day once a display is recorded.
            if (!getAdsIsShown()) {
                Utils.e("打开插屏");
                showItstAds();
            }
        }

        // Guarded so an existing static instance is not replaced on recreation.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID,
                    MainActivity.this);
        }

        ads_change_bg = (RelativeLayout) findViewById(R.id.ads_change_bg);
        ads_image_rel = (RelativeLayout) findViewById(R.id.ads_image_rel);
        headerImg = (CircleImageView) findViewById(R.id.ads_head_photo);
        ads_title = (TextView) findViewById(R.id.ads_title);
        ads_content = (TextView) findViewById(R.id.ads_content);

        // Math.random() is in [0,1), so the cast truncates toward zero before the array is
        // indexed.
        int indexs = (int) (Math.random() * 3);
        ads_change_bg.setBackgroundResource(ads_bg[indexs]);
        gdtads_img = (ImageView) findViewById(R.id.gdtads_img);
        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
    }

    /**
     * Dispatches on the clicked view's id. Ids not listed fall to default and do nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.main_tab_menu_main:
                Intent album_manage = new Intent(this, AlbumManagerActivity.class);
                startActivity(album_manage);
                break;
            case R.id.main_tab_menu_new:
                Intent newPhoto = new Intent(this, NewPhotoActivity.class);
                startActivity(newPhoto);
                break;
            case R.id.main_tab_menu_favorite:
                Intent musicAlbum = new Intent(this, MusicAlbumActivity.class);
                startActivity(musicAlbum);
                break;
            case R.id.main_tab_menu_recommand:
                Intent settings = new Intent(this, SettingActivity.class);
                startActivity(settings);
                break ;
            // Closing the overlay this way does not call setAdsIsShown, so it records no daily
            // display.
            case R.id.close_ads:
                ads_change_bg.setVisibility(View.GONE);
                main_rel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Time in ms of the last back press that showed the toast. Starting at 0 means the first press
     * always sees a gap over 3000 ms and only shows the toast.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed in all three branches and never passed to super. Example: press at
        // 10000 ms with exitTime 0 gives a gap over 3000, so it toasts and stores 10000. A press
        // at 11500 has a 1500 ms gap and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ads_change_bg.getVisibility() == View.VISIBLE) {
                ads_change_bg.setVisibility(View.GONE);
                main_rel.setVisibility(View.VISIBLE);
                return true;
            } else if ((System.currentTimeMillis() - exitTime) > 3000) {
                Utils.toast(MainActivity.this, R.string.press_again_to_exit);
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 创建文件夹
     */
    private void createDirectory() {
        // All three paths sit under a ".bridera" folder on external storage: album, album/.nomedia
        // and database.
        String sdCardPath = Environment.getExternalStorageDirectory().getPath();

        // The leading dot in ".bridera" hides the folder from normal directory listings.
        File file = new File(sdCardPath + File.separator + ".bridera" + File.separator
                + "album");
        File nomedia = new File(sdCardPath + File.separator + ".bridera" + File.separator
                + "album" + File.separator + ".nomedia");

        /**
         * 用来存放数据库
         */
        File database = new File(sdCardPath + File.separator + ".bridera" + File.separator
                + "database");
        // mkdirs also creates the missing ".bridera" parent, which must exist before .nomedia
        // can be created inside "album".
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!database.exists()) {
            database.mkdirs();
        }
        /**
         * 相册里不显示该目录中的图片
         */

        if (!nomedia.exists()) {
            // Runs only after the mkdirs calls above, so the album folder can hold the file. An
            // IOException is logged and startup continues.
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Utils.i("创建目录异常 " + e.toString());
                e.printStackTrace();
            }
        }
        //检测新增图片
        Intent service = new Intent(this, UpdateNewPhotoService.class);
        // Started every time onCreate calls createDirectory, including on activity recreation.
        startService(service);
    }

    /**
     * 按广告类型展示插屏
     */
    private void showItstAds() {
        // Without a network connection nothing happens: no ad is requested and ads_type is not
        // refreshed.
        if (Utils.isNetworkConnected(this)) {
            // With no stored type the default 9 selects the custom native ad. Types 3 and 7 only
            // log, and unknown values do nothing.
            int ads_type = setting.getInt("ads_type", 9);
            switch (ads_type) {
                case 3:
                    /**
                     * 艾德思奇
                     */
                    Utils.i("艾德思奇全插屏");
                    break;
                case 7:
                    /**
                     * Admob
                     */
                    Log.e("msgs", "谷歌Admob");
                    break;
                case 8:
                    // InMobi
                    Log.e("msgs", "InMobi");
                    showInMobiAds();
                    break;
                case 9:
                    /**
                     * 广点通原生广告
                     */
                    Utils.i("广点通自定义原生作为开屏");
                    showSelfGDTFullAds();
                    break;
                case 10:
                    /**
                     * 广点通插屏广告
                     */
                    showAdsGDT();
                    break;
                default:
                    break;
            }

    /*
     * 更新广告类型
     */
            AdsUtils.getAdsType(new AdsUtils.DoneListener() {
                @Override
                public void done(String msg) {
                    // The refreshed type is stored for the next call. The ad already chosen above
                    // used the previously stored value. If msg is not a decimal integer,
                    // Integer.parseInt throws NumberFormatException.
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putInt("ads_type", Integer.parseInt(msg));
                    editor.commit();
                }
            });
        }
    }





    /**
     * 显示自定义广点通原生广告
     */
    private void showSelfGDTFullAds() {
        // Requests native ad data and fills the custom overlay with the first item. The overlay
        // appears only after data arrives, and onNoAD restores the main content.
        NativeAD nativeAD = new NativeAD(this, QQ_APP_ID, "YOUR_GDT_NATIVE_POS_ID",
                new NativeAD.NativeAdListener() {
                    @Override
                    public void onADLoaded(List<NativeADDataRef> list) {
                        //数组是否有数据
                        if (list.size() > 0) {
                            // Only the first ad in the list is used; an empty list leaves the
                            // screen unchanged.
                            ads_change_bg.setVisibility(View.VISIBLE);
                            main_rel.setVisibility(View.INVISIBLE);
                            final NativeADDataRef adItem = list.get(0);
                            // Tapping the ad image forwards the click to the SDK, then writes
                            // today's date and closes the overlay. In this path the daily flag is
                            // written only on that tap.
                            ads_image_rel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //点击广告后关闭广告页
                                    if (adItem != null) {
                                        adItem.onClicked(view);
                                    }
                                    setAdsIsShown();
                                    ads_change_bg.setVisibility(View.GONE);
                                    main_rel.setVisibility(View.VISIBLE);

                                }
                            });

                            if (adItem != null) {
                                Log.e("msgs", "url:" + adItem.getIconUrl());
                                Log.e("msgs", "url:" + adItem.getImgUrl());
                                // The image is sized to the width minus four 5 dp margins, at
                                // 16:9. Example: width 1080 px with 5 dp = 15 px gives 1080 - 60 =
                                // 1020 px, and 1020 * 9 / 16 = 573 px after integer division.
                                int width = Utils.getWidth(MainActivity.this)
                                        - Utils.dipToPX(MainActivity.this, 5) * 4;
                                int height = width * 9 / 16;
                                Picasso.with(MainActivity.this).load(adItem.getImgUrl())
                                        .placeholder(R.drawable.transparent) // 图片加载之前显示的图片
                                        .error(R.drawable.transparent) // 如果图片显示失败显示的图片
                                        .resize(width, height).centerCrop().into(gdtads_img);
                                Picasso.with(MainActivity.this).load(adItem.getIconUrl())
                                        .error(R.drawable.transparent) // 如果图片显示失败显示的图片
                                        .into(headerImg);
                                ads_title.setText(adItem.getTitle());
                                ads_content.setText(adItem.getDesc());
                            }
                            // Reports the exposure against the view that carries the click
                            // listener.
                            adItem.onExposured(ads_image_rel);
                        }
                    }

                    @Override
                    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                    }

                    /**
                     * 没有拉取到广告时隐藏广告页
                     */
                    @Override
                    public void onNoAD(int i) {
                        Log.e("msgs", "onNoAD");

                        // Restores the normal content in case the overlay was visible.
                        ads_change_bg.setVisibility(View.GONE);
                        main_rel.setVisibility(View.VISIBLE);

                    }
                });
        // Asks for a single ad, matching the use of list index 0 in onADLoaded.
        nativeAD.loadAD(1);

    }

    /**
     * 显示广点通插屏广告
     */
    private void showAdsGDT() {
        Utils.i("gdt");
        // The final local lets the listener call show() on the same object once loading succeeds.
        final InterstitialAD iad = new InterstitialAD(this, QQ_APP_ID, "YOUR_GDT_INTERSTITIAL_POS_ID");
        iad.setADListener(new AbstractInterstitialADListener() {

            @Override
            public void onNoAD(int arg0) {
                Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + arg0);

            }

            @Override
            public void onADReceive() {
                Utils.i("Intertistial AD Received");
                // Shows the interstitial as soon as it arrives and records today's date, so later
                // launches that day skip the ad.
                iad.show();
                setAdsIsShown();
            }
        });
        iad.loadAD();

    }

    /**
     * InMobi插屏广告
     */
    private void showInMobiAds() {
        // Create the InterstitialAd with the placement_id,provided by InMobi.
        mInterstitialAd = new InMobiInterstitial(MainActivity.this, YOUR_PLACEMENT_ID,
                new InMobiInterstitial.InterstitialAdListener() {
                    @Override
                    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                    }

                    @Override
                    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                        Log.e("msgs", "onAdLoadSucceeded");
                        // Shows right after a successful load. The other callbacks only log or do
                        // nothing, and this path does not write ads_date.
                        mInterstitialAd.show();
                    }

                    @Override
                    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {

                    }

                    @Override
                    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {

                    }

                    @Override
                    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                        Log.e("msgs", "onAdRewardActionCompleted");
                    }

                    @Override
                    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                        Log.e("msgs", "onAdLoadFailed");
                    }
                });
        // Starts the asynchronous load. Display happens later in onAdLoadSucceeded.
        mInterstitialAd.load();
    }


    private void showInmobiNative() {

    }

    private void showAdmob() {

    }

    /**
     * 今天是否已经显示过插屏
     */
    private boolean getAdsIsShown() {
        // The fallback is "first_boot" followed by today's date, which can never equal today's
        // formatted date. So with no saved date the method returns false and an ad is allowed.
        Calendar now = Calendar.getInstance();
        String ads_date = setting.getString("ads_date", "first_boot"
                + Utils.yMd.format(now.getTime()));
        Utils.e("是否需要展示插屏  :  "
                + (ads_date.equals(Utils.yMd.format(now.getTime())) ? "否" : "是"));
        // True only when the stored string is exactly today's formatted date. A date from any
        // earlier day returns false.
        return ads_date.equals(Utils.yMd.format(now.getTime())) ? true : false;
    }

    /**
     * 标记插屏已展示过
     */
    private void setAdsIsShown() {
        // Stores today's date in the same format getAdsIsShown compares against. commit writes it
        // synchronously.
        Calendar now = Calendar.getInstance();
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("ads_date", Utils.yMd.format(now.getTime()));
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, so a background picked in another screen shows up when the
        // user returns.
        setBackground();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Started before super.onDestroy with compress set to 0. It runs each time this activity
        // is destroyed, including on recreation.
        Intent compressservice = new Intent(MainActivity.this,CloundEncryptService.class);
        compressservice.putExtra("compress",0);
        startService(compressservice);
        super.onDestroy();
        Log.e("msgs", "onDestroy退出应用");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super lets FragmentActivity pass the result on to its fragments.
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
        }
    }

    /**
     * 自定义背景
     */
    private void setBackground() {
        View child = findViewById(R.id.main);
        SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
        // When the stored path names no existing file, the bundled activity_bg is used instead.
        // Otherwise the file is decoded in full and set as the root view's background.
        String sBg = sp.getString("bg", "");
        File file = new File(sBg);
        if (file.exists()) {
            child.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(sBg)));
        } else {
            child.setBackgroundResource(R.drawable.activity_bg);
        }
    }

}
