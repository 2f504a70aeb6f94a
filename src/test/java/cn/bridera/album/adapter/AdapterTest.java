/*
 * Tests three grid adapters by calling getView directly with a bare GridView as parent, with no
 * activity around them. albums(n) and photos(n) build n sample records. The tests check how the
 * album adapter pads its count, and how image and photo cells read and write the boolean selection
 * array passed to the adapter.
 */
package cn.bridera.album.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.bridera.album.R;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final GridView parent = new GridView(context);

	/**
	 * Albums are numbered from 1 to n, so names run album1 to albumN; every other constructor
	 * value is the same for each album apart from the offset added to the long.
	 */
	private AlbumAdapter albums(int n) {
		List<Album> list = new ArrayList<Album>();
		for (int i = 1; i <= n; i++) {
			list.add(new Album(i, "album" + i, 0, null, null, -1, 1, 1433480400000L + i, i));
		}
		return new AlbumAdapter(context, list, 100, 80, 80);
	}

	private List<Photo> photos(int n) {
		List<Photo> list = new ArrayList<Photo>();
		for (int i = 0; i < n; i++) {
			Photo photo = new Photo();
			// Only the two paths are set; every other Photo field keeps its default, which the
			// video case later overrides with setType(1).
			photo.setPath("/sdcard/.bridera/album/" + i + ".jpg");
			photo.setOldPath("/sdcard/DCIM/" + i + ".jpg");
			list.add(photo);
		}
		return list;
	}

	@Test
	public void albumGridIsPaddedToFullRowsWithEmptyCells() {
		// Counts as asserted: 3 albums give 6 cells, while 6, 7 and 8 albums all give 8, so none
		// of these counts falls below the album count.
		assertEquals(6, albums(3).getCount());
		assertEquals(8, albums(6).getCount());
		assertEquals(8, albums(7).getCount());
		assertEquals(8, albums(8).getCount());
		AlbumAdapter adapter = albums(7);
		// With 7 albums, position 6 is the last real album and its frame is visible; position 7 is
		// a padding cell whose frame is GONE.
		assertEquals(View.VISIBLE, adapter.getView(6, null, parent).findViewById(R.id.album_list_frame).getVisibility());
		FrameLayout padding = (FrameLayout) adapter.getView(7, null, parent).findViewById(R.id.album_list_frame);
		assertEquals(View.GONE, padding.getVisibility());
	}

	@Test
	public void imageTapAndCheckboxBothWriteTheSharedSelection() {
		boolean[] selected = new boolean[3];
		ImageAdapter adapter = new ImageAdapter(context, photos(3), selected, 100, 0);
		View cell = adapter.getView(1, null, parent);
		// After a tap on the image of cell 1, the adapter reports only index 1 as selected; the
		// following checkbox click on the same cell is expected to leave selected[1] false.
		cell.findViewById(R.id.image_list_imageview).performClick();
		assertArrayEquals(new boolean[] { false, true, false }, adapter.getSelected());
		cell.findViewById(R.id.image_list_checkbox).performClick();
		assertFalse(selected[1]);
	}

	@Test
	public void photoGridRebindsEachCheckboxFromTheSelection() {
		boolean[] selected = new boolean[2];
		PhotoAdapter adapter = new PhotoAdapter(context, photos(2), selected, 100, 3);
		// selected starts all false, so the later check that selected[1] is true shows setSelected
		// writes into the array given to the constructor.
		adapter.setSelected(1, true);
		View cell = adapter.getView(1, null, parent);
		assertTrue(((CheckBox) cell.findViewById(R.id.image_list_checkbox)).isChecked());
		// the recycled cell shows the other photo's state
		assertFalse(((CheckBox) adapter.getView(0, cell, parent).findViewById(R.id.image_list_checkbox)).isChecked());
		assertTrue(selected[1]);
		// a video with no stored thumbnail gets a frame of its own
		List<Photo> videos = photos(1);
		videos.get(0).setType(1);
		// No assertion follows: this case passes as long as getView returns for a video record.
		new PhotoAdapter(context, videos, new boolean[1], 100, 3).getView(0, null, parent);
	}
}
