/*
 * Connects LanguageActivity's annotated fields to the views of its layout and routes taps on the
 * back icon to onViewClicked. The constructor looks up each required view by id and assigns it to
 * the target's field. unbind reverses this by nulling those fields and detaching the click
 * listener, and it may run only once.
 */
package com.ve.demo;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LanguageActivity_ViewBinding implements Unbinder {
  private LanguageActivity target;

  private View ivLeftView;

  @UiThread
  public LanguageActivity_ViewBinding(LanguageActivity target) {
    // With no source given, views are looked up from the activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LanguageActivity_ViewBinding(final LanguageActivity target, View source) {
    this.target = target;

    View view;
    // The description strings name the field and method, and they appear in the error raised when
    // a required view is missing or has the wrong type.
    target.mRbSys = Utils.findRequiredViewAsType(source, R.id.rbSys, "field 'mRbSys'", RadioButton.class);
    target.mRbSize1 = Utils.findRequiredViewAsType(source, R.id.rbSize_1, "field 'mRbSize1'", RadioButton.class);
    target.mRbSize2 = Utils.findRequiredViewAsType(source, R.id.rbSize_2, "field 'mRbSize2'", RadioButton.class);
    target.mLanguageRG = Utils.findRequiredViewAsType(source, R.id.languageRG, "field 'mLanguageRG'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.ivLeft, "field 'mIvLeft' and method 'onViewClicked'");
    target.mIvLeft = Utils.castView(view, R.id.ivLeft, "field 'mIvLeft'", ImageView.class);
    // The back view is kept so that unbind can remove the listener set on it here.
    ivLeftView = view;
    // A debouncing listener, so a rapid double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LanguageActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRbSys = null;
    target.mRbSize1 = null;
    target.mRbSize2 = null;
    target.mLanguageRG = null;
    target.mIvLeft = null;
    target.mTvTitle = null;

    // Detaching the listener drops the last reference from the view to the activity.
    ivLeftView.setOnClickListener(null);
    ivLeftView = null;
  }
}
