/*
 * Shows five built-in backgrounds in a grid. Tapping the first stores an empty "bg" value. Tapping
 * any other decodes that drawable, writes it as a PNG under a background folder on external
 * storage and stores the file's path. Either way the setting is committed and the activity
 * finishes.
 */
package cn.bridera.album.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;

import java.io.File;

/**
 * 推荐背景：选一张内置背景（写成文件），把文件路径存到 setting 的 "bg"，
 * BaseActivity 和 MainActivity 在 onResume 中读取；第一张是默认背景（清空 "bg"）
 */
public class RecommandBackgroundActivity extends BaseActivity {

	/**
	 * Folder for the written background files, beside the album folder under .bridera on external
	 * storage.
	 */
	private static final String DIR_BG = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera"
			+ File.separator + "background";
	/**
	 * The order matters: position 0 is taken as the default and is never written to a file.
	 */
	private int[] backgrounds = { R.drawable.activity_bg, R.drawable.gdt_ad_bg1, R.drawable.gdt_ad_bg2, R.drawable.gdt_ad_bg3,
			R.drawable.gdt_ad_bg4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommand_background);
		GridView gridView = (GridView) findViewById(R.id.background_gridview);
		// Each tile is 160dp tall, full width, and its image is stretched to fill it.
		final int height = Utils.dipToPX(this, 160);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return backgrounds.length;
			}

			@Override
			public Object getItem(int position) {
				return backgrounds[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A recycled view is reused; layout and scale type are set only when a new one is
				// created.
				ImageView image = (ImageView) view;
				if (image == null) {
					image = new ImageView(RecommandBackgroundActivity.this);
					image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
					image.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				image.setImageResource(backgrounds[position]);
				return image;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = "";
				if (position > 0) {
					// The file is named by position; for example, the third tile (position 2)
					// becomes bg2.png in DIR_BG.
					path = DIR_BG + File.separator + "bg" + position + ".png";
					// The mkdirs call creates any missing parent folders and does nothing when the
					// folder already exists.
					new File(DIR_BG).mkdirs();
					BitmapUtil.saveImage(BitmapFactory.decodeResource(getResources(), backgrounds[position]), path);
				}
				saveBackground(path);
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}

	// 空字符串表示默认背景
	private void saveBackground(String path) {
		// The commit call writes before finish, so screens that read "bg" in onResume see the new
		// value.
		getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("bg", path).commit();
		finish();
	}
}
