/*
 * Binds VipActivity's views by id onto its fields, wires click handlers to its methods, and undoes
 * both in unbind. The constructor does all lookups in one pass, and Utils throws for any required
 * view missing from the layout, naming the field or method in the message. Clicks go through
 * DebouncingOnClickListener, which drops a click that comes right after another. Each view that
 * gets a listener is also held in a field here so unbind can detach it. unbind may run only once:
 * after that the target is cleared and a second call throws.
 */
package com.ve.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvaza.VirtualVideoView;
import com.ve.demo.ui.CheckableLinearLayout;

/**
 * Fills VipActivity's view fields and click handlers, and undoes both in unbind. Each view that
 * gets a listener is also kept in a field here, so unbind can detach that listener.
 */
public class VipActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; null means the bindings are already released,
   * which unbind checks to refuse a second call.
   */
  private VipActivity target;

  /**
   * Each of these fields holds a view that got a click listener, only so unbind can reach it and
   * set its listener back to null.
   */
  private View rbYearLayoutView;

  private View ivMuteView;

  private View rbYearView;

  private View rbMouthLayoutView;

  private View rbMouthView;

  private View rbForeverLayoutView;

  private View rbForeverView;

  private View btnBuyNowView;

  private View btnLeftView;

  @UiThread
  public VipActivity_ViewBinding(VipActivity target) {
    // The activity's whole decor view is the search root, so the activity's content view must be
    // set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VipActivity_ViewBinding(final VipActivity target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener: it is found as a plain View,
    // then cast for the field, then kept for unbind.
    View view;
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
    target.mVvMediaPlayer = Utils.findRequiredViewAsType(source, R.id.vvMediaPlayer, "field 'mVvMediaPlayer'", VirtualVideoView.class);
    target.mTvVipMsg = Utils.findRequiredViewAsType(source, R.id.tvVipMsg, "field 'mTvVipMsg'", TextView.class);
    // The description names both the field and the method, so a missing view's error shows what
    // depended on it.
    view = Utils.findRequiredView(source, R.id.rbYearLayout, "field 'mRbYearLayout' and method 'onMRbYearClicked'");
    target.mRbYearLayout = Utils.castView(view, R.id.rbYearLayout, "field 'mRbYearLayout'", CheckableLinearLayout.class);
    rbYearLayoutView = view;
    // The rbYearLayout row and the rbYear radio button both call onMRbYearClicked, so tapping
    // either picks the same option; the Mouth and Forever pairs below follow the same pattern.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbYearClicked();
      }
    });
    // The mute view has its own handler and is not tied to any of the three options.
    view = Utils.findRequiredView(source, R.id.ivMute, "field 'mIvMute' and method 'onMuteClick'");
    target.mIvMute = Utils.castView(view, R.id.ivMute, "field 'mIvMute'", ImageView.class);
    ivMuteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbYear, "field 'mRbYear' and method 'onMRbYearClicked'");
    target.mRbYear = Utils.castView(view, R.id.rbYear, "field 'mRbYear'", AppCompatRadioButton.class);
    rbYearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbYearClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbMouthLayout, "field 'mRbMouthLayout' and method 'onMRbMouthClicked'");
    target.mRbMouthLayout = Utils.castView(view, R.id.rbMouthLayout, "field 'mRbMouthLayout'", CheckableLinearLayout.class);
    rbMouthLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbMouthClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbMouth, "field 'mRbMouth' and method 'onMRbMouthClicked'");
    target.mRbMouth = Utils.castView(view, R.id.rbMouth, "field 'mRbMouth'", AppCompatRadioButton.class);
    rbMouthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbMouthClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbForeverLayout, "field 'mRbForeverLayout' and method 'onMRbForeverClicked'");
    target.mRbForeverLayout = Utils.castView(view, R.id.rbForeverLayout, "field 'mRbForeverLayout'", CheckableLinearLayout.class);
    rbForeverLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbForeverClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbForever, "field 'mRbForever' and method 'onMRbForeverClicked'");
    target.mRbForever = Utils.castView(view, R.id.rbForever, "field 'mRbForever'", AppCompatRadioButton.class);
    rbForeverView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbForeverClicked();
      }
    });
    // Views bound only for display have no listener, so no reference is kept here; unbind only
    // nulls their activity fields.
    target.mTvYearCostSrc = Utils.findRequiredViewAsType(source, R.id.tvYearCostSrc, "field 'mTvYearCostSrc'", TextView.class);
    target.mTvMouthCostSrc = Utils.findRequiredViewAsType(source, R.id.tvMouthCostSrc, "field 'mTvMouthCostSrc'", TextView.class);
    target.mTvMouthCostReal = Utils.findRequiredViewAsType(source, R.id.tvMouthCostReal, "field 'mTvMouthCostReal'", TextView.class);
    target.mTvForeverCostReal = Utils.findRequiredViewAsType(source, R.id.tvForeverCostReal, "field 'mTvForeverCostReal'", TextView.class);
    target.mTvForeverCostSrc = Utils.findRequiredViewAsType(source, R.id.tvForeverCostSrc, "field 'mTvForeverCostSrc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnBuyNow, "field 'mBtnBuyNow' and method 'onBuy'");
    // Cast only to View, so the field accepts whatever widget the layout uses for the buy button.
    target.mBtnBuyNow = Utils.castView(view, R.id.btnBuyNow, "field 'mBtnBuyNow'", View.class);
    btnBuyNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBuy();
      }
    });
    target.mUnVipLayout = Utils.findRequiredViewAsType(source, R.id.un_vip_layout, "field 'mUnVipLayout'", LinearLayout.class);
    target.mVipPrivilegeLayout = Utils.findRequiredViewAsType(source, R.id.vip_privilege_layout, "field 'mVipPrivilegeLayout'", ViewGroup.class);
    target.mVipTime = Utils.findRequiredViewAsType(source, R.id.vip_time, "field 'mVipTime'", TextView.class);
    target.mTvMonthSkuSubed = Utils.findRequiredViewAsType(source, R.id.tvMonthSkuSubed, "field 'mTvMonthSkuSubed'", TextView.class);
    target.mTvYearSkuSubed = Utils.findRequiredViewAsType(source, R.id.tvYearSkuSubed, "field 'mTvYearSkuSubed'", TextView.class);
    target.mTvForeverSkuSubed = Utils.findRequiredViewAsType(source, R.id.tvForeverSkuSubed, "field 'mTvForeverSkuSubed'", TextView.class);
    target.mTvFreeMonth = Utils.findRequiredViewAsType(source, R.id.tv_free_month, "field 'mTvFreeMonth'", TextView.class);
    target.mTvFreeYear = Utils.findRequiredViewAsType(source, R.id.tv_free_year, "field 'mTvFreeYear'", TextView.class);
    // Only a method is bound here: no activity field is set for btnLeft, so btnLeftView is the
    // only reference this class keeps to it.
    view = Utils.findRequiredView(source, R.id.btnLeft, "method 'onMBtnLeftClicked'");
    btnLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMBtnLeftClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local before the field is cleared, so a second call sees null and
    // throws instead of touching released views.
    VipActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view fields drops its references to the view tree.
    target.mTvTitle = null;
    target.mVvMediaPlayer = null;
    target.mTvVipMsg = null;
    target.mRbYearLayout = null;
    target.mIvMute = null;
    target.mRbYear = null;
    target.mRbMouthLayout = null;
    target.mRbMouth = null;
    target.mRbForeverLayout = null;
    target.mRbForever = null;
    target.mTvYearCostSrc = null;
    target.mTvMouthCostSrc = null;
    target.mTvMouthCostReal = null;
    target.mTvForeverCostReal = null;
    target.mTvForeverCostSrc = null;
    target.mBtnBuyNow = null;
    target.mUnVipLayout = null;
    target.mVipPrivilegeLayout = null;
    target.mVipTime = null;
    target.mTvMonthSkuSubed = null;
    target.mTvYearSkuSubed = null;
    target.mTvForeverSkuSubed = null;
    target.mTvFreeMonth = null;
    target.mTvFreeYear = null;

    // Listeners are removed before the references are dropped; otherwise the views would keep the
    // anonymous listeners, and through them the activity, alive.
    rbYearLayoutView.setOnClickListener(null);
    rbYearLayoutView = null;
    ivMuteView.setOnClickListener(null);
    ivMuteView = null;
    rbYearView.setOnClickListener(null);
    rbYearView = null;
    rbMouthLayoutView.setOnClickListener(null);
    rbMouthLayoutView = null;
    rbMouthView.setOnClickListener(null);
    rbMouthView = null;
    rbForeverLayoutView.setOnClickListener(null);
    rbForeverLayoutView = null;
    rbForeverView.setOnClickListener(null);
    rbForeverView = null;
    btnBuyNowView.setOnClickListener(null);
    btnBuyNowView = null;
    // btnLeft is released last in the same way, though the activity never held a field for it.
    btnLeftView.setOnClickListener(null);
    btnLeftView = null;
  }
}
