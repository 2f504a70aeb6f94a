package cn.bridera.album.activity;

public class CoverSettingActivity extends BaseActivity {
}
