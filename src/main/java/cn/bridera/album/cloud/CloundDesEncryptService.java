/*
 * Renames photo files to encrypted names when the app has a password set, and updates the stored
 * paths that point at them. On each start it reads the password from the "setting" preferences. It
 * then walks the OSS backup records from BPhotoMemoService, followed by every photo from
 * PhotoDatabase. Each file whose name contains a dot is renamed, in the same folder, to
 * Encryption.encrypt of that name. When password_object is 0, each photo's album decides through
 * AlbumDatabase.isNeedEncrypt; otherwise every such photo is renamed. With no password the service
 * stops itself without renaming anything.
 */
package cn.bridera.album.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 将备份云的图片换成已加密的
 */
public class CloundDesEncryptService extends Service {

    /**
     * These are opened once in onCreate and reused by every onStartCommand.
     */
    private PhotoDatabase mPhotoDatabase;
    private AlbumDatabase mAlbumDatabase;
    private BPhotoMemoService bMemoService;
    // 加密开关（true 打开、false 关闭）
    private final static boolean ENCRYPT = true;
    private final static boolean DESENCRYPT = false;
    /**
     * Cleared and refilled on each start so that records from an earlier start are not handled
     * twice.
     */
    private List<BPhoto> OSSmemoList;
    private SharedPreferences setting;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("msg", "图片加密");
        mPhotoDatabase = new PhotoDatabase(this);
        mAlbumDatabase = new AlbumDatabase(this);
        bMemoService = new BPhotoMemoService(this);
        OSSmemoList = new ArrayList<BPhoto>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

        // This branch runs only when a password exists, so isEncrypt starts out as ENCRYPT.
        // Per-album checks below may overwrite it for each item.
        boolean isEncrypt = TextUtils.isEmpty(setting.getString("password", "")) ? DESENCRYPT : ENCRYPT;

        if (!TextUtils.isEmpty(setting.getString("password", ""))) {

            //相册加密
            OSSmemoList.clear();
            OSSmemoList.addAll(bMemoService.findOSSBMemoBackupdata());
            for (int i = 0; i < OSSmemoList.size(); i++) {
                //判断图片，是否加密
                if (OSSmemoList.get(i).getAlbum() > 0) {
                    File file1 = new File(OSSmemoList.get(i).getPath());

                    // password_object defaults to 1 when unset. Only the value 0 switches to
                    // per-album decisions, and then isEncrypt is recomputed for each record.
                    if (setting.getInt("password_object", 1) == 0) {
                        isEncrypt = mAlbumDatabase.isNeedEncrypt(OSSmemoList.get(i).getAlbum());//判断是否加密
                    }
                    if (isEncrypt) {
                        // Names with a dot are treated as plain. The decrypting service handles
                        // only names without one, so a file renamed earlier is skipped here.
                        if (file1.getName().contains(".")) {
                            File file2 = new File(file1.getParent(), Encryption.encrypt(file1.getName()));
                            // 文件不在新名下（改名失败、存储不可用）时，记录不改
                            if (file1.renameTo(file2) || file2.exists()) {
                                bMemoService.UpdateOssPhotoBackup(file2.getPath(), OSSmemoList.get(i).getPath());
                            }
                        }

                    }
                }
            }

            List<Photo> list = mPhotoDatabase.findAllPhotos();

            // stopSelf is requested, but the method carries on. With an empty list the loop below
            // simply does nothing.
            if (list.size() < 1) {
                stopSelf();
            }
            //对所有图片加密
            for (int i = 0; i < list.size(); i++) {
                // Each photo is in its own try, so a failure is logged and the remaining photos
                // are still processed.
                try {
                    Photo mPhoto = list.get(i);
                    File file1 = new File(mPhoto.getPath());
                    if (setting.getInt("password_object", 1) == 0) {
                        isEncrypt = mAlbumDatabase.isNeedEncrypt(mPhoto.getAlbum());//判断是否加密
                    }
                    if (isEncrypt) {
                        if (file1.getName().contains(".")) {
                            File file2 = new File(file1.getParent(), Encryption.encrypt(file1.getName()));
                            if (file1.renameTo(file2) || file2.exists()) {
                                // The Photo row changes only when the file is found under its new
                                // name.
                                mPhoto.setPath(file2.getPath());
                                mPhotoDatabase.updatePhoto(mPhoto);
                            }
                        }
                    }
                } catch (Exception e) {
                    Utils.i(e.toString());
                }

            }
        } else {
            stopSelf();
        }


        return super.onStartCommand(intent, flags, startId);
    }


}
