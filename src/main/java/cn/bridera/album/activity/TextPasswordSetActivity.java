package cn.bridera.album.activity;

public class TextPasswordSetActivity extends BaseActivity {
}
