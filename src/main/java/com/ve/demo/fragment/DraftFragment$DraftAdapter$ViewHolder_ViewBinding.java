/*
 * Links one draft grid cell's holder to its child views. The constructor looks up five views in
 * the inflated item and stores them on the holder, and unbind clears them again, which is allowed
 * once per binding.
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

public class DraftFragment$DraftAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets this to null, which marks the binding as released.
   */
  private DraftFragment.DraftAdapter.ViewHolder target;

  @UiThread
  public DraftFragment$DraftAdapter$ViewHolder_ViewBinding(DraftFragment.DraftAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The lookup fails with an error naming the field when the id is missing or the view has a
    // different type.
    target.mIvCover = Utils.findRequiredViewAsType(source, R.id.ivCover, "field 'mIvCover'", ImageView.class);
    target.mBtnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'mBtnEdit'", ImageView.class);
    target.mTvCreateTime = Utils.findRequiredViewAsType(source, R.id.tvCreateTime, "field 'mTvCreateTime'", TextView.class);
    target.mBtnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'mBtnDelete'", ImageView.class);
    // The more button is kept as a plain View, so no type check is made for it.
    target.mBtnMore = Utils.findRequiredView(source, R.id.btnMore, "field 'mBtnMore'");
  }

  @Override
  @CallSuper
  public void unbind() {
    DraftFragment.DraftAdapter.ViewHolder target = this.target;
    // A second unbind call fails here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvCover = null;
    target.mBtnEdit = null;
    target.mTvCreateTime = null;
    target.mBtnDelete = null;
    target.mBtnMore = null;
  }
}
