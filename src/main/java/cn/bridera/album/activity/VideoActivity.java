package cn.bridera.album.activity;

public class VideoActivity extends BaseActivity {
}
