/*
 * Manages the photos of one album in a grid: multi-select, select all, share, drag to reorder,
 * move to another album, and delete or restore to the original path. Photos are loaded by the
 * album's create time, which serves as the album key. The selected array is handed to PhotoAdapter
 * and changed both here and through the adapter. Reordering works on ids alone while numbers keeps
 * the original order values by slot, and leaving edit mode writes numbers[i] back to ids[i].
 * Delete and restore run in an AsyncTask behind a progress dialog, then reload the list from the
 * database. While the grid is in edit mode, every button only leaves edit mode.
 */
package cn.bridera.album.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.PhotoAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class PhotoManagerActivity extends BaseActivity {

	/**
	 * Index of the photo to preselect; -1 means none.
	 */
	private int position = -1;

	private PhotoDatabase mPhotoDatabase;

	private Album album;

	private DynamicGridView mGridView;

	private PhotoAdapter mPhotoAdapter;

	private List<Photo> mPhotoList;

	/**
	 * One flag per photo as first loaded, shared with the adapter, so writes here and
	 * adapter.setSelected affect the same array.
	 */
	private boolean[] selected;

	private Button mSelect;

	/**
	 * Order values read from the photos in list order; drags never move them, so slot i keeps its
	 * value.
	 */
	private int[] numbers;

	/**
	 * Photo ids in the current display order, shifted by the drag listener.
	 */
	private int[] ids;

	/**
	 * Filled by the move button only; the two path lists below are filled in parallel, so entry i
	 * of each refers to the same photo.
	 */
	private List<Photo> mSelectedPhotoList = new ArrayList<Photo>();

	private List<String> mSelectedPhotoPathList = new ArrayList<String>();

	private List<String> mSelectedPhotoOldPathList = new ArrayList<String>();

	/**
	 * Set while scanning for checked photos and reset after each action.
	 */
	private boolean isSelected = false;

	private AlbumApplication app;

	private SharedPreferences setting;

	String[] names;

	/**
	 * Index of this album within names, used as the dialog's preselected choice.
	 */
	int postions = 0;

	private int changeAlbum;

	/**
	 * True once a drag changed positions; stopEditMode writes order values only then.
	 */
	private boolean isEdit = false;

	/**
	 * Progress dialog of deletePhoto, dismissed in onPostExecute.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_manager);
		setting = getSharedPreferences("setting", MODE_PRIVATE);

		Intent intent = getIntent();
		album = (Album) intent.getSerializableExtra("album");
		position = intent.getIntExtra("position", -1);
		mSelect = (Button) findViewById(R.id.button_select);

		mPhotoDatabase = new PhotoDatabase(this);
		mPhotoList = mPhotoDatabase.findAllByAlbum(album.getCreatetime());// 返回某专辑下所有的照片
		selected = new boolean[mPhotoList.size()];
		// Preselects the photo the caller opened this screen from.
		if (position != -1)
			selected[position] = true;

		// Captures ids and numbers before any drag happens.
		renumber();

		mGridView = (DynamicGridView) findViewById(R.id.photo_manage_gridview);

		app = (AlbumApplication) getApplication();
		mPhotoAdapter = new PhotoAdapter(this, mPhotoList, selected,
				app.getSize(), 3);
		mGridView.setAdapter(mPhotoAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The new state is the inverse of the checkbox in the tapped cell.
				CheckBox cb = (CheckBox) view
						.findViewById(R.id.image_list_checkbox);
				mPhotoAdapter.setSelected(position, !cb.isChecked());
				mPhotoAdapter.notifyDataSetChanged();
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press clears all selection and starts dragging at that cell.
				cancelSelected();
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

				// 将被拖动的 id 移到新位置，其间的 id 依次平移
				if (oldPosition < newPosition) {
					// Moving 0 to 2 turns ids [a,b,c,d] into [b,c,a,d].
					int temp = ids[oldPosition];
					for (int i = oldPosition; i < newPosition; i++) {
						ids[i] = ids[i + 1];
					}
					ids[newPosition] = temp;
				} else if (oldPosition > newPosition) {
					// Moving 3 to 1 turns ids [a,b,c,d] into [a,d,b,c].
					int temp = ids[oldPosition];
					for (int i = oldPosition; i > newPosition; i--) {
						ids[i] = ids[i - 1];
					}
					ids[newPosition] = temp;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back leaves edit mode first and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mGridView.isEditMode())
				stopEditMode();
			else
				finish();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				finish();
			}

			break;
		case R.id.button_select:
			if (mGridView.isEditMode()) {
				stopEditMode();
				break;
			}
			// The button label picks the direction: while it reads select all, every flag becomes
			// true and the label flips to deselect all.
			boolean flag = getString(R.string.select_all).equals(
					mSelect.getText().toString());
			for (int i = 0; i < selected.length; i++) {
				selected[i] = flag;
			}
			mSelect.setText(flag ? R.string.deselect_all : R.string.select_all);
			mPhotoAdapter.notifyDataSetChanged();
			break;
		case R.id.button_share:
			if (mGridView.isEditMode()) {
				stopEditMode();
				break;
			}
			// The cloud notice appears until closed once; the dialog cannot be cancelled, so
			// closing it both stores the flag and shares.
			if (!setting.getBoolean("isCloudAlertShown", false)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.cloud)
						.setMessage(R.string.cloud_message)
						.setNeutralButton(R.string.cloud_close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										SharedPreferences.Editor et = setting.edit();
										et.putBoolean("isCloudAlertShown", true);
										et.commit();
										share();
									}
								}).setCancelable(false).create().show();
			} else {
				share();
			}
			break;
		case R.id.button_drag:
			if (mGridView.isEditMode()) {
				stopEditMode();
				break;
			}
			cancelSelected();
			mGridView.startEditMode();
			break;
		case R.id.button_move:
			if (mGridView.isEditMode()) {
				stopEditMode();
				break;
			}
			// Clears the three lists, then collects the checked photos in display order.
			int moveCount = mPhotoList.size();
			mSelectedPhotoList.clear();
			mSelectedPhotoPathList.clear();
			mSelectedPhotoOldPathList.clear();
			for (int i = 0; i < moveCount; i++) {
				if (mPhotoAdapter.getSelected()[i]) {
					mSelectedPhotoList.add(mPhotoList.get(i));
					mSelectedPhotoPathList.add(mPhotoList.get(i).getPath());
					mSelectedPhotoOldPathList
							.add(mPhotoList.get(i).getOldPath());
					isSelected = true;
				}
			}
			if (isSelected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlbumDatabase mDatebase = new AlbumDatabase(this);
				names = mDatebase.findAllAlbumName();
				// postions and changeAlbum take the index of the name equal to this album; with no
				// match both keep their previous values.
				for (int i = 0; i < names.length; i++) {
					if (names[i].equals(album.getName())) {
						postions = i;
						changeAlbum = postions;
					}
				}
				builder.setTitle(R.string.select_folder)
						.setSingleChoiceItems(names, postions,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										changeAlbum = which;
										Log.e("msgs", "which=" + which);
										Log.e("msgs", "changeAlbum="
												+ changeAlbum);
									}
								})
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choosing the current album only shows a toast.
										if (changeAlbum == postions) {
											Utils.toast(
													PhotoManagerActivity.this,
													R.string.same_file);
										} else if (names.length - 1 != changeAlbum) {
											Log.e("msgs", "移动照片到其他文件夹");
											AlbumDatabase mDatebase = new AlbumDatabase(
													PhotoManagerActivity.this);
											// The target's create time is the key written into
											// each moved photo.
											Album targetAlbum = mDatebase
													.OSSfindAlbumIdByName(names[changeAlbum]);
											PhotoDatabase mPhotoDatabase = new PhotoDatabase(
													PhotoManagerActivity.this);
											for (Photo photo : mSelectedPhotoList) {
												mPhotoDatabase
														.updatePhotoForAlbum(
																targetAlbum
																		.getCreatetime(),
																photo.getId(),
																photo.getPath(),
																photo.getType());
											}
											// Reloads from the database, so moved photos drop out
											// of this grid.
											mPhotoAdapter.clear();
											mPhotoList.clear();
											mPhotoList
													.addAll(mPhotoDatabase.findAllByAlbum(album
															.getCreatetime()));// 返回移动过后该文件夹下的照片
											renumber();
											// The selected array keeps its original length after
											// the list shrinks.
											for (int i = 0; i < selected.length; i++) {
												selected[i] = false;
											}
											mPhotoAdapter
													.add(mPhotoList);
											Utils.toast(
													PhotoManagerActivity.this,
													R.string.complete_moving);
										} else {
											Log.e("msgs", "删除并导出");
											deletePhoto(true, true);
										}
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			isSelected = false;
			break;
		case R.id.button_delete:
			if (mGridView.isEditMode()) {
				stopEditMode();
				break;
			}
			// Delete gathers only the two path lists; mSelectedPhotoList is left as is.
			int deleteCount = mPhotoList.size();
			mSelectedPhotoPathList.clear();
			mSelectedPhotoOldPathList.clear();
			for (int i = 0; i < deleteCount; i++) {
				if (mPhotoAdapter.getSelected()[i]) {
					mSelectedPhotoPathList.add(mPhotoList.get(i).getPath());
					mSelectedPhotoOldPathList
							.add(mPhotoList.get(i).getOldPath());
					Utils.i(new File(mPhotoList.get(i).getPath()).getName());
					isSelected = true;
				}
			}
			if (isSelected) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_delelte)
						.setPositiveButton(R.string.delete_delete,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Without export, each photo's row and file are removed
										// and nothing is copied.
										deletePhoto(false, true);
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			isSelected = false;
			break;
		}
	}

	// export: 是否还原到原路径; delete: 还原后是否删除源文件
	@SuppressLint("NewApi")
	void deletePhoto(final boolean export, final boolean delete) {

		// Builds a dialog with per-file and overall bars; the views are final so the task's UI
		// callbacks can reach them.
		View copy_file = LayoutInflater.from(this).inflate(
				R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_name);

		final ProgressBar item_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_item_progress_size);

		final ProgressBar total_progress = (ProgressBar) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_size);

		// Not cancelable, so it stays until onPostExecute dismisses it.
		dialog = new AlertDialog.Builder(this).setView(copy_file)
				.setTitle(R.string.moving)
				.setMessage(R.string.please_wait_when_moving)
				.setCancelable(false).create();
		dialog.show();

		@SuppressLint("NewApi")
		AsyncTask<Void, String, Boolean> task = new AsyncTask<Void, String, Boolean>() {

			@SuppressLint("NewApi")
			@Override
			protected Boolean doInBackground(Void... params) {
				// The count is fixed at start; the path lists are read from the background thread.
				int count = mSelectedPhotoPathList.size();
				boolean ok = true;
				for (int i = 0; i < count; i++) {
					File oldFile = new File(mSelectedPhotoPathList.get(i));
					if (export) {// 导出
						Utils.i("还原图片");
						try {
							File newFile = new File(mSelectedPhotoOldPathList
									.get(i));
							// The parent directory is the path cut at the last separator, e.g.
							// "/a/b/c.jpg" gives "/a/b"; it is created if missing.
							File dir = new File(newFile.getPath().substring(0,
									newFile.getPath().lastIndexOf(File.separator)));
							if (!dir.exists()) {
								dir.mkdirs();
								Utils.i("原目录不存在，重新创建");
							}
							FileInputStream fis = new FileInputStream(oldFile);
							FileOutputStream fos = new FileOutputStream(newFile);
							// Copies in 100 KB chunks and reports progress after each.
							byte[] bt = new byte[1024 * 100];
							int readLine = 0;
							while ((readLine = fis.read(bt)) != -1) {
								fos.write(bt, 0, readLine);
								String file_name = oldFile.getName();
								// Per-file percent is bytes in the copy over the source length,
								// e.g. 204800 of 512000 gives 40.
								String item_progress = ((newFile.length() * 100) / oldFile
										.length()) + "";
								String item_progress_text = ((newFile.length() * 100) / oldFile
										.length()) + "%";
								String item_progress_size = (newFile.length() / 1024)
										+ "kb" + "/" + (oldFile.length() / 1024)
										+ "kb";
								// Overall progress counts files finished before this one, so with
								// 3 files it shows 0, 33 and 66 and never 100.
								String total_progress = ((i * 100) / count)
										+ "";
								String total_progress_text = ((i * 100) / count)
										+ "%";
								String total_progress_size = i + "/" + count;
								// Seven strings in a fixed order that onProgressUpdate reads by
								// index.
								publishProgress(file_name, item_progress,
										item_progress_text, item_progress_size,
										total_progress, total_progress_text,
										total_progress_size);
							}
							fos.flush();
							fos.close();
							fis.close();
							// 复制完才去掉行；复制失败时照片留在相册里
							mPhotoDatabase.deletePhotoByPath(oldFile.getPath());
							if (delete) {
								oldFile.delete();
							}
							// Asks the media scanner to index the restored file.
							refreshAlbum(newFile);
						} catch (Exception e) {
							e.printStackTrace();
							ok = false;
						}
					} else {// 不导出
						Utils.i("不还原图片");
						String file_name = oldFile.getName();
						mPhotoDatabase.deletePhotoByPath(oldFile.getPath());
						// Without export nothing is copied, so the file shows 100% before it is
						// deleted (0% when it is empty or already gone).
						String item_progress = ((oldFile.length() * 100) / Math.max(oldFile
								.length(), 1)) + "";
						String item_progress_text = ((oldFile.length() * 100) / Math.max(oldFile
								.length(), 1)) + "%";
						String item_progress_size = (oldFile.length() / 1024)
								+ "kb" + "/" + (oldFile.length() / 1024) + "kb";
						String total_progress = ((i * 100) / count) + "";
						String total_progress_text = ((i * 100) / count) + "%";
						String total_progress_size = i + "/" + count;
						publishProgress(file_name, item_progress,
								item_progress_text, item_progress_size,
								total_progress, total_progress_text,
								total_progress_size);
						// The row is removed before the file.
						oldFile.delete();
					}
				}
				// Only the export branch can make this false.
				return ok;
			}

			@SuppressLint("NewApi")
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				file_name.setText(values[0]);
				// Indices 1 and 4 must be whole-number strings.
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismiss();
				Utils.toast(PhotoManagerActivity.this,
						result ? R.string.complete_moving : R.string.save_fail);
				// Reloads whatever the result, so photos processed before a failure leave the
				// grid.
				mPhotoList.clear();
				mPhotoList.addAll(mPhotoDatabase.findAllByAlbum(album
						.getCreatetime()));
				renumber();
				for (int i = 0; i < selected.length; i++)
					selected[i] = false;
				mPhotoAdapter.clear();
				mPhotoAdapter.add(mPhotoList);
			}
		};

		// Runs on the shared thread pool rather than the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 列表重新载入后按新的顺序取 ids 和 numbers
	private void renumber() {
		// Both arrays are rebuilt to the new list length.
		numbers = new int[mPhotoList.size()];
		ids = new int[mPhotoList.size()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = mPhotoList.get(i).getNumber();
			ids[i] = mPhotoList.get(i).getId();
		}
	}

	private void stopEditMode() {
		// Example: ids [5,7,9] with numbers [1,2,3]; dragging 9 to the front gives ids [9,5,7],
		// and stopping stores 9→1, 5→2, 7→3.
		mGridView.stopEditMode();
		if (isEdit) {
			isEdit = false;
			for (int i = 0; i < mPhotoList.size(); i++) {
				// Syncs mPhotoList with the adapter's dragged order, so later index-based
				// selection matches the screen.
				mPhotoList.set(i, (Photo) mPhotoAdapter.getItem(i));// 选择、移动和删除按显示的顺序
				mPhotoDatabase.updatePhotoNumber(ids[i], numbers[i]);
				Utils.i("调整后 id : " + ids[i] + "  number:" + numbers[i]);
			}
		}
	}

	private void cancelSelected() {
		// Clears then refills the adapter so every cell redraws unchecked.
		mPhotoAdapter.clear();
		for (int i = 0; i < selected.length; i++)
			selected[i] = false;
		mPhotoAdapter.add(mPhotoList);
	}

	// 通知媒体扫描器刷新该文件
	private void refreshAlbum(File file) {
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		sendBroadcast(intent);
	}

	private void share() {
		// Collects file Uris of the checked photos in display order.
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		int emailCount = mPhotoList.size();
		mSelectedPhotoPathList.clear();
		for (int i = 0; i < emailCount; i++) {
			if (mPhotoAdapter.getSelected()[i]) {
				imageUris.add(Uri.fromFile(new File(mPhotoList.get(i).getPath())));
				isSelected = true;
			}
		}
		if (isSelected) {
			sendEmail(imageUris);
		} else {
			Utils.toast(this, R.string.select_no_photos);
		}
		isSelected = false;
	}

	private void sendEmail(ArrayList<Uri> imageUris) {
		final Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The recipient, cc, subject and body are empty; the chooser offers apps that accept
		// multiple images.
		email.putExtra(Intent.EXTRA_EMAIL, "");
		email.putExtra(Intent.EXTRA_CC, "");
		email.putExtra(Intent.EXTRA_SUBJECT, "");
		email.putExtra(Intent.EXTRA_TEXT, "");
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		email.setType("image/*");
		startActivity(Intent.createChooser(email, getString(R.string.share_to)));
	}
}
