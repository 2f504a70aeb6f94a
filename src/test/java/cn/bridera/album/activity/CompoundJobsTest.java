/*
 * Robolectric tests of the make-a-video flow: photos become real coloured JPEGs plus rows, the
 * app's screens are chained through the intents they start, and the MP4 it writes is read back
 * with jcodec to check frame order, frame count and the audio track. The MediaPlayer shadow gets a
 * duration for the music file the app plays, and NewPhotoJobsTest.await polls until the work done
 * off the main thread shows a result. A failing compose and a song longer than the video are
 * covered as well.
 */
package cn.bridera.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Photo;

// 真的像素要用NATIVE图形模式；它是另一个沙盒，不起替身服务器（端口只能由一个沙盒占着）
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompoundJobsTest {

	/**
	 * Fills an 80x60 bitmap with one colour and saves it as a quality-95 JPEG under
	 * .bridera/album, so every frame made from it has that one colour.
	 */
	private static String jpeg(String name, int color) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), ".bridera/album/" + name);
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getPath();
	}

	// 设备的播放器：背景音乐时长3秒
	private static void music() {
		// The path must be the exact data source the app sets on its MediaPlayer, or the duration
		// registered here is not found.
		String music = Environment.getExternalStorageDirectory() + "/.bridera/imagesToVideo/music/temp.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private static void touch(View v, int action, View at) {
		// The target child's centre is computed from its left and top, which are relative to v
		// because at is one of v's children, matching the coordinates v's dispatchTouchEvent
		// expects.
		float x = at.getLeft() + at.getWidth() / 2f, y = at.getTop() + at.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// 帧的颜色：r、g或b（jcodec的YUV分量存为值-128）
	private static char color(Picture frame) {
		// Samples one position in the U and V chroma planes; since values are stored minus 128,
		// red lifts V and blue lifts U well past 40, and green pushes both below it.
		int u = frame.getPlaneData(1)[1000], v = frame.getPlaneData(2)[1000];
		return v > 40 ? 'r' : u > 40 ? 'b' : 'g';
	}

	// 相册界面的“做视频”：不选照片不行；选三张，拖动排序，合成出按拖动顺序的视频，再播放、分享
	@Test
	public void makeAVideoFromTheAlbumScreen() throws Exception {
		MainActivity main = NewPhotoJobsTest.main();
		PhotoDatabase db = new PhotoDatabase(main);
		long album = 1433480400000L;
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++)
			db.insertPhoto(jpeg(i + ".jpg", colors[i]), "", album, i, "201510", i, i, 60, 80, 3, "2015-10-01", 0, 0, 0, null, 3 - i);
		GridView albums = (GridView) main.findViewById(R.id.fragment_main_gridview);
		albums.performItemClick(null, 0, 0);
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		albumScreen.findViewById(R.id.button_compound).performClick();
		CompoundActivity pick = Robolectric.buildActivity(CompoundActivity.class, shadowOf(albumScreen).getNextStartedActivity()).setup().get();

		pick.findViewById(R.id.button_complete).performClick();
		// With nothing selected, complete only shows a toast and starts nothing.
		assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pick).getNextStartedActivity());
		GridView grid = (GridView) pick.findViewById(R.id.compound_gridview);
		for (int i = 0; i < 3; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_list_imageview).performClick();
		pick.findViewById(R.id.button_complete).performClick();
		Intent toSort = shadowOf(pick).getNextStartedActivity();

		CompoundDragAndSortActivity sort = Robolectric.buildActivity(CompoundDragAndSortActivity.class, toSort).setup().get();
		GridView sortGrid = (GridView) sort.findViewById(R.id.compound_drag_sort_gridview);
		sort.findViewById(R.id.button_complete).performClick(); // 进入排序
		// Dragging the first tile (red) onto the third slot gives green, blue, red, which is the
		// frame order checked below.
		touch(sortGrid, MotionEvent.ACTION_DOWN, sortGrid.getChildAt(0));
		touch(sortGrid, MotionEvent.ACTION_MOVE, sortGrid.getChildAt(2));
		touch(sortGrid, MotionEvent.ACTION_UP, sortGrid.getChildAt(2));
		sort.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // 返回键结束排序
		assertEquals(View.VISIBLE, sort.findViewById(R.id.button_compound).getVisibility());
		music();
		sort.findViewById(R.id.button_compound).performClick();
		Intent[] next = new Intent[1];
		// Composing runs in the background, so the test polls until the next activity has been
		// started; the array lets the lambda hand the intent out.
		NewPhotoJobsTest.await(() -> (next[0] = shadowOf(sort).getNextStartedActivity()) != null);
		Intent toShare = next[0];
		assertEquals(CompoundShareActivity.class.getName(), toShare.getComponent().getClassName());

		String video = toShare.getStringExtra("video");
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(video)));
		StringBuilder order = new StringBuilder();
		// getNativeFrame returns null after the last frame, so this loop reads each frame once and
		// adds one letter per frame.
		for (Picture frame; (frame = grab.getNativeFrame()) != null;)
			order.append(color(frame));
		assertEquals("gbr", order.toString());
		// 拷贝好的背景音乐（默认日复一日，PCM的WAV）是视频的声音轨
		MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(video)));
		// One frame per photo: three photos give three video frames.
		assertEquals(3, mp4.getVideoTrack().getMeta().getTotalFrames());
		assertEquals(1, mp4.getAudioTracks().size());
		// The video is registered as a row with type 1 and a thumbnail file on disk.
		Photo row = db.findPhotoByPath(video);
		assertEquals(1, row.getType());
		assertTrue(new File(row.getThumbnail()).exists());

		CompoundShareActivity share = Robolectric.buildActivity(CompoundShareActivity.class, toShare).setup().get();
		share.findViewById(R.id.button_share).performClick();
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		share.findViewById(R.id.button_complete).performClick();
		// Result code 1025 from share is passed back by hand at each level; sort and then pick
		// each finish when they get it.
		assertEquals(1025, shadowOf(share).getResultCode());
		shadowOf(sort).receiveResult(toShare, 1025, shadowOf(share).getResultIntent());
		assertTrue(sort.isFinishing());
		shadowOf(pick).receiveResult(toSort, 1025, shadowOf(sort).getResultIntent());
		assertTrue(pick.isFinishing());
	}

	// 照片解码不了（例如加密的文件）：合成失败，不打开分享，不留视频，也不写数据库
	@Test
	public void aComposeThatFailsLeavesNothing() throws Exception {
		MainActivity main = NewPhotoJobsTest.main();
		PhotoDatabase db = new PhotoDatabase(main);
		long album = 1433480400000L;
		// The file holds three bytes that are not an image, so decoding fails inside the compose.
		db.insertPhoto(FavoriteJobsTest.file(".bridera/album/x.jpg"), "", album, 1, "201510", 1, 1, 60, 80, 3, "2015-10-01", 0, 0, 0, null, 1);
		Intent intent = new Intent(main, CompoundDragAndSortActivity.class).putExtra("list", new ArrayList<Photo>(db.findPhotoByAlbum(album)));
		CompoundDragAndSortActivity sort = Robolectric.buildActivity(CompoundDragAndSortActivity.class, intent).setup().get();
		music();
		sort.findViewById(R.id.button_compound).performClick();
		NewPhotoJobsTest.await(() -> "合成失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(sort).getNextStartedActivity());
		// The album still holds only its one original row, and the folder holds no .mp4, so
		// nothing half-made is kept.
		assertEquals(1, db.findAllByAlbum(album).size());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), ".bridera/album").list((dir, name) -> name.endsWith(".mp4")).length);
	}

	// 自选的背景音乐：30秒（5MB）的WAV，两张照片的视频4秒，声音是歌的前4秒
	@Test
	public void aLongCustomSongIsCutToTheVideo() throws Exception {
		MainActivity main = NewPhotoJobsTest.main();
		PhotoDatabase db = new PhotoDatabase(main);
		long album = 1433480400000L;
		for (int i = 0; i < 2; i++)
			db.insertPhoto(jpeg(i + ".jpg", Color.RED), "", album, i, "201510", i, i, 60, 80, 3, "2015-10-01", 0, 0, 0, null, i);
		File song = new File(Environment.getExternalStorageDirectory(), "Music/long.wav");
		song.getParentFile().mkdirs();
		// A 44-byte RIFF/WAVE header followed by 30 × 176400 zero bytes: PCM format 1, 2 channels,
		// 44100 Hz, 16-bit samples, block align 4, so 44100 × 4 = 176400 bytes per second and 30
		// seconds of silence, about 5 MB.
		ByteBuffer wav = ByteBuffer.allocate(44 + 30 * 176400).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes()).putInt(wav.capacity() - 44);
		FileOutputStream out = new FileOutputStream(song);
		out.write(wav.array());
		out.close();
		// Points the app's image_to_video_music preference at the song instead of the default
		// music.
		main.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("image_to_video_music", song.getPath()).commit();
		String temp = Environment.getExternalStorageDirectory() + "/.bridera/imagesToVideo/music/temp.wav";
		// The copied song is played from temp.wav, so its 30 s duration is registered under that
		// path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp), new ShadowMediaPlayer.MediaInfo(30000, 0));
		Intent intent = new Intent(main, CompoundDragAndSortActivity.class).putExtra("list", new ArrayList<Photo>(db.findPhotoByAlbum(album)));
		CompoundDragAndSortActivity sort = Robolectric.buildActivity(CompoundDragAndSortActivity.class, intent).setup().get();
		sort.findViewById(R.id.button_compound).performClick();
		Intent[] next = new Intent[1];
		NewPhotoJobsTest.await(() -> (next[0] = shadowOf(sort).getNextStartedActivity()) != null);
		MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(next[0].getStringExtra("video"))));
		// Two photos make a 4 s video, and the audio track is cut to the same 4.0 s, within 0.01.
		assertEquals(4.0, mp4.getAudioTracks().get(0).getMeta().getTotalDuration(), 0.01);
	}
}
