package cn.bridera.album.activity;

public class FavoriteActivity extends BaseActivity {
}
