/*
 * Binds the views of one StoreAdapter.ViewHolder row by id and clears them again on unbind.
 */
package com.ve.demo.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ve.demo.R;

public class AudioFragment$StoreAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AudioFragment.StoreAdapter.ViewHolder target;

  @UiThread
  public AudioFragment$StoreAdapter$ViewHolder_ViewBinding(AudioFragment.StoreAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the row layout, naming the field in the message;
    // the typed variants also cast to the given class.
    target.mIvCover = Utils.findRequiredViewAsType(source, R.id.ivCover, "field 'mIvCover'", ImageView.class);
    target.mBtnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'mBtnEdit'", ImageView.class);
    target.mTvCreateTime = Utils.findRequiredViewAsType(source, R.id.tvCreateTime, "field 'mTvCreateTime'", TextView.class);
    target.mBtnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'mBtnDelete'", ImageView.class);
    // btnMore is kept as a plain View, so no cast is applied.
    target.mBtnMore = Utils.findRequiredView(source, R.id.btnMore, "field 'mBtnMore'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AudioFragment.StoreAdapter.ViewHolder target = this.target;
    // target is cleared before the fields, so a second call to unbind throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvCover = null;
    target.mBtnEdit = null;
    target.mTvCreateTime = null;
    target.mBtnDelete = null;
    target.mBtnMore = null;
  }
}
