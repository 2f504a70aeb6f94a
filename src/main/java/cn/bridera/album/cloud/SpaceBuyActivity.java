package cn.bridera.album.cloud;

import cn.bridera.album.activity.BaseActivity;

public class SpaceBuyActivity extends BaseActivity {
}
