/*
 * Connects MainStoreFragment's view fields and click handlers to views in its layout; the
 * ButterKnife.bind call in onCreateView constructs it and returns it as the Unbinder. Each of the
 * four radio buttons is stored in its field and gets a click listener that calls the matching
 * page-switch method. The settings button gets only a listener. unbind nulls the fields, detaches
 * the listeners and throws when called twice, which is why the fragment nulls mUnbinder after
 * unbinding.
 */
package com.ve.demo.fragment;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ve.demo.R;

public class MainStoreFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only while bound, and it also serves as the guard against a second unbind.
   */
  private MainStoreFragment target;

  private View rbDraftView;

  private View rbVideoView;

  private View rbAudioView;

  private View rbSRView;

  private View btnSettingView;

  @UiThread
  public MainStoreFragment_ViewBinding(final MainStoreFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, and the description string
    // names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.rbDraft, "field 'mRbDraft' and method 'onMRbDraftClicked'");
    target.mRbDraft = Utils.castView(view, R.id.rbDraft, "field 'mRbDraft'", RadioButton.class);
    rbDraftView = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a double tap runs the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbDraftClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbVideo, "field 'mRbVideo' and method 'onMRbMyStoreClicked'");
    target.mRbVideo = Utils.castView(view, R.id.rbVideo, "field 'mRbVideo'", RadioButton.class);
    rbVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbMyStoreClicked();
      }
    });
    // The pager is bound as a field only and gets no click handler.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.rbAudio, "field 'mRbAudio' and method 'onMyAudioClicked'");
    target.mRbAudio = Utils.castView(view, R.id.rbAudio, "field 'mRbAudio'", RadioButton.class);
    rbAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMyAudioClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rbSR, "field 'mRbSR' and method 'onMRbSRClicked'");
    target.mRbSR = Utils.castView(view, R.id.rbSR, "field 'mRbSR'", RadioButton.class);
    rbSRView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMRbSRClicked();
      }
    });
    // The settings button is stored only to detach its listener later, because the fragment has no
    // field for it.
    view = Utils.findRequiredView(source, R.id.btnSetting, "method 'onMBtnSettingClicked'");
    btnSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMBtnSettingClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainStoreFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRbDraft = null;
    target.mRbVideo = null;
    target.mViewPager = null;
    target.mRbAudio = null;
    target.mRbSR = null;

    // Detaching the listeners stops these views from calling into a fragment whose fields are now
    // null.
    rbDraftView.setOnClickListener(null);
    rbDraftView = null;
    rbVideoView.setOnClickListener(null);
    rbVideoView = null;
    rbAudioView.setOnClickListener(null);
    rbAudioView = null;
    rbSRView.setOnClickListener(null);
    rbSRView = null;
    btnSettingView.setOnClickListener(null);
    btnSettingView = null;
  }
}
