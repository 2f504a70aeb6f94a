/*
 * Reverses the encrypted renaming of photo files while a password is set. Every OSS backup record
 * and every photo whose file name has no dot is renamed to Encryption.desEncrypt of that name, and
 * its stored path is updated. With or without a password, the service then stops itself and starts
 * CompressPhotoService. It passes on the compress value it received in its Intent extras.
 */
package cn.bridera.album.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片解密/服务
 */
public class CloundEncryptService extends Service {
    private PhotoDatabase mPhotoDatabase;
    private BPhotoMemoService bMemoService;
    private List<BPhoto> OSSmemoList;
    private SharedPreferences setting;
    /**
     * Read from the starting Intent and forwarded unchanged to CompressPhotoService.
     */
    int compress = 0;//是否需要压缩

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("msg", "图片解码");
        mPhotoDatabase = new PhotoDatabase(this);
        bMemoService = new BPhotoMemoService(this);
        OSSmemoList = new ArrayList<BPhoto>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        // The Intent must carry extras; otherwise getExtras() returns null and this line throws. A
        // missing compress key reads as 0.
        compress = intent.getExtras().getInt("compress");

        if (!TextUtils.isEmpty(setting.getString("password", ""))) {

            //相册解密
            OSSmemoList.clear();
            OSSmemoList.addAll(bMemoService.findOSSBMemoBackupdata());
            for (int i = 0; i < OSSmemoList.size(); i++) {
                //判断图片，是否加密
                Log.e("msgs", "path:" + OSSmemoList.get(i).getPath());
                File file1 = new File(OSSmemoList.get(i).getPath());

                // A name without a dot is taken to be encrypted. Names with a dot are already
                // plain and are left alone.
                if (!file1.getName().contains(".")) {
                    File file2 = new File(file1.getParent(), Encryption.desEncrypt(file1.getName()));
                    // 文件不在新名下（改名失败、存储不可用）时，记录不改
                    if (file1.renameTo(file2) || file2.exists()) {
                        bMemoService.UpdateOssPhotoBackup(file2.getPath(), OSSmemoList.get(i).getPath());
                    }
                }
            }

            // A backup record and a photo may point to the same file. The comment below covers the
            // case where the loop above already renamed it.
            List<Photo> list = mPhotoDatabase.findAllPhotos();
            //对所有图片解密
            for (int i = 0; i < list.size(); i++) {
                Photo mPhoto = list.get(i);
                File file1 = new File(mPhoto.getPath());

                if (!file1.getName().contains(".")) {
                    File file2 = new File(file1.getParent(), Encryption.desEncrypt(file1.getName()));
                    // 文件已随上面的备份记录改了名时，这里照样改记录
                    if (file1.renameTo(file2) || file2.exists()) {
                        mPhoto.setPath(file2.getPath());
                        mPhotoDatabase.updatePhoto(mPhoto);
                    }
                }

            }

            // Compression is started in both branches, always after any renaming in this call has
            // finished.
            StartCompressPhotoService();
        } else {
            StartCompressPhotoService();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 此方法完成，跳转图片压缩任务
     */
    private void StartCompressPhotoService() {

        stopSelf();

        Intent intent = new Intent(this, CompressPhotoService.class);
        // Forwarding the flag lets CompressPhotoService see the same value this service was
        // started with.
        intent.putExtra("compress", compress);
        startService(intent);
    }
}
