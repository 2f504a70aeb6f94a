/*
 * Shows the photos of one system album folder in a grid and lets the user select and delete them.
 * The folder's index and photo list arrive as intent extras. The adapter holds the edit flag and a
 * per-index selection map, which this screen scans to drive the select-all button and the delete
 * check. A confirmed delete removes both the MediaStore row and the file, then shrinks the list.
 * On Back the possibly shorter list goes back to SystemAlbumFolderActivity with its index, so the
 * folder list can update.
 */
package cn.bridera.album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.adapter.SystemAlbumAdapter;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.util.AlbumApplication;
import cn.bridera.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统相册-Activity
 */
public class SystemAlbumActivity extends BaseActivity {
    
    private GridView mGridView;
    
    private SystemAlbumAdapter mAdapter;
    
    private Button selectBtn;
    
    /**
     * True when every entry in the adapter's selection map is checked. It sets the select-all
     * button's label and decides what the next press of that button does.
     */
    private boolean selectAll = false;
    
    /**
     * 图片List
     */
    private ArrayList<Photo> list;
    
    /**
     * 所在文件夹在列表中的位置
     */
    private int position;
    
    /**
     * 删除提示框
     */
    private View deleteView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_album);
        
        selectBtn = (Button) findViewById(R.id.button_select);
        deleteView = findViewById(R.id.button_complete_layout);
        
        // position is not used here except to be handed back in the result, so the folder screen
        // knows which row to update.
        position = getIntent().getIntExtra("position", 0);
        list = (ArrayList<Photo>) getIntent().getSerializableExtra("photos");
        
        AlbumApplication app = (AlbumApplication)getApplication();
        mGridView = (GridView) findViewById(R.id.gridview);
        mAdapter = new SystemAlbumAdapter(this, list, app.getSize());
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode, the first tap enters it by passing the tapped index to
                // startDeleteAction and shows the delete bar. Later taps flip the checkbox state
                // read from the tapped cell.
                if(!mAdapter.getEditStatus()) {
                    mAdapter.startDeleteAction(position);
                    deleteView.setVisibility(View.VISIBLE);
                } else {
                    CheckBox cb = (CheckBox)view.findViewById(R.id.album_grid_checkbox);
                    mAdapter.setSelectedAtPosition(position, !cb.isChecked());
                }
                
                // Select-all is recomputed after each tap by walking keys 0 to size-1, so the map
                // keys must match list indices. For example, with {0:true, 1:false} the loop stops
                // at 1 and the button shows select all.
                selectAll = true;
                Map<Integer, Boolean> map = mAdapter.getSelected();
                for(int i = 0; i < map.size(); i++) {
                    if(!map.get(i)) {
                        selectAll = false;
                        break;
                    }
                }
                selectBtn.setText(selectAll ? R.string.deselect_all : R.string.select_all);
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    
    public void click(View view) {
        switch (view.getId()) {
        case R.id.button_back:
            // In edit mode Back only leaves edit mode. Outside it, the list is returned with
            // resultCode DELETE_IN_ALBUM, the same value the folder screen uses as its request
            // code.
            if(mAdapter.getEditStatus()) {
                mAdapter.stopDeleteAction();
                mAdapter.notifyDataSetChanged();
                deleteView.setVisibility(View.GONE);
            } else {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("photos", list);
                setResult(SystemAlbumFolderActivity.DELETE_IN_ALBUM, intent);
                finish();
            }
            break;
        case R.id.button_select:
            // Each press toggles between checking and clearing every photo, and the label shows
            // the action the next press will take.
            selectAll = !selectAll;
            selectBtn.setText(selectAll ? R.string.deselect_all : R.string.select_all);
            mAdapter.setAllSelected(selectAll);
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.button_delete:
            // No dialog is shown and nothing is deleted unless at least one map entry is true.
            boolean isSelected = false;
            Map<Integer, Boolean> map = mAdapter.getSelected();
            for(int i = 0; i < map.size(); i++) {
                if(map.get(i)) {
                    isSelected = true;
                    break;
                }
            }
            if(!isSelected) {
                Utils.toast(SystemAlbumActivity.this, R.string.select_no_photos);
                return;
            }
            
            new AlertDialog.Builder(SystemAlbumActivity.this)
                .setTitle(R.string.newphoto_delete_delete)
                .setMessage(R.string.newphoto_delete_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unselected photos are copied to tempList and given fresh contiguous keys
                        // in tempMap, all false, so indices stay aligned after removal. For
                        // example, four photos with 1 and 3 selected leave [p0, p2] and {0:false,
                        // 1:false}.
                        ArrayList<Photo> tempList = new ArrayList<Photo>();
                        Map<Integer, Boolean> tempMap = new HashMap<Integer, Boolean>();
                        int m = 0;
                        
                        Map<Integer, Boolean> map = mAdapter.getSelected();
                        for(int i = 0; i < map.size(); i++) {
                            Photo photo = list.get(i);
                            if(map.get(i)) { // 删除mediastore中的数据
                                // The MediaStore row is matched by its DATA path, then the file at
                                // that path is removed, so both the media index and the disk are
                                // updated.
                                SystemAlbumActivity.this.getContentResolver().delete(
                                    Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA
                                        + " = ?", new String[]{photo.getPath()});
                                File file = new File(photo.getPath());
                                file.delete(); // 删除图片文件
                            } else {
                                tempList.add(photo);
                                tempMap.put(m++, false);
                            }
                        }
                        
                        // The list is changed in place, so this same object is what Back later
                        // puts into the result.
                        list.clear();
                        list.addAll(tempList);
                        mAdapter.stopDeleteAction();
                        mAdapter.setSelected(tempMap);
                        mAdapter.notifyDataSetChanged();
                        deleteView.setVisibility(View.GONE);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Works like the back button in click. The key is consumed either way, and it either
        // closes edit mode or returns the result and finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mAdapter.getEditStatus()) {
                mAdapter.stopDeleteAction();
                mAdapter.notifyDataSetChanged();
                deleteView.setVisibility(View.GONE);
            } else {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("photos", list);
                setResult(SystemAlbumFolderActivity.DELETE_IN_ALBUM, intent);
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
}
