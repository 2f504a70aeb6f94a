/*
 * Shows one album, passed in as the "album" extra, through a list fragment and a grid fragment
 * that share one container, with one of them hidden, and sends the toolbar buttons to other
 * screens. The browse mode read from the "setting" preferences picks the fragment shown at start,
 * and the view button flips it. Each resume reloads two photo queries keyed by the album's
 * createtime, and the play button needs both. The camera button gives the camera a file to write
 * into; onActivityResult copies that shot into a hidden album folder, adds a database row, starts
 * two services and deletes the camera file.
 */
package cn.bridera.album.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.bridera.album.R;
import cn.bridera.album.database.PhotoDatabase;
import cn.bridera.album.domian.Album;
import cn.bridera.album.domian.Photo;
import cn.bridera.album.fragment.AlbumGridFragment;
import cn.bridera.album.fragment.AlbumListFragment;
import cn.bridera.album.service.CityService;
import cn.bridera.album.service.EncryptService;
import cn.bridera.album.util.Utils;
import cn.bridera.album.util.bitmap.MyBitmapUtil;
import cn.bridera.album.util.bitmap.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 浏览模式(0:列表模式，1:网格模式)
 * 
 */
@SuppressWarnings("unused")
public class AlbumActivity extends BaseActivity {
    /**
     * Request code that ties the camera result in onActivityResult back to the camera button.
     */
    private static final int CAMERA = 10001;
    private AlbumListFragment listFragment;
    private AlbumGridFragment gridFragment;
    private FragmentManager fm;
    private Uri cameraUri;
    private SharedPreferences setting;
    /**
     * 0 shows the list fragment and 1 the grid fragment; it starts from the saved preference and
     * is flipped in memory by the view button.
     */
    private int browse_mode;
    private Album album;
    private PhotoDatabase mPhotoDatabase;
    /**
     * Filled by findAllByAlbum on each resume; here only its emptiness is checked, as a condition
     * for playback.
     */
    private List<Photo> mList;
    private TextView head_title;
    private CheckBox viewBtn;
    /**
     * Folder on external storage for the camera's output; the copy the app keeps goes to a
     * separate hidden album folder in onActivityResult.
     */
    String saveDir = Environment.getExternalStorageDirectory().getPath()
            + "/AAA";
    /**
     * The file handed to the camera as output, kept across the camera round trip so
     * onActivityResult can read, copy and delete it.
     */
    private File mPhotoFile;
    /**
     * Photos from findPhotoByAlbum, passed whole to the player.
     */
    private List<Photo> mPhotoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // The album must be in the intent; its name sets the title and its createtime keys every
        // photo query in this screen.
        album = (Album) getIntent().getSerializableExtra("album");
        setting = getSharedPreferences("setting", MODE_PRIVATE);
        // With no saved value the album opens in grid mode.
        browse_mode = setting.getInt("browse_mode", 1);
        mPhotoDatabase = new PhotoDatabase(this);
        mList = new ArrayList<Photo>();
        mPhotoList = new ArrayList<Photo>();

        head_title = (TextView) findViewById(R.id.activity_head_title_textview);
        head_title.setText(album.getName());

        fm = getSupportFragmentManager();
        // 重建时（如旋转屏幕）两个碎片已由系统恢复，不再另加
        listFragment = (AlbumListFragment) fm.findFragmentByTag("list");
        gridFragment = (AlbumGridFragment) fm.findFragmentByTag("grid");

        // On a fresh start both fragments are added under tags so they can be found again after
        // recreation, and only one of them is shown.
        FragmentTransaction ft = fm.beginTransaction();
        if (listFragment == null) {
            listFragment = AlbumListFragment.create(album);
            gridFragment = AlbumGridFragment.create(album);
            ft.add(R.id.album_content, listFragment, "list");
            ft.add(R.id.album_content, gridFragment, "grid");
        }
        // Hide and show go in the same transaction, so the two fragments never appear together.
        ft.hide(browse_mode == 0 ? gridFragment : listFragment);
        ft.show(browse_mode == 0 ? listFragment : gridFragment);
        ft.commit();
        
        viewBtn = (CheckBox) findViewById(R.id.button_view);
        // Checked means grid mode; the click handler keeps the box in step after each flip.
        viewBtn.setChecked(browse_mode == 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mList and mPhotoList come from two different queries and both must be non-empty before
        // playback starts.
        // 回到这里时重新读取，刚添加或拍摄的照片才能播放
        mList.clear();
        mList.addAll(mPhotoDatabase.findAllByAlbum(album.getCreatetime()));
        mPhotoList.clear();
        mPhotoList.addAll(mPhotoDatabase.findPhotoByAlbum(album.getCreatetime()));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key-up by finishing and consuming the event; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    public void click(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            finish();
            break;
        case R.id.button_view:
            FragmentTransaction ft = fm.beginTransaction();
            // Flips 0 to 1 and 1 to 0, then shows the matching fragment and hides the other.
            browse_mode = browse_mode == 0 ? 1 : 0;
            if (browse_mode == 0) {
                // Fragments made here are added without a tag, so findFragmentByTag cannot find
                // them when the activity is recreated.
                if (listFragment == null) {
                    listFragment = AlbumListFragment.create(album);
                    ft.add(R.id.album_content, listFragment);
                }
                ft.hide(gridFragment);
                ft.show(listFragment);
            } else {
                if (gridFragment == null) {
                    gridFragment = AlbumGridFragment.create(album);
                    ft.add(R.id.album_content, gridFragment);
                }
                ft.hide(listFragment);
                ft.show(gridFragment);
            }
            ft.commit();
            viewBtn.setChecked(browse_mode == 1);
            break;
        case R.id.button_add:
        case R.id.emptyView_add:
            // ChoosePhotoActivity receives the album's createtime under "album", not the Album
            // object that the other screens receive.
            Intent chooseImage = new Intent(this, ChoosePhotoActivity.class);
            chooseImage.putExtra("album", album.getCreatetime());
            startActivity(chooseImage);
            break;
        case R.id.button_camera:// 相机
            // With storage mounted, a fresh file is prepared for the camera to write into;
            // otherwise the camera starts without an output file.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File savePath = new File(saveDir);
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }

                DateFormat df = new DateFormat();
                // hh is the 12-hour field, so shots taken twelve hours apart on one day, or within
                // one second, get the same name; the delete below removes any file already holding
                // that name before a new empty one is created.
                String name = DateFormat.format("yyyyMMdd_hhmmss",
                        Calendar.getInstance(Locale.CHINA)) + ".jpg";
                mPhotoFile = new File(saveDir, name);
                mPhotoFile.delete();
                if (!mPhotoFile.exists()) {
                    try {
                        // If the empty file cannot be created, a toast is shown and the break
                        // leaves the switch without starting the camera.
                        mPhotoFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplication(), "照片创建失败!",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 指定照片的保存路径(这一句很重要)
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(mPhotoFile));
                // The result comes back to onActivityResult under CAMERA.
                startActivityForResult(intent, CAMERA);
            } else {
                // Without mounted storage the camera starts with no output file, so mPhotoFile may
                // still point at an earlier shot or be null when the result arrives; a null one is
                // skipped there.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA);
            }
            break;
        case R.id.button_play:
            if (mList.size() < 1 || mPhotoList.size() < 1) {
                Utils.toast(this, R.string.please_add_photo_first);
                return;
            }
            // The cast holds because mPhotoList is an ArrayList, which is Serializable; the player
            // starts at the first photo.
            Intent playIntent = new Intent(this, PhotoPlayActivity.class);
            playIntent.putExtra("photos", (Serializable) mPhotoList);
            playIntent.putExtra("index", 0);
            startActivity(playIntent);
            // Fade animations replace the default transition.
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            break;
        case R.id.button_compound:// 做视频
            Intent compound = new Intent(this, CompoundActivity.class);
            // These screens receive the whole Album object.
            compound.putExtra("album", album);
            startActivity(compound);
            break;
        case R.id.button_more:// 更多
            Intent photomanage = new Intent(this, PhotoManagerActivity.class);
            photomanage.putExtra("album", album);
            startActivity(photomanage);
            break;
        }
    }

    /**
     * Turns an EXIF date string in the form yyyy:MM:dd HH:mm:ss into epoch milliseconds in the
     * default time zone. A null string gives -1, and so does text the parser cannot read, because
     * parse with a ParsePosition returns null instead of throwing.
     */
    private long getDateTime(String timeString) {
        long createtime = -1;
        String pattern = "yyyy:MM:dd HH:mm:ss";
        SimpleDateFormat sFormatter = new SimpleDateFormat(pattern);
        if (timeString != null) {
            ParsePosition pos = new ParsePosition(0);
            try {
                Date datetime = sFormatter.parse(timeString, pos);
                if (datetime != null) {
                    createtime = datetime.getTime();
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return createtime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only camera results with a known output file are handled; the camera branch notes when
        // mPhotoFile can be null.
        if (requestCode == CAMERA && mPhotoFile != null) {// 拍照得到的图片
            if (Activity.RESULT_OK == resultCode) {
                BitmapFactory.Options bmpFacOptions = new BitmapFactory.Options();
                int targetW = 480;
                int targetH = 480;
                bmpFacOptions.inJustDecodeBounds = true;// 先只读宽高
                Bitmap bmp = BitmapFactory.decodeFile(mPhotoFile.getPath(),
                        bmpFacOptions);
                int photoW = bmpFacOptions.outWidth; // 得到原始图片的宽度
                int photoH = bmpFacOptions.outHeight; // 得到原始图片的高度
                // Integer division on each side, then the smaller result: a 1920x1080 shot gives
                // min(4, 2) = 2, so it decodes at half size, about 960x540. A side under 480 gives
                // 0, which BitmapFactory treats as no subsampling.
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH); // 得到宽高较小的缩放比例
                bmpFacOptions.inJustDecodeBounds = false;
                bmpFacOptions.inSampleSize = scaleFactor;
                bmpFacOptions.inPurgeable = true;
                bmp = BitmapFactory.decodeFile(mPhotoFile.getPath(),
                        bmpFacOptions);// 重新读入图片，
                // 注意这次要把bmpFacOptions.inJustDecodeBounds设为 false;
                /*----------------------------拍照之后加入数据库---------------------------*/
                File oldFile = new File(mPhotoFile.getPath());
                // The media scanner is told about the camera file before it is copied and deleted.
                refreshAlbum(oldFile);
                long createtime = 0l;
                long modifytime = 0l;
                double lat = 0;
                double lng = 0;
                // If reading the EXIF throws, all four values stay 0. If it succeeds but holds no
                // date, createtime becomes -1 from getDateTime. getLatLong leaves the zero-filled
                // array untouched when there are no GPS tags, so lat and lng are then 0.
                try {
                    ExifInterface exif = new ExifInterface(mPhotoFile.getPath());
                    createtime = getDateTime((exif.getAttribute(ExifInterface.TAG_DATETIME)));
                    modifytime = oldFile.lastModified();
                    float[] latLong = new float[2];
                    exif.getLatLong(latLong);
                    lat = latLong[0];
                    lng = latLong[1];
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // 照片文件不为空时才复制并加入数据库
                if (oldFile.length() != 0) {
                    File newFile = null;
                    try {
                        // The copy keeps the camera file's name under .bridera/album on external
                        // storage; the folder must already exist, since it is not created here, or
                        // opening the output stream throws and the catch runs.
                        newFile = new File(
                                Environment.getExternalStorageDirectory().getPath()
                                        + File.separator
                                        + ".bridera"
                                        + File.separator + "album"
                                        + File.separator + oldFile.getName());
                        FileInputStream fis = new FileInputStream(oldFile);
                        FileOutputStream fos = new FileOutputStream(newFile);
                        Calendar calendar = Calendar.getInstance();
                        // The row's date fields follow the EXIF timestamp of the picture; the
                        // file's own modification time is stored separately as modifytime.
                        calendar.setTimeInMillis(createtime);
                        Size size = MyBitmapUtil.getBitMapSize(oldFile.getPath());
                        // The new photo takes the number one past the current maximum in the
                        // database.
                        int max_number=mPhotoDatabase.findMaxNumber();
                        int height = size.getHeight();
                        int width = size.getWidth();
                        long size_temp = oldFile.length();
                        String time_temp = Utils.yMd.format(calendar.getTime());
                        int type = 0;
                        String location = null;
                        // The database row is written before the bytes are copied; a failed copy
                        // takes it out again below.
                        mPhotoDatabase.insertPhoto(newFile.getPath(),oldFile.getPath(), album
                                .getCreatetime(), calendar.getTimeInMillis(),
                                Utils.yyyyMM.format(calendar.getTime()), createtime, modifytime, height, width,
                                size_temp, time_temp, type, lat, lng, location,max_number+1);

                        int byteread = 0;
                        byte[] buffer = new byte[1024 * 100];
                        // Each read fills up to 100 KB, and only byteread bytes are written,
                        // because the last read is usually partial.
                        while ((byteread = fis.read(buffer)) != -1) {
                            fos.write(buffer, 0, byteread);
                        }
                        fos.flush();
                        fos.close();
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 存不进相册时去掉行和半截的副本，相机拍的原片留着
                        if (newFile != null) {
                            mPhotoDatabase.deletePhotoByPath(newFile.getPath());
                            newFile.delete();
                        }
                        return;
                    }
                }
                // Both services are started after every successful capture that was not lost in
                // the copy, whether or not a row was added.
                Intent intent = new Intent(this, CityService.class);
                startService(intent);
                Intent encrypt = new Intent(this, EncryptService.class);
                startService(encrypt);
                mPhotoFile.delete();
            }
            // The temporary camera file is deleted on every camera result, including cancelled
            // ones, unless its copy into the album failed.
            mPhotoFile.delete();
        }
    }

    /**
     * Removes the MediaStore image row whose _data column equals the given path, so galleries stop
     * listing it; the file itself is not touched here.
     */
    private void deletePhoto(String path) {
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { path });
    }

    /**
     * Takes a photo out of the app. Its database row is removed first, through a PhotoDatabase
     * opened for this call, then the app's copy at getPath() is either copied back to getOldPath()
     * or simply deleted.
     */
    private void deletePhoto(boolean restore_photo, Photo photo) {
        PhotoDatabase mPhotoDatabase = new PhotoDatabase(this);
        mPhotoDatabase.deletePhotoByPath(photo.getPath());
        File oldFile = new File(photo.getPath());
        File newFile = new File(photo.getOldPath());
        if (restore_photo) {
            Utils.i("还原图片");
            try {
                // The parent directory is cut from the old path at its last separator and
                // recreated if it is gone, so the copy back can open its output file.
                File fileTemp = new File(newFile.getPath().substring(0,
                        newFile.getPath().lastIndexOf(File.separator)));
                if (!fileTemp.exists()) {
                    fileTemp.mkdirs();
                    Utils.i("原目录不存在，重新创建");
                }

                FileInputStream fis = new FileInputStream(oldFile);
                FileOutputStream fos = new FileOutputStream(newFile);
                int byteread = 0;
                byte[] buffer = new byte[1024 * 100];
                while ((byteread = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteread);
                }
                fos.flush();
                fos.close();
                fis.close();
                // The app copy is deleted only after the whole copy and both closes succeed; an
                // exception is printed and leaves that copy on disk, with its row already removed.
                oldFile.delete();
                // The scanner is pointed at the restored file so galleries list it again.
                refreshAlbum(newFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            oldFile.delete();
        }

    }

    /**
     * Asks the media scanner to scan one file, so its MediaStore entry is added or refreshed.
     */
    private void refreshAlbum(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }
}
