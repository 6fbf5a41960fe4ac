package com.dalrivio.lite.demo.editpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.editpicture.view.StickerView;
import com.dalrivio.lite.demo.editpicture.view.SubtitleView;
import com.ve.stub.CatalogueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The lite photo editor opened as EditPictureActivity.start opens it; the picture is flipped
 * left-right and rotated in the crop tool, gets a text and a sticker from the catalogue's list, and
 * it is exported: the saved file holds the flipped and rotated picture and the sticker, the gallery
 * gets a row and the user is told the path.
 * The gallery insert decodes the saved file with ImageDecoder, which Robolectric's legacy graphics
 * cannot do for Android 15 (no decoder from a file descriptor), so the real graphics run here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPictureSaveTest {

    @Test
    public void editedPictureIsSavedToTheGallery() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        String catalogue = CatalogueServer.start(0) + "/filemanage2/public/filemanage/file/";
        BaseSdkEntry.getSdkService().initConfiguration(null, new UIConfiguration.Builder()
                .setSoundUrl(catalogue + "typeData", catalogue + "appData").setStickerUrl(catalogue + "appData").get());
        // A 64 x 32 picture: red left half, blue right half
        File picture = writePicture("picture.png", 64, 32, 0xFF0000FF);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditPictureActivity.start(host, picture.getAbsolutePath(), 7);
        ShadowActivity.IntentForResult start = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(start);
        assertEquals(7, start.requestCode);
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, start.intent).setup().get();
        idle();

        // Crop tool: the "Flip ↔" button and rotate once, then confirm the tool
        editor.findViewById(R.id.rb_menu_crop).performClick();
        idle();
        ArrayList<View> flips = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(flips, editor.getString(R.string.tools_lbl_mirror_h),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, flips.size());
        flips.get(0).performClick();
        idle();
        editor.findViewById(R.id.rb_rotate).performClick();
        idle();
        editor.findViewById(R.id.btnRight).performClick();
        idle();

        // Overlay tool: a text typed and saved; a sticker tapped in the list of the catalogue's stickers
        editor.findViewById(R.id.rb_menu_doodle).performClick();
        idle();
        // (while the text input is open, its keyboard watch asks for a layout on every layout: no
        // idling until it is saved)
        editor.findViewById(R.id.rb_text).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.menu_text).getVisibility());
        ((EditText) editor.findViewById(R.id.subtitle_et)).setText("Hi");
        editor.findViewById(R.id.subtitle_save).performClick();
        idle();
        assertEquals(1, ((SubtitleView) editor.findViewById(R.id.sv_subtitle)).getSubtitleInfos().size());
        editor.findViewById(R.id.rb_sticker).performClick();
        RecyclerView stickers = editor.findViewById(R.id.rv_sticker);
        for (int i = 0; i < 200 && stickers.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, stickers.getAdapter().getItemCount());
        RecyclerView.ViewHolder sticker = stickers.getAdapter().createViewHolder(stickers, 0);
        stickers.getAdapter().bindViewHolder(sticker, 0);
        sticker.itemView.performClick();
        assertEquals(1, ((StickerView) editor.findViewById(R.id.sv_sticker)).getStickerList().size());
        editor.findViewById(R.id.btnRight).performClick();
        idle();

        // Export
        editor.findViewById(R.id.btnRight).performClick();
        waitUntilFinishing(editor);
        assertTrue(editor.isFinishing());

        String saved = ShadowToast.getTextOfLatestToast();
        assertNotNull(saved);
        Bitmap result = BitmapFactory.decodeFile(saved);
        assertNotNull(result);
        assertEquals(64, result.getWidth());
        assertEquals(32, result.getHeight());
        // Flipped left-right (blue left, red right), then turned a quarter counter-clockwise: red on
        // top, blue below; the text layer covers the black background at the sides
        assertEquals(0xFFFF0000, result.getPixel(20, 2));
        assertEquals(0xFF0000FF, result.getPixel(20, 30));
        assertTrue(result.getPixel(4, 2) != 0xFF000000);
        // The sticker (the catalogue's "sticker3", a green disc) in the middle
        assertEquals(0xFF00C853, result.getPixel(32, 16));

        // The gallery row: named after the saved file, no longer pending, holding the picture
        Cursor cursor = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertNotNull(cursor);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(new File(saved).getName(), cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals(0, cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        Bitmap row = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        cursor.close();
        assertNotNull(row);
        assertEquals(64, row.getWidth());
        assertEquals(32, row.getHeight());
    }

    @Test
    public void sixteenByNineOnAFourByThreePictureIsCutInsideIt() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        File picture = writePicture("four-three.png", 64, 48, 0xFFFF0000);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditPictureActivity.start(host, picture.getAbsolutePath(), 7);
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        idle();

        // Crop tool: the ratio 16:9 picked from the list, then the tool confirmed
        editor.findViewById(R.id.rb_menu_crop).performClick();
        idle();
        editor.findViewById(R.id.rb_scale).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        editor.findViewById(R.id.btnRight).performClick();
        idle();

        // Export: the whole width, cut to 16:9
        editor.findViewById(R.id.btnRight).performClick();
        waitUntilFinishing(editor);
        assertTrue(editor.isFinishing());
        Bitmap result = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast());
        assertNotNull(result);
        assertEquals(64, result.getWidth());
        assertEquals(36, result.getHeight());
    }

    /**
     * The publik picture editor: the picture flipped horizontally and saved.
     */
    @Test
    public void flipHorizontalInThePictureEditorMirrorsTheSavedPictureLeftRight() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        // A 64 x 32 picture: red left half, blue right half
        File picture = writePicture("halves.png", 64, 32, 0xFF0000FF);
        com.dalrivio.publik.picture.EditPictureActivity editor = openPictureEditor(picture, 0);

        // Crop tool: "Flip horizontal", then the tool confirmed
        editor.findViewById(com.dalrivio.publik.R.id.rb_menu_crop).performClick();
        idle();
        editor.findViewById(com.dalrivio.publik.R.id.rb_mirror_h).performClick();
        idle();
        editor.findViewById(com.dalrivio.publik.R.id.rb_cancel).performClick();
        idle();

        // Saved: blue on the left, red on the right, not upside down
        editor.findViewById(com.dalrivio.publik.R.id.btnExport).performClick();
        waitUntilFinishing(editor);
        assertTrue(editor.isFinishing());
        Bitmap result = BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("picture_path"));
        assertNotNull(result);
        assertEquals(0xFF0000FF, result.getPixel(4, 4));
        assertEquals(0xFFFF0000, result.getPixel(60, 28));
    }

    /**
     * The publik picture editor: a subtitle tapped to edit it, and the edit cancelled.
     */
    @Test
    public void subtitleTappedForEditingAndCancelledStaysOnThePicture() throws Exception {
        File picture = writePicture("plain.png", 640, 320, 0xFFFF0000);
        com.dalrivio.publik.picture.EditPictureActivity editor = openPictureEditor(picture, 2);

        // A text typed and confirmed: it sits selected in the middle of the picture
        editor.findViewById(com.dalrivio.publik.R.id.rb_text).performClick();
        ((EditText) editor.findViewById(com.dalrivio.publik.R.id.subtitle_et)).setText("A subtitle to edit");
        editor.findViewById(com.dalrivio.publik.R.id.btn_sure).performClick();
        idle();
        com.dalrivio.publik.picture.view.SubtitleView subtitles = editor.findViewById(com.dalrivio.publik.R.id.sv_subtitle);
        subtitles.draw(new Canvas(Bitmap.createBitmap(subtitles.getWidth(), subtitles.getHeight(), Bitmap.Config.ARGB_8888)));

        // Tapped, it opens for editing; the edit cancelled, it is back
        float x = subtitles.getWidth() / 2f;
        float y = subtitles.getHeight() / 2f;
        subtitles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        subtitles.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, editor.findViewById(com.dalrivio.publik.R.id.menu_text).getVisibility());
        editor.findViewById(com.dalrivio.publik.R.id.btn_cancel).performClick();
        idle();
        assertEquals(1, subtitles.getSubtitleInfos().size());
        assertEquals("A subtitle to edit", subtitles.getSubtitleInfos().get(0).getText());
    }

    /**
     * The publik picture editor: the text colour pressed on one swatch, dragged to another and let
     * go without a fling colours the new text with the swatch where the finger was lifted.
     */
    @Test
    public void textColourDraggedToAnotherSwatchColoursTheNewSubtitle() throws Exception {
        File picture = writePicture("plain.png", 640, 320, 0xFFFF0000);
        com.dalrivio.publik.picture.EditPictureActivity editor = openPictureEditor(picture, 2);
        editor.findViewById(com.dalrivio.publik.R.id.rb_text).performClick();

        // 24 swatches after a 5 px margin: pressed on the second, lifted on the seventh (#F5998C)
        View strip = editor.findViewById(com.dalrivio.publik.R.id.color);
        float swatch = (strip.getWidth() - 10) / 24f;
        float y = strip.getHeight() / 2f;
        float from = 5 + swatch * 1.5f;
        float to = 5 + swatch * 6.5f;
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_MOVE, to, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, to, y, 0));
        ((EditText) editor.findViewById(com.dalrivio.publik.R.id.subtitle_et)).setText("Coloured");
        editor.findViewById(com.dalrivio.publik.R.id.btn_sure).performClick();
        idle();
        com.dalrivio.publik.picture.view.SubtitleView subtitles = editor.findViewById(com.dalrivio.publik.R.id.sv_subtitle);
        assertEquals(0xFFF5998C, subtitles.getSubtitleInfos().get(0).getTextColor());
    }

    /**
     * The gallery: image rows, each with a file the inserting app writes through the resolver.
     */
    public static class Gallery extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mDb.insert("images", null, values);
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), "gallery_" + id).getAbsolutePath());
            mDb.update("images", data, "_id=" + id, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Cursor cursor = mDb.query("images", new String[]{MediaStore.MediaColumns.DATA}, "_id=" + ContentUris.parseId(uri),
                    null, null, null, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            cursor.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return mDb.update("images", values, "_id=" + ContentUris.parseId(uri), null);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete("images", "_id=" + ContentUris.parseId(uri), null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Runs the main looper until the editor finishes, for at most about four seconds.
     */
    private static void waitUntilFinishing(Activity editor) throws Exception {
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The publik picture editor opened on picture in the given mode, as the cover screen opens it.
     */
    private static com.dalrivio.publik.picture.EditPictureActivity openPictureEditor(File picture, int mode) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.dalrivio.publik.picture.EditPictureActivity.start(host, picture.getAbsolutePath(), 0, "", mode, true, 613);
        com.dalrivio.publik.picture.EditPictureActivity editor = Robolectric.buildActivity(
                com.dalrivio.publik.picture.EditPictureActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return editor;
    }

    /**
     * A red picture whose right half has the given colour.
     */
    private static File writePicture(String name, int width, int height, int right) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return picture;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
