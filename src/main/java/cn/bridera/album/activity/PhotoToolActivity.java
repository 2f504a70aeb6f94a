/*
 * Lets the user place one decorative sticker over the latest bitmap in
 * PhotoEditActivity.BITMAP_CACHE and append the combined image back to that cache. The background
 * is the cache's last entry, and HSuperImageView holds the sticker bitmap together with its point,
 * rotation and scale. Each sticker button swaps in a new sticker image while keeping the current
 * placement. A one-shot layout listener records the background view's size, which save passes to
 * BitmapUtil.compound along with the sticker and its point. Cancel, or save with no sticker
 * chosen, finishes without touching the cache.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.view.HSuperImageView;

public class PhotoToolActivity extends Activity {

	private ImageView iv;
	private HSuperImageView hsiv;
	private Bitmap bg;
	/**
	 * Start at 1 and are replaced by the ImageView's size after its first layout; a save before
	 * that would pass 1×1.
	 */
	private int width=1,height=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_tool);
		iv = (ImageView) findViewById(R.id.iv);
		hsiv = (HSuperImageView) findViewById(R.id.hsiv);
		// The sticker's point starts at the screen centre, for example (540, 960) on a 1080×1920
		// screen.
		hsiv.setCPoint(new Point(Utils.getWidth(this) / 2, Utils
				.getHeight(this) / 2));
		hsiv.setText(null);
		// Setting a listener also marks the view as clickable, even though this handler does
		// nothing.
		hsiv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		 // The cache must be non-empty, otherwise get(size()-1) throws; the newest entry is the
		 // image being edited.
		 bg=PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size()-1);
		iv.setImageBitmap(bg);
		iv.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removing the listener on its first call means the size is read only
						// once.
						iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						width=iv.getWidth();
						height=iv.getHeight();
					}
				});
	}
	/**
	 * Dispatches the screen's buttons by view id.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.save:
			// getSaveBitmap() is null until a sticker has been chosen, and then save adds nothing.
			if(hsiv.getSaveBitmap()!=null){
				// The result is appended, so it becomes the new last entry that later readers of
				// the cache's tail will see.
				PhotoEditActivity.BITMAP_CACHE.add(BitmapUtil.compound(bg, hsiv.getSaveBitmap(), width, height, hsiv.getPointX(), hsiv.getPointY()));
			}
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		// Every sticker case decodes its drawable anew and passes the current point, degree and
		// scale, so switching stickers keeps the position, rotation and size the user already set.
		case R.id.tool_haidaomao:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_haidaomao), new Point(hsiv.getPointX(),
					hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_yumaomianju:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_yumaomianju),
					new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_mianju:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_mianju),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_jinhuangguan:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_jinhuangguan),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_honghuangguan:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_honghuangguan),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_xiniujiao:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_xiniujiao),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_duyanlong:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_duyanlong),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_toumingmojing:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_toumingmojing),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_heisemojing:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_heisemojing),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_bazihu:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_bazihu),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_huxu:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_huxu),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_saihong:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_saihong),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_aizhijian:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_aizhijian),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_jian:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_jian),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		case R.id.tool_handi:
			hsiv.setVisibility(View.VISIBLE);
			hsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.tool_handi),new Point(hsiv.getPointX(), hsiv.getPointY()),
					hsiv.getDegree(), hsiv.getScale());
			break;
		// Ids with no case here are ignored.
		default:
			break;
		}
	}

}
