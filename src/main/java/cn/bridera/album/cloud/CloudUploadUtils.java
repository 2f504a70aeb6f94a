/*
 * Sends form parameters and files to the album server over HTTP and turns each reply into one of
 * the RESPONSE_ codes for an OnUploadProcessListener. upload sends a URL-encoded POST when the
 * file map is null or empty and a hand-built multipart/form-data POST otherwise. payForSpace and
 * makeMusicAlbum post URL-encoded parameters to fixed endpoints, while getCloudSpace issues a GET
 * through xUtils. Each POST runs in an AsyncTask on the shared thread pool: onPreExecute calls
 * onPrepareUpload, progress goes through onProcessUpload, and onPostExecute calls onFinishUpload.
 * The background step hands its outcome over as a list of strings: the code as text, the raw body
 * and, for file uploads, the last file path.
 */
package cn.bridera.album.cloud;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.bridera.album.util.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 文件上传和Http请求参数上传的通用工具类
 */
public class CloudUploadUtils {
	/**
	 * Generated once, when the class is loaded, so every multipart request in the process shares
	 * this boundary. It must be the same in the Content-Type header and in each part's delimiter
	 * line.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
																			// 随机生成
	private static final String PREFIX = "--";
	/**
	 * Multipart framing separates header lines and parts with CRLF, not a bare LF.
	 */
	private static final String LINE_END = "\r\n";
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	private static final String CHARSET = "utf-8";
	/**
	 * Created lazily by getInstance. The instance holds only the two timeouts below.
	 */
	private static CloudUploadUtils uploadUtils;
	/**
	 * Values are in milliseconds (20 s) and apply only to the HttpURLConnection in uploadFileData.
	 * The URL-encoded requests use whatever client CloudUtils.getHttpClient returns.
	 */
	private int readTimeOut = 20 * 1000; // 读取和写入超时
	private int connectTimeout = 20 * 1000; // 连接超时
	/**
	 * Result codes passed to onFinishUpload. The POST methods map the server's JSON message field
	 * to SUCCESS, INEXIST, EXIST or ERROR. RESPONSE_FAIL is produced only by getCloudSpace when
	 * its request fails.
	 */
	public final static int RESPONSE_SUCCESS = 1001;
	public final static int RESPONSE_FAIL = 1002;
	public final static int RESPONSE_INEXIST = 1003;
	public final static int RESPONSE_EXIST = 1004;
	public final static int RESPONSE_ERROR = 1005;

	/**
	 * Compared with case-sensitive equals against the message field of the JSON reply. Any other
	 * value becomes RESPONSE_ERROR.
	 */
	public final static String SUCCESS = "success";
	public final static String FAIL = "failed";
	public final static String INEXIST = "no";
	public final static String EXIST = "exist";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private CloudUploadUtils() {
	}

	/**
	 * 单例模式实例化该对象
	 *
	 * @return
	 */
	public static CloudUploadUtils getInstance() {
		// The instance is created on the first call and the same one is returned afterwards.
		if (uploadUtils == null) {
			uploadUtils = new CloudUploadUtils();
		}
		return uploadUtils;
	}

	/**
	 *
	 * @param index
	 *            该文件在集合中的索引
	 * @param length
	 *            总的文件数量
	 * @param fileMap
	 *            上传的文件集合,File形式
	 * @param requestUrl
	 *            服务器URL
	 * @param paramsMap
	 *            普通参数集
	 * @param listener
	 *            结果回调
	 */
	public void upload(int index, int length, Map<String, File> fileMap, String fileKey, String requestUrl,
			Map<String, String> paramsMap, OnUploadProcessListener listener) {
		// index and length do not select a file. They are passed unchanged to onFinishUpload so
		// the caller can tell which of several uploads finished.
		uploadData(index, length, fileMap, fileKey, requestUrl, paramsMap, listener);
	}

	/**
	 * 判断是否有附件，然后上传参数
	 */
	private void uploadData(int index, int length, Map<String, File> fileMap, String fileKey, String requestUrl,
			Map<String, String> paramsMap, OnUploadProcessListener listener) {
		// An empty map is treated like null: the request goes out as a URL-encoded form and
		// fileKey is ignored.
		if (fileMap == null || fileMap.size() == 0) {
			uploadStringData(index, length, requestUrl, paramsMap, listener);// 不带附件的参数数据
		} else {
			uploadFileData(index, length, fileMap, fileKey, requestUrl, paramsMap, listener);// 带附件的参数数据
		}
	}

	/**
	 * 利用这个方法上传字符串参数
	 *
	 * @param index
	 *            该文件在集合中的索引
	 * @param length
	 *            总的文件数量
	 * @param requestUrl
	 *            服务器URL
	 * @param paramsMap
	 *            普通参数集
	 * @param listener
	 *            结果回调
	 */
	private void uploadStringData(final int index, final int length, final String requestUrl,
			final Map<String, String> paramsMap, final OnUploadProcessListener listener) {
		Utils.i("字符串 upload");
		// No input, Integer progress, and a result list holding [code as text, response body].
		AsyncTask<Void, Integer, List<String>> task = new AsyncTask<Void, Integer, List<String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The size is reported as 0 because there is no file to measure.
				if (listener != null)
					listener.onPrepareUpload(0L);
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				int resultCode = 0;
				// This is the only progress publish. onProgressUpdate turns it into a 100 report
				// before the request is even sent.
				publishProgress(0);
				// Stays null if an exception occurs before the body is read, so onFinishUpload can
				// receive a null message.
				String result = null;
				try {
					HttpPost post = new HttpPost(requestUrl);
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					// A null paramsMap throws here inside the try and ends as RESPONSE_ERROR.
					for (Iterator iter = paramsMap.keySet().iterator(); iter.hasNext();) {
						String key = (String) iter.next();
						String value = paramsMap.get(key);
						paramsList.add(new BasicNameValuePair(key, value));
					}
					// The form is encoded as UTF-8 so that non-ASCII values such as Chinese text
					// survive the encoding.
					post.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));
					HttpClient httpClient = CloudUtils.getHttpClient();
					HttpResponse response = httpClient.execute(post);
					// The body is read before the status check, so the listener gets it even for
					// non-200 replies.
					result = EntityUtils.toString(response.getEntity());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// A body that is not JSON, or one without a message key, throws
						// JSONException. The catch below turns that into RESPONSE_ERROR.
						JSONObject jsonObject = new JSONObject(result);
						String msg = jsonObject.getString("message");
						if (msg.equals(SUCCESS)) {
							// 连接成功
							resultCode = RESPONSE_SUCCESS;
						} else if (msg.equals(INEXIST)) {
							// 他人（包括自己）空间不存在
							resultCode = RESPONSE_INEXIST;
						} else if (msg.equals(EXIST)) {
							// 分享的相册已经存在
							resultCode = RESPONSE_EXIST;
						} else {
							resultCode = RESPONSE_ERROR;
						}
					} else {
						resultCode = RESPONSE_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.i("上传string异常" + e.toString());
					resultCode = RESPONSE_ERROR;
				}
				// The code travels as a string so it fits in List<String>, and onPostExecute
				// parses it back. For example, 1001 becomes "1001" and then 1001 again.
				List<String> list = new ArrayList<String>();
				list.add(resultCode + "");
				list.add(result);
				return list;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Whatever value is published, the listener is told 100.
				if (listener != null)
					listener.onProcessUpload(100);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				super.onPostExecute(result);
				if (listener != null) {
					// onPostExecute runs on the main thread, so listener code here may touch the
					// UI.
					int responseCode = Integer.parseInt(result.get(0));
					listener.onFinishUpload(index, length, responseCode, result.get(1), null);
				}
			}
		};
		// Running on THREAD_POOL_EXECUTOR lets several requests proceed in parallel instead of
		// queuing on AsyncTask's serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 单个文件上传到服务器
	 *
	 * @param index
	 *            该文件在集合中的索引
	 * @param length
	 *            总的文件数量
	 * @param fileMap
	 *            上传的文件集合,File形式
	 * @param requestUrl
	 *            服务器URL
	 * @param paramsMap
	 *            普通参数集
	 * @param listener
	 *            结果回调
	 */
	private void uploadFileData(final int index, final int length, final Map<String, File> fileMap, final String fileKey,
			final String requestUrl, final Map<String, String> paramsMap, final OnUploadProcessListener listener) {
		Utils.i("带附件的upload");
		// The result list here has a third entry: the path of the last file written, or an empty
		// string.
		AsyncTask<Void, Integer, List<String>> task = new AsyncTask<Void, Integer, List<String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPrepareUpload is called once per file, with that file's size in bytes, before
				// any data is sent.
				if (fileMap != null) {
					for (Iterator iter = fileMap.keySet().iterator(); iter.hasNext();) {
						String key = (String) iter.next();
						File file = fileMap.get(key);
						if (listener != null)
							listener.onPrepareUpload(file.length());
					}
				}
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				StringBuffer sb = null;
				int resultCode = 0;
				String result = null;// 用于存返回结果
				// Holds the file currently being written. After the loop it is the last file, and
				// that file is what onFinishUpload receives.
				File file = null;
				try {
					URL url = new URL(requestUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// The read timeout also bounds the wait for the server's reply once the body
					// has been sent.
					conn.setReadTimeout(readTimeOut); // 设置从主机读取数据超时（单位：毫秒）
					conn.setConnectTimeout(connectTimeout); // 设置连接主机超时（单位：毫秒）
					conn.setDoInput(true);// 允许输入流
					conn.setDoOutput(true);// 允许输出流
					conn.setUseCaches(false); // 不允许使用缓存
					conn.setRequestMethod("POST"); // 请求方式
					conn.setRequestProperty("Charset", CHARSET);// 设置编码
					conn.setRequestProperty("connection", "keep-alive");
					conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
					conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
					// getOutputStream connects, so every setRequestProperty call must come before
					// this line.
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					/**
					 * 普通的字符数据
					 */
					if (paramsMap != null) {
						// Each parameter becomes its own part: a delimiter line, a
						// Content-Disposition header naming the key, a blank line, then the value.
						// For example, key uid with value 7 gives --BOUNDARY, name="uid", an empty
						// line, then 7.
						sb = new StringBuffer();
						for (Iterator iter = paramsMap.keySet().iterator(); iter.hasNext();) {
							String key = (String) iter.next();
							String value = paramsMap.get(key);
							sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
							sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"")
									.append(LINE_END).append(LINE_END);
							sb.append(value).append(LINE_END);
						}
						// getBytes() uses the platform default charset, which is UTF-8 on Android.
						dos.write(sb.toString().getBytes());
						dos.flush();
					}
					/**
					 * 当文件不为空，把文件包装并且上传
					 */
					if (fileMap != null) {
						// Every file part uses the same field name, fileKey. The map keys are used
						// only to look up the files.
						for (Iterator iter = fileMap.keySet().iterator(); iter.hasNext();) {
							String key = (String) iter.next();
							file = fileMap.get(key);
							StringBuilder sbFile = new StringBuilder();
							sbFile.append(PREFIX).append(BOUNDARY).append(LINE_END);
							/**
							 * 这里重点注意：
							 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
							 * filename是文件的名字，包含后缀名的 比如:abc.png
							 */
							sbFile.append("Content-Disposition:form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName()
									+ "\"" + LINE_END);
							// Every file part is labelled image/pjpeg, whatever the file's real
							// type.
							sbFile.append("Content-Type:image/pjpeg" + LINE_END); // 这里配置的Content-type很重要的
							sbFile.append(LINE_END);
							dos.write(sbFile.toString().getBytes());
							InputStream is = new FileInputStream(file);
							// The file's byte size is published once before copying begins.
							// onProgressUpdate forwards it as is, so listeners see the size before
							// the percentages.
							publishProgress((int) (file.length()));
							// The file is copied in 1 KB chunks.
							byte[] bytes = new byte[1024];
							int len = 0;
							int curLen = 0;
							while ((len = is.read(bytes)) != -1) {
								curLen += len;
								dos.write(bytes, 0, len);
								// Progress is a percentage of this file alone. For example, 3072
								// bytes read of a 10240-byte file gives 0.3 × 100 = 30. An empty
								// file never enters the loop, so there is no division by zero.
								publishProgress((int) ((curLen / (float) file.length()) * 100));
							}
							is.close();
							// A CRLF ends the file data, and then the closing delimiter
							// --BOUNDARY-- is written.
							dos.write(LINE_END.getBytes());
							byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
							dos.write(end_data);
							dos.flush();
						}
					}
					// getResponseCode finishes sending and waits for the reply. For a status of
					// 400 or above, getInputStream throws, which ends in the catch with result
					// still null.
					int res = conn.getResponseCode();
					InputStream input = conn.getInputStream();
					StringBuffer sbResult = new StringBuffer();
					int ss;
					// The reply is read one byte at a time, and each byte is appended directly as
					// a char.
					while ((ss = input.read()) != -1) {
						sbResult.append((char) ss);
					}
					result = sbResult.toString();
					if (res == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(result);
						String msg = jsonObject.getString("message");
						if (msg.equals(SUCCESS)) {
							// 连接成功
							resultCode = RESPONSE_SUCCESS;
						} else if (msg.equals(INEXIST)) {
							// 他人（包括自己）空间不存在
							resultCode = RESPONSE_INEXIST;
						} else if (msg.equals(EXIST)) {
							// 分享的相册已经存在
							resultCode = RESPONSE_EXIST;
						} else {
							resultCode = RESPONSE_ERROR;
						}
					} else {
						resultCode = RESPONSE_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.i("上传file异常" + e.toString());
					resultCode = RESPONSE_ERROR;
				}
				List<String> list = new ArrayList();
				list.add(resultCode + "");
				list.add(result);
				// An empty string stands for "no file" because the list holds only strings.
				// onPostExecute turns it back into null.
				list.add(file == null || TextUtils.isEmpty(file.getPath()) ? "" : file.getPath());
				return list;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Published values are forwarded as they are: the file size first, then
				// percentages from 0 to 100 for each file.
				if (listener != null)
					listener.onProcessUpload(values[0]);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				super.onPostExecute(result);
				if (listener != null) {
					int responseCode = Integer.parseInt(result.get(0));
					String path = result.get(2);
					listener.onFinishUpload(index, length, responseCode, result.get(1),
							TextUtils.isEmpty(path) ? null : new File(path));
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 上传购买空间参数
	 *
	 * @param listener
	 *            结果回调
	 */
	public void payForSpace(final Map<String, String> paramsMap,
			final OnUploadProcessListener listener) {
		// Same URL-encoded flow as uploadStringData, but it posts to a fixed purchase endpoint.
		// Here EXIST means the requested capacity was already bought.
		AsyncTask<Void, Integer, List<String>> task = new AsyncTask<Void, Integer, List<String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (listener != null)
					listener.onPrepareUpload(0L);
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				int resultCode = 0;
				publishProgress(0);
				String result = null;
				try {
					HttpPost post = new HttpPost(
							"http://www.album-service.example:8088/AlbumSystem/BuyFlowServlet");
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					for (Iterator iter = paramsMap.keySet().iterator(); iter
							.hasNext();) {
						String key = (String) iter.next();
						String value = paramsMap.get(key);
						paramsList.add(new BasicNameValuePair(key, value));
					}
					post.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));
					HttpClient httpClient = CloudUtils.getHttpClient();
					HttpResponse response = httpClient.execute(post);
					result = EntityUtils.toString(response.getEntity());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(result);
						String msg = jsonObject.getString("message");
						if (msg.equals(SUCCESS)) {
							// 更新成功
							resultCode = RESPONSE_SUCCESS;
						} else if (msg.equals(INEXIST)) {
							// 他人（包括自己）的用户不存在
							resultCode = RESPONSE_INEXIST;

						} else if (msg.equals(EXIST)) {
							// 已经买了这么多容量
							resultCode = RESPONSE_EXIST;
						} else {
							resultCode = RESPONSE_ERROR;
						}
					} else {
						resultCode = RESPONSE_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.i("上传string异常" + e.toString());
					resultCode = RESPONSE_ERROR;
				}
				List<String> list = new ArrayList();
				list.add("" + resultCode);
				list.add(result);
				return list;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (listener != null)
					listener.onProcessUpload(100);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				super.onPostExecute(result);
				if (listener != null) {
					int responseCode = Integer.parseInt(result.get(0));
					// index and length are 0 because no file list is involved.
					listener.onFinishUpload(0, 0, responseCode, result.get(1),
							null);
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 查询用户空间大小
	 *
	 * @param listener
	 *            结果回调
	 */

	public void getCloudSpace(String userId,
			final OnUploadProcessListener listener) {
		// userId is appended without URL encoding, so it must already be URL-safe.
		String requestUrl = "http://www.album-service.example:8088/AlbumSystem/SelectFlowSizeServlet?numbers="
				+ userId;
		// A new HttpUtils is created for each call. send is asynchronous, so this method returns
		// before any callback runs.
		HttpUtils http = new HttpUtils();
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		http.send(method, requestUrl, new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;// 这句就是服务器发来的东西
				// Any successful reply is reported as RESPONSE_SUCCESS with the raw body, and no
				// message field is checked. Unlike the POST methods, listener is not null-checked
				// here.
				listener.onFinishUpload(0, 0, RESPONSE_SUCCESS, result, null);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// On failure the message is xUtils' error text s, and the code is RESPONSE_FAIL
				// rather than RESPONSE_ERROR.
				listener.onFinishUpload(0, 0, RESPONSE_FAIL, s, null);
			}
		});
	}

	/**
	 * 使用音乐相册上传接口
	 *
	 * @param listener
	 *            结果回调
	 */
	public void makeMusicAlbum(final Map<String, String> paramsMap,
			final OnUploadProcessListener listener) {
		// Same URL-encoded flow as payForSpace, posted to the music-album endpoint. EXIST here
		// means the music album already exists.
		AsyncTask<Void, Integer, List<String>> task = new AsyncTask<Void, Integer, List<String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (listener != null)
					listener.onPrepareUpload(0L);
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				int resultCode = 0;
				publishProgress(0);
				String result = null;
				try {
					HttpPost post = new HttpPost(
							"http://www.album-service.example:8088/AlbumSystem/MakeMusicAlbumServlet");
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					for (Iterator iter = paramsMap.keySet().iterator(); iter
							.hasNext();) {
						String key = (String) iter.next();
						String value = paramsMap.get(key);
						paramsList.add(new BasicNameValuePair(key, value));
					}
					post.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));
					HttpClient httpClient = CloudUtils.getHttpClient();
					HttpResponse response = httpClient.execute(post);
					result = EntityUtils.toString(response.getEntity());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(result);
						String msg = jsonObject.getString("message");
						if (msg.equals(SUCCESS)) {
							// 更新成功
							resultCode = RESPONSE_SUCCESS;
						} else if (msg.equals(INEXIST)) {
							// 他人（包括自己）的用户不存在
							resultCode = RESPONSE_INEXIST;

						} else if (msg.equals(EXIST)) {
							// 音乐相册已经存在
							resultCode = RESPONSE_EXIST;
						} else {
							resultCode = RESPONSE_ERROR;
						}
					} else {
						resultCode = RESPONSE_ERROR;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.i("上传string异常" + e.toString());
					resultCode = RESPONSE_ERROR;
				}
				List<String> list = new ArrayList();
				list.add(resultCode + "");
				list.add(result);
				return list;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (listener != null)
					listener.onProcessUpload(100);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				super.onPostExecute(result);
				if (listener != null) {
					int responseCode = Integer.parseInt(result.get(0));
					listener.onFinishUpload(0, 0, responseCode, result.get(1),
							null);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Callbacks for every request in this class. The AsyncTask paths call onPrepareUpload, then
	 * onProcessUpload, then onFinishUpload once, and only when listener is non-null. getCloudSpace
	 * calls only onFinishUpload.
	 */
	public interface OnUploadProcessListener {
		/**
		 * 上传响应
		 *
		 * @param index
		 *            该文件在集合中的索引
		 * @param length
		 *            总的文件数量
		 * @param responseCode
		 * @param message
		 */
		public void onFinishUpload(int index, int length, int responseCode, String message, File file);

		/**
		 * 准备上传
		 *
		 * @param fileSize
		 */
		public void onPrepareUpload(long fileSize);

		/**
		 * 上传进度响应
		 *
		 * @param uploadSize
		 */
		public void onProcessUpload(int uploadSize);

	}
}
