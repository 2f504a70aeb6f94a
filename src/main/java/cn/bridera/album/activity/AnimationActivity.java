package cn.bridera.album.activity;

public class AnimationActivity extends BaseActivity {
}
