package cn.bridera.album.activity;

public class GesturePasswordVerifyActivity extends BaseActivity {
}
