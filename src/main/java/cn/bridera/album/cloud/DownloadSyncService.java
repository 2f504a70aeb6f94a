/*
 * Runs a one-shot download pass that brings local album data in line with the user's cloud bucket,
 * then starts SyncService for the upload side. Each start first deletes, one at a time, the cloud
 * objects behind memo records flagged as deleted. It then lists the user's objects page by page on
 * a worker thread and downloads the missing ones into the album directory. Next it fetches the
 * JSON index "xcgj.txt" and merges its albums, photos and password settings into the local
 * databases. The steps share userId, bucket, dir and the photo list. Errors that end the pass send
 * a "fail" broadcast and stop the service.
 */
package cn.bridera.album.cloud;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.BFileService;
import cn.bridera.album.database.BPhotoMemoService;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.BFile;
import cn.bridera.album.domian.BPhoto;
import cn.bridera.album.domian.Photo;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.DeleteCallback;
import com.alibaba.sdk.android.oss.callback.GetBytesCallback;
import com.alibaba.sdk.android.oss.model.ListObjectOption;
import com.alibaba.sdk.android.oss.model.ListObjectResult;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.OSSResponseInfo;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started (not bound) service; each onStartCommand resets its lists and runs the whole delete,
 * list, download and merge sequence.
 */
public class DownloadSyncService extends Service{
	private static String TAG = "msgs";
	private OSSService ossService;
	private OSSBucket bucket;
	private String userId;
	/**
	 * Holds bucketName; the OSS client itself is read from the static OSSservices.ossService after
	 * initOssService has run.
	 */
	private OSSservices oss;
	private SharedPreferences cloudSetting;
	private SharedPreferences.Editor cloudEditor ;
	private SharedPreferences setting;
	private SharedPreferences.Editor  editor;
	private BFileService bFileService;
	private AlbumDatabase albumdatabase;
	private PhotoDatabase photodatabase;
	private BPhotoMemoService Bphotodatabse;
	/**
	 * Directory prefixed to non-empty album cover names read from the index file.
	 */
	private String thumbnail_dir = Environment.getExternalStorageDirectory().getPath()
			+File.separator+".bridera"+File.separator+"thumbnail";
	private List<Album> albumList;
	/**
	 * Local album directory; downloaded objects are written here and photo paths in the index are
	 * resolved against it.
	 */
	private String photopath = Environment.getExternalStorageDirectory().getPath()
	+File.separator+".bridera"+File.separator+"album";
	/**
	 * Memo records whose cloud copies are removed by asyncDelete.
	 */
	private List<BPhoto> OSSmemoList;	
	/**
	 * Local photos checked against the index's photojson paths; those with no match are deleted
	 * locally.
	 */
	private List<Photo> photoList;
	/**
	 * Chunk size used by InputStreamTOString.
	 */
	static final int BUFFER_SIZE = 4096;
	/**
	 * Canonical base for isInAlbumDir and the target directory for downloads.
	 */
	File dir;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service is driven only through
		// startService.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		cloudSetting=CloudUtils.getCloudSetting(DownloadSyncService.this);
		cloudEditor = CloudUtils.getCloudEditor(DownloadSyncService.this);
		setting=getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		editor = setting.edit();
		bFileService =new BFileService(DownloadSyncService.this);
		Bphotodatabse =new BPhotoMemoService(DownloadSyncService.this);
		photodatabase=new PhotoDatabase(DownloadSyncService.this);
		albumdatabase=new AlbumDatabase(DownloadSyncService.this);
		OSSmemoList=new ArrayList<BPhoto>();
		photoList = new ArrayList<Photo>();
		albumList = new ArrayList<Album>();
		
		// Created up front so downloads can write into it and canonical-path checks resolve
		// against a real directory.
		dir = new File(photopath);
		if( !dir.exists() )
		{
			dir.mkdirs();
		}
	}
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The stored JSON's "numbers" field becomes userId, the key prefix for every object this
		// service touches.
		String message = cloudSetting.getString("user_information", "");

		try {
			userId = new JSONObject(message).getString("numbers");
		} catch (JSONException e) {
			// On a parse failure the exception is only printed and userId keeps its previous
			// value, null on a first start.
			e.printStackTrace();
		}
        // initOssService must run before the static ossService is read on the next line.
        oss = new OSSservices();
        oss.initOssService(this);
        ossService=OSSservices.ossService;
        bucket = ossService.getOssBucket(oss.bucketName);
     
		// Both lists are refilled from the databases on every start, so no results carry over from
		// a previous run.
		photoList.clear();
		photoList.addAll(photodatabase.findAllOSSComparePhotos());
		OSSmemoList.clear();
		OSSmemoList.addAll(Bphotodatabse.findOSSBMemoBackupByDelete());
		// Starts the delete chain at index 0; everything else in the pass runs once this chain
		// reaches the end of the list.
		asyncDelete(0,OSSmemoList);
		
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}
	/**
	 * 异步delete操作演示
	 * @param index
	 * @param OSSmemoList 
	 */
	public void asyncDelete(final int index,final List<BPhoto> OSSmemoList) { 
		Log.e("msgs","开始异步删除数据");
		// End of the chain, also reached at once for an empty list; the listing runs on a new
		// thread because the bucket's listObjectsInBucket call returns its result directly.
		if (index == OSSmemoList.size()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					listObjectsInBucket();
				}
			}).start();
			return;
		}
		// Only the file name of the memo path is kept, so "/x/album/a.jpg" with userId "123"
		// becomes key "123/a.jpg".
		File file=new File(OSSmemoList.get(index).getPath());
		OSSData data=ossService.getOssData(bucket, userId+File.separator+file.getName());
		data.deleteInBackground(new DeleteCallback() {

			@Override
			public void onSuccess(String objectKey) {

				Log.e(TAG, "[onSuccess] - delete " + objectKey+ " success!");
				// The next delete is started only from this callback, so deletes run strictly one
				// after another.
				asyncDelete(index+1,OSSmemoList);

			}

			@Override
			public void onFailure(String objectKey,
					OSSException ossException) {
				Log.e("OSSSyncService", "[onFailure] - delete " + objectKey+ " failed!\n" + ossException.toString());
				
				// A failed delete is logged and skipped; the chain still advances and the listing
				// still runs.
				asyncDelete(index+1,OSSmemoList);
			}

		});
		
	}
	
	/**
     * 列出bucket中的所有object
     */
    private void listObjectsInBucket() {
    	Log.e("msgs","开始listObjectsInBucket");
    	  ossService=OSSservices.ossService;
          bucket = ossService.getOssBucket(oss.bucketName);

        ListObjectOption opt = new ListObjectOption();
        // Only keys under the user's prefix are listed, at most 1000 per page.
        opt.setPrefix(userId); 
        opt.setMaxKeys(1000);
		// Decides what the finally block does; it becomes false only for a local-side
		// OSSException.
		boolean isnext = true;
        try {
          ListObjectResult result = bucket.listObjectsInBucket(opt);  
          Log.e(TAG, "[size]: "  + result.getObjectInfoList().size());
          // Sums the sizes of every listed object, including objects that are skipped or already
          // present.
          Long cloud_space_size = 0l;
          while (true) {
		 for (ListObjectResult.ObjectInfo ele : result.getObjectInfoList()) {
				   cloud_space_size += ele.getSize();
			// Drops everything up to the first "/", so "123/a.jpg" gives "a.jpg"; a key with no
			// "/" is kept whole because indexOf returns -1.
			String fileName = ele.getObjectKey().substring(ele.getObjectKey().indexOf("/") + 1, ele.getObjectKey().length());
			File file = new File(photopath + File.separator + fileName);
			// Rejects names that resolve outside the album directory, such as "../x", and the
			// empty name left by a key like "123/", which resolves to the directory itself.
			if (!isInAlbumDir(file)) {
				Log.e(TAG, "skip object outside album dir: " + ele.getObjectKey());
				continue;
			}
			// Existing files with the same name are not compared or replaced; only missing ones
			// are fetched.
			if (!file.exists()) {
				// Downloads start in the background and are not awaited before the index file is
				// fetched.
				asyncGetData(fileName);
			}
		}
          // Further pages are requested from nextMarker only while the result reports truncation.
          if (!result.isTruncated()) break;
          // 超过 maxKeys 个对象时，从上一页的 nextMarker 接着列下一页
          opt.setMarker(result.getNextMarker());
          result = bucket.listObjectsInBucket(opt);
          }
		cloudEditor.putLong("cloud_space_size", cloud_space_size);
     } catch (OSSException ossException) {
    	 Log.e("msgs", "listObjectsInBucket 异常"+ossException.getMessage());
    	 // Local-side errors end the pass with a failure broadcast; server-side errors still go on
    	 // to the index download.
    	 if (ossException.getExceptionType() == OSSException.ExceptionType.LOCAL_EXCEPTION) 
 			isnext = false;
    	 else
    		 isnext = true;
     }finally{
    	 Log.e("msgs", "listObjectsInBucket-finally");
    	 // Commits even after an exception, in which case no new size total was put.
    	 cloudEditor.commit();
 		    if (isnext) {
 				OSSDowmloadTxt();	
 			} else {
 				stopSelf();
 				sendBroadcast2Act(true,"fail");
 			}
    }

}
  
    /**
     * 异步下载object演示
     */
    public void asyncGetData(final String fileName) {   	 	
       // The key is rebuilt from userId and the stripped name, matching the listed key.
       OSSData data=ossService.getOssData(bucket, userId+File.separator+fileName);
       data.getInBackground(new GetBytesCallback() {
			@Override
			public void onSuccess(String objectKey, byte[] bytedata) {
				Log.d(TAG,"[onSuccess] - " + objectKey + " length: " + bytedata.length);
				   File file2 = new File(dir, fileName);
				   // The target path is checked again against the album directory before anything
				   // is written.
				   if (!isInAlbumDir(file2)) {
					   Log.e(TAG, "[onFailure] - invalid file name " + objectKey);
					   return;
				   }
				   InputStream is = new ByteArrayInputStream(bytedata);
                   FileOutputStream fos = null;
				try {
					  fos = new FileOutputStream(file2);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
					return;
				}
                   // Copies in 1024-byte chunks; a failed chunk write is printed and the loop
                   // moves on to the next chunk.
                   byte[] buffer = new byte[1024];
                   int len = 0;
                   try {
					while ((len = is.read(buffer)) > 0)  {
						try {
							   fos.write(buffer, 0, len);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
                   try {
					// Both streams are closed on every path that reaches here, even after write
					// errors.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                   try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(String objectKey, int byteCount,
					int totalSize) {

			}
			@Override
			public void onFailure(String objectKey, OSSException ossException) {
				Log.e(TAG, "[onFailure] - download " + objectKey
						+ " failed!\n" + ossException.toString());
			}
		});
    }
	private boolean isInAlbumDir(File file) {
		try {
			// The trailing separator stops a sibling such as "albumX" from matching and makes the
			// directory itself fail the check.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the directory.
			return false;
		}
	}

	/**
	 * 下载相册的txt
	 */
	private void OSSDowmloadTxt() {
    	 // A fresh BFileService is created before getTxtData inserts the index's albums through
    	 // it.
    	 bFileService=new BFileService(DownloadSyncService.this);
		 getTxtData();
	}

	
	/**
	 * 下载txt之后启动上传服务
	 */
	private void StartService(){
		// Stops this service, then hands off to SyncService, so uploads follow the download pass.
		stopSelf();
		Log.e("msgs","下载完之后开启上传的服务");
		Intent services = new Intent(DownloadSyncService.this, SyncService.class);
		startService(services);	
	}
	
	/**
	 * 读取相册和照片数据的txt
	 */
	public void getTxtData(){
		Log.e("msgs","下载txt文件");
		ossService=OSSservices.ossService;
		bucket = ossService.getOssBucket(oss.bucketName);

	   // The index object sits directly under the user's prefix.
	   OSSData data=ossService.getOssData(bucket, userId+File.separator+"xcgj.txt");
       data.getInBackground(new GetBytesCallback() {
		@Override
		public void onSuccess(String objectKey, byte[] bytedata) {
			Log.e(TAG,"[onSuccess] - " + objectKey + " length: " +bytedata.length);
		try {
			// The bytes are decoded as UTF-8 and every backslash is removed before JSON parsing.
			String txtdata =InputStreamTOString(byteTOInputStream(bytedata),"utf-8").replace("\\","");
			Log.e(TAG, "txtdata length:"+txtdata.length());
		try {
			JSONObject obj = new JSONObject(txtdata.toString());
			JSONArray fileArray = obj.getJSONArray("albumjson");
			 // Each albumjson entry becomes a BFile; position falls back to the 1-based array
			 // index, so the third entry without "position" gets 3.
			 for (int i = 0; i < fileArray.length(); i++) {
				 JSONObject fileObj = (JSONObject) fileArray.get(i);
				 BFile bFile=new BFile();
				 bFile.setSid(fileObj.getInt("id"));
				 bFile.setName(fileObj.getString("name"));
				 bFile.setPassword(fileObj.getInt("password"));
				 // Only a non-empty cover name gets the thumbnail directory prefix; an empty one
				 // is stored unchanged.
				 if(fileObj.getString("cover")!=null && !"".equals(fileObj.getString("cover")))
					 bFile.setCover(thumbnail_dir + File.separator + fileObj.getString("cover"));
				 else
				    bFile.setCover(fileObj.getString("cover"));
				 bFile.setMusic(fileObj.getString("music"));
				 bFile.setAnimation(fileObj.getInt("animation"));
				 bFile.setIsloop(fileObj.getInt("isloop"));
				 if (fileObj.has("position")) {
					 bFile.setPosition(fileObj.getInt("position"));
				} else {
					bFile.setPosition(i+1);
				}				
                 // Entries with a createtime go through insertCloudBFile2 with that time; the
                 // others go through insertCloudBFile.
                 if (fileObj.has("createtime")) {
                	 Log.e("msgs", "has-createtime");
                	 bFile.setCreatetime(fileObj.getLong("createtime"));
					 bFileService.insertCloudBFile2(bFile);
				 }else{
					 Log.e("msgs", "no-has-createtime"); 
					 bFileService.insertCloudBFile(bFile);
				 }
			 }
			           //比对路径，删除云端记录中已不存在的本地相片
				       for (int p = 0; p < photoList.size(); p++) {
							Boolean isExit = false;
							JSONArray photoArray = obj.getJSONArray("photojson");
							 for (int i = 0; i < photoArray.length(); i++) {
								 JSONObject photoObj = (JSONObject) photoArray.get(i);
								 if (photoList.get(p).getPath()
											.equals(photopath + File.separator + photoObj.getString("path"))) {
										Log.e("msgs", "photoList.get(p).getPath().equals==" + photoList.get(p).getPath());
										isExit = true;
										break;
								}
							}
							if (!isExit) {
								Log.e("msgs", "!isexit：" + photoList.get(p).getPath());
								photodatabase.OSSdeletePhotoByPath(photoList.get(p).getPath());
							}
						}
					  	
	                    albumList.clear();
				        albumList.addAll(albumdatabase.findAllAlbum());
						// The first album's createtime is passed to every photo insert; an empty
						// album table throws here, and the outer catch still leads to
						// StartService.
						long firstalbumcreatetime=albumList.get(0).getCreatetime();
					    JSONArray photoArray = obj.getJSONArray("photojson");
						 for (int i = 0; i < photoArray.length(); i++) {
							   JSONObject photoObj = (JSONObject) photoArray.get(i);
							   BPhoto bphoto =new  BPhoto();
							   bphoto.setId(photoObj.getInt("id"));
							   bphoto.setPath(photopath+File.separator+ photoObj.getString("path"));
							   bphoto.setOldPath(photoObj.getString("oldpath"));
							   bphoto.setAddTime(photoObj.getLong("addtime"));
							   bphoto.setTime(photoObj.getString("time"));
							   bphoto.setCreatetime(photoObj.getLong("createtime"));
							   bphoto.setModifytime(photoObj.getLong("modifytime"));
							   bphoto.setHeight(photoObj.getInt("height"));
							   bphoto.setWidth(photoObj.getInt("width"));
							   bphoto.setSize(photoObj.getLong("size"));
							   bphoto.setFavorite(photoObj.getInt("favorite"));
							   bphoto.setRemarks(photoObj.getString("remarks"));
							   bphoto.setDay(photoObj.getString("day"));
							   bphoto.setType(photoObj.getInt("type"));
							   bphoto.setProvince(photoObj.getString("province"));
							   bphoto.setCity(photoObj.getString("city"));
							   bphoto.setDistrict(photoObj.getString("district"));
							   bphoto.setAddress(photoObj.getString("address"));
							   bphoto.setLatitude(photoObj.getDouble("latitude"));
							   bphoto.setLongitude(photoObj.getDouble("longitude"));
							   bphoto.setThumbnail(photoObj.getString("thumbnail"));
							   bphoto.setNumber(photoObj.getInt("number"));
							   // Album values below 100 are passed through selectCreatimeByalbum;
							   // larger values are stored as given.
							   if (photoObj.getLong("album") < 100) {
								   Log.e("msgs", "album<100"+photoObj.getLong("album"));
								   bphoto.setAlbum(albumdatabase.selectCreatimeByalbum(photoObj.getLong("album")));
							   } else {
								   Log.e("msgs", "album>100"+photoObj.getLong("album"));
								   bphoto.setAlbum(photoObj.getLong("album"));
							   }
							   Log.e("msgs", "更新图片表");
							   Bphotodatabse.insertCloudPhotoBMemo(bphoto,firstalbumcreatetime);
						 }

		        // 当比对照片的时候如果当前相册内有照片全部被比对删除,那么删除相册
				albumList.clear();
				albumList.addAll(albumdatabase.findAllAlbum());
			    Log.e("msgs", "albumList.size()=" + albumList.size());

				for (int k = 0; k < albumList.size(); k++) {
					Log.e("msgs", "id=" + albumList.get(k).getId());

					// Albums with ids 1 to 6 are kept; any other album whose photo count is zero
					// or less is deleted by its createtime.
					if (albumList.get(k).getId() != 1 && albumList.get(k).getId() != 2 && albumList.get(k).getId() != 3
							&& albumList.get(k).getId() != 4 && albumList.get(k).getId() != 5
							&& albumList.get(k).getId() !=6) {
						int Count = photodatabase.findAlbumCountById(albumList.get(k).getCreatetime());
						if (Count <= 0) {
							Log.e("msgs", "Count:" + Count);
							albumdatabase.OSSdeleteAlbum(albumList.get(k).getCreatetime());
						}
					}

				}

				try {
					// Password settings from the index replace local ones only when open_password
					// is 0 locally.
					if (obj.has("password")) {
						Log.e("msgs", "has-password");
						  if (setting.getInt("open_password", 0) ==0) { 
							String password = obj.getString("password");
							String question = obj.getString("question");
							String answer = obj.getString("answer");
							int password_type = obj.getInt("password_type");
							int password_object = obj.getInt("password_object");
							Boolean encrypted_album_visible = obj.getBoolean("encrypted_album_visible");
							editor.putString("password", password);
							editor.putString("question", question);
							editor.putString("answer", answer);
							editor.putInt("password_type", password_type);
							editor.putInt("password_object", password_object);
							editor.putBoolean("encrypted_album_visible", encrypted_album_visible);
							editor.commit();
						}
					}
				} catch (JSONException e) {
					Log.e("msgs", "相册加密-解密:"+e.getMessage());
					e.printStackTrace();
				}
				
				
		} catch (JSONException e) {
			Log.e("msgs", "JSONException:"+e.getMessage());
			e.printStackTrace();
		}
		} catch (Exception e) {
			Log.e("msgs", "Exception:"+e.getMessage());
			e.printStackTrace();
		}finally{
			// The upload service is started whether parsing succeeded or failed.
			StartService();
		}
		}

		@Override
		public void onProgress(String objectKey, int byteCount,
				int totalSize) {
		}

		@Override
		public void onFailure(String objectKey, OSSException ossException) {
		if (ossException.getExceptionType() == OSSException.ExceptionType.OSS_EXCEPTION) {
			Log.e(TAG, "[onFailure] - download-ExceptionType.OSS_EXCEPTION");
			    OSSResponseInfo resp=ossException.getOssRespInfo();
				int statusCode = resp.getStatusCode();  
				String errorCode = resp.getCode();  
				String requestId = resp.getRequestId();  
				String hostId = resp.getHostId();  
				String message = resp.getMessage();  
				Log.e(TAG, "[statusCode] ="+statusCode);
				Log.e(TAG, "[errorCode] ="+errorCode);
				Log.e(TAG, "[requestId] ="+requestId);
				Log.e(TAG, "[hostId] ="+hostId);
				Log.e(TAG, "[message] ="+message);
				// A 404 "NoSuchKey" means the user has no index yet, so the pass goes straight to
				// the upload service.
				if(statusCode==404 && "NoSuchKey".equals(errorCode)){
					StartService();
				}else{
					// Any other server error ends the pass with a failure broadcast.
					sendBroadcast2Act(true, "fail");
				}

		} else {
			// Non-server errors, such as network failures, also end the pass with a failure
			// broadcast.
			sendBroadcast2Act(true, "fail");
		}
			
	  }
       }); 
}
	
	/**
	 * 广播回调至activity
	 */
	private void sendBroadcast2Act(boolean isFinished,String msg){
		// Receivers get "isFinished" and "msg" extras under this action.
		Intent broadcast = new Intent("cn.bridera.calendar.sync.done");
		broadcast.putExtra("isFinished", isFinished);
		broadcast.putExtra("msg", msg);
		sendBroadcast(broadcast);
		// A finished result stops the service as well.
		if(isFinished){
			stopSelf();
		}
	}
	 public static InputStream byteTOInputStream(byte[] in) throws Exception{
		  // Wraps the array without copying it, for InputStreamTOString.
		  ByteArrayInputStream is = new ByteArrayInputStream(in);
		  return is;
		 
		 }
	  public static String InputStreamTOString(InputStream in,String encoding) throws Exception{
		  ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		  byte[] data = new byte[BUFFER_SIZE];
		  int count = -1;
		  // Reads until end of stream, buffering everything before decoding, so a multi-byte
		  // character split across chunks decodes correctly.
		  while((count = in.read(data,0,BUFFER_SIZE)) != -1)
		  outStream.write(data, 0, count);
		  return new String(outStream.toByteArray(),encoding);
		 }
	  

 }
