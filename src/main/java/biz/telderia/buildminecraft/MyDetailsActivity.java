/*
 * Edits one gallery item (a name, a description, a checkbox flag, several photos and up to three
 * tags) and keeps it in step with a server through HTTPS POST requests whose XML replies are
 * parsed with DOM. onCreate reads the saved token and prepares a cache folder where each picture
 * is stored as "<position>.jpg". It then either downloads the item's fields and picture list or
 * starts with one empty slot, and it loads the tag list on a separate thread. The pics list,
 * currentPicIndex and cnt are shared by the fling handler, the picture menu, camera and gallery
 * results, on-demand downloads through UploadPic, and the save thread; most changes to pics are
 * made while holding its lock. Saving checks the server's version number, posts the fields, then
 * deletes, reorders and uploads pictures in order, and ends with an update request.
 */
package biz.telderia.buildminecraft;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MyDetailsActivity extends AppCompatActivity {

    /**
     * Spinner shown while a server picture is being downloaded; txt_setpic is the prompt shown in
     * place of an empty slot.
     */
    private ProgressBar  pb_pic;
    private TextView     txt_setpic;

    private TextView  txt_name;
    private TextView  txt_info;
    private CheckBox  is_moc;
    private ImageView img;
    private LinearLayout ll_slider;
    private Button    btn_tags;

    /**
     * Receives the touches on the main image, so that flings can move between pictures through
     * swGestureDetection.
     */
    private GestureDetector gestureDetector;
    private boolean fullShot = false;
    Bitmap currentBitmap = null;
    /**
     * Server id of the item, or null for a new item until the first successful save stores the id
     * returned by the server.
     */
    private String item_id = null;
    private Button btn_delmoc;

    /**
     * Index into pics of the picture on screen; it also names the file that the camera and the
     * gallery copy write to.
     */
    int currentPicIndex = 0;
    /**
     * One entry per slot. Entries are created with a position equal to their list index, and
     * refreshSlider, updateMainImage and the save loop rely on that when they compare positions
     * with indexes or build file names.
     */
    ArrayList<MyDetailPic> pics = new ArrayList<MyDetailPic>();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery pick.
     */
    private static final int CAMERA_REQUEST = 1001;
    private static final int RESULT_LOAD_IMAGE = 1002;

    /**
     * Working folder chosen in onCreate; pictures live here as "<position>.jpg" and square
     * thumbnails as "ico<position>.jpg".
     */
    private File sdCard;
    /**
     * Read from shared preferences under GalleryAuthActivity.token_key and sent with every item
     * request.
     */
    private String token;
    /**
     * Upper bound on cnt when an empty slot is appended. deletePic raises it by one for each
     * removal, because removed entries stay in pics and would otherwise use up the limit.
     */
    private int MAX_PICS = 10;

    /**
     * Filled from the item_gallery element during the download. ver is compared with the server's
     * value before saving, and cnt counts the entries in pics, including a trailing empty slot.
     */
    public String  name;
    public String  info;
    public boolean moc;
    public int     status;
    public int     ver;
    public int     cnt = 1;
    public boolean pub;

    /**
     * changed is set by any edit and cleared after a download or a successful save; the save
     * button uses it to detect that there is nothing to send.
     */
    public boolean changed = false;
    private boolean saved = false;
    /**
     * Reported to the caller by onBackPressed and onDestroy as result code -1 (RESULT_OK) when
     * set, otherwise 0.
     */
    private boolean need_reload = false;

    /**
     * Marks the form as edited. The checkbox listener also calls afterTextChanged with null, which
     * works because the argument is ignored.
     */
    TextWatcher changeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MyDetailsActivity.this.changed = true;
            MyDetailsActivity.this.saved = false;
        }
    };

    /**
     * tagIds and tagNames are parallel lists from the tag service. selectedTagIds holds the chosen
     * ids, at most three through the dialog. The backup restores them on Cancel, and tagChecked
     * mirrors the dialog rows, with the same length as tagNames.
     */
    List<Integer> tagIds = new ArrayList<>();
    List<CharSequence> tagNames = new ArrayList<>();
    List<Integer> selectedTagIds = new ArrayList<>();
    List<Integer> selectedTagIdsBackup = new ArrayList<>();
    boolean[] tagChecked = null;

    /**
     * Raw "|"-separated tag ids taken from the item_tags element.
     */
    String tagsString = "";

    /**
     * The toolbar's up arrow goes through onBackPressed so that the result code is set the same
     * way.
     */
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Removes only the plain files directly inside f and leaves subfolders. Any error, including a
     * null from listFiles for a missing folder, is swallowed.
     */
    private void deleteFiles(File f)
    {
        try {
            for (File c : f.listFiles()) {
                if (c.isFile())
                    c.delete();
            }
        } catch (Exception e) {};
    }

    /**
     * Marks the current picture as removed instead of dropping it from pics, so positions keep
     * matching list indexes and file names; server copies are deleted later, during save. An empty
     * slot (selected) cannot be removed.
     */
    private void deletePic()
    {
          synchronized (pics) {
              MyDetailPic p = getPic(currentPicIndex);
              if (p==null)
                  return;

              if (p.selected)
                  return;

              // An editable entry counts as removed: navigation, the slider and the save loop skip
              // or delete editable entries. loaded is what the save button checks, together with
              // locked, to notice that a server picture was removed.
              p.editable = true;
              p.loaded = true;

              // Makes sure a trailing empty slot still exists, so a new picture can be added after
              // a removal, and raises the limit so the removed entry does not count against it.
              MyDetailPic lastp = getPic(cnt-1);
              if (p != null) {
                  if (!lastp.selected) {
                      pics.add(new MyDetailPic(cnt, true));
                      ++cnt;
                  }
                  ++MAX_PICS;

              }

              // Moves to the next visible picture. The result is -1 when none is found, which
              // getPic then turns into null for the display code.
              currentPicIndex = findNextPic(currentPicIndex);
        }
    }

    /**
     * Asks the server to delete the whole item. Returns 0 when the request did not throw and -2
     * otherwise; the reply text is not examined.
     */
    private int deleteSrvGallery(String item)
    {
        try {
            httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                    "action=delete&token=" + token + "&item=" + item);
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    /**
     * A single picture is deleted by sending a reorder request whose new and old order are equal.
     */
    private int deleteSrvPic(int order)
    {
        return reorderSrvPic(order, order);
    }

    /**
     * Reads the EXIF orientation tag of file fname and rotates the bitmap to match, so a 4000x3000
     * photo tagged ROTATE_90 comes back as a new 3000x4000 bitmap. Any other tag value, including
     * undefined or mirrored, returns the input bitmap itself, and an unreadable EXIF header
     * returns null.
     */
    private Bitmap get_right_bitmap(Bitmap bitmap, String fname) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(fname);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            Bitmap rotatedBitmap = null;
            switch(orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateImage(bitmap, 270);
                    break;

                default:
                    rotatedBitmap = bitmap;
            }

            return rotatedBitmap;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tells the server to move the picture at order oldorder to neworder. Returns 0 unless the
     * request throws (-2); the reply is not parsed.
     */
    private int reorderSrvPic(int neworder, int oldorder)
    {
        try {
            httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                    "action=reorder&token=" + token + "&item=" + item_id + "&order=" + neworder +
                    "&old=" + oldorder);
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    /**
     * Builds a new filtered bitmap through a rotation matrix; createBitmap sizes the result to
     * hold the rotated image.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Final request of a save, sent after all picture changes; it returns 0 unless the request
     * throws.
     */
    private int updateSrv()
    {
        try {
            httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                    "action=update&token=" + token + "&item=" + item_id);
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    /**
     * Builds a 300x300 center-cropped thumbnail of "<order>.jpg", writes it as "ico<order>.jpg" at
     * JPEG quality 85 and uploads it as the item icon. Returns 0 for a "good" result, -4010 for
     * error code 4010, -1 for any other reply, and -3 if any step throws.
     */
    private int uploadSrvIco(int order)
    {
        int res = -1;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            File f = new File(sdCard, order + ".jpg");
            Bitmap rawf = BitmapFactory.decodeFile(f.getAbsolutePath());

            // OPTIONS_RECYCLE_INPUT lets the utility recycle rawf, so rawf must not be used after
            // this call.
            Bitmap ff = ThumbnailUtils.extractThumbnail(rawf, 300, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            FileOutputStream out = new FileOutputStream(sdCard.getAbsolutePath() + "/ico" + order + ".jpg");
            ff.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            ff.recycle();

            String out1 = httpclient.executeHttpsPostFile(getResources().getString(R.string.url_items),
                    sdCard, "ico" + order + ".jpg", token, item_id, "ico", null);
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(out1.getBytes("utf-8"))));
            doc.normalize();

            Element e = doc.getDocumentElement();
            if (e.getTagName().equals("result"))
            {
                if (e.getAttribute("type").equals("good"))
                    res = 0;
                else if (e.hasAttribute("code"))
                    if (e.getAttribute("code").equals("4010"))
                        res = -4010;
            }
        } catch (Exception ex) {
            return -3;
        }
        return res;
    }

    /**
     * Uploads "<index>.jpg" as the picture at server position order. For order 0 it first uploads
     * a thumbnail, and a non-good icon reply that carries a code ends here with -4010 or -2.
     * Otherwise res is still -1 and the picture upload runs, giving 0 for good, -4010 for code
     * 4010, -1 for other replies and -3 on any exception.
     */
    private int uploadSrvPic(int order, int index)
    {
        int res = -1;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            if (order == 0)
            {
                File f = new File(sdCard, index + ".jpg");
                Bitmap rawf = BitmapFactory.decodeFile(f.getAbsolutePath());

                Bitmap ff = ThumbnailUtils.extractThumbnail(rawf, 300, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                FileOutputStream out = new FileOutputStream(sdCard.getAbsolutePath() + "/ico" + index + ".jpg");
                ff.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();
                ff.recycle();

                String out1 = httpclient.executeHttpsPostFile(getResources().getString(R.string.url_items),
                        sdCard, "ico" + index + ".jpg", token, item_id, "ico", null);
                Document doc = db.parse(new InputSource(new ByteArrayInputStream(out1.getBytes("utf-8"))));
                doc.normalize();

                Element e = doc.getDocumentElement();
                if (e.getTagName().equals("result"))
                {
                    if (!e.getAttribute("type").equals("good") && e.hasAttribute("code"))
                        res = e.getAttribute("code").equals("4010") ? -4010 : -2;
                }
            }
            // res is still -1 when order is non-zero or the icon step raised no coded error; only
            // then is the picture itself sent.
            if (res == -1)
            {
                String out1 = httpclient.executeHttpsPostFile(getResources().getString(R.string.url_items),
                        sdCard, index + ".jpg", token, item_id, "pict", order + "");
                Document doc = db.parse(new InputSource(new ByteArrayInputStream(out1.getBytes("utf-8"))));
                doc.normalize();

                Element e = doc.getDocumentElement();
                if (e.getTagName().equals("result"))
                {
                    // DOM getAttribute returns an empty string for a missing attribute, so a bad
                    // reply without a code leaves res at -1.
                    if (e.getAttribute("type").equals("good"))
                        res = 0;
                    else if (e.getAttribute("code").equals("4010"))
                        res = -4010;
                }
            }
        } catch (Exception e) {
            res = -3;
        }

        return res;
    }

    /**
     * Copies a file in 4 KB chunks and overwrites the target. Read or write errors are swallowed,
     * so the target can be partial or empty, and the caller finds that out when decoding it.
     */
    void copyFile(String in, String out) {
        BufferedInputStream i = null;
        BufferedOutputStream o = null;

        try {
            i = new BufferedInputStream(new FileInputStream(in));
            o = new BufferedOutputStream(new FileOutputStream(out, false));
            byte[] buf = new byte[4096];
            int r;
            while ((r = i.read(buf)) > 0)
            {
                o.write(buf, 0, r);
            }
        } catch (IOException e) {} finally {
            try {
                if (i != null)
                    i.close();
                if (o != null)
                    o.close();
            } catch (IOException e) {}
        }

    }

    /**
     * Returns null for any index out of range, including -1, instead of throwing, so callers only
     * check for null.
     */
    MyDetailPic getPic(int idx) {
        try {
            return pics.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks backward from idx, skipping removed (editable) entries, and returns the first earlier
     * visible index, or -1 once it steps below 0. For example, with entry 1 removed, idx 2 gives
     * 0. For idx 0 nothing is searched and 0 itself is returned.
     */
    int findPrevPic(int idx)
    {
        int i = idx;
        if (i > 0) {
            boolean found = false;
            do {
                --i;
                MyDetailPic p = getPic(i);
                if (p == null)
                    return -1;
                if (p.editable)
                    continue;
                found = true;
                break;

            } while (i >= 0);
            if (found)
                return i;
            i = -1;
        }
        return i;
    }

    /**
     * Asks a camera app to write a full-size photo straight to "<currentPicIndex>.jpg".
     */
    void startCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File pp = new File(sdCard, currentPicIndex + ".jpg");
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pp));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                            FileProvider.getUriForFile(this, "biz.telderia.buildminecraft.fileProvider", pp) :
                            Uri.fromFile(pp));

            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        } else {
            Toast.makeText(MyDetailsActivity.this, "No camera software available!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of findPrevPic going forward and bounded by cnt rather than 0. For example, with cnt
     * 4 and entry 2 removed, idx 1 gives 3. At the last slot (idx + 1 == cnt) it returns idx
     * unchanged.
     */
    int findNextPic(int idx)
    {
        int i = idx;
        if (i+1 < cnt) {
            boolean found = false;
            do {
                ++i;
                MyDetailPic p = getPic(i);
                if (p == null)
                    return -1;
                if (p.editable)
                    continue;
                found = true;
                break;

            } while (i >= 0);
            if (found)
                return i;
            i = -1;
        }
        return i;
    }

    /**
     * Rebuilds the row of dots, one per visible (non-editable) entry, with a filled circle for the
     * entry whose position equals currentPicIndex; the lock keeps pics from changing during the
     * walk.
     */
    void refreshSlider()
    {
        synchronized (pics) {

            ll_slider.removeAllViews();
            for (MyDetailPic p:pics) {
                if (p.editable)
                    continue;

                ImageView iv = new ImageView(this);
                iv.setImageResource((p.position == currentPicIndex) ? R.drawable.circle1 : R.drawable.circle0);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The start margin is in raw pixels, not density-independent units.
                params.setMarginStart(4);
                iv.setLayoutParams(params);
                ll_slider.addView(iv);
            }
        }
    }
    
    /**
     * Chooses what the main image shows from the current entry's flags, checked in order: selected
     * shows the empty-slot prompt, loaded or hidden decode "<position>.jpg", and locked starts a
     * download. The work is posted to handler, so it can be called from any thread, and the entry
     * is captured before posting.
     */
    void updateMainImage()
    {
        final MyDetailPic current = getPic(currentPicIndex);
        if (current == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;

                if (current.selected)
                {
                    //selected
                    txt_setpic.setVisibility(View.VISIBLE);
                    pb_pic.setVisibility(View.INVISIBLE);
                    img.setImageBitmap(null);
                    if (currentBitmap != null)
                       currentBitmap.recycle();
                    return;
                }
                if (current.loaded) {
                    txt_setpic.setVisibility(View.INVISIBLE);
                    pb_pic.setVisibility(View.INVISIBLE);
                    img.setImageBitmap(null);
                    if (currentBitmap != null)
                        currentBitmap.recycle();
                    // A missing or undecodable file leaves the image empty, because the view was
                    // already cleared above.
                    bitmap = BitmapFactory.decodeFile(sdCard.getAbsolutePath() + "/" + "" + current.position + ".jpg");
                    if (bitmap == null)
                        return;
                    img.setImageBitmap(bitmap);

                    return;
                }
                if (current.hidden)
                {
                    txt_setpic.setVisibility(View.INVISIBLE);
                    pb_pic.setVisibility(View.INVISIBLE);
                    img.setImageBitmap(null);
                    if (currentBitmap != null)
                        currentBitmap.recycle();
                    bitmap = BitmapFactory.decodeFile(sdCard.getAbsolutePath() + "/" + "" + current.position + ".jpg");
                    if (bitmap == null)
                        return;
                    img.setImageBitmap(bitmap);

                    return;
                }
                // A server picture not fetched yet: UploadPic downloads it, sets hidden and calls
                // back here, so the next pass takes the hidden branch and does not fetch it again.
                if (current.locked) {
                    txt_setpic.setVisibility(View.INVISIBLE);
                    pb_pic.setVisibility(View.VISIBLE);
                    new UploadPic().execute(currentPicIndex);
                    return;
                }
            }
        });
    }

    /**
     * Scales bm to the requested size; a zero dimension reuses the other scale factor to keep the
     * aspect ratio. For example, a 4000x3000 bitmap with newWidth 1000 and newHeight 0 gets scale
     * 0.25 on both axes and becomes 1000x750.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        if (newWidth == 0)
            scaleWidth = scaleHeight;
        else if (newHeight == 0)
            scaleHeight = scaleWidth;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Handles camera and gallery results for slot currentPicIndex. The picture is brought into
     * "<index>.jpg", rotated upright, shrunk to at most 1000 pixels wide and re-encoded over the
     * same file. It is then shown, and the slot is marked filled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A camera result may carry no Intent when EXTRA_OUTPUT was given, so data is required
        // only for gallery picks.
        if (((requestCode == CAMERA_REQUEST) || ((requestCode == RESULT_LOAD_IMAGE) && (data != null))) &&
                (resultCode == RESULT_OK))
        {
            try {
                File pp = new File(sdCard, currentPicIndex + ".jpg");
                if (requestCode == RESULT_LOAD_IMAGE) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The gallery's content URI is resolved to a file path through the MediaStore
                    // DATA column, and that file is copied into the working folder.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    pp.createNewFile();
                    copyFile(picturePath, pp.getAbsolutePath());
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Gives the decoder a 16 KB scratch buffer.
                options.inTempStorage = new byte[16 * 1024];
                Bitmap bitmap = BitmapFactory.decodeFile(pp.getAbsolutePath(), options);

                if (bitmap != null) {

                    // Orientation must be read before the file is overwritten below:
                    // Bitmap.compress writes no EXIF tags, so the re-encoded file needs no
                    // rotation on later decodes. If EXIF can't be read, rotated is null, the next
                    // line throws, and the outer catch leaves the slot as it was.
                    Bitmap rotated = get_right_bitmap(bitmap, pp.getAbsolutePath());

                    // Pictures narrower than 1000 pixels keep scale 1, and wider ones shrink to
                    // 1000 wide with the height in proportion.
                    Bitmap resized = getResizedBitmap(rotated, Math.min(rotated.getWidth(), 1000), 0);
                    FileOutputStream out = new FileOutputStream(pp);

                    resized.compress(Bitmap.CompressFormat.JPEG, 80, out);

                    out.close();

                    img.setImageBitmap(resized);
                    MediaScannerConnection.scanFile(MyDetailsActivity.this,
                            new String[]{pp.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                    try {
                        // rotated is the very same object as bitmap when no rotation applies, so
                        // the isRecycled check keeps it from being recycled twice. A picture that
                        // needs no shrinking may come back as resized itself, which stays shown.
                        if ((rotated != null) && (rotated != resized) && (!rotated.isRecycled()))
                            rotated.recycle();
                        if ((bitmap != null) && (bitmap != resized) && (!bitmap.isRecycled()))
                            bitmap.recycle();
                    } catch (Exception e) {};
                    // The slot now holds a local picture. If it was the last slot and cnt is under
                    // MAX_PICS, a new empty slot is appended; for example, cnt 2 with current
                    // index 1 and limit 10 adds slot 2 and makes cnt 3.
                    MyDetailPic p = getPic(currentPicIndex);
                    if (p != null) {
                        p.selected = false;
                        p.loaded = true;
                        p.hidden = true;
                        changed = true;
                        saved = false;
                        if ((currentPicIndex == cnt - 1) && (cnt < MAX_PICS)) {
                            pics.add(new MyDetailPic(cnt, true));
                            ++cnt;
                        }
                    }

                    refreshSlider();
                    updateMainImage();

                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * -1 equals RESULT_OK and 0 equals RESULT_CANCELED, so the caller reloads only after a save or
     * a delete.
     */
    @Override
    public void onBackPressed(){
        setResult(need_reload? -1 : 0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen: toolbar, token check, listeners, working folder, then either the item
        // download or an empty new item, and finally the tag list load.
        setContentView(R.layout.activity_my_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.my_details));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null)
            token = pref.getString(GalleryAuthActivity.token_key, null);

        // Without a token the login screen is opened and this screen finishes.
        if (token == null) {
            Intent intentAuth = new Intent(getApplicationContext(), GalleryAuthActivity.class);
            startActivity(intentAuth);
            finish();
        }

        pb_pic         = (ProgressBar) findViewById(R.id.pb_pic);
        txt_setpic     = (TextView) findViewById(R.id.txt_setpic);

        txt_name       = (TextView) findViewById(R.id.txt_name);
        txt_info       = (TextView) findViewById(R.id.txt_description);
        is_moc         = (CheckBox) findViewById(R.id.checkBox);

        img = (ImageView) findViewById(R.id.img);
        ll_slider = (LinearLayout) findViewById(R.id.layout_slider);

        txt_setpic.setVisibility(View.INVISIBLE);
        pb_pic.setVisibility(View.INVISIBLE);

        // The listeners are attached before the download fills the fields, so setText there sets
        // changed; the posted download result clears it again afterwards.
        txt_name.addTextChangedListener(changeWatcher);
        txt_info.addTextChangedListener(changeWatcher);
        is_moc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeWatcher.afterTextChanged(null);
            }
        });

        // "id" opens an existing item; "new" seeds the list with an empty slot at position 0.
        Intent intent = getIntent();
        if (intent.hasExtra("id")) {
            item_id = intent.getStringExtra("id");
        } else if (intent.hasExtra("new")) {
            pics.add(new MyDetailPic(0, true));
        }

        gestureDetector = new GestureDetector(this, new swGestureDetection());
        // Every touch on the main image goes to gestureDetector, where swGestureDetection turns
        // horizontal flings into picture changes.
        img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (!gestureDetector.onTouchEvent(ev))
                {
                    return true;
                }
                return false;
            }
        });

        // Deletes the whole item after a confirmation; this only applies to items that already
        // have a server id.
        btn_delmoc = (Button) findViewById(R.id.btn_delmoc);
        btn_delmoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item_id != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyDetailsActivity.this);
                    builder.setTitle("Warning")
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface di, int id) {
                                    // The request runs on its own thread because network calls on
                                    // the main thread are refused by Android.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed delete keeps the screen open, for another try.
                                            if (deleteSrvGallery(item_id) != 0) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(MyDetailsActivity.this, R.string.mycr_dlg_err_common, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                return;
                                            }
                                            di.dismiss();
                                            MyDetailsActivity.this.need_reload = true;
                                            MyDetailsActivity.this.setResult(RESULT_OK);
                                            MyDetailsActivity.this.finish();
                                            return;
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int id) {
                                    di.dismiss();
                                }
                            })
                            .setMessage(getResources().getString(R.string.mycr_dlg_suredel));
                    AlertDialog alert = builder.create();
                    if (!isFinishing())
                        alert.show();
                }
            }
        });

        // Stays disabled until the tag list has loaded successfully, because the dialog needs
        // tagNames and tagChecked.
        btn_tags = (Button) findViewById(R.id.btn_tags);
        btn_tags.setEnabled(false);

        btn_tags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the check states from the current selection: each selected id is mapped
                // to its dialog row through tagIds, and ids no longer in the tag list are skipped.
                if (tagChecked != null) {
                    for (int i = 0; i < tagChecked.length; ++i)
                        tagChecked[i] = false;
                    for (Integer i : selectedTagIds) {
                        int idx = tagIds.lastIndexOf(i);
                        if ((idx != -1) && (idx < tagChecked.length))
                            tagChecked[idx] = true;
                    }
                }

                // The dialog edits selectedTagIds in place, so this copy is what Cancel restores;
                // OK keeps the edits.
                selectedTagIdsBackup = new ArrayList<>(selectedTagIds);

                AlertDialog.Builder builder = new AlertDialog.Builder(MyDetailsActivity.this);
                builder.setTitle("Select TAGs (3 MAX)")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface di, int id) {
                                di.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int id) {
                                selectedTagIds = selectedTagIdsBackup;
                                di.dismiss();
                            }
                        })
                        .setMultiChoiceItems(tagNames.toArray(new CharSequence[tagNames.size()]), tagChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                int sz = selectedTagIds.size();
                                if (isChecked) {
                                    // A fourth tag is refused by unchecking the row again, both in
                                    // the list view and in the array the dialog reads.
                                    if (sz == 3) {
                                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                                        tagChecked[which] = false;
                                        return;
                                    }
                                    selectedTagIds.add(tagIds.get(which));

                                } else {
                                    // tagIds.get returns an Integer, so remove(Object) takes out
                                    // that id value, not the element at an index.
                                    if (selectedTagIds.contains(tagIds.get(which))) {
                                        selectedTagIds.remove(tagIds.get(which));
                                    } else {
                                        return;
                                    }
                                }
                                changed = true;
                            }
                        });
                AlertDialog alert = builder.create();
                if (!isFinishing())
                    alert.show();
            }
        });



        // Save: validates the form, then on a background thread checks the server version, posts
        // the fields, brings the pictures up to date and reports the outcome.
        final TextView saveButton = (TextView) findViewById(R.id.txt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_name.getText().toString().equals("")) {
                    Toast.makeText(MyDetailsActivity.this, R.string.mycr_err_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                v.setEnabled(false);
                // have_unshot stays true only if no entry is a visible picture, that is, every
                // entry is removed or an empty slot. editable_locked turns true when a server
                // entry (locked) is also marked loaded, as deletePic does.
                boolean editable_locked = false;
                boolean have_unshot = true;
                synchronized (pics) {
                    for (MyDetailPic p : pics) {
                        if (!p.editable && !p.selected)
                            have_unshot = false;
                        if (p.locked && p.loaded)
                            editable_locked = true;
                    }
                }

                // Nothing to send: no field or tag edits and no server picture marked loaded,
                // while at least one picture is present.
                if (!changed && !editable_locked && !have_unshot) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyDetailsActivity.this, R.string.mycr_nothing_save, Toast.LENGTH_SHORT).show();
                            saveButton.setEnabled(true);
                        }
                    });

                    return;
                }

                // An item must keep at least one picture before it can be saved.
                if (have_unshot) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyDetailsActivity.this, R.string.mycr_take_shot, Toast.LENGTH_LONG).show();
                            saveButton.setEnabled(true);
                        }
                    });

                    return;
                }


                final ProgressDialog dialog = new ProgressDialog(MyDetailsActivity.this);
                dialog.setTitle("Save Gallery");
                dialog.setMessage("Please, wait ...");
                dialog.setCancelable(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();

                // All network steps run on this thread, and UI feedback is posted back with
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int res = -1;
                        try {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();

                            // For an existing item, the server's ver must equal the one downloaded
                            // earlier. Only the first child node of the reply is examined, and any
                            // mismatch, including an unreadable reply that leaves tver at -1,
                            // throws "ver", which becomes -4.
                            if (item_id != null) {
                                String out = httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                                        "action=item&token=" + token + "&item=" + item_id);
                                Document doc = db.parse(new InputSource(new ByteArrayInputStream(out.getBytes("utf-8"))));
                                doc.normalize();

                                Element e = doc.getDocumentElement();
                                int tver = -1;
                                if (e.getTagName().equals("result"))
                                    if (e.getAttribute("type").equals("good")) {

                                        Node tmp = e.getFirstChild();
                                        if (tmp.getNodeType() == Node.ELEMENT_NODE) {
                                            Element el = (Element) tmp;
                                            if (el.getTagName().equals("item_gallery"))
                                                tver = Integer.parseInt(el.getAttribute("ver"));
                                        }



                                    }
                                if (tver != ver)
                                    throw new Exception("ver");
                            }

                            // Selected ids joined with "|": [3, 7] becomes "3|7", and an empty
                            // selection sends an empty value.
                            String tags_str = TextUtils.join("|", selectedTagIds);

                            String new_item_id = null;
                            // Item 0 asks the server to create a new item; name and info are
                            // URL-encoded, while the other values are plain numbers or the token.
                            String out = httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                                    "action=save&item=" + ((item_id == null) ? "0" : item_id) +
                                            "&name=" + Uri.encode(txt_name.getText().toString()) +
                                            "&info=" + Uri.encode(txt_info.getText().toString()) +
                                            "&moc=" + (is_moc.isChecked() ? 1 : 0) +
                                            "&tags=" + tags_str +
                                            "&token=" + token);

                            Document doc = db.parse(new InputSource(new ByteArrayInputStream(out.getBytes("utf-8"))));
                            doc.normalize();

                            Element e = doc.getDocumentElement();
                            // A good reply carries the item id in "value"; res stays -1 here and
                            // is set by the picture step below.
                            if (e.getTagName().equals("result"))
                            {
                                if (e.getAttribute("type").equals("good")) {
                                    res = -1;
                                    new_item_id = e.getAttribute("value");
                                }
                                else if (e.getAttribute("code").equals("4010"))
                                    res = -4010;
                            }
                            if (new_item_id != null) {

                                item_id = new_item_id;

                                // shot_r becomes the position of the last server picture still
                                // kept, and shot_e the position of the last server picture at all.
                                // For example, with server pictures 0, 1, 2 and picture 2 removed,
                                // shot_r is 1 and shot_e is 2.
                                synchronized (pics) {
                                    int shot_r = -1;
                                    int shot_e = -1;
                                    for (MyDetailPic p : pics) {
                                        if (!p.editable && p.locked) {
                                            shot_r = p.position;
                                        }
                                        if (p.locked)
                                            shot_e = p.position;
                                    }

                                    // Sync with the server: drop removed pictures, reorder kept ones, upload new ones
                                    int order = 0;
                                    // order counts the visible pictures handled so far and is the
                                    // server position each one should end up at.
                                    res = 0;
                                    for (MyDetailPic p : pics) {
                                        if (p.selected)
                                            continue;
                                        // Removed server pictures past the last kept one can be
                                        // deleted at once without shifting kept ones; they are
                                        // marked ready so the final pass skips them. Removed ones
                                        // at or before shot_r wait until the reordering below is
                                        // done.
                                        if (p.editable) {
                                            if (p.locked && (shot_r < p.position)) {
                                                deleteSrvPic(p.position);
                                                p.ready = true;
                                            }
                                        } else {
                                            // A kept server picture with earlier pictures removed
                                            // moves from p.position down to order, and the entry
                                            // now at that index is marked ready so its pending
                                            // deletion is skipped. When it becomes the first
                                            // picture, its icon is re-uploaded from its own file.
                                            // For example, with pictures 0, 1, 2 and 0 removed,
                                            // picture 1 moves to order 0.
                                            if (p.locked) {
                                                if (order < p.position) {
                                                    MyDetailPic pp = getPic(order);
                                                    if (pp != null) {
                                                        res = reorderSrvPic(order, p.position);
                                                        pp.ready = true;
                                                        if (order == 0)
                                                            res = uploadSrvIco(p.position);
                                                    }
                                                }
                                            } else {
                                                // A new local picture that becomes first while the
                                                // server already holds pictures is uploaded after
                                                // the last server slot and then moved to 0, and the
                                                // icon is rebuilt. For example, with shot_e 2 it
                                                // goes up at 3 and is reordered to 0. Otherwise it
                                                // is uploaded straight at order.
                                                if ((shot_e != -1) && (order == 0)) {
                                                    res = uploadSrvPic(shot_e + 1, p.position);
                                                    if (res == 0) {
                                                        res = reorderSrvPic(0, shot_e + 1);
                                                        if (res == 0)
                                                            res = uploadSrvIco(p.position);
                                                    } else
                                                        break;
                                                } else
                                                    res = uploadSrvPic(order, p.position);
                                            }

                                            ++order;
                                        }
                                        // The first failing step stops the sync and its code is
                                        // reported.
                                        if (res != 0)
                                            break;
                                    }

                                    // Deletes removed server pictures that no earlier step marked
                                    // ready, then sends the update request; its return value does
                                    // not change res.
                                    if (res == 0) {
                                        for (MyDetailPic p : pics) {
                                            if (p.editable && !p.ready && p.locked)
                                                deleteSrvPic(p.position);
                                        }

                                        updateSrv();
                                        res = 0;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The "ver" message marks a version mismatch (-4); any other exception
                            // is reported as an upload error (-3).
                            if ("ver".equals(e.getMessage()))
                                res = -4;
                            else
                                res = -3;
                        }

                        final int finalRes = res;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 0 shows success, -4 the version message, and every other code
                                // the upload error.
                                Toast.makeText(MyDetailsActivity.this,
                                        finalRes == 0 ? getResources().getString(R.string.mycr_save_ok) :
                                            ( finalRes == -4 ? getResources().getString(R.string.mycr_v_incorrect) :
                                            getResources().getString(R.string.mycr_err_upload) ),
                                        Toast.LENGTH_LONG).show();
                                saveButton.setEnabled(true);
                                dialog.dismiss();
                            }
                        });
                        // The screen closes after success, a version mismatch or a 4010 reply, and
                        // the caller is told to reload; other codes leave it open for another try.
                        if ((res == 0) || (res == -4010) || (res == -4)) {
                            saved = true;
                            changed = false;
                            need_reload = true;
                            setResult(RESULT_OK);
                            MyDetailsActivity.this.finish();
                        }

                    }
                }).start();
            }
        });


        // Picks a writable working folder: the external cache if usable, otherwise the internal
        // cache, plus a "moc_edit" subfolder that is created if needed. Without one the screen
        // cannot hold pictures and closes.
        boolean fin = true;
        sdCard = getExternalCacheDir();

        if ((sdCard == null) || (!sdCard.canWrite())) {
            sdCard = getCacheDir();
            if (sdCard == null)
                fin = false;
        }

        if (fin) {
            sdCard = new File(sdCard.getAbsolutePath() + "/moc_edit");
            if (sdCard.isDirectory())
                fin = sdCard.canWrite();
            else {
                fin = sdCard.mkdir();
            }
        }

        if (!fin) {
            Toast.makeText(MyDetailsActivity.this, R.string.mycr_no_storage, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Files are named only by slot position, so leftovers from an earlier item are removed
        // before any slot can show them.
        deleteFiles(sdCard);

        // Picture menu for the current slot: items 0 and 1 are enabled only for an empty slot, and
        // item 2 only for a filled one. The clicks themselves are matched by item id.
        final ImageView btn_add = (ImageView) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                MyDetailPic p = getPic(currentPicIndex);
                boolean isSelected = false;
                boolean allowed = false;
                if (p != null) {
                    isSelected = p.selected;
                    allowed = !p.selected;
                }

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.menu_pic);

                popup.getMenu().getItem(0).setEnabled(isSelected);
                popup.getMenu().getItem(1).setEnabled(isSelected);
                popup.getMenu().getItem(2).setEnabled(allowed);


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Removal updates the dots and the main image straight away, since the
                        // current index may have moved.
                        if (item.getItemId() == R.id.pic_delete) {
                            deletePic();
                            refreshSlider();
                            updateMainImage();
                            return false;
                        }

                        if (item.getItemId() == R.id.pic_gal) {
                            selectImageFromGallery();
                            return false;
                        }

                        if (item.getItemId() == R.id.pic_shot) {

                            try {
                                startCamera();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(MyDetailsActivity.this, R.string.err_shot, Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }

                        return false;
                    }
                });

                popup.show();

            }
        });

        // Tapping the empty-slot prompt goes straight to the camera.
        txt_setpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startCamera();
                } catch (Exception e) {
                    Toast.makeText(MyDetailsActivity.this, R.string.err_shot, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cleared before the download thread fills it from the item_tags element.
        selectedTagIds.clear();
        // Downloads the existing item. The progress dialog's Cancel closes the screen, and the
        // thread's result is posted back through handler.
        if (item_id != null) {

            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("Download Gallery");
            dialog.setMessage("Please, wait..");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // 3 means failure and stays so if anything goes wrong; 0 means fields and
                    // pictures were read (cnt above 0), and 2 means the server answered with code
                    // 4010.
                    int res = 3;
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        String out = httpclient.executeHttpsPost(getResources().getString(R.string.url_items),
                                "action=item&token=" + token + "&item=" + item_id);
                        Document doc = db.parse(new InputSource(new ByteArrayInputStream(out.getBytes("utf-8"))));
                        doc.normalize();

                        Element e = doc.getDocumentElement();
                        if (e.getTagName().equals("result"))
                            if (e.getAttribute("type").equals("good")) {

                                Node tmp = e.getFirstChild();

                                // Visits every child of the result element, handling item_gallery
                                // and item_tags in whatever order they come.
                                do
                                {
                                    if (tmp == null)
                                        break;
                                    if (tmp.getNodeType() == Node.ELEMENT_NODE) {

                                        Element el = (Element) tmp;
                                        if (el.getTagName().equals("item_gallery")) {
                                            name = el.getAttribute("name");
                                            // Backslashes are stripped from the name and
                                            // description before they are shown.
                                            name = name.replace("\\", "");
                                            ver = Integer.parseInt(el.getAttribute("ver"));
                                            cnt = Integer.parseInt(el.getAttribute("cnt"));
                                            status = Integer.parseInt(el.getAttribute("status"));
                                            pub = (Integer.parseInt(el.getAttribute("pub")) == 1);
                                            moc = (Integer.parseInt(el.getAttribute("moc")) == 1);
                                            info = el.getAttribute("info");
                                            info = info.replace("\\", "");

                                            // Creates cnt server entries marked locked, then an
                                            // empty slot if there is room. For example, cnt 4
                                            // gives entries 0 to 3 and slot 4, with cnt becoming
                                            // 5. A cnt of 0 leaves res at 3, so the fields are not
                                            // filled in.
                                            if (cnt > 0) {
                                                res = 0;
                                                int i = 0;
                                                for (; i < cnt; ++i) {
                                                    MyDetailPic p = new MyDetailPic(i, false);
                                                    p.locked = true;
                                                    pics.add(p);
                                                    }

                                                if (cnt < MAX_PICS)
                                                {
                                                    pics.add(new MyDetailPic(i, true));
                                                    ++cnt;
                                                }

                                            }
                                        } else if (el.getTagName().equals("item_tags")) {
                                            tagsString = el.getAttribute("tags");
                                            if (tagsString == null)
                                                tagsString = "";
                                            try {
                                                // The pattern escapes "|" because split takes a
                                                // regular expression; empty parts are skipped, so
                                                // "3||7" gives 3 and 7. A non-numeric part stops
                                                // parsing of the remaining ids.
                                                final String[] tagIds = tagsString.split("\\|");
                                                for (String t : tagIds) {
                                                    if (t.equals(""))
                                                        continue;
                                                    selectedTagIds.add(Integer.parseInt(t));
                                                }
                                            } catch (Exception ex) {}
                                        }
                                    }
                                    tmp = tmp.getNextSibling();
                                } while (( tmp != null));



                            } else if (e.getAttribute("code").equals("4010"))
                                res = 2;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final int finalRes = res;
                    // On 0 the fields are filled in, which fires changeWatcher; changed is cleared
                    // again at the end. On 2 the screen closes with a reload result. The dialog is
                    // dismissed in every case.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalRes == 0) {
                                btn_delmoc.setVisibility(View.VISIBLE);
                                txt_name.setText(name);
                                txt_info.setText(info);
                                is_moc.setChecked(moc);
                                refreshSlider();
                                updateMainImage();
                            } else if (finalRes == 2) {
                                MyDetailsActivity.this.need_reload = true;
                                setResult(RESULT_OK);
                                MyDetailsActivity.this.finish();
                            }
                            dialog.dismiss();
                            changed = false;
                            saved = true;
                        }
                    });

                }
            }).start();
            // The posted result cannot run before onCreate returns on the main thread, so show
            // always comes before dismiss.
            dialog.show();
        } else {
            // A new item starts on its empty slot with the prompt visible and no delete button.
            txt_setpic.setVisibility(View.VISIBLE);
            pb_pic.setVisibility(View.INVISIBLE);
            btn_delmoc.setVisibility(View.GONE);
            refreshSlider();
            updateMainImage();
            changed = false;
            saved = true;
        }

        // Loads the tag list: each "tag" child of a "tags" root adds tag_id and name to the
        // parallel lists, and tagChecked is sized to match. The tags button is enabled only when
        // this succeeds.
        new Thread(new Runnable() {
            @Override
            public void run() {

                int res = 3;
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    String out = httpclient.executeHttpsPost(getResources().getString(R.string.url_tags),
                            "");
                    Document doc = db.parse(new InputSource(new ByteArrayInputStream(out.getBytes("utf-8"))));
                    doc.normalize();

                    Element e = doc.getDocumentElement();
                    if (e.getTagName().equals("tags")) {
                        int tagid;
                        tagNames.clear();
                        tagIds.clear();
                        Node tmp = e.getFirstChild();
                        while (tmp != null)
                        {
                            if (tmp.getNodeType() == Node.ELEMENT_NODE) {

                                Element el = (Element) tmp;
                                if (el.getTagName().equals("tag")) {
                                    tagid = Integer.parseInt(el.getAttribute("tag_id"));
                                    String tagName = el.getAttribute("name");

                                    tagNames.add(tagName);
                                    tagIds.add(tagid);
                                }

                            }
                            tmp = tmp.getNextSibling();
                            if (tmp == null)
                                break;
                        }
                        res = 0;
                        int sz = tagNames.size();
                        tagChecked = new boolean[sz];
                        for (int i=0; i<sz; ++i)
                            tagChecked[i] = false;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                final int finalRes = res;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalRes == 0) {
                            btn_tags.setEnabled(true);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * The result code is set again here, so it reflects need_reload however the screen is closed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (currentBitmap != null)
            currentBitmap.recycle();

        setResult(need_reload? -1 : 0);
    }

    /**
     * Compares the raw screen x of the fling's start and end: a finger moving right shows the
     * previous picture and moving left the next. Equal x values are not handled, and -1 from the
     * search leaves the current picture in place.
     */
    class swGestureDetection extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY)
        {
            if (e1.getRawX() < e2.getRawX())
            {
                int idx = findPrevPic(currentPicIndex);
                if (idx != -1)
                {
                    currentPicIndex = idx;
                    refreshSlider();
                    updateMainImage();
                }
                return true;
            }
            if (e1.getRawX() > e2.getRawX())
            {
                int idx = findNextPic(currentPicIndex);
                if (idx != -1)
                {
                    currentPicIndex = idx;
                    refreshSlider();
                    updateMainImage();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Opens the system picker for images; the choice arrives in onActivityResult under
     * RESULT_LOAD_IMAGE.
     */
    public void selectImageFromGallery () {

        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult( gallery, RESULT_LOAD_IMAGE);
    }

    /**
     * Downloads the server picture at position index into "<index>.jpg" on a background thread.
     * Returns index on success and null when the reply is not an octet-stream body or any step
     * throws.
     */
    class UploadPic extends AsyncTask<Integer, Integer, Integer> {
        @SuppressWarnings("unused")
        @Override
        protected Integer doInBackground(Integer... sUrl) {
            HttpsURLConnection urlConnection = null;
            InputStream is = null;
            FileOutputStream ou = null;
            int index = sUrl[0];
            try {
                // Picture request for this item at server position index; it is sent as the POST
                // body before the reply is read.
                String par = "action=image&item=" + item_id + "&token=" + token + "&order=" + index;

                URL url = new URL(getResources().getString(R.string.url_items));
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(httpclient.HTTP_TIMEOUT);
                urlConnection.setConnectTimeout(httpclient.HTTP_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "utf-8"
                        ));
                writer.write(par);
                writer.close();
                urlConnection.connect();
                int responseCode=urlConnection.getResponseCode();
                int len = urlConnection.getContentLength();
                String ct = urlConnection.getContentType();
                // A reply of any other content type, such as an XML error, is treated as a failure
                // and no file is written.
                if (ct.equals("application/octet-stream"))
                    is = urlConnection.getInputStream();
                else
                {
                    urlConnection.disconnect();
                    return null;
                }
                ou = new FileOutputStream(sdCard.getAbsolutePath() + "/" + index + ".jpg", false);
                byte[] buffer = new byte[2048];
                int read;

                while ( (read = is.read(buffer)) > 0) {
                    ou.write(buffer, 0, read);
                }

                urlConnection.disconnect();

                // The finally block still runs after this return, closing both streams and the
                // connection.
                return index;

            } catch (Exception e) {
            }
            finally {

                try {
                    if (is != null)
                        is.close();
                    if (ou != null)
                        ou.close();
                } catch (Exception e) {}
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        /**
         * Runs on the main thread. The entry is marked hidden so updateMainImage shows it from the
         * file instead of downloading again; the redraw applies to whichever picture is current at
         * that moment.
         */
        protected void onPostExecute(Integer result) {

           if (result != null) {

               synchronized (pics) {
                   MyDetailPic p = MyDetailsActivity.this.getPic(result);
                   if (p != null) {
                       p.hidden = true;
                   }
               }
               MyDetailsActivity.this.updateMainImage();
           }

        }
    }

}
