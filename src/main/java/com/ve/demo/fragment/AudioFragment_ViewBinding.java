/*
 * Looks up the fragment's list and two empty-state text views by id in the inflated root, and sets
 * them to null again on unbind.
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

public class AudioFragment_ViewBinding implements Unbinder {
  private AudioFragment target;

  @UiThread
  public AudioFragment_ViewBinding(AudioFragment target, View source) {
    this.target = target;

    // A missing id, or a view of another type, throws at bind time rather than later on use.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTvNodata = Utils.findRequiredViewAsType(source, R.id.tvNodata, "field 'mTvNodata'", TextView.class);
    target.mTvNodata1 = Utils.findRequiredViewAsType(source, R.id.tvNodata1, "field 'mTvNodata1'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioFragment target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTvNodata = null;
    target.mTvNodata1 = null;
  }
}
