package com.dalrivio.publik.picture.photoview;

import android.view.View;

/**
 * A single tap on the photo view; x and y are in the view's pixels.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
