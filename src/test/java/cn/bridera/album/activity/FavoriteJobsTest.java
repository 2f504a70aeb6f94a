/*
 * Robolectric tests of the favourites screen: rows are seeded in PhotoDatabase and flagged as
 * favourites, FavoriteActivity is reached through the settings lists or built directly, and the
 * tests check the grid and list views, the intents their taps start and the database after
 * unfavouriting. The second test also recreates the activity and checks the child fragments it
 * restores.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.fragment.sub.FavoriteListFragment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		stubserver.StubServers.start();
	}

	/**
	 * Writes a three-byte file that is not a decodable image, creating parent folders, and returns
	 * its path; CompoundJobsTest reuses it for a photo that cannot be decoded.
	 */
	static String file(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return f.getPath();
	}

	// 从主界面的设置进入收藏：设置里选网格，网格里点照片和视频，切到列表取消收藏后浏览的照片跟着变
	@Test
	public void favouritesFromTheSettings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhotoDatabase db = new PhotoDatabase(main);
		long album = 1433480400000L;
		db.insertPhoto(file("a.jpg"), "", album, 3, "201510", 3, 3, 300, 400, 3, "2015-10-01", 0, 0, 0, null, 1);
		db.insertPhoto(file("b.jpg"), "", album, 2, "201510", 2, 2, 300, 400, 3, "2015-10-01", 0, 0, 0, null, 2);
		db.insertPhoto(file("v.mp4"), "", album, 1, "201510", 1, 1, 600, 800, 3, "2015-10-01", 1, 0, 0, file("v.jpg"), 3);
		db.insertPhoto(file("c.jpg"), "", album, 0, "201510", 0, 0, 300, 400, 3, "2015-10-01", 0, 0, 0, null, 4);
		// Every row except c.jpg is flagged, so three favourites: two images and one video.
		for (Photo p : db.findAllByAlbum(album))
			if (!p.getPath().endsWith("c.jpg"))
				db.updatePhotoFavorite(p.getId(), 1);

		main.findViewById(R.id.main_tab_menu_recommand).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list2 = (ListView) settings.findViewById(R.id.fragment_setting_listview_2);
		// Item 2 of the second settings list opens the mode dialog; picking item 1 there sets the
		// grid mode before the favourites open.
		list2.performItemClick(null, 2, 2);
		Dialog modes = ShadowDialog.getLatestDialog();
		((ListView) modes.findViewById(R.id.dialog_password_object_listview)).performItemClick(null, 1, 1); // 网格
		ListView list1 = (ListView) settings.findViewById(R.id.fragment_setting_listview_1);
		list1.performItemClick(null, 2, 2);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), next.getComponent().getClassName());

		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) fav.findViewById(R.id.favorite_gridview);
		ListView list = (ListView) fav.findViewById(R.id.favorite_listview);
		// Visibility is switched on the parent containers, not on the list and grid views
		// themselves, so the parents are checked.
		assertEquals(View.VISIBLE, ((View) grid.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) list.getParent()).getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1); // b.jpg
		Intent browse = shadowOf(fav).getNextStartedActivity();
		assertEquals(PhotoBrowseActivity.class.getName(), browse.getComponent().getClassName());
		// The browser only gets the two images, and b.jpg is the second of them, hence index 1.
		assertEquals(2, ((List<?>) browse.getSerializableExtra("photos")).size());
		assertEquals(1, browse.getIntExtra("index", -1));
		grid.performItemClick(null, 2, 2); // 视频
		Intent play = shadowOf(fav).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());

		fav.findViewById(R.id.button_view).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) grid.getParent()).getVisibility());
		// Unfavouriting row 0 drops it from the adapter at once: three rows become two.
		list.getAdapter().getView(0, null, list).findViewById(R.id.photo_list_favorite).performClick(); // 取消a.jpg
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.photo_list_imageview).performClick();
		browse = shadowOf(fav).getNextStartedActivity();
		List<?> photos = (List<?>) browse.getSerializableExtra("photos");
		// The browse list is built from the remaining favourites, so only b.jpg is left, at index
		// 0; the database still has two favourites, b.jpg and the video.
		assertEquals(1, photos.size());
		assertEquals(true, ((Photo) photos.get(0)).getPath().endsWith("b.jpg"));
		assertEquals(0, browse.getIntExtra("index", -1));
		assertEquals(2, db.findAllByFavorite().size());
	}

	// 没存宽度的照片和没有缩略图的视频也能显示；转屏后仍只有一个列表和一个网格，切换照样
	@Test
	public void oddRowsShowAndARotationKeepsOneListAndOneGrid() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhotoDatabase db = new PhotoDatabase(main);
		long album = 1433480400000L;
		// The 0 written where a size is stored and the video's null thumbnail must not break
		// getView; calling it for both rows in both views is the check.
		db.insertPhoto(file("w.jpg"), "", album, 1, "201510", 1, 1, 300, 0, 3, "2015-10-01", 0, 0, 0, null, 1);
		db.insertPhoto(file("n.mp4"), "", album, 0, "201510", 0, 0, 600, 800, 3, "2015-10-01", 1, 0, 0, null, 2);
		for (Photo p : db.findAllByAlbum(album))
			db.updatePhotoFavorite(p.getId(), 1);

		ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
		ShadowLooper.idleMainLooper();
		for (int id : new int[] { R.id.favorite_listview, R.id.favorite_gridview }) {
			AbsListView view = (AbsListView) controller.get().findViewById(id);
			for (int i = 0; i < 2; i++)
				view.getAdapter().getView(i, null, view);
		}

		controller.recreate();
		ShadowLooper.idleMainLooper();
		FavoriteActivity fav = controller.get();
		// The list and grid are child fragments of favorite_fragment; exactly two after recreate
		// means restoring did not add them again.
		FragmentManager children = fav.getSupportFragmentManager().findFragmentById(R.id.favorite_fragment).getChildFragmentManager();
		assertEquals(2, children.getFragments().size());
		fav.findViewById(R.id.button_view).performClick();
		ShadowLooper.idleMainLooper();
		// After the view button, only the list fragment is hidden and the other child is shown.
		for (Fragment child : children.getFragments())
			assertEquals(child instanceof FavoriteListFragment, child.isHidden());
	}
}
