/*
 * Lets a caller build ClipOptions and start this screen, which receives those options as intent
 * extras. Both paths must be present. Once the view has a size, the picture is decoded at a
 * reduced scale and shown in ClipImageView. The clip button takes the view's cut on the main
 * thread and saves it on a pool thread. It then returns the same options with RESULT_OK, or with
 * RESULT_CANCELED if saving failed. Cancel, a missing path or an unreadable picture end with
 * RESULT_CANCELED.
 */
package com.dalrivio.lite.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.cliputil.ClipImageView;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.utils.BitmapLoader;

/**
 * Cuts a picture to an aspect: the picture from inputPath under a frame of aspectX : aspectY; the
 * cut is written to outputPath as JPEG and the options come back with RESULT_OK.
 */
public class ClipImageActivity extends BaseActivity implements View.OnClickListener {
    private ClipImageView clipImageView;
    private ClipOptions options;

    /**
     * Entry point for callers: chain the builder methods, then call startForResult.
     */
    public static ClipOptions prepare() {
        return new ClipOptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veliteuisdk_activity_clip_image);
        options = ClipOptions.createFromIntent(getIntent());
        // If either path is missing the screen ends at once with no result data.
        if (TextUtils.isEmpty(options.getInputPath()) || TextUtils.isEmpty(options.getOutputPath())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        clipImageView = $(R.id.clip_image_view);
        clipImageView.setAspect(options.aspectX, options.aspectY);
        clipImageView.setMaxOutputWidth(options.maxWidth);
        clipImageView.setTip(options.tip);
        $(R.id.cancel).setOnClickListener(this);
        $(R.id.clip).setOnClickListener(this);
        // Queued on the view so loadPicture runs after onCreate returns, normally once the view is
        // laid out and getWidth gives its real size. The max(1, …) below covers a zero width.
        clipImageView.post(new Runnable() {
            @Override
            public void run() {
                loadPicture();
            }
        });
    }

    private void loadPicture() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Reads only the size; no pixels are decoded. An unreadable file leaves outWidth at -1, so
        // the loop below stops at sample 1 and the full decode returns null.
        BitmapFactory.decodeFile(options.getInputPath(), opts);
        // Decoded at about twice the view's width at most.
        int target = Math.max(1, clipImageView.getWidth() * 2);
        int sample = 1;
        // Doubles the sample while one more halving still leaves the width at or above the target.
        // For a 540 px view the target is 1080; a 4000 px picture gives sample 2 (4000/2 = 2000
        // passes, 4000/4 = 1000 fails), so it decodes at 2000 px. Height is not considered.
        while (opts.outWidth / (sample * 2) >= target) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off for the real decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(options.getInputPath(), opts);
        if (bitmap == null) {
            onToast(R.string.veliteuisdk_load_http_failed);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        clipImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.clip) {
            // With no cut the screen stays open and nothing happens.
            final Bitmap bitmap = clipImageView.clip();
            if (bitmap == null) {
                return;
            }
            ThreadPoolUtils.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
                // Written in onBackground and read in onEnd.
                private boolean saved;

                @Override
                public void onBackground() {
                    saved = BitmapLoader.saveBitmap(bitmap, options.getOutputPath(), false);
                    // Recycled whether or not the save worked, so this bitmap must not be used
                    // after this point.
                    bitmap.recycle();
                }

                @Override
                public void onEnd() {
                    // If the screen is already closing, for example after cancel was tapped while
                    // saving, no result is set.
                    if (isFinishing()) {
                        return;
                    }
                    Intent data = new Intent();
                    // Data is attached even on failure; the caller reads outputPath back through
                    // createFromIntent.
                    options.writeTo(data);
                    setResult(saved ? RESULT_OK : RESULT_CANCELED, data);
                    finish();
                }
            });
        }
    }

    /**
     * The cut's settings, carried in the intent both ways.
     */
    public static class ClipOptions {
        private int aspectX = 1;
        private int aspectY = 1;
        /**
         * Neither maxWidth nor tip has a builder method; createFromIntent is what fills them.
         */
        private int maxWidth = 0;
        private String tip;
        private String inputPath;
        private String outputPath;

        public ClipOptions aspectX(int aspectX) {
            this.aspectX = aspectX;
            return this;
        }

        public ClipOptions aspectY(int aspectY) {
            this.aspectY = aspectY;
            return this;
        }

        public ClipOptions inputPath(String path) {
            inputPath = path;
            return this;
        }

        public ClipOptions outputPath(String path) {
            outputPath = path;
            return this;
        }

        public String getInputPath() {
            return inputPath;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public void startForResult(Activity from, int requestCode) {
            Intent intent = new Intent(from, ClipImageActivity.class);
            writeTo(intent);
            from.startActivityForResult(intent, requestCode);
        }

        /**
         * Must use the same six keys as createFromIntent; renaming one here without the other
         * loses that setting on the way through.
         */
        void writeTo(Intent intent) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("maxWidth", maxWidth);
            intent.putExtra("tip", tip);
            intent.putExtra("inputPath", inputPath);
            intent.putExtra("outputPath", outputPath);
        }

        public static ClipOptions createFromIntent(Intent intent) {
            ClipOptions o = new ClipOptions();
            // Missing extras fall back to 1, 1 and 0, with null strings. Null paths make onCreate
            // cancel.
            o.aspectX = intent.getIntExtra("aspectX", 1);
            o.aspectY = intent.getIntExtra("aspectY", 1);
            o.maxWidth = intent.getIntExtra("maxWidth", 0);
            o.tip = intent.getStringExtra("tip");
            o.inputPath = intent.getStringExtra("inputPath");
            o.outputPath = intent.getStringExtra("outputPath");
            return o;
        }
    }
}
