package cn.bridera.album.activity;

public class NewPhotoActivity extends BaseActivity {
}
