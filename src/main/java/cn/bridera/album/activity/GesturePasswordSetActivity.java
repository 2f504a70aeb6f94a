package cn.bridera.album.activity;

public class GesturePasswordSetActivity extends BaseActivity {
}
