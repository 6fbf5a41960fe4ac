/*
 * Connects the tool menu screen to its views. The constructor finds the title text and 22 buttons
 * by id. It gives each button a debounced click listener that calls one of the fragment's three
 * handlers: 11 go to onFun1, 7 to onFun2 and 4 to onFun3. Each button is kept in its own field so
 * that unbind can remove its listener again. unbind may run once; after that the binding holds no
 * views and no fragment.
 */
package com.ve.demo.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ve.demo.R;

public class FunFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the clicks; unbind sets this to null to mark the binding as released.
   */
  private FunFragment target;

  /**
   * This field and the 21 below each hold one clickable view, so its listener can be removed in
   * unbind.
   */
  private View viewEffect;

  private View viewMenuCrop;

  private View viewSpeed;

  private View viewVoiceFx;

  private View viewSplite;

  private View viewCaption;

  private View viewJoin;

  private View viewGraffiti;

  private View viewCamera;

  private View viewExportAudio;

  private View viewTrim;

  private View viewSplice;

  private View viewMosaic;

  private View viewCollage;

  private View viewCover;

  private View viewFilter;

  private View viewSticker;

  private View viewBtnGIF;

  private View viewAudio;

  private View viewCompress;

  private View viewReverse;

  private View viewToning;

  @UiThread
  public FunFragment_ViewBinding(final FunFragment target, View source) {
    this.target = target;

    // A single local variable is reused for every button lookup; the fields keep the references.
    View view;
    // The title is the only view stored on the fragment itself; the buttons are only wired to
    // handlers.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
    // A missing id fails here with a message naming onFun1, so a layout without this button cannot
    // be bound.
    view = Utils.findRequiredView(source, R.id.effect, "method 'onFun1'");
    viewEffect = view;
    // The debounced listener filters rapid repeat clicks before they reach the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    // The remaining onFun1 buttons repeat the same lookup, store and wire pattern.
    view = Utils.findRequiredView(source, R.id.menu_crop, "method 'onFun1'");
    viewMenuCrop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.speed, "method 'onFun1'");
    viewSpeed = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.voiceFx, "method 'onFun1'");
    viewVoiceFx = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.splite, "method 'onFun1'");
    viewSplite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.caption, "method 'onFun1'");
    viewCaption = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.join, "method 'onFun1'");
    viewJoin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.graffiti, "method 'onFun1'");
    viewGraffiti = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.camera, "method 'onFun1'");
    viewCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.exportAudio, "method 'onFun1'");
    viewExportAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.trim, "method 'onFun1'");
    viewTrim = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun1(v);
      }
    });
    // From here the buttons go to onFun2, matching the fragment's second group.
    view = Utils.findRequiredView(source, R.id.splice, "method 'onFun2'");
    viewSplice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mosaic, "method 'onFun2'");
    viewMosaic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.collage, "method 'onFun2'");
    viewCollage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cover, "method 'onFun2'");
    viewCover = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter, "method 'onFun2'");
    viewFilter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.sticker, "method 'onFun2'");
    viewSticker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    // Last button of the onFun2 group.
    view = Utils.findRequiredView(source, R.id.btnGIF, "method 'onFun2'");
    viewBtnGIF = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun2(v);
      }
    });
    // The last four buttons call onFun3.
    view = Utils.findRequiredView(source, R.id.audio, "method 'onFun3'");
    viewAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun3(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.compress, "method 'onFun3'");
    viewCompress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun3(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.reverse, "method 'onFun3'");
    viewReverse = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun3(v);
      }
    });
    // Final button; after this, all 22 fields hold views with listeners attached.
    view = Utils.findRequiredView(source, R.id.toning, "method 'onFun3'");
    viewToning = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFun3(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FunFragment target = this.target;
    // A second call fails here; the view fields below would otherwise already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views are released, so the binding counts as released even if a later
    // step throws.
    this.target = null;

    // Drops the fragment's reference to the title view.
    target.mTvTitle = null;

    // Each button's listener is set to null before its field is cleared, so the view no longer
    // holds a callback into the fragment.
    viewEffect.setOnClickListener(null);
    viewEffect = null;
    viewMenuCrop.setOnClickListener(null);
    viewMenuCrop = null;
    viewSpeed.setOnClickListener(null);
    viewSpeed = null;
    viewVoiceFx.setOnClickListener(null);
    viewVoiceFx = null;
    viewSplite.setOnClickListener(null);
    viewSplite = null;
    viewCaption.setOnClickListener(null);
    viewCaption = null;
    viewJoin.setOnClickListener(null);
    viewJoin = null;
    viewGraffiti.setOnClickListener(null);
    viewGraffiti = null;
    viewCamera.setOnClickListener(null);
    viewCamera = null;
    viewExportAudio.setOnClickListener(null);
    viewExportAudio = null;
    viewTrim.setOnClickListener(null);
    viewTrim = null;
    viewSplice.setOnClickListener(null);
    viewSplice = null;
    viewMosaic.setOnClickListener(null);
    viewMosaic = null;
    viewCollage.setOnClickListener(null);
    viewCollage = null;
    viewCover.setOnClickListener(null);
    viewCover = null;
    viewFilter.setOnClickListener(null);
    viewFilter = null;
    viewSticker.setOnClickListener(null);
    viewSticker = null;
    viewBtnGIF.setOnClickListener(null);
    viewBtnGIF = null;
    viewAudio.setOnClickListener(null);
    viewAudio = null;
    viewCompress.setOnClickListener(null);
    viewCompress = null;
    viewReverse.setOnClickListener(null);
    viewReverse = null;
    // The last button is released the same way as the rest.
    viewToning.setOnClickListener(null);
    viewToning = null;
  }
}
