/*
 * Shows the albums stored in AlbumDatabase as a drag-sortable list where the user can reorder
 * them, open one, or create a new one. One list, album_list, is shared by the adapter, the drop
 * listener, the click handlers and onResume. It is cleared and refilled rather than replaced, and
 * each change is followed by notifyDataSetChanged. A drop moves an entry and rewrites every
 * album's position in the database. A tap opens AlbumEditActivity, or a password screen when the
 * saved settings protect that album. The add dialog inserts an album whose id is one above the
 * current maximum, then reloads the list.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumManagerListViewAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.view.FullSizeDragSortListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册管理界面
 */
public class AlbumManagerActivity extends BaseActivity {
	private FullSizeDragSortListView selectedListView;
	private DragSortController mController;
	private AlbumManagerListViewAdapter mAdapter;
	/**
	 * Passed to buildController as the drag init mode; ON_DOWN starts a drag as soon as the handle
	 * is pressed.
	 */
	private int dragStartMode = DragSortController.ON_DOWN;
	private boolean sortEnabled = true;
	private boolean dragEnabled = true;
	private AlbumDatabase mAlbumDatebase;
	/**
	 * Same instance the adapter was built with, so in-place edits here are what the list view
	 * shows.
	 */
	private List<Album> album_list;
	/**
	 * Read on each item click for the "password", "password_object" and "password_type" keys.
	 */
	private SharedPreferences setting;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_manager);
		setting = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		mAlbumDatebase = new AlbumDatabase(this);
		album_list = new ArrayList<Album>();
		// Copied into a fresh ArrayList so it can be reordered and refilled without touching what
		// the database returned.
		album_list.addAll(mAlbumDatebase.findAllAlbum());
		selectedListView = (FullSizeDragSortListView) findViewById(R.id.selected_listview);
		// The controller both draws the floating row and interprets touches, so it is installed as
		// the float view manager and as the touch listener.
		mController = buildController(selectedListView);
		selectedListView.setFloatViewManager(mController);
		selectedListView.setOnTouchListener(mController);
		selectedListView.setDragEnabled(dragEnabled);
		mAdapter = new AlbumManagerListViewAdapter(this,album_list);
		selectedListView.setAdapter(mAdapter);
		selectedListView.setDropListener(new DragSortListView.DropListener() {
			
			@Override
			public void drop(int from, int to) {
				// Dropping a row back on its own slot changes nothing, so the database writes are
				// skipped.
				if (from != to) {
					positionCard(from,to);
				}
			}
		});
		selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexing album_list directly works because the adapter shows that same list in
				// the same order.
				Album album = album_list.get(position);
				// The verify screen is used only when a password is set, password_object is 0 and
				// the album's password flag is 1. For example, password "1234", password_object 0
				// and album flag 1 go to verification; with password_object 1 the album opens for
				// editing directly.
				if (!TextUtils.isEmpty(setting
						.getString("password", ""))
						&& setting.getInt(
								"password_object", 1) == 0 && album.getPassword()==1) {
					Intent intent = null;
					// 0 selects the text-password screen; 1, which is also the value when the key
					// is missing, selects the gesture screen.
					switch (setting.getInt(
							"password_type", 1)) {
					case 0:
						intent = new Intent(
								AlbumManagerActivity.this,
								TextPasswordVerifyActivity.class); // 密码校验
						break;
					case 1:
						intent = new Intent(
								AlbumManagerActivity.this,
								GesturePasswordVerifyActivity.class); // 手势密码校验
						break;
					default:
						break;
					}
					intent.setAction(String.valueOf(3));
					intent.putExtra("album",
							album_list.get(position));
					startActivity(intent);
				}else{
					Intent intent = new Intent(
							AlbumManagerActivity.this,
							AlbumEditActivity.class);
					intent.putExtra("album",
							album_list.get(position));

					AlbumManagerActivity.this.startActivity(intent);
				}
				
			}
		});
	}

	
	/**
	 * Restricts dragging to the view with id drager inside each row, and applies the sortEnabled
	 * and dragStartMode fields.
	 */
	private DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drager);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		return controller;
	}
	
	/**
	 * Returns the largest album id, or 0 when the list is empty; ids 1, 4 and 2 give 4, so the
	 * next album gets id 5.
	 */
	private int getMaxID(List<Album> album_list) {
		// Ids are copied into an array first and then scanned; any id at or below 0 never replaces
		// the starting value.
		int[] postionarry = new int[album_list.size()];
		for (int i = 0; i < album_list.size(); i++) {
			postionarry[i] = album_list.get(i).getId();
		}

		int pos = 0;// 没有相册时新相册的 id 为 1
		for (int j = 0; j < postionarry.length; j++) {
			if (pos < postionarry[j]) {
				pos = postionarry[j];
			}
		}
		return pos;
	}
	
	/**
	 * Moves the entry from one index to another, refreshes the view, then renumbers all albums
	 * 0..n-1 and writes each one to the database. For example, [A,B,C] dragged from 0 to 2 becomes
	 * [B,C,A] with positions 0, 1, 2.
	 */
	private void positionCard(int from,int to){
		Album   card = album_list.get(from);
		card.setPosition(to);
		// Removing first means the insert index counts positions in the shortened list: [A,B,C]
		// minus A is [B,C], and adding at 2 appends A.
		album_list.remove(from);
		album_list.add(to, card);
		mAdapter.notifyDataSetChanged();
		// Every album is rewritten, not only the moved one, so stored positions stay contiguous.
		for (int i = 0; i < album_list.size(); i++) {
			Album album = album_list.get(i);
			album.setPosition(i);
			mAlbumDatebase.updatePostions(album);
		}
	}
	
	/**
	 * Dispatches on the clicked view's id: back closes the screen, add opens the create-album
	 * dialog.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_add:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater = LayoutInflater.from(this);
			View parent = inflater.inflate(
					R.layout.dialog_create_album, null);
			final EditText album_name_text = (EditText) parent
					.findViewById(R.id.dialog_create_album_name_edittext);
			builder.setView(parent)
					.setTitle(R.string.dialog_create_album_title)
					.setMessage(R.string.dialog_create_album_message)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									String album_name = album_name_text
											.getText().toString();
									// The name needs at least one non-blank character and is
									// stored trimmed: "  Trip " is saved as "Trip", while "   " is
									// rejected.
									if (!TextUtils.isEmpty(album_name)
											&& !TextUtils.isEmpty(album_name
													.trim())) {
										int pos = getMaxID(album_list);
										mAlbumDatebase
												.insertAlbum(pos + 1,album_name
														.trim());
										album_list.clear();
										// Reloaded from the database so the new album appears
										// wherever the database orders it.
										album_list.addAll(mAlbumDatebase.findAllAlbum());
										mAdapter.notifyDataSetChanged();
										// 名称无效时曾把对话框留住，这里放它关闭
										try {
											// Sets the private mShowing field declared on the
											// dialog's superclass back to true, so the dismissal
											// that follows a button click closes the dialog. Any
											// reflection failure is ignored and the dialog behaves
											// as usual.
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
										}
									} else {
										// Setting mShowing to false makes the automatic dismissal
										// after the click treat the dialog as already hidden, so
										// it stays open showing the error on the name field.
										try {
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											field.set(dialog, false);
										} catch (Exception e) {
										}
										album_name_text.setError(getResources().getString(R.string.album_not_null));
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Restores mShowing to true so Cancel closes the dialog even
									// after an invalid name left it false.
									try {
										Field field = dialog
												.getClass()
												.getSuperclass()
												.getDeclaredField(
														"mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
									}
								}
							}).create().show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 编辑界面改名或删除相册后重新读取
		album_list.clear();
		album_list.addAll(mAlbumDatebase.findAllAlbum());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
