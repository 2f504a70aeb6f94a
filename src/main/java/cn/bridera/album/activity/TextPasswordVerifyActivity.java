package cn.bridera.album.activity;

public class TextPasswordVerifyActivity extends BaseActivity {
}
