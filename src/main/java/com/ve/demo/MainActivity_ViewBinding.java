/*
 * Connects MainActivity's ad container and its paging view fields to views found by id, using the
 * activity's window unless another source view is given. unbind clears both fields and may run
 * only once; a second call throws IllegalStateException.
 */
package com.ve.demo;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalrivio.publik.ui.ExtViewPagerNoScroll;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mSpotAdContainer = Utils.findRequiredViewAsType(source, R.id.spotAdContainer, "field 'mSpotAdContainer'", RelativeLayout.class);
    target.mMainVPager = Utils.findRequiredViewAsType(source, R.id.mainVPager, "field 'mMainVPager'", ExtViewPagerNoScroll.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpotAdContainer = null;
    target.mMainVPager = null;
  }
}
