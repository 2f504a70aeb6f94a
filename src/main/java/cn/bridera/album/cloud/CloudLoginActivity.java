package cn.bridera.album.cloud;

import cn.bridera.album.activity.BaseActivity;

public class CloudLoginActivity extends BaseActivity {
}
