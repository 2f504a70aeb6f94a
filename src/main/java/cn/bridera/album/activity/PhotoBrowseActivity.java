package cn.bridera.album.activity;

public class PhotoBrowseActivity extends BaseActivity {
}
