/*
 * Links the draft screen to its grid and its two empty-state texts. The constructor looks up all
 * three by id and type, and unbind clears them once.
 */
package com.ve.demo.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ve.demo.R;

public class DraftFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being filled; null after unbind.
   */
  private DraftFragment target;

  @UiThread
  public DraftFragment_ViewBinding(DraftFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTvNodata = Utils.findRequiredViewAsType(source, R.id.tvNodata, "field 'mTvNodata'", TextView.class);
    target.mTvNodata1 = Utils.findRequiredViewAsType(source, R.id.tvNodata1, "field 'mTvNodata1'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DraftFragment target = this.target;
    // A repeated unbind fails here rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTvNodata = null;
    target.mTvNodata1 = null;
  }
}
