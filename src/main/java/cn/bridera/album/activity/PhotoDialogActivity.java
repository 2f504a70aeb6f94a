/*
 * Lets the user lay a speech-bubble sticker with typed text over the newest image in
 * PhotoEditActivity.BITMAP_CACHE and, on save, pushes the merged result onto that list. onCreate
 * shows the last cache entry as the background, centres the sticker view on the screen and builds
 * a bottom-docked text dialog whose submit button copies the typed text into the sticker. A
 * one-shot layout listener records the background view's size, which click later passes with the
 * sticker's point to BitmapUtil.compound. The sticker buttons swap the sticker image while
 * carrying over its current point, degree and scale.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.bridera.album.R;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.BitmapUtil;
import cn.bridera.album.view.HSuperImageView;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoDialogActivity extends Activity
{
	private HSuperImageView hsiv;
	private ImageView iv;
	private Dialog dialog;
	private EditText et;
	/**
	 * Last cache entry when this screen opens; the sticker is merged onto this bitmap on save.
	 */
	private Bitmap bg;
	/**
	 * Size of the background view used for the merge; it starts at 1 and is replaced by the
	 * measured size on the first layout pass.
	 */
	private int width = 1;
	private int height = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_dialog);
		iv = (ImageView)findViewById(R.id.iv);
		hsiv = (HSuperImageView)findViewById(R.id.hsiv);
		// Starts the sticker at the screen centre, e.g. a 1080 by 1920 screen gives the point
		// (540, 960).
		hsiv.setCPoint(new Point(Utils.getWidth(this) / 2, Utils.getHeight(this) / 2));
		// Reads the newest entry, so the cache must hold at least one bitmap before this screen
		// starts; PhotoEditActivity trims it to the shown step before launching here.
		bg = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
		iv.setImageBitmap(bg);

		dialog = new Dialog(this, R.style.EditInputDialog);
		View layout = LayoutInflater.from(this).inflate(R.layout.words_input_dialog, null);
		et = (EditText)layout.findViewById(R.id.et_message);

		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		// Docks the input dialog at the bottom and stretches it to full width by writing
		// MATCH_PARENT into the window attributes.
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);

		layout.findViewById(R.id.imgbtn_submit).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Submit is the only path that moves text to the sticker; the text is copied as a
				// plain string at the moment of the click.
				hsiv.setText(et.getText().toString());
				dialog.dismiss();
			}
		});

		layout.findViewById(R.id.imgbtn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismisses without copying, so the sticker keeps whatever text it had before.
				dialog.dismiss();
			}
		});

		layout.findViewById(R.id.imgbtn_clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Empties only the edit field, not the sticker.
				et.setText("");
			}
		});

		hsiv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.i("点击添加文字");
				showInputDialog();
				final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				Timer timer = new Timer();
				// 延迟弹出输入法
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 100);
			}
		});

		iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Removing the listener first makes this run once, so later layout passes do not
				// update width and height.
				iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				width = iv.getWidth();
				height = iv.getHeight();
			}
		});

	}

	public void click(View view)
	{
		switch (view.getId())
		{
			case R.id.save:
				// Without a sticker bitmap nothing is pushed, so the caller's onResume shows its
				// previous newest entry again.
				if (hsiv.getSaveBitmap() != null)
				{
					// The merged bitmap becomes the newest cache entry, which PhotoEditActivity
					// selects and displays when it resumes.
					PhotoEditActivity.BITMAP_CACHE.add(BitmapUtil.compound(bg, hsiv.getSaveBitmap(), width, height, hsiv.getPointX(), hsiv.getPointY()));
				}
				finish();
				break;

			case R.id.cancel:
				finish();
				break;

			case R.id.dialog_0:
				Utils.i("dialog_0");
				hsiv.setVisibility(android.view.View.VISIBLE);
				// Each sticker choice reuses the current position, rotation and scale, so
				// switching styles does not move the bubble; the view is set visible each time a
				// style is picked.
				hsiv.setImageBitmap(R.drawable.dialog_0, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_1:
				Utils.i("dialog_1");
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_1, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_2:
				Utils.i("dialog_2");
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_2, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_3:
				Utils.i("dialog_2");
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_3, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_4:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_4, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_5:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_5, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_6:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_6, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_7:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_7, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_8:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_8, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_9:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_9, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_10:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_10, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_11:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_11, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_12:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_12, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;

			case R.id.dialog_13:
				hsiv.setVisibility(android.view.View.VISIBLE);
				hsiv.setImageBitmap(R.drawable.dialog_13, new Point(hsiv.getPointX(), hsiv.getPointY()), hsiv.getDegree(), hsiv.getScale());
				break;
		}
	}

	public void showInputDialog()
	{
		dialog.show();
	}
}
