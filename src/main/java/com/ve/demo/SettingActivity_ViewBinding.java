/*
 * Connects SettingActivity to its layout. The constructor looks up views by ID under a source view
 * and stores them in the activity's fields. It also attaches debounced click listeners that call
 * the activity's handler methods, and unbind later reverses all of this. Construction and unbind
 * must pair one-to-one, because unbind clears the target and throws if it is called again.
 */
package com.ve.demo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. It is non-null from construction until unbind, which sets it to null and
   * uses that null as the already-unbound marker.
   */
  private SettingActivity target;

  /**
   * Each of these View fields keeps a clicked view so unbind can remove its listener. The activity
   * gets no field for the language, size, score, privacy, agreement, thank and cache rows, so
   * these references are the only way back to those views.
   */
  private View ivLeftView;

  private View btnLogoutView;

  private View vipLayoutView;

  private View inviteLayoutView;

  private View feedbackLayoutView;

  private View languageLayoutView;

  private View sizeLayoutView;

  private View scoreLayoutView;

  private View privacyPolicyLayoutView;

  private View userGreementLayoutView;

  private View thankLayoutView;

  private View cacheLayoutView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Uses the window's decor view as the search root, so an ID anywhere in the activity's view
    // tree can be found. The layout must already be in place, or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException naming the quoted field when the ID
    // is absent under source. It also fails when the view is not of the given class, so a layout
    // change breaks here at bind time rather than later through a null field.
    target.mTvLanguageValue = Utils.findRequiredViewAsType(source, R.id.tvLanguageValue, "field 'mTvLanguageValue'", TextView.class);
    target.mTvSizeValue = Utils.findRequiredViewAsType(source, R.id.tvSizeValue, "field 'mTvSizeValue'", TextView.class);
    target.mMenuSizeVip = Utils.findRequiredViewAsType(source, R.id.menu_size_vip, "field 'mMenuSizeVip'", ImageView.class);
    // A view that needs both a field and a click handler is found once, cast for the field,
    // remembered for unbind and then given its listener. The description string lists both uses so
    // that a lookup failure names them.
    View view = Utils.findRequiredView(source, R.id.ivLeft, "field 'mIvLeft' and method 'onViewClicked'");
    target.mIvLeft = Utils.castView(view, R.id.ivLeft, "field 'mIvLeft'", ImageView.class);
    ivLeftView = view;
    // DebouncingOnClickListener ignores a click that follows another debounced click before the
    // next frame, so a fast double tap does not call the handler twice. The listener captures
    // target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.mTvAppVersion = Utils.findRequiredViewAsType(source, R.id.tvAppVersion, "field 'mTvAppVersion'", TextView.class);
    target.mTvCacheValue = Utils.findRequiredViewAsType(source, R.id.tvCacheValue, "field 'mTvCacheValue'", TextView.class);
    // The local view variable is reused for each block. It must be copied into its own field
    // before being reassigned, or unbind could not reach the earlier view.
    view = Utils.findRequiredView(source, R.id.btnLogout, "field 'mBtnLoginOut' and method 'onBtnLoginOutClick'");
    target.mBtnLoginOut = Utils.castView(view, R.id.btnLogout, "field 'mBtnLoginOut'", Button.class);
    btnLogoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginOutClick();
      }
    });
    target.mIvLoginConf = Utils.findRequiredViewAsType(source, R.id.ivLoginConf, "field 'mIvLoginConf'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.vipLayout, "field 'mVipLayout' and method 'onVipClicked'");
    target.mVipLayout = Utils.castView(view, R.id.vipLayout, "field 'mVipLayout'", RelativeLayout.class);
    vipLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVipClicked();
      }
    });
    target.mConfigLoginLayout = Utils.findRequiredViewAsType(source, R.id.config_login_layout, "field 'mConfigLoginLayout'", LinearLayout.class);
    target.mTvGetVip = Utils.findRequiredViewAsType(source, R.id.tvGetVip, "field 'mTvGetVip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.config_invite_layout, "field 'mConfigInviteLayout' and method 'onMConfigInviteLayoutClicked'");
    target.mConfigInviteLayout = Utils.castView(view, R.id.config_invite_layout, "field 'mConfigInviteLayout'", LinearLayout.class);
    inviteLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigInviteLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_feedback_layout, "field 'mConfigFeedbackLayout' and method 'onFeedbackClicked'");
    target.mConfigFeedbackLayout = Utils.castView(view, R.id.config_feedback_layout, "field 'mConfigFeedbackLayout'", LinearLayout.class);
    feedbackLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackClicked();
      }
    });
    // From here on the rows are only click targets. findRequiredView still throws if the ID is
    // missing, but nothing is cast or stored on the activity.
    view = Utils.findRequiredView(source, R.id.config_language_layout, "method 'onMConfigLanguageLayoutClicked'");
    languageLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigLanguageLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_size_layout, "method 'onMConfigSizeLayoutClicked'");
    sizeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigSizeLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_score_layout, "method 'onMConfigScoreLayoutClicked'");
    scoreLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigScoreLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_privacy_policy_layout, "method 'onMConfigPrivacyPolicyLayoutClicked'");
    privacyPolicyLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigPrivacyPolicyLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_user_greement_layout, "method 'onMConfigUserGreementLayoutClicked'");
    userGreementLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigUserGreementLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_thank_layout, "method 'onMConfigThankLayoutClicked'");
    thankLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMConfigThankLayoutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.config_cache_layout, "method 'onCacheClicked'");
    cacheLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCacheClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying target to a local and nulling the field first means a second unbind sees null and
    // throws. For example, calling unbind from two teardown paths fails on the second call.
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields drops its references into the view tree after teardown.
    target.mTvLanguageValue = null;
    target.mTvSizeValue = null;
    target.mMenuSizeVip = null;
    target.mIvLeft = null;
    target.mTvAppVersion = null;
    target.mTvCacheValue = null;
    target.mBtnLoginOut = null;
    target.mIvLoginConf = null;
    target.mVipLayout = null;
    target.mConfigLoginLayout = null;
    target.mTvGetVip = null;
    target.mConfigInviteLayout = null;
    target.mConfigFeedbackLayout = null;

    // Every listener captures target, so each must be removed; otherwise a view kept alive
    // elsewhere would keep the activity reachable. These View fields are non-null here only
    // because the constructor assigned all of them.
    ivLeftView.setOnClickListener(null);
    ivLeftView = null;
    btnLogoutView.setOnClickListener(null);
    btnLogoutView = null;
    vipLayoutView.setOnClickListener(null);
    vipLayoutView = null;
    inviteLayoutView.setOnClickListener(null);
    inviteLayoutView = null;
    feedbackLayoutView.setOnClickListener(null);
    feedbackLayoutView = null;
    languageLayoutView.setOnClickListener(null);
    languageLayoutView = null;
    sizeLayoutView.setOnClickListener(null);
    sizeLayoutView = null;
    scoreLayoutView.setOnClickListener(null);
    scoreLayoutView = null;
    privacyPolicyLayoutView.setOnClickListener(null);
    privacyPolicyLayoutView = null;
    userGreementLayoutView.setOnClickListener(null);
    userGreementLayoutView = null;
    thankLayoutView.setOnClickListener(null);
    thankLayoutView = null;
    cacheLayoutView.setOnClickListener(null);
    cacheLayoutView = null;
  }
}
