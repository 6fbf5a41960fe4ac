/*
 * Fills the five view fields of a StoreAdapter.ViewHolder from its item view, looking each one up
 * by id, and unbind nulls them again. Every lookup throws when its id is missing or the view has
 * the wrong type.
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

public class VideoFragment$StoreAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VideoFragment.StoreAdapter.ViewHolder target;

  @UiThread
  public VideoFragment$StoreAdapter$ViewHolder_ViewBinding(VideoFragment.StoreAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mIvCover = Utils.findRequiredViewAsType(source, R.id.ivCover, "field 'mIvCover'", ImageView.class);
    target.mBtnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'mBtnEdit'", ImageView.class);
    target.mTvCreateTime = Utils.findRequiredViewAsType(source, R.id.tvCreateTime, "field 'mTvCreateTime'", TextView.class);
    target.mBtnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'mBtnDelete'", ImageView.class);
    // mBtnMore is a plain View, so it is looked up without a type check.
    target.mBtnMore = Utils.findRequiredView(source, R.id.btnMore, "field 'mBtnMore'");
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoFragment.StoreAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvCover = null;
    target.mBtnEdit = null;
    target.mTvCreateTime = null;
    target.mBtnDelete = null;
    target.mBtnMore = null;
  }
}
