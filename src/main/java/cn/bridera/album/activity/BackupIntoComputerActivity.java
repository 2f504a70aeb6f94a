package cn.bridera.album.activity;

public class BackupIntoComputerActivity extends BaseActivity {
}
