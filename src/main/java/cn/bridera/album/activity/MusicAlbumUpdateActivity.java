package cn.bridera.album.activity;

public class MusicAlbumUpdateActivity extends BaseActivity {
}
