package cn.bridera.album.activity;

public class MusicAlbumShowWebActivity extends BaseActivity {
}
