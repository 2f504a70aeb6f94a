/*
 * Lists every album with a check box for its password flag. Tapping a row flips the box and writes
 * the new flag, 1 or 0, straight to the database, with no separate save step.
 */
package cn.bridera.album.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import cn.bridera.album.R;
import cn.bridera.album.adapter.AlbumEncryptSelectAdapter;
import cn.bridera.album.database.AlbumDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.view.CornerListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置相册加密
 * 
 */
public class AlbumEncryptSelectActivity extends BaseActivity {
    private CornerListView mListView;
    private AlbumDatabase mAlbumDatabase;
    private List<Album> list;
    private AlbumEncryptSelectAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_encrypt_select);
        mAlbumDatabase = new AlbumDatabase(this);
        list = new ArrayList<Album>();
        // The albums are read once on create, and the adapter renders from this same list object.
        list.addAll(mAlbumDatabase.findAllAlbum());
        mListView = (CornerListView) findViewById(R.id.listView);
        mAdapter = new AlbumEncryptSelectAdapter(this, list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                CheckBox cb = (CheckBox) view
                        .findViewById(R.id.album_checkbox);
                cb.setChecked(!cb.isChecked());
                list.get(position).setPassword(cb.isChecked() ? 1 : 0);// 行重绘时显示新的状态
                // The update is keyed by both the id and the createtime; the edit screen reads a
                // stored 1 as a checked password box.
                mAlbumDatabase.updateAlbumPassword(list.get(position).getId(),
                        list.get(position).getCreatetime(),
                        cb.isChecked() ? 1 : 0);
            }
        });
    }

    /**
     * Only the back button id is handled; it closes the screen.
     */
    public void click(View view) {
        switch (view.getId()) {
        case R.id.button_back:
            finish();
            break;
        }
    }
}
