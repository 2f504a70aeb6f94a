/*
 * Brings every photo's file name into the state the password settings call for, in one pass inside
 * onStartCommand, which runs on the main thread. For each photo it works out whether the file
 * should be encrypted and compares that with whether the name looks encrypted. Only on a mismatch
 * does it rename the file within its folder. After a successful rename it updates the photo row
 * and the backup record, and updates the album cover when the cover pointed at the old file.
 */
package cn.bridera.album.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Encryption;
import cn.bridera.album.util.Utils;

import java.io.File;

/**
 * 按密码设置给相册文件改名：设了密码，且照片在加密对象之内（password_object为0时只有加密相册，
 * 否则全部照片），文件名用Encryption.encrypt加密；其余的换回原来的文件名。
 * photo表、备份表和相册封面里的路径随之更新，做完后停止服务。
 */
public class EncryptService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// Any non-empty stored password counts; its value is not used here.
		boolean hasPassword = !TextUtils.isEmpty(setting.getString("password", ""));
		// The default of 1 means a missing setting selects every photo.
		boolean allPhotos = setting.getInt("password_object", 1) != 0;
		PhotoDatabase mPhotoDatabase = new PhotoDatabase(this);
		AlbumDatabase mAlbumDatabase = new AlbumDatabase(this);
		BPhotoMemoService bMemoService = new BPhotoMemoService(this);
		for (Photo mPhoto : mPhotoDatabase.findAllPhotos()) {
			try {
				File oldFile = new File(mPhoto.getPath());
				String name = oldFile.getName();
				// 文件名里没有"."的是加密过的
				boolean isEncrypted = !name.contains(".");
				// Example: password set, password_object 0 and the photo's album not marked, so
				// this is false and an encrypted name is changed back.
				boolean isEncrypt = hasPassword && (allPhotos || mAlbumDatabase.isNeedEncrypt(mPhoto.getAlbum()));
				// Already in the wanted state, e.g. "a.jpg" when no encryption is wanted, so there
				// is nothing to do.
				if (isEncrypt == isEncrypted) {
					continue;
				}
				// Only the name changes; the file stays in its folder.
				File newFile = new File(oldFile.getParent(), isEncrypt ? Encryption.encrypt(name) : Encryption.desEncrypt(name));
				// If the rename fails, no record is touched, so the database still points at the
				// file as it is.
				if (oldFile.renameTo(newFile)) {
					mPhoto.setPath(newFile.getPath());
					mPhotoDatabase.updatePhoto(mPhoto);
					// New path first, old path second.
					bMemoService.UpdateOssPhotoBackup(newFile.getPath(), oldFile.getPath());
					// 相册封面是这张照片时，封面随文件改名
					Album album = mAlbumDatabase.findAlbumById(mPhoto.getAlbum());
					// Compared with the old path, since the cover still holds the name from before
					// the rename.
					if (oldFile.getPath().equals(album.getCover())) {
						mAlbumDatabase.updateAlbumCover(album.getCreatetime(), newFile.getPath(), album.getId());
					}
				}
			} catch (Exception e) {
				// A failure on one photo is logged and the loop goes on to the next.
				Utils.i(e.toString());
			}
		}
		// Stops as soon as the pass ends; all the work ran within this call.
		stopSelf();
		return START_NOT_STICKY;
	}
}
