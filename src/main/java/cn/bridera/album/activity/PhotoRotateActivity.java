package cn.bridera.album.activity;

public class PhotoRotateActivity extends BaseActivity {
}
