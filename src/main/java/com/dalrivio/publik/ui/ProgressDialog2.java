package com.dalrivio.publik.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog with a message, a horizontal progress bar and the percentage reached.
 */
public class ProgressDialog2 extends Dialog {
    protected final LinearLayout mContent;
    private final ProgressBar mProgressBar;
    private final TextView mPercentText;

    public ProgressDialog2(Context context, CharSequence message) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        mContent.setPadding(padding, padding, padding, padding);
        mContent.setBackgroundColor(0xE6222222);
        TextView messageText = new TextView(context);
        messageText.setTextColor(Color.WHITE);
        messageText.setText(message);
        mContent.addView(messageText);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mContent.addView(mProgressBar, new LinearLayout.LayoutParams((int) (220 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mPercentText = new TextView(context);
        mPercentText.setTextColor(Color.WHITE);
        mContent.addView(mPercentText);
        setContentView(mContent);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        updatePercent();
    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
        updatePercent();
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        updatePercent();
    }

    private void updatePercent() {
        int max = mProgressBar.getMax();
        int percent = max > 0 ? (int) (100L * mProgressBar.getProgress() / max) : 0;
        mPercentText.setText(percent + "%");
    }
}
