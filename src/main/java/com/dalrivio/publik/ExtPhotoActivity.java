/*
 * Draws a text onto a plain colour and saves it as a PNG picture, which is returned to the caller
 * as a media object. Callers open it through start or startForResult, or through startEdit with an
 * earlier ExtPicInfo; the text and colour choice are then filled in from that info. onDone checks
 * the text, picks the colours, draws the picture with draw, saves it and ends the screen. If the
 * text is empty, saving fails or the media object is refused, a toast is shown and the screen
 * stays open.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.utils.BitmapLoader;

import java.io.File;

/**
 * Makes a picture of a text on a plain colour (a title card). The picture comes back to the
 * caller's onActivityResult as a MediaObject under "extra_media_objects", with what it was drawn
 * from under "extra_ext_pic_info", so it can be edited again (startEdit).
 */
public class ExtPhotoActivity extends BaseActivity {
    /**
     * The same key carries the earlier info into startEdit and the new info back in the result, so
     * a result can be passed straight to startEdit again.
     */
    private static final String EXTRA_EXT_PIC_INFO = "extra_ext_pic_info";
    /**
     * Every picture is a fixed 720 by 1280 portrait bitmap, whatever the screen size.
     */
    private static final int PICTURE_WIDTH = 720;
    private static final int PICTURE_HEIGHT = 1280;

    private EditText mTextView;
    private RadioGroup mColorGroup;

    /**
     * The context must be an Activity.
     */
    public static void start(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(context, ExtPhotoActivity.class), requestCode);
    }

    /**
     * Another name for start, with the same Activity requirement.
     */
    public static void startForResult(Context context, int requestCode) {
        start(context, requestCode);
    }

    /**
     * Opens with the text and colours of an earlier picture.
     */
    public static void startEdit(Context context, ExtPicInfo info, int requestCode) {
        // The ExtPicInfo travels as a Parcelable extra, which onCreate reads back with
        // getParcelableExtra.
        Intent intent = new Intent(context, ExtPhotoActivity.class);
        intent.putExtra(EXTRA_EXT_PIC_INFO, info);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vepub_album_ext_photo);
        mTextView = $(R.id.etExtPhotoText);
        mColorGroup = $(R.id.rgExtPhotoColor);
        // This is null when the screen was opened by start, so the fields keep their layout
        // defaults.
        ExtPicInfo info = getIntent().getParcelableExtra(EXTRA_EXT_PIC_INFO);
        if (info != null) {
            mTextView.setText(info.getText());
            // Only exact white and exact black map back to their buttons; any other background
            // colour selects the third button.
            if (info.getBgColor() == Color.WHITE) {
                mColorGroup.check(R.id.rbExtPhotoLight);
            } else if (info.getBgColor() == Color.BLACK) {
                mColorGroup.check(R.id.rbExtPhotoDark);
            } else {
                mColorGroup.check(R.id.rbExtPhotoRed);
            }
        }
        $(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back button returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        $(R.id.btnExtPhotoDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void onDone() {
        // The text is trimmed first, so text made only of spaces or line breaks counts as empty
        // and is refused with the hint toast.
        String text = mTextView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            onToast(R.string.album_ext_photo_hint);
            return;
        }
        // If no button is checked, the id is -1 and the background falls through to black. The
        // text is black only on white and white on both other colours.
        int checked = mColorGroup.getCheckedRadioButtonId();
        int bgColor = checked == R.id.rbExtPhotoLight ? Color.WHITE
                : (checked == R.id.rbExtPhotoRed ? Color.rgb(0xD8, 0x3A, 0x3A) : Color.BLACK);
        int textColor = bgColor == Color.WHITE ? Color.BLACK : Color.WHITE;
        ExtPicInfo info = new ExtPicInfo(text, textColor, bgColor);
        // getExternalFilesDir can return null when shared storage is not available; the picture
        // then goes under the internal files directory.
        File dir = getExternalFilesDir("ext_pictures");
        if (dir == null) {
            dir = new File(getFilesDir(), "ext_pictures");
        }
        // The current time in milliseconds keeps each file name distinct from earlier pictures.
        String path = new File(dir, "ext_" + System.currentTimeMillis() + ".png").getAbsolutePath();
        Bitmap bitmap = draw(info);
        boolean saved = BitmapLoader.saveBitmap(bitmap, path, true);
        // The bitmap is recycled right after the save, whether or not it succeeded; only the file
        // on disk is used from here on.
        bitmap.recycle();
        if (!saved) {
            onToast(R.string.album_media_invalid);
            return;
        }
        try {
            // The MediaObject constructor can throw InvalidArgumentException for the new file;
            // that case shows a toast and no result is set.
            MediaObject media = new MediaObject(path);
            Intent intent = new Intent();
            intent.putExtra("extra_media_objects", media);
            intent.putExtra(EXTRA_EXT_PIC_INFO, info);
            setResult(RESULT_OK, intent);
            finish();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            onToast(R.string.album_media_invalid);
        }
    }

    /**
     * The text centred line by line on the colour, sized to fit the widest line.
     */
    private Bitmap draw(ExtPicInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(info.getBgColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(info.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        String[] lines = info.getText().split("\n");
        // Text starts at 72 px and is scaled down only when the widest line passes 90% of the
        // width, 648 px. For example, a widest line of 800 px gives 72 × 648 / 800 = 58.32 px.
        float textSize = 72;
        paint.setTextSize(textSize);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        if (widest > PICTURE_WIDTH * 0.9f) {
            textSize = textSize * PICTURE_WIDTH * 0.9f / widest;
            paint.setTextSize(textSize);
        }
        float lineHeight = textSize * 1.3f;
        // The block of lines is centred vertically, and textSize is added because drawText takes a
        // baseline. For two lines at 72 px, the line height is 93.6 and y starts at (1280 − 187.2)
        // / 2 + 72 = 618.4.
        float y = (PICTURE_HEIGHT - lineHeight * lines.length) / 2 + textSize;
        for (String line : lines) {
            canvas.drawText(line, PICTURE_WIDTH / 2f, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }
}
