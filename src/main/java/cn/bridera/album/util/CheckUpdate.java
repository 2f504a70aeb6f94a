/*
 * Checks a remote version.xml for a version code newer than the installed one, offers a download
 * dialog, downloads the APK to external storage with a progress dialog, and opens the system
 * installer. Network and file work runs on new threads that report back by sending Messages to
 * MyHandler. MyHandler is bound to the main looper and dispatches HAS_UPDATE to hasUpdate,
 * DOWNLOAD_SUCCESS to install, and DOWNLOAD_FAILED to a toast. mVersion is written by the parsing
 * thread and read by hasUpdate. The cancel flag is set by the dialog button and read by the
 * download loops. showNoUpdateToast separates a user-started check, which gives feedback, from a
 * silent automatic one.
 */
package cn.bridera.album.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.bridera.album.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>Title:CheckUpdate</p>
 * <p>Description: 检测更新：与指定服务器的'version.xml'对比</p>
 */
public class CheckUpdate {
	// 下载失败
	private static final int DOWNLOAD_FAILED = 1;
	// 下载成功
	private static final int DOWNLOAD_SUCCESS = 2;
	// 存在新版本
	private static final int HAS_UPDATE = 3;
	
	// 上下文
	private Context context;
	// 是否显示已是最新版本的提示
	private boolean showNoUpdateToast;
	// 获取 MyHandler 的Looper 对象
    private Looper looper;
    // 新建 MyHandler 类 接收数据
    private MyHandler myHandler;
	// 下载进度条
	private ProgressDialog progressDialog;
	// 是否取消下载
	private boolean cancel = false;
	// 版本信息
	private Version mVersion;
	
	/**
	 * Binding the handler to the main looper makes handleMessage run on the UI thread, whichever
	 * worker thread sends the message.
	 */
	public CheckUpdate(Context context, boolean showNoUpdateToast) {
		this.context = context;
		this.showNoUpdateToast = showNoUpdateToast;
		// 主线程的 Looper
	    looper = context.getMainLooper();
	    myHandler = new MyHandler(looper);
	}
	
	/**
	 * <p>Title: hasUpdate</p>
	 * <p>Description: 判断是否有更新</p>
	 */
	private void hasUpdate() {
		try {
			// 当前版本信息
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("cn.bridera.album", 0);
			// An update exists only when the remote code is strictly greater. For example, remote
			// 12 against installed 11 offers the update, while 11 against 11 counts as latest.
			int versionCode = packageInfo.versionCode;
			if (mVersion != null && mVersion.getCode() > versionCode) {
				try {
					// A manual check always shows the dialog. An automatic check shows it at most
					// twice, counted by "updateCount" in the "setting" preferences. This class
					// never resets that count.
					if (showNoUpdateToast){
						showUpdateDialog(mVersion);
					}
					else {
						// 自动检查时最多提示两次
						// 获取SharedPreferences对象
						SharedPreferences setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
						// 存入数据
						SharedPreferences.Editor editor = setting.edit();
						// Traced: a count of 0 shows the dialog and stores 1; a count of 1 shows
						// it and stores 2; from 2 on, nothing is shown.
						int checkCount = setting.getInt("updateCount", 0);
						if (checkCount < 2) {
							showUpdateDialog(mVersion);
							checkCount++;
							// 存入数据
							editor.putInt("updateCount", checkCount);
							editor.commit();
						}
					}
				} catch (Exception e) {
					// If the XML had no explain element, showUpdateDialog throws on the null text
					// and ends up here, so no dialog appears.
					e.printStackTrace();
				}
			} else {
				// Reached when no version was parsed or the remote code is not newer. Only a
				// manual check gives feedback.
				if (showNoUpdateToast) {
					// 没取到版本信息时提示检查网络，不说已是最新版本
					Utils.toast(context, mVersion == null ? R.string.update_connect_network : R.string.update_latest_version);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>Title: checkUpdate</p>
	 * <p>Description: 检查更新</p>
	 */
	public void checkUpdate() {
		// A manual check without a network only shows a toast. An automatic check always attempts
		// the request.
		if (showNoUpdateToast && !Utils.isNetworkConnected(context)){
			Utils.toast(context, R.string.update_connect_network);
		}
		else {
			new Thread() {
				public void run() {
					// Gives this worker thread its own looper, which Looper.loop at the end
					// requires.
					Looper.prepare();
			        // 获取 Message
			        Message msg = myHandler.obtainMessage();
			        
			        try {
			                URL url = new URL("http://www.appupdate.example/album/apk/version.xml");
			                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			                // Five-second connect timeout. No read timeout is set.
			                conn.setConnectTimeout(5000);
			                int code = conn.getResponseCode();
			                // 请求是否成功
			                if(code == HttpURLConnection.HTTP_OK) {
			                        InputStream inputStream = conn.getInputStream();
			                        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			                        XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
			                        xmlPullParser.setInput(inputStream, "gbk");
			                        int eventType = xmlPullParser.getEventType();
			                        while (eventType != XmlPullParser.END_DOCUMENT) {
			                                String nodeName = xmlPullParser.getName();
			                                try {
			                                        switch (eventType) {
			                                                // 标签开始
			                                                case XmlPullParser.START_TAG:
			                                                	// Each VersionCode start tag creates a fresh Version
			                                                	// that the following code, url and explain tags
			                                                	// fill. If one of those tags comes before it,
			                                                	// mVersion is null, and the resulting exception
			                                                	// reaches the outer catch and ends parsing.
			                                                	if ("VersionCode".equals(nodeName)) {
			                                               		mVersion = new Version();
			                                               	}
			                                                	else if ("code".equals(nodeName)) {
			                                        			// A non-numeric code throws NumberFormatException.
			                                        			// The inner catch then stops parsing, and code stays
			                                        			// 0.
			                                        			mVersion.setCode(Integer.parseInt(xmlPullParser.nextText()));
			                                        		}
			                                        		else if ("url".equals(nodeName)) {
			                                        			mVersion.setUrl(xmlPullParser.nextText());
			                                        		}
			                                        		else if ("explain".equals(nodeName)) {
			                                        			mVersion.setExplain(xmlPullParser.nextText());
			                                        		}
			                                                	break;	                                        		
			                                                default:
			                                                        break;
			                                        }
			                                        // 下一个节点
			                                        eventType = xmlPullParser.next();
			                                       
			                                } catch (NumberFormatException e) {
			                                        e.printStackTrace();
			                                        // Leaves the loop with whatever fields were parsed
			                                        // so far, and HAS_UPDATE is still sent.
			                                        break;
			                                } catch (IOException e) {
			                                        e.printStackTrace();
			                                        break;
			                                }
			                        }
			                }
			        } catch (Exception e) {
			                e.printStackTrace();
			        }
			        
			        //发送消息
			        msg.what = HAS_UPDATE;
			        myHandler.sendMessage(msg);   
			        Looper.loop(); 
				};
			}.start();		
		}
		
	}
	
	/**
	 * <p>Title: downloadCalendar</p>
	 * <p>Description: 下载指定程序</p>
	 * @param path 地址
	 */
	public void downloadCalendar(final String path) {
		// Unlike checkUpdate, this checks the network for every caller.
		if (!Utils.isNetworkConnected(context)){
			Utils.toast(context, R.string.update_connect_network);
		}
		else {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("");
			// The dialog cannot be dismissed by Back or an outside touch. Only its cancel button
			// sets cancel, which the download loop polls.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Not reset anywhere in this class. Once set, a later download on the same
					// instance stops before writing and reports failure.
					cancel = true;
				}
			});
			progressDialog.show();
			
			new Thread() {
				public void run() {
					Looper.prepare();
			        // 获取 Message
			        Message msg = myHandler.obtainMessage();
					
			        // The result defaults to failure and becomes success only after the whole body
			        // is written without cancellation.
			        msg.what = DOWNLOAD_FAILED;
					try {
			                URL url = new URL(path);
			                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			                conn.setConnectTimeout(5000);
			                
			                int code = conn.getResponseCode();
			                if(code == HttpURLConnection.HTTP_OK) {
			                        InputStream inStream = conn.getInputStream();
			                        // mkdirs does nothing if the directory already exists. The
			                        // same file name is reused, so each download overwrites the
			                        // last.
			                        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + ".bridera" + File.separator + "apk");
			                        dir.mkdirs();
			                        File file = new File(dir, "calendar.apk");
			                        // The path is attached before downloading so a success message
			                        // carries it to install.
			                        msg.obj = file.getPath();
			                        FileOutputStream fos = new FileOutputStream(file);
			                        byte[] buffer = new byte[400000];
			                        int len = 0;
			                        String filename = conn.getHeaderField("file-name");
			                        // A missing content-length header makes parseInt throw
			                        // NumberFormatException. The outer catch handles it, and
			                        // failure is reported.
			                        int fileSize = Integer.parseInt(conn.getHeaderField("content-length"));
			                        progressDialog.setMax(100);
			                        while((len = inStream.read(buffer)) > 0 && !cancel) {
			                                fos.write(buffer, 0, len);
			                                // The percentage comes from the bytes already on disk.
			                                // For example, 200000 of 800000 bytes gives 25.
			                                float c = (float)file.length()*100 / (float)fileSize;
			                                progressDialog.setProgress((int)c);
			                        }
			                        
			                        // After a cancel, the message stays DOWNLOAD_FAILED, so the
			                        // user sees the failure toast.
			                        if(!cancel) {
			                                fos.close();
			                                inStream.close();
			                                
			                                msg.what = DOWNLOAD_SUCCESS;
			                        }
			                }
			        } catch (Exception e) {
			                e.printStackTrace();
			        }
					// The dialog is dismissed on every outcome, before the result message is sent.
					progressDialog.dismiss();
			        //发送消息
			        myHandler.sendMessage(msg);
			        Looper.loop();
				};
			}.start();			
		}
	}

	/**
	 * <p>Title: showUpdateDialog</p>
	 * <p>Description: 显示更新对话框</p>
	 * @param version
	 * @throws Exception
	 */
	private void showUpdateDialog(final Version version) throws Exception {
		// A '|' in the explain text becomes a line break. For example, "Fix A|Fix B" shows as two
		// lines.
		String info = version.getExplain().replace('|', '\n');
		new AlertDialog.Builder(context)
			.setTitle(R.string.update_has_new_version).setMessage(info)
			.setPositiveButton(R.string.update_download_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts the background download. The dialog closes immediately while the
					// progress dialog takes over.
					download(version.getUrl());
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.update_download_nexttime, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}
	
	/**
	 * <p>Title: install</p>
	 * <p>Description: 安装</p>
	 * @param filePath
	 */
	private void install(String filePath) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	        // A file URI with the APK MIME type hands the archive to the system package installer.
	        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
	        context.startActivity(intent);
	}
	
	/**
	 * <p>Title: download</p>
	 * <p>Description: 下载更新</p>
	 */
	private void download(final String apkUrl) {
		// Same flow as downloadCalendar, writing album.apk, with a signature check before
		// reporting success.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;
			}
		});
		progressDialog.show();
		
		new Thread() {
			public void run() {
				Looper.prepare();
		        // 获取 Message
		        Message msg = myHandler.obtainMessage();
				
		        msg.what = DOWNLOAD_FAILED;
				try {
		                URL url = new URL(apkUrl);
		                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		                conn.setConnectTimeout(5000);
		                
		                int code = conn.getResponseCode();
		                if(code == HttpURLConnection.HTTP_OK) {
		                        InputStream inStream = conn.getInputStream();
		                        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + ".bridera" + File.separator + "apk");
		                        dir.mkdirs();
		                        File file = new File(dir, "album.apk");
		                        msg.obj = file.getPath();
		                        FileOutputStream fos = new FileOutputStream(file);
		                        byte[] buffer = new byte[400000];
		                        int len = 0;
		                        String filename = conn.getHeaderField("file-name");
		                        int fileSize = Integer.parseInt(conn.getHeaderField("content-length"));
		                        progressDialog.setMax(100);
		                        while((len = inStream.read(buffer)) > 0 && !cancel) {
		                                fos.write(buffer, 0, len);
		                                float c = (float)file.length()*100 / (float)fileSize;
		                                progressDialog.setProgress((int)c);
		                        }
		                        
		                        if(!cancel) {
		                                fos.close();
		                                inStream.close();
		                                
		                                // 安装包的签名与本应用的相同才安装
		                                PackageManager pm = context.getPackageManager();
		                                // Reads the downloaded archive's signatures and compares
		                                // them, as arrays, with the installed package's. An
		                                // unreadable archive or one signed with a different key
		                                // leaves the message at failure, so it is never installed.
		                                PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		                                if (apk != null && Arrays.equals(apk.signatures, pm.getPackageInfo("cn.bridera.album", PackageManager.GET_SIGNATURES).signatures))
		                                        msg.what = DOWNLOAD_SUCCESS;
		                        }
		                }
		        } catch (Exception e) {
		                e.printStackTrace();
		        }
				progressDialog.dismiss();
		        //发送消息
		        myHandler.sendMessage(msg);
		        Looper.loop();
			};
		}.start();
	}
	
	/**
	 * <p>Title:CheckUpdate</p>
	 * <p>Description: 创建 Handler 类，用于接受数据刷新UI操作</p>
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{
		public MyHandler(Looper looper) {
	            super(looper);
	    }
		
		// 接收message 
		public void handleMessage(android.os.Message msg) {
	        super.handleMessage(msg);
	        // Runs on the main thread, so the dialogs, toasts and installer launch happen on the
	        // UI thread.
	        switch(msg.what) {
				case DOWNLOAD_FAILED:	// 下载失败
					Utils.toast(context, R.string.update_download_failed);
					break;
				case DOWNLOAD_SUCCESS:	// 下载成功
					install(msg.obj.toString());
					break;
				case HAS_UPDATE:
					hasUpdate();
					break;
				default:
					break;
			}
		};
	}
	
	/**
	 * <p>Title:CheckUpdate</p>
	 * <p>Description: 版本信息</p>
	 */
	class Version{
		// 描述
		private String explain;
		// 版本编码
		private int code;
		// 下载链接地址
		private String url;

		/**
		 * Holds one parsed version entry. code stays 0 and the strings stay null until the
		 * matching tags set them.
		 */
		public Version() {}

		public String getExplain() {
			return explain;
		}
		
		public void setExplain(String explain) {
			this.explain = explain;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
