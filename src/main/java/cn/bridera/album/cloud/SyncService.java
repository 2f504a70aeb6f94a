/*
 * Backs up photos and album data to object storage from a started Android service. Each start
 * reads the user from the cloud settings and loads the pending backup commands. asyncUpload then
 * walks the commands one at a time, and each upload callback calls it again for the next index.
 * When the index reaches the end of the list, MakeDataToTxt turns the album and photo tables and
 * the local password settings into one JSON document, and uploadDatabase uploads it under the
 * user's folder. The run ends with a broadcast when that final upload finishes or when cloud space
 * runs out, and the service then stops itself.
 */
package cn.bridera.album.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.bridera.album.R;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.BFileService;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.Utils;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    private static String TAG = "msgs";

    private OSSService ossService;// ossService服务
    private OSSBucket bucket;// Bucket操作类
    /**
     * Helper that is recreated on each start; its initOssService sets up the static
     * OSSservices.ossService that OSSUpload reads.
     */
    private OSSservices oss;

    /**
     * Holds user_information, cloud_space_type, cloud_space_size and the cloud_memo_count written
     * after each metadata build.
     */
    private SharedPreferences cloudSetting;// 云相册轻量级存储
    private SharedPreferences.Editor cloudEditor;
    /**
     * The local "setting" file supplies the password, question, answer and visibility options that
     * are copied into the uploaded JSON.
     */
    private SharedPreferences setting;// 本地相册设置轻量级存储
    private SharedPreferences.Editor editor;
    /**
     * Parsed from the "numbers" field of user_information; it prefixes every object key, so each
     * user's uploads sit under their own folder.
     */
    private String userId;// 用户id
    private AlbumDatabase albumdatabse;
    private List<Album> albumList;
    private PhotoDatabase photodatabse;
    private List<Photo> photoList;
    private BFileService bFileService;
    private BPhotoMemoService bMemoService;
    /**
     * Pending commands for the latest start. A running chain works on the list passed as its
     * parameter, so replacing this field on a new start does not disturb an upload chain already
     * in progress.
     */
    private List<BPhoto> OSSmemoList;
    /**
     * Cancelled photo commands, reloaded in MakeDataToTxt; photos whose path appears here are left
     * out of photojson.
     */
    private List<BPhoto> OSSNomemoList;

    private int type;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding clients get no interface.
        return null;
    }

    @Override
    public void onCreate() {
        // Creates the preference handles and database helpers once per service instance; later
        // onStartCommand calls on the same instance reuse them.
        super.onCreate();
        cloudSetting = CloudUtils.getCloudSetting(this);
        cloudEditor = CloudUtils.getCloudEditor(this);
        setting = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        editor = setting.edit();
        bFileService = new BFileService(this);
        bMemoService = new BPhotoMemoService(this);
        OSSmemoList = new ArrayList<BPhoto>();
        OSSNomemoList = new ArrayList<BPhoto>();
        albumdatabse = new AlbumDatabase(this);
        albumList = new ArrayList<Album>();

        photodatabse = new PhotoDatabase(this);
        photoList = new ArrayList<Photo>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 用户信息
        String message = cloudSetting.getString("user_information", "");
        // If user_information is empty or malformed, the JSONException is only logged, and userId
        // and type keep their previous values (null and 0 on the first start).
        try {
            JSONObject obj = new JSONObject(message);
            userId = obj.getString("numbers");
            type = obj.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OSSmemoList = new ArrayList<BPhoto>();// 待备忘录命令集合的list列表（新的一份，正在上传的那一轮仍用它自己的）
        OSSmemoList.addAll(bMemoService.findOSSBMemoBackup());
        // initOssService must run before OSSUpload, which reads the static service it prepares.
        oss = new OSSservices();
        oss.initOssService(this);// 初始化ossService服务

        OSSUpload(); // 图片备份
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    // 云相册的备份
    private void OSSUpload() {
        ossService = OSSservices.ossService;
        bucket = ossService.getOssBucket(oss.bucketName);
        // Starts the chain at index 0. With an empty list it goes straight to MakeDataToTxt, so
        // the metadata file is uploaded even when no photo is pending.
        asyncUpload(0, OSSmemoList);
    }

    // 异步上传
    public void asyncUpload(final int index, final List<BPhoto> OSSmemoList) {
        Log.e("msgs", "异步上传图片数据" + OSSmemoList.size());
        // Each step advances by exactly one, so equality with the size marks the end of the photo
        // phase.
        if (index == OSSmemoList.size()) {
            MakeDataToTxt();
        } else {
            if (OSSmemoList.get(index).getSync_type() == 1) {// sync_type为1的命令跳过
                asyncUpload(index + 1, OSSmemoList);
            } else {
                // The limit comes from the purchased space type (default 0) and saveSize is the
                // stored used size; addSize stays 0, so only the current file is added. For
                // example, saveSize 900, file 200 and limit 1000 give 1100 > 1000, and the chain
                // stops here.
                long limitSize = CloudUtils.getCloudSpaceSize(cloudSetting.getInt("cloud_space_type", 0));
                final long saveSize = cloudSetting.getLong("cloud_space_size", 0L);
                long addSize = 0L;
                File file = new File(OSSmemoList.get(index).getPath());// 文件路径下的文件
                if (addSize + file.length() + saveSize > limitSize) {
                    // 提示主线程
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posts to the main looper so the toast is shown on the UI thread, whatever
                    // thread this call runs on.
                    handler.post(new Runnable() {
                        public void run() {
                            Utils.toast(getApplicationContext(), R.string.cloud_space_not_enough_tip);
                        }
                    });
                    // 跳转到云空间购买界面
                    Intent intent = new Intent(this, SpaceBuyActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context; the "service" extra tells the screen where it was opened from.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("service", true);
                    startActivity(intent);
                    // Ends the whole run with "fail" and stops the service. The remaining commands
                    // and the metadata upload are not attempted, and the unfinished commands stay
                    // stored.
                    sendBroadcast2Act(true, "fail");
                } else {
                    // 异步上传文件
                    final OSSData ossdata = ossService.getOssData(bucket, userId + "/" + file.getName());
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        asyncUpload(index + 1, OSSmemoList);// 文件已不在，跳过这条
                        return;
                    }
                    // Reads the whole file into memory in BUFFER_SIZE chunks, because setData
                    // takes a byte array.
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] data = new byte[BUFFER_SIZE];
                    int count = -1;
                    try {
                        while ((count = fileInputStream.read(data, 0, BUFFER_SIZE)) != -1)
                            outStream.write(data, 0, count);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    data = outStream.toByteArray();
                    ossdata.setData(data, "text/plain");
                    ossdata.uploadInBackground(new SaveCallback() {
                        @Override
                        public void onSuccess(String objectKey) {
                            Log.e(TAG, "[onSuccess] - " + objectKey + " upload success!");
                            bMemoService.deleteOssPhotoBackup(OSSmemoList.get(index).getPath());// 删除已备份的备份
                            asyncUpload(index + 1, OSSmemoList);
                        }

                        @Override
                        public void onFailure(String objectKey, OSSException e) {
                            Log.e(TAG, "[onFailure] - upload " + objectKey + " failed!\n" + e.toString());
                            asyncUpload(index + 1, OSSmemoList);
                        }

                        @Override
                        public void onProgress(String objectKey, int byteCount, int totalSize) {}
                    });
                }
            }
        }
    }

    /**
     * 数据库生成json，并上传存储至对象存储服务
     */
    private void MakeDataToTxt() {
        Log.e("msgs", "封装数据库数据成txt");
        // 相签数据
        albumList.clear();
        albumList.addAll(albumdatabse.findAllAlbum());
        // 图片数据
        photoList.clear();
        photoList.addAll(photodatabse.findAllOSSPhotos());

        JSONObject Allobj = new JSONObject();// 上传数据的json对象
        // 所有相签的数据
        JSONArray album_array = new JSONArray();

        try {
            for (int i = 0; i < albumList.size(); i++) {
                // 每条相签的信息
                JSONObject childObj = new JSONObject();
                childObj.put("id", albumList.get(i).getId() + "");
                childObj.put("name", Utils.convertNullStr(albumList.get(i).getName()));
                childObj.put("password", albumList.get(i).getPassword() + "");
                // The cover is stored as a bare file name; a null or empty cover becomes an empty
                // string.
                if (albumList.get(i).getCover() != null && !"".equals(albumList.get(i).getCover())) {
                    childObj.put("cover", Utils.convertNullStr(new File(albumList.get(i).getCover()).getName()));
                } else {
                    childObj.put("cover", "");
                }
                childObj.put("music", Utils.convertNullStr(albumList.get(i).getMusic()));
                childObj.put("animation", albumList.get(i).getAnimation() + "");
                childObj.put("isloop", albumList.get(i).getIsloop() + "");
                childObj.put("position", albumList.get(i).getPosition() + "");
                childObj.put("createtime", albumList.get(i).getCreatetime() + "");
                album_array.put(childObj);
            }
            Allobj.put("albumjson", album_array);// 相签的jsonarray对象
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 取消掉的图片命令
        OSSNomemoList.clear();
        // Reloaded on every call; photos whose path matches one of these cancelled commands are
        // left out of photojson.
        OSSNomemoList.addAll(bMemoService.findOSSBMemoBackupdata2());

        // 所有图片的数据
        JSONArray photo_array = new JSONArray();
        try {
            // Both branches write the same 23 fields; the branch for an empty list only skips the
            // membership scan.
            if (OSSNomemoList.size() > 0) {
                Log.e("msgs", "OSSNomemoList.size()>0:" + OSSNomemoList.size());
                for (int i = 0; i < photoList.size(); i++) {
                    // 每条图片的信息
                    JSONObject childObj = new JSONObject();
                    // Exact match on the full path. For example, 10 photos with 2 cancelled paths
                    // produce 8 entries.
                    if (!isexitInOSSPhoto(photoList.get(i).getPath(), OSSNomemoList)) {
                        childObj.put("id", photoList.get(i).getId() + "");
                        // Only the file name is kept, which matches the object key used when the
                        // photo itself was uploaded.
                        childObj.put("path", new File(photoList.get(i).getPath()).getName());
                        childObj.put("oldpath", photoList.get(i).getOldPath());
                        childObj.put("album", photoList.get(i).getAlbum() + "");
                        childObj.put("addtime", photoList.get(i).getAddTime() + "");
                        childObj.put("time", Utils.convertNullStr(photoList.get(i).getTime()));
                        childObj.put("createtime", photoList.get(i).getCreatetime() + "");
                        childObj.put("modifytime", photoList.get(i).getModifytime() + "");
                        childObj.put("height", photoList.get(i).getHeight() + "");
                        childObj.put("width", photoList.get(i).getWidth() + "");
                        childObj.put("size", photoList.get(i).getSize() + "");
                        childObj.put("favorite", photoList.get(i).getFavorite() + "");
                        childObj.put("remarks", Utils.convertNullStr(photoList.get(i).getRemarks()));
                        childObj.put("day", Utils.convertNullStr(photoList.get(i).getDay()));
                        childObj.put("type", photoList.get(i).getType() + "");
                        childObj.put("province", Utils.convertNullStr(photoList.get(i).getProvince()));
                        childObj.put("city", Utils.convertNullStr(photoList.get(i).getCity()));
                        childObj.put("district", Utils.convertNullStr(photoList.get(i).getDistrict()));
                        childObj.put("address", Utils.convertNullStr(photoList.get(i).getAddress()));
                        childObj.put("latitude", photoList.get(i).getLatitude() + "");
                        childObj.put("longitude", photoList.get(i).getLongitude() + "");
                        childObj.put("thumbnail", Utils.convertNullStr(photoList.get(i).getThumbnail()));
                        childObj.put("number", photoList.get(i).getNumber() + "");
                        photo_array.put(childObj);
                    }
                }
            } else {
                Log.e("msgs", "OSSNomemoList.size()不大于0:" + OSSNomemoList.size());
                for (int i = 0; i < photoList.size(); i++) {
                    // 每条图片的信息
                    JSONObject childObj = new JSONObject();
                    childObj.put("id", photoList.get(i).getId() + "");
                    childObj.put("path", new File(photoList.get(i).getPath()).getName());
                    childObj.put("oldpath", photoList.get(i).getOldPath());
                    childObj.put("album", photoList.get(i).getAlbum() + "");
                    childObj.put("addtime", photoList.get(i).getAddTime() + "");
                    childObj.put("time", Utils.convertNullStr(photoList.get(i).getTime()));
                    childObj.put("createtime", photoList.get(i).getCreatetime() + "");
                    childObj.put("modifytime", photoList.get(i).getModifytime() + "");
                    childObj.put("height", photoList.get(i).getHeight() + "");
                    childObj.put("width", photoList.get(i).getWidth() + "");
                    childObj.put("size", photoList.get(i).getSize() + "");
                    childObj.put("favorite", photoList.get(i).getFavorite() + "");
                    childObj.put("remarks", Utils.convertNullStr(photoList.get(i).getRemarks()));
                    childObj.put("day", Utils.convertNullStr(photoList.get(i).getDay()));
                    childObj.put("type", photoList.get(i).getType() + "");
                    childObj.put("province", Utils.convertNullStr(photoList.get(i).getProvince()));
                    childObj.put("city", Utils.convertNullStr(photoList.get(i).getCity()));
                    childObj.put("district", Utils.convertNullStr(photoList.get(i).getDistrict()));
                    childObj.put("address", Utils.convertNullStr(photoList.get(i).getAddress()));
                    childObj.put("latitude", photoList.get(i).getLatitude() + "");
                    childObj.put("longitude", photoList.get(i).getLongitude() + "");
                    childObj.put("thumbnail", Utils.convertNullStr(photoList.get(i).getThumbnail()));
                    childObj.put("number", photoList.get(i).getNumber() + "");
                    photo_array.put(childObj);
                }
            }
            // Records how many photos went into photojson after exclusions; it is committed before
            // the upload result is known.
            cloudEditor.putInt("cloud_memo_count", photo_array.length());
            cloudEditor.commit();

            // Unset settings fall back to empty strings, 1 for the two integer options and false
            // for visibility.
            Allobj.put("password", setting.getString("password", "") + "");
            Allobj.put("question", setting.getString("question", "") + "");
            Allobj.put("answer", setting.getString("answer", "") + "");
            Allobj.put("password_object", setting.getInt("password_object", 1));
            Allobj.put("password_type", setting.getInt("password_type", 1));
            Allobj.put("encrypted_album_visible", setting.getBoolean("encrypted_album_visible", false));

            // Added last, so a JSONException in the photo loop or the settings leaves photojson
            // absent from the upload.
            Allobj.put("photojson", photo_array);// 图片的jsonarray对象
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clears the local backup results before the metadata upload starts, whether or not that
        // upload later succeeds.
        bFileService.clearBFileBackup();// 清空本地的备份结果

        uploadDatabase(Allobj.toString()); // 上传数据库
    }

    /**
     * 判断图片路径是否在列表中
     * 
     * @param path
     */
    private boolean isexitInOSSPhoto(String path, List<BPhoto> nomemoList) {
        // Linear scan, so filtering costs one comparison per photo per cancelled command; a match
        // ends the scan early.
        for (int i = 0; i < nomemoList.size(); i++) {
            if (path.equals(nomemoList.get(i).getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 异步上传
     */
    private void uploadDatabase(String alljson) {
        Log.e("msgs", "上传txt文件" + alljson.length());
        // getBytes uses the platform default charset.
        byte[] dataToUpload = alljson.getBytes();
        // The key is fixed under the user folder, so each sync overwrites the previous metadata
        // file.
        OSSData ossdata = ossService.getOssData(bucket, userId + "/" + "xcgj.txt");
        ossdata.setData(dataToUpload, "text/plain");
        ossdata.uploadInBackground(new SaveCallback() {
            @Override
            public void onSuccess(String objectKey) {
                Log.e(TAG, "[txt-onSuccess] - " + objectKey + " upload success!");
                // Success of the metadata upload is the only path that reports "success"; it also
                // stops the service.
                sendBroadcast2Act(true, "success");
            }

            @Override
            public void onFailure(String objectKey, OSSException e) {
                Log.e(TAG, "[txt-onFailure] - upload " + objectKey + " failed!\n" + e.toString());
                // A failed metadata upload still ends the run, reporting "fail".
                sendBroadcast2Act(true, "fail");
            }

            @Override
            public void onProgress(String objectKey, int byteCount, int totalSize) {}
        });
    }

    /**
     * Every caller passes true, so each broadcast also stops the service; msg is "success" or
     * "fail".
     */
    private void sendBroadcast2Act(boolean isFinished, String msg) {
        Intent broadcast = new Intent("cn.bridera.calendar.sync.done");
        broadcast.putExtra("isFinished", isFinished);
        broadcast.putExtra("msg", msg);
        sendBroadcast(broadcast);
        if (isFinished) {
            stopSelf();
        }
    }

    /**
     * Chunk size for reading photo files in asyncUpload; it sets the read step only and does not
     * limit file size.
     */
    static final int BUFFER_SIZE = 4096;

}
