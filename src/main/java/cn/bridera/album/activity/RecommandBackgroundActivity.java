package cn.bridera.album.activity;

public class RecommandBackgroundActivity extends BaseActivity {
}
