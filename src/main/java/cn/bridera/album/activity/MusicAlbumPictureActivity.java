/*
 * Shows one music album's pictures in a draggable grid, saves a new drag order to the local
 * database, and on leaving uploads the album to cloud storage and then to a server. onResume loads
 * the pictures and their number and id values into parallel arrays. It also starts a background
 * task that compresses large local images, and leaving is refused while that task runs. The drag
 * listener mirrors each move in ids, and stopEditMode writes the stored numbers onto the grid's
 * new item order. Leaving calls asyncUpload, which uploads local pictures one at a time through
 * chained callbacks. makeWebMusicAlbum then sends the album JSON and closes the activity when the
 * reply arrives.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.MusicAlbumDragPictureAdapter;
import cn.bridera.album.cloud.CloudUploadUtils;
import cn.bridera.album.cloud.CloudUtils;
import cn.bridera.album.cloud.OSSMusicAlbumservices;
import cn.bridera.album.database.MusicAlbumDatabase;
import cn.bridera.album.domian.Musicalbum;
import cn.bridera.album.domian.MusicalbumPicture;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAlbumPictureActivity extends Activity {
	private static String TAG = "msgs";
	private AlbumApplication app;
	private List<MusicalbumPicture> mPhotoList;
	private DynamicGridView mGridView;
	private MusicAlbumDragPictureAdapter mPhotoAdapter;
	MusicAlbumDatabase mPhotoDatabase;
	Musicalbum musicalbum;
	TextView music_album_title;
	/**
	 * Filled in onResume in the loaded order and never reordered, so slot i keeps the i-th stored
	 * number and stopEditMode gives it to whichever picture now sits at i.
	 */
	private int[] numbers;// 数据库记录的number
	/**
	 * The drag listener keeps this parallel to the grid, but stopEditMode only logs it.
	 */
	private int[] ids;// 记录每个数据库对应的number值 用于最终更新
	private String userId;
	private SharedPreferences setting,cloudSetting;
	/**
	 * Set by any drag move and cleared by stopEditMode, so leaving edit mode without dragging
	 * writes nothing.
	 */
	private boolean isEdit = false;
	
	private OSSService ossService;     
	private OSSMusicAlbumservices oss; 
    private OSSBucket bucket;	       
	/**
	 * Set only in onPrepareUpload of the server request and not reset here; while true, the back
	 * key and back button start no new upload.
	 */
	boolean isduring=false;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_album_picture);
		app = (AlbumApplication) getApplication();
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		// The launching intent must carry a Musicalbum under "musicalbum"; the title, the object
		// keys and the server JSON all read from it.
		musicalbum=(Musicalbum) getIntent().getSerializableExtra("musicalbum");
		mPhotoList = new ArrayList<MusicalbumPicture>();
		music_album_title=(TextView) findViewById(R.id.music_album_title);
		music_album_title.setText(musicalbum.getTitle());
		
		mGridView = (DynamicGridView) findViewById(R.id.photo_manage_gridview);
		mPhotoAdapter = new MusicAlbumDragPictureAdapter(this, mPhotoList,
				app.getSize(),3);
		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it only enters drag mode.
				mGridView.startEditMode(position);
				return true;
			}

		});

		mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				Utils.i("drag started at position " + position);
			}
			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				Utils.i("onDragPositionsChanged");
				isEdit = true;
				// Moving one slot to a later position shifts the slots between them left: ids
				// [7,8,9] with 0→2 becomes [8,9,7]; moving to an earlier position shifts them
				// right.
				if (oldPosition < newPosition) {
					int temp = ids[oldPosition];
					for (int i = oldPosition; i < newPosition; i++)
						ids[i] = ids[i + 1];
					ids[newPosition] = temp;

				} else if (oldPosition > newPosition) {
					int temp = ids[oldPosition];
					for (int i = oldPosition; i > newPosition; i--)
						ids[i] = ids[i - 1];
					ids[newPosition] = temp;
				}

			}

		});
		
		cloudSetting =  CloudUtils.getCloudSetting(this);
		String message = cloudSetting.getString("user_information", "");
		try {
			// If the stored JSON is missing or has no "numbers" key, the exception is printed and
			// userId stays null, which makeWebMusicAlbum passes through Utils.convertNullStr.
			userId = new JSONObject(message).getString("numbers");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The upload path later takes the service from the static OSSMusicAlbumservices.ossService
		// and the bucket name from this object.
		oss = new OSSMusicAlbumservices();
		oss.initOssService(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mPhotoDatabase = new MusicAlbumDatabase(this);
		mPhotoList.clear();
		// Reloaded on every resume, so pictures added in MusicAlbumAddActivity appear, and any
		// unsaved drag state in the arrays is discarded.
		mPhotoList.addAll(mPhotoDatabase.findAllMusicAlbumDragPicture());
		
		mPhotoAdapter.clear();
		mPhotoAdapter.add(mPhotoList);
		numbers = new int[mPhotoList.size()];
		ids = new int[mPhotoList.size()];
		for (int i = 0; i < numbers.length; i++){
			numbers[i] = mPhotoList.get(i).getNumber();
			ids[i] = mPhotoList.get(i).getId();		
		}
		// Compression restarts on every resume and sets isundo until it finishes.
		UndoloadPhoto();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				// While compression runs, leaving is refused with a toast.
				if (isundo==1) {
					Utils.toast(MusicAlbumPictureActivity.this, "数据加载中，请稍后再试！");
				} else {
					if (!isduring) {
							 // The dialog cannot be cancelled and is dismissed only in the server
							 // reply callback, which also closes the activity.
							 progressDialog=new ProgressDialog(this);
						     progressDialog.setMessage(getString(R.string.cloud_data_removing));
						     progressDialog.setCancelable(false);
						     progressDialog.show();
						     mPhotoDatabase = new MusicAlbumDatabase(this);
							 mPhotoList.clear();
							 // Read from the database so that paths already replaced by bucket
							 // URLs in earlier runs are skipped.
							 mPhotoList.addAll(mPhotoDatabase.findAllMusicAlbumDragPicture());
							 ossService=OSSMusicAlbumservices.ossService;
							 bucket=ossService.getOssBucket(oss.bucketName);
							 asyncUpload(0, mPhotoList);
						}
				}
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	private void stopEditMode() {
		mGridView.stopEditMode();
		if (isEdit) {
			isEdit = false;
			// The grid's own items give the order, so a picture deleted since onResume (which
			// empties mPhotoList) leaves no stale id behind.
			for (int i = 0; i < mPhotoAdapter.getCount(); i++){
				 // Example: ids 7,8,9 with numbers 1,2,3, and item 7 dragged to the end, gives
				 // adapter order 8,9,7, so 8 gets 1, 9 gets 2 and 7 gets 3.
				 mPhotoDatabase.updatePhotoNumber(((MusicalbumPicture) mPhotoAdapter.getItem(i)).getId(),numbers[i]);
				 Utils.i("调整后 id : " +ids[i]+"  number:"+numbers[i]);
			}		
			
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.add_picture:
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
			   Intent album=new Intent(this, MusicAlbumAddActivity.class);
			   album.putExtra("jumps", 2);
			   // When this returns, onResume reloads the list with any added pictures.
			   startActivity(album);
			}
			break;
		case R.id.button_back:
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				if (isundo==1) {
					Utils.toast(MusicAlbumPictureActivity.this, "数据加载中，请稍后再试！");
				} else {
					if (!isduring) {
						 progressDialog=new ProgressDialog(this);
					     progressDialog.setMessage(getString(R.string.cloud_data_removing));
					     progressDialog.setCancelable(false);
					     progressDialog.show();
					     mPhotoDatabase = new MusicAlbumDatabase(this);
						 mPhotoList.clear();
						 mPhotoList.addAll(mPhotoDatabase.findAllMusicAlbumDragPicture());
						 ossService=OSSMusicAlbumservices.ossService;
						 bucket=ossService.getOssBucket(oss.bucketName);
						 asyncUpload(0, mPhotoList);
					}
				}
			}
			break;
		}
	}
	
	/******************************一张一张异步上传本地图片**************************************************************/
			public void asyncUpload(final int index,final List<MusicalbumPicture> OSSmemoList){	
			
				// Each step starts the next only from its own callback, so uploads never overlap,
				// and the server call follows the last one.
				if (index==OSSmemoList.size()) {
					makeWebMusicAlbum();
				}else{
					// already uploaded pictures carry the bucket URL and are skipped
					if(OSSmemoList.get(index).getPath().contains("album-bucket")){
						asyncUpload(index+1,OSSmemoList);
					}else {
					    File file =new File(OSSmemoList.get(index).getPath());
					    // The object key is phonema/createtime/file name, for example
					    // <phonema>/<createtime>/IMG_1.jpg.
					    OSSData ossdata=ossService.getOssData(bucket, musicalbum.getPhonema()+File.separator+musicalbum.getCreatetime()+File.separator+file.getName());
					    FileInputStream fileInputStream = null;
						try {
							fileInputStream = new FileInputStream(file.getPath());
						} catch (FileNotFoundException e1) {
							// 打不开的图片像上传失败一样跳过
							e1.printStackTrace();
							asyncUpload(index+1,OSSmemoList);
							return;
						}
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
					    byte[] data = new byte[BUFFER_SIZE]; 
					    int count = -1;
					   try {
						 // If a read fails partway, the bytes read so far are still uploaded.
						 while((count = fileInputStream.read(data,0,BUFFER_SIZE)) != -1)  
						    outStream.write(data, 0, count);
					    } catch (IOException e1) {
						  e1.printStackTrace();
					    }
			        	data = outStream.toByteArray(); 
				    	ossdata.setData(data,"text/plain");
				    	ossdata.uploadInBackground(new SaveCallback(){
				    		@Override
				    		public void onSuccess(String objectKey) {
				    			Log.e("msgs", "[onSuccess] - " + objectKey + " upload success!");
//				    			   1.先做本地 调整
				    			mPhotoDatabase = new MusicAlbumDatabase(MusicAlbumPictureActivity.this);
				    			// The stored path becomes a URL containing "album-bucket", so
				    			// later runs skip this picture; on failure the local path stays
				    			// and is retried on the next exit.
				    			mPhotoDatabase.updatePhotoImageString(OSSmemoList.get(index).getId(),"http://album-bucket.oss.example/"+objectKey);
				    			asyncUpload(index+1,OSSmemoList);
				    		}
				    		
				    		@Override
				    		public void onProgress(String objectKey, int byteCount, int totalSize) {
				    		}
				    		
				    		@Override
				    		public void onFailure(String objectKey, OSSException ossException) {
				    			Log.e("msgs", "[onFailure] - upload " + objectKey + " failed!\n" + ossException.toString());
				    			asyncUpload(index+1,OSSmemoList);
				    		}
				    	});
					}
				}
			}
			
			/**
			 * 4096 bytes are read per call while loading a picture into memory.
			 */
			static final int BUFFER_SIZE = 4 * 1024;
	/**********************************OSS同步上传成功**************************************************************************************/
			private void makeWebMusicAlbum() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("numbers", Utils.convertNullStr(userId));
					obj.put("phonema",Utils.convertNullStr(musicalbum.getPhonema()));
					obj.put("createtime",musicalbum.getCreatetime());
					obj.put("title", musicalbum.getTitle());
					obj.put("style", musicalbum.getStyle());
					obj.put("cover",musicalbum.getCover());
					obj.put("music", musicalbum.getMusic());
					obj.put("operation", 3);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mPhotoDatabase = new MusicAlbumDatabase(this);
				mPhotoList.clear();
				// Reloaded so the image list carries the URLs written by the success callbacks;
				// pictures that failed still send their local paths.
				mPhotoList.addAll(mPhotoDatabase.findAllMusicAlbumDragPicture());
				JSONObject childObj;
				JSONArray array = new JSONArray();
				try {
					for (int i = 0; i < mPhotoList.size(); i++) {
						Log.e("album", "url:"+mPhotoList.get(i).getPath());
						childObj = new JSONObject();
						childObj.put("images_url", mPhotoList.get(i).getPath());
				        array.put(childObj);
				    }
					obj.put("imagejson", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("albumjson", obj.toString());
				CloudUploadUtils uploadUtils = CloudUploadUtils.getInstance();

				// The whole album, with its ordered image list, goes as one "albumjson" form
				// field.
				uploadUtils.makeMusicAlbum(paramsMap, new CloudUploadUtils.OnUploadProcessListener() {

					@Override
					public void onProcessUpload(int uploadSize) {
					}

					@Override
					public void onPrepareUpload(long fileSize) {
					     isduring=true;
					}

					@Override
					public void onFinishUpload(int index, int length, int responseCode, String message,File file) {
						Log.e("msgs", "成功后返回来的值message："+message);
						try {
							JSONObject obj = new JSONObject(message);
							String msg = obj.getString("message");
							Log.e("msgs", "成功后返回来的值："+obj.toString());
							// Only a "success" message stores the returned image string, music,
							// style and createtime; every branch closes the activity.
							if (msg.equals("success")) {

								progressDialog.dismiss();
								mPhotoDatabase = new MusicAlbumDatabase(MusicAlbumPictureActivity.this);
								mPhotoDatabase.updateMusicAlbumPicMicSty(obj.getString("imagestring"),obj.getString("music"),obj.getInt("style"),obj.getString("createtime"));
								
								MusicAlbumPictureActivity.this.finish();

							} else {
								progressDialog.dismiss();
								Utils.toast(MusicAlbumPictureActivity.this,"操作失败，请稍后再试！");
								MusicAlbumPictureActivity.this.finish();
							}
						} catch (Exception e) {
							progressDialog.dismiss();
							Utils.toast(MusicAlbumPictureActivity.this,"操作失败，请稍后再试！");
							MusicAlbumPictureActivity.this.finish();
						}
					}
				});
			}
		
			/**
			 * Compresses only local pictures that are at least 1500 pixels wide and at least 300
			 * KB. The result is written under .bridera/album on external storage with the same
			 * file name, and the database path is not changed.
			 */
			private void CompressPhotodoInbaground(List<MusicalbumPicture> mPhotoList2) {
				for(int i=0;i<mPhotoList2.size();i++){
					//开始压缩
					String oldPath=mPhotoList2.get(i).getPath();
					if (!oldPath.contains("album-bucket")) {
						Bitmap.CompressFormat format = null;
						// The JPEG/GIF/BMP test ignores case but the PNG test does not: "a.png"
						// gives PNG, while "a.PNG", "a.gif" and "a.webp" give JPEG.
						if ((!oldPath.toLowerCase().endsWith(".jpg")) && 
							(!oldPath.toLowerCase().endsWith(".jpeg")) &&
							(!oldPath.toLowerCase().endsWith(".gif")) &&
							(!oldPath.toLowerCase().endsWith(".bmp"))) {
							if (oldPath.endsWith(".png")) {
								format = Bitmap.CompressFormat.PNG;
							}else {
								format = Bitmap.CompressFormat.JPEG;
							}
						}else {
							format = Bitmap.CompressFormat.JPEG;
						}
						//文件
						File oldFile=new File(oldPath);
						Log.e(TAG, "文件名字："+oldFile.getName());
						Log.e(TAG, "文件大小："+oldFile.length()/1024+"k");
						
						Size size=MyBitmapUtil.getBitMapSize(oldFile.getPath());
						Log.e(TAG, "压缩前文件Width："+size.getWidth());
						Log.e(TAG, "压缩前文件Height："+size.getHeight());
						// Size is in whole KB by integer division: a 2000-pixel-wide file of
						// 307199 bytes counts as 299 KB and is not compressed.
						if (size.getWidth()>=1500&&oldFile.length()/1024>=300) {
							File newFile = new File(Environment.getExternalStorageDirectory()
								.getPath() + File.separator + ".bridera" + File.separator + "album" + File.separator +oldFile.getName());
							BitmapUtil.OSScompressPhoto(this,oldPath, newFile.getPath(),format);
						}else {
							Log.e(TAG, "不压缩-Width："+size.getWidth());
						}
						Log.e(TAG, "结束压缩-"+i);
					}
				}
		}
		
			/**
			 * Static, so it is shared by every instance of this activity; it is 1 while
			 * compression runs.
			 */
			static int isundo=0;
			private void UndoloadPhoto() {
				// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind
				// other AsyncTasks on the default serial executor.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}
					@Override
					protected Void doInBackground(Void... params) {
						
						try {
							Log.e("msgs", "开始压缩");
							isundo=1;
							// Exceptions are caught here, so onPostExecute still runs and clears
							// isundo.
							CompressPhotodoInbaground(mPhotoList);
						} catch (Exception e) {
							Log.e("msgs", "压缩异常");
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						isundo=0;
						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
}
