package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * ProgressDialog2 with a cancel button under the bar; the button calls the cancel listener.
 */
public class ProgressDialog3 extends ProgressDialog2 {
    private ProgressCancelListener mCancelListener;

    public ProgressDialog3(Context context, CharSequence message) {
        super(context, message);
        TextView cancelButton = new TextView(context);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setText(android.R.string.cancel);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        cancelButton.setPadding(padding, padding, padding, padding);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onCancelClicked();
                }
            }
        });
        mContent.addView(cancelButton);
    }

    public void setCancelListener(ProgressCancelListener listener) {
        mCancelListener = listener;
    }

    public void setProgressCancelListener(ProgressCancelListener listener) {
        setCancelListener(listener);
    }

    public void updateMax(int max) {
        setMax(max);
    }

    public void updateProgress(int progress) {
        setProgress(progress);
    }

    public interface ProgressCancelListener {
        void onCancelClicked();
    }
}
