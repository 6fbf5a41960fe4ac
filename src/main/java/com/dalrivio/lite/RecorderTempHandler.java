/*
 * Runs the recorder screen's controls: it wires buttons, the mode selector, the filter, beauty and
 * template panels to an OnTemplateListener and to RecorderCore, and it loads template sorts and
 * templates and applies the chosen one through TemplateApplier. A texture callback reads camera
 * frames back from GL so that face detection and portrait segmentation can run, and it can return
 * a composited texture in place of the camera one. Shared state ties the parts together:
 * mCurrentIndex holds the mode, mRecorderIng tracks recording, mCurrentAEInfo holds the template,
 * the beauty values drive both beauty and face adjustment, and GL objects are built lazily on the
 * render thread. The constructor must run first, setListener must be called before taps do
 * anything, and onResume must clear the pause flag before frames are processed.
 */
package com.dalrivio.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvaza.Music;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownListener;
import com.alvaza.base.lib.ui.ExtImageView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.gles.BitmapTexture;
import com.alvaza.gles.ExtTexture;
import com.alvaza.gles.GLES20Canvas;
import com.alvaza.gles.RawTexture;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.IRecorderTextureCallBackEx;
import com.alvaza.recorder.api.RecorderCore;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.adapter.TempSortAdapter;
import com.dalrivio.lite.ae.AETemplateParser;
import com.dalrivio.lite.ae.TemplateApplier;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ae.model.PreProcessInfo;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.data.loader.TemplateLoader;
import com.dalrivio.lite.fragment.RecorderTempFragment;
import com.dalrivio.lite.segmentation.FaceEffectManager;
import com.dalrivio.publik.AbstractRecordActivity;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.ui.CustomMenuView;
import com.dalrivio.publik.ui.ExtRadioGroup;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.ui.ExtViewPager;
import com.dalrivio.publik.ui.RecorderProgressView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Handles clicks itself for most top-bar buttons and sets anonymous listeners for the rest. Every
 * branch that reaches outside goes through mListener or the static RecorderCore and
 * FaceEffectManager.
 */
public class RecorderTempHandler implements View.OnClickListener {
    /**
     * Selectors for setEnabled: NAME_ALL touches every control at once, and each other value
     * touches one control.
     */
    static final int NAME_ALL = 0;
    static final int NAME_BACK = 1;
    static final int NAME_SWITCH_CAMERA = 2;
    static final int NAME_DELAY = 3;
    static final int NAME_FLASH = 4;
    static final int NAME_FILTER = 5;
    static final int NAME_MUSIC = 6;
    static final int NAME_SETTING = 7;
    static final int NAME_FULL_SCREEN = 8;
    static final int NAME_BEAUTIFY = 9;
    static final int NAME_TEMPLATE = 10;
    /**
     * Static, so every instance shares it. It is set by startSegmentation, cleared by
     * stopSegmentation, and read on the render thread in onDrawFrame to decide whether a frame
     * needs a segmentation pass.
     */
    private static boolean mIsSegmentation = false;
    /**
     * Recording speed factors picked by the speed radio group by position, for example index 0
     * gives 1/3 and index 4 gives 3. Index 2 is 1, the default that getSpeedIndex falls back to.
     */
    private static final double[] SPEED_DEFINE = new double[]{1 / 3d, 0.5d, 1d,
            2d, 3d};
    TextView mTvTime;
    private ImageView mBtnClose;
    private ImageView mBtnFilter;
    private RelativeLayout mRlTitleMenu;
    private RelativeLayout mRlMenu;
    private TextView mBtnDelay;
    private TextView mBtnSwitch;
    private TextView mBtnFlash;
    private TextView mBtnSetting;
    private TextView mBtnFullscreen;
    private RecorderProgressView mBtnRecorder;
    private CustomMenuView mCmvSelect;
    private AbstractRecordActivity mRecordActivity;
    public OnTemplateListener mListener;
    private LinearLayout mBottomFilter;
    private LinearLayout mBottomTemp;
    private FilterFragmentLookup mLookup;
    private AudioManager mAudioManager;
    private ImageView mIvVoice;
    private View mRoot;
    private ExtImageView mBtnRecorder2;
    private TextView mBtnBeauty;
    private TextView mBeautify;
    private TextView mWhitening;
    private TextView mRuddy;
    private TextView mBigEyes;
    private TextView mFaceLift;
    private ExtSeekBar2 mSbBeauty;
    /**
     * Beauty levels from 0 to 1, taken from mSbBeauty as progress divided by max. The first three
     * go to RecorderCore.enableBeauty; big eyes and face lift go out only through the face points
     * callback in initAnalyzer.
     */
    private float mValueBeautify = 0;
    private float mValueWhitening = 0;
    private float mValueRuddy = 0;
    private float mValueBigEyes = 0;
    private float mValueFaceLift = 0;
    boolean isOnBtnDelay = false;
    private ExtRoundRectSimpleDraweeView mBtnTemp;
    private RecyclerView mRvSort;
    private ExtViewPager mViewPager;
    private LinearLayout mLlSpeed;

    private AETemplateInfo mCurrentAEInfo;
    private TextView mTvMusicName;

    /**
     * Mode index 2 is the third entry the constructor adds to the selector, the template entry.
     */
    boolean isTemplateRecord() {
        return mCurrentIndex == 2;
    }

    private boolean isRecordering = false;

    /**
     * Uses exact double equality against SPEED_DEFINE, which works because mCurrentSpeed is only
     * ever set from that array or left at its initial 1. Any value not found falls back to index
     * 2, which is 1.
     */
    private int getSpeedIndex() {
        for (int i = 0; i < SPEED_DEFINE.length; i++) {
            if (mCurrentSpeed == SPEED_DEFINE[i]) {
                return i;
            }
        }
        return 2;
    }

    void setSceenDuration(int duration) {
        mBtnRecorder.setProgress(TimeUtils.toProgress(duration));
    }

    /**
     * Pausing unloads the template by passing nulls. Resuming reloads it through initAETemp only
     * in template mode, because initAETemp itself returns early in any other mode.
     */
    public void pause(boolean pause) {
        if (pause) {
            TemplateApplier.loadTemplate(null, null);
        } else if (mCurrentIndex == 2) {
            initAETemp();
        }
    }


    /**
     * NAME_ALL enables or disables every top and bottom button. It also shows or hides the music
     * row, but only when the camera config allows playing music; otherwise the row stays gone
     * whatever value is passed. NAME_MUSIC changes visibility only and ignores the config.
     */
    public void setEnabled(int name, boolean value) {
        switch (name) {
            case NAME_ALL:
                mBtnClose.setEnabled(value);
                mBtnSwitch.setEnabled(value);
                mBtnDelay.setEnabled(value);
                mBtnFlash.setEnabled(value);
                mBtnFilter.setEnabled(value);
                mBtnSetting.setEnabled(value);
                mBtnFullscreen.setEnabled(value);
                mBtnTemp.setEnabled(value);
                mBtnBeauty.setEnabled(value);
                if (SdkEntry.getSdkService().getCameraConfig().enablePlayMusic) {
                    byId(R.id.ll_music).setVisibility(value ? View.VISIBLE : View.GONE);
                } else {
                    byId(R.id.ll_music).setVisibility(View.GONE);
                }
                break;
            case NAME_BACK:
                mBtnClose.setEnabled(value);
                break;
            case NAME_SWITCH_CAMERA:
                mBtnSwitch.setEnabled(value);
                break;
            case NAME_DELAY:
                mBtnDelay.setEnabled(value);
                break;
            case NAME_FLASH:
                mBtnFlash.setEnabled(value);
                break;
            case NAME_FILTER:
                mBtnFilter.setEnabled(value);
                break;
            case NAME_MUSIC:
                byId(R.id.ll_music).setVisibility(value ? View.VISIBLE : View.GONE);
                break;
            case NAME_SETTING:
                mBtnSetting.setEnabled(value);
                break;
            case NAME_FULL_SCREEN:
                mBtnFullscreen.setEnabled(value);
                break;
            case NAME_BEAUTIFY:
                mBtnBeauty.setEnabled(value);
                break;
            case NAME_TEMPLATE:
                mBtnTemp.setEnabled(value);
                break;
        }
    }

    /**
     * mBtnRecorder2 is visible only while a bottom panel is open after its slide-in animation
     * ends. In that case back closes the panel and is consumed; otherwise the caller handles back.
     */
    public boolean onBack() {
        if (mBtnRecorder2.getVisibility() == View.VISIBLE) {
            hideMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored, including those that would only change local UI
        // such as the "more" toggle.
        if (mListener == null) {
            return;
        }
        int i = v.getId();
        if (i == R.id.btnBack) {
            mListener.onBack();

        } else if (i == R.id.btnRecorderMenuMore) {
            if (mLlTopMore.getVisibility() == View.GONE) {
                mLlTopMore.setVisibility(View.VISIBLE);
            } else {
                mLlTopMore.setVisibility(View.GONE);
            }

        } else if (i == R.id.btnRecorderSetting) {
            mListener.onSetting();

        } else if (i == R.id.btnRecorderDelay) {
            // Hides all chrome and disables the record button for the countdown; restoreMenu is
            // what brings them back.
            isOnBtnDelay = true;
            mListener.onDelay();
            setEnabled(NAME_ALL, false);
            mRlTitleMenu.setVisibility(View.GONE);
            mBottomFilter.setVisibility(View.GONE);
            mBottomTemp.setVisibility(View.GONE);
            mCmvSelect.setVisibility(View.INVISIBLE);
            mLlSpeed.setVisibility(View.GONE);
            mBtnRecorder.setEnabled(false);

        } else if (i == R.id.btnRecorderFlash) {
            // Toggles the flash in RecorderCore and mirrors the new state in the button's selected
            // state, so the icon follows the real mode.
            boolean aBoolean = RecorderCore.getFlashMode();
            RecorderCore.setFlashMode(!aBoolean);
            mBtnFlash.setSelected(!aBoolean);

        } else if (i == R.id.tv_music_name) {
            mListener.onMusic();

        } else if (i == R.id.btnRecorderSwitchCamera) {
            // The flash mode is read before the switch and kept in isRecordering. A true result
            // from onSwitchCamera restores that flash state on the button and enables it; a false
            // one deselects and disables flash.
            isRecordering = RecorderCore.getFlashMode();
            boolean result = mListener.onSwitchCamera();
            if (result) {
                mBtnFlash.setSelected(isRecordering);
            } else {
                mBtnFlash.setSelected(false);
            }
            setEnabled(NAME_FLASH, result);

        } else if (i == R.id.btnRecorderFullscreen) {
            mListener.onFullScreen();

        } else if (i == R.id.ivRecorderFilter) {
            // The filter panel is shown only when initFilter managed to create mLookup; otherwise
            // the listener handles filtering. The overlay capture button gets the photo icon in
            // mode 1 and the recorder icon in every other mode.
            showMenu();
            if (mLookup != null) {
                byId(R.id.ll_filter).setVisibility(View.VISIBLE);
            } else {
                mListener.onFilter();
            }
            if (mCurrentIndex == 1) {
                Drawable drawable = mRoot.getResources().getDrawable(R.drawable.veliteuisdk_btn_photo_n);
                mBtnRecorder2.setImageDrawable(drawable);
            } else {
                Drawable drawable = mRoot.getResources().getDrawable(R.drawable.veliteuisdk_recorder_recorder);
                mBtnRecorder2.setImageDrawable(drawable);
            }

        } else if (i == R.id.btnRecorderBeauty) {
            byId(R.id.ll_beauty).setVisibility(View.VISIBLE);
            showMenu();
        } else if (i == R.id.aeTempletMenu) {
            // Without a network it warns but still opens the template panel, so templates that are
            // already loaded can still be picked.
            if (CoreUtils.checkNetworkInfo(mRecordActivity) == 0) {
                TimeUtils.showToast(mRecordActivity, R.string.veliteuisdk_please_check_network);
            }
            byId(R.id.ll_temp).setVisibility(View.VISIBLE);
            showMenu();
        } else if (i == R.id.tv_music_name) {
            mListener.onMusic();
        }
    }

    /**
     * Order matters here: mFragmentManager and the two URLs must be set before loadSort and
     * initFilter, which read them. initView must run before anything touches views. mCmvSelect is
     * created in initView before setItems uses it.
     */
    RecorderTempHandler(View root, AbstractRecordActivity activity, FragmentManager fragManager, boolean isSameStyle) {
        mRoot = root;
        mRecordActivity = activity;
        mFragmentManager = fragManager;
        mIsSameStyle = isSameStyle;
        UIConfiguration uiConfig = SdkEntry.getSdkService().getUIConfig();
        mTypeUrl = uiConfig.mResTypeUrl;
        mDataUrl = uiConfig.filterUrl;
        initView();
        loadSort();
        initFilter();
        CameraConfiguration config = SdkEntry.getSdkService().getCameraConfig();
        setEnabled(NAME_MUSIC, config.enablePlayMusic);
        // Positions in this list match the index branches of onRectOrPhoto: 0 video, 1 photo, 2
        // template, and 3 album. The album entry is added only when enableAlbum is on, so index 3
        // can only come from that entry.
        ArrayList<String> names = new ArrayList<>();
        names.add(mRecordActivity.getString(R.string.veliteuisdk_select_camera_video));
        names.add(mRecordActivity.getString(R.string.veliteuisdk_select_camera_photo));
        names.add(mRecordActivity.getString(R.string.veliteuisdk_select_camera_template));
        if (config.enableAlbum) {
            names.add(mRecordActivity.getString(R.string.veliteuisdk_album));
        }
        mCmvSelect.setItems(names, mCurrentIndex);
        // Registers the mask and face point callbacks that feed onDrawFrame and the face
        // adjustment.
        initAnalyzer();
    }

    /**
     * Looks views up under the root passed in, not in the activity, so every id must exist in that
     * layout.
     */
    private View byId(int id) {
        return mRoot.findViewById(id);
    }

    private LinearLayout mLlTopMore;

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mTvTime = (TextView) byId(R.id.tvTimer);
        mRlTitleMenu = (RelativeLayout) byId(R.id.mix_titilebar_layout);
        mBtnClose = (ImageView) byId(R.id.btnBack);
        mLlTopMore = (LinearLayout) byId(R.id.llMenuMore);
        mBtnSetting = (TextView) byId(R.id.btnRecorderSetting);
        mBtnDelay = (TextView) byId(R.id.btnRecorderDelay);
        mBtnFlash = (TextView) byId(R.id.btnRecorderFlash);
        mBtnSwitch = (TextView) byId(R.id.btnRecorderSwitchCamera);
        mBtnFullscreen = (TextView) byId(R.id.btnRecorderFullscreen);
        mBtnBeauty = (TextView) byId(R.id.btnRecorderBeauty);
        mBtnRecorder2 = (ExtImageView) byId(R.id.btnFilterRecorder);
        mBtnRecorder = (RecorderProgressView) byId(R.id.btnRecorder);
        mBottomFilter = (LinearLayout) byId(R.id.menu_left_1);
        mBtnFilter = (ImageView) byId(R.id.ivRecorderFilter);
        mBottomTemp = (LinearLayout) byId(R.id.menu_right_1);
        mBtnTemp = (ExtRoundRectSimpleDraweeView) byId(R.id.ivRecorderTemplet);
        mTvMusicName = (TextView) byId(R.id.tv_music_name);
        mRlMenu = (RelativeLayout) byId(R.id.rl_temp_menu);
        mRvSort = (RecyclerView) byId(R.id.rv_sort);
        mViewPager = (ExtViewPager) byId(R.id.view_pager_temp);
        mLlSpeed = (LinearLayout) byId(R.id.ll_speed);
        // The click handler for each of these buttons is onClick in this class, which dispatches
        // by view id.
        mBtnClose.setOnClickListener(this);
        byId(R.id.btnRecorderMenuMore).setOnClickListener(this);
        mBtnSetting.setOnClickListener(this);
        mBtnDelay.setOnClickListener(this);
        mBtnFlash.setOnClickListener(this);
        mTvMusicName.setOnClickListener(this);
        mBtnSwitch.setOnClickListener(this);
        mBtnFullscreen.setOnClickListener(this);
        mBtnFilter.setOnClickListener(this);
        mBtnBeauty.setOnClickListener(this);
        byId(R.id.aeTempletMenu).setOnClickListener(this);
        byId(R.id.btn_music_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is called here without a null check, unlike the other handlers, so
                // setListener must have run before this button can be used.
                mListener.onDeleteMusic();
                setMusicName("");
            }
        });

        byId(R.id.btnSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSure();
            }
        });

        byId(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDelete returns the duration left after removing a segment. Zero or less means
                // nothing is left, so the whole UI is reset; otherwise the progress ring is
                // shortened. RecorderCore is told the new time in both cases.
                int duration = mListener.onDelete();
                if (duration <= 0) {
                    resetUI();
                } else {
                    mBtnRecorder.setDuration(TimeUtils.toProgress(duration));
                }
                RecorderCore.setRecordTime(duration);
            }
        });

        // Forwards every touch event to the listener, so the press and release that start and stop
        // a segment both reach it. The setting button is disabled on any touch.
        mBtnRecorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener != null) {
                    mBtnSetting.setEnabled(false);
                    mListener.onRecorder(event);
                    return true;
                }
                return false;
            }
        });

        // The overlay button shown over an open panel records too. Each forwarded event also
        // closes the panel and switches to the recording layout.
        mBtnRecorder2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener != null) {
                    mListener.onRecorder(event);
                    hideMenu();
                    recorderIngUI();
                    return true;
                }
                return false;
            }
        });
        // mRlMenu is the dim area around the panels, so a tap outside a panel closes it; the
        // panels swallow their own taps below.
        mRlMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
        byId(R.id.ll_temp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //内容不做处理，防止点击空白区域关闭页面
            }
        });
        byId(R.id.btnTempClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
        initSpeed();
        // Created but not enabled here; onResume enables it and onPause disables it, so
        // mScreenAngle updates only while the screen is active.
        mOrientationEventListener = new OrientationListener(mRecordActivity);
        // Registers the frame callback once for the handler's lifetime; its GL objects are created
        // on the first frame that needs them.
        initTextureCallBack();
        mCmvSelect = (CustomMenuView) byId(R.id.cmv_rec_photo);
        mCmvSelect.setListener(new CustomMenuView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int index) {
                onRectOrPhoto(index);
            }
        });
        mAudioManager = (AudioManager) mRecordActivity.getSystemService(Context.AUDIO_SERVICE);
        mIvVoice = (ImageView) byId(R.id.btnVoiceSwitch);
        // Mutes or unmutes the device music stream as a whole, not just this screen; onDestroy
        // unmutes it again.
        mIvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMute = !mMute;
                setMusicStreamMute();
            }
        });

        //滤镜
        byId(R.id.btnFilterClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        // An empty handler so that taps inside the filter panel do not reach mRlMenu, which would
        // close it.
        byId(R.id.ll_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mSbFilter = (ExtSeekBar2) byId(R.id.sb_filter);
        mSbFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so a programmatic setProgress does not change the
                // filter strength. The value is progress divided by max, so for example 30 of 100
                // gives 0.3.
                if (fromUser) {
                    RecorderCore.setFilterValue(progress * 1.0f / mSbFilter.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        byId(R.id.btnBeautyClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        initBeauty();
    }

    /**
     * Can run more than once: the constructor calls it, and so does every switch into template
     * mode. Each call replaces the callbacks on the shared FaceEffectManager instance.
     */
    private void initAnalyzer() {
        FaceEffectManager.getInstance().setMaskCallback(new FaceEffectManager.MaskResultCallback() {
            @Override
            public void onMaskResult(Bitmap resource, Bitmap maskBitmap, int screenAngle) {
                // A result with a missing bitmap is dropped, so the last complete pair is kept for
                // compositing in onDrawFrame.
                if (resource == null || maskBitmap == null) {
                    return;
                }
                // The angle is stored with the bitmaps because they were produced at that angle.
                // onDrawFrame rotates by this value rather than the current mScreenAngle when it
                // draws them.
                mBitmapScreenAngle = screenAngle;
                mOriginalBitmap = resource;
                mMaskBitmap = maskBitmap;
            }
        });
        FaceEffectManager.getInstance().setPointsCallback(new FaceEffectManager.FacePointsCallback() {
            @Override
            public void onPointsDetected(ArrayList<PointF[]> listPoints) {
                // Only the first detected face gets big eyes and face lift; with no faces the
                // adjustment is switched off. Values are read at detection time, so slider changes
                // take effect on the next detection.
                if (listPoints != null && listPoints.size() > 0) {
                    RecorderCore.enableFaceAdjustment(new VisualFilterConfig.FaceAdjustment().
                            setBigEyes(mValueBigEyes).
                            setFaceLift(mValueFaceLift).setFacePoints(listPoints.get(0)));
                } else {
                    RecorderCore.enableFaceAdjustment(null);
                }
            }
        });
    }

    /**
     * Five text buttons act as one single-choice group that decides which value mSbBeauty edits.
     * Each click selects one button and moves the slider to that value times max.
     */
    private void initBeauty() {
        mBeautify = (TextView) byId(R.id.btn_beauty);
        mWhitening = (TextView) byId(R.id.btn_whitening);
        mRuddy = (TextView) byId(R.id.btn_ruddy);
        mBigEyes = (TextView) byId(R.id.btn_bigeyes);
        mFaceLift = (TextView) byId(R.id.btn_facelift);
        mSbBeauty = (ExtSeekBar2) byId(R.id.sb_beauty);
        mBeautify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBeautify.setSelected(true);
                mWhitening.setSelected(false);
                mRuddy.setSelected(false);
                mFaceLift.setSelected(false);
                mBigEyes.setSelected(false);
                mSbBeauty.setProgress((int) (mValueBeautify * mSbBeauty.getMax()));
            }
        });

        mWhitening.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBeautify.setSelected(false);
                mWhitening.setSelected(true);
                mRuddy.setSelected(false);
                mFaceLift.setSelected(false);
                mBigEyes.setSelected(false);
                mSbBeauty.setProgress((int) (mValueWhitening * mSbBeauty.getMax()));

            }
        });

        mRuddy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBeautify.setSelected(false);
                mWhitening.setSelected(false);
                mRuddy.setSelected(true);
                mFaceLift.setSelected(false);
                mBigEyes.setSelected(false);
                mSbBeauty.setProgress((int) (mValueRuddy * mSbBeauty.getMax()));

            }
        });

        mBigEyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBeautify.setSelected(false);
                mWhitening.setSelected(false);
                mRuddy.setSelected(false);
                mFaceLift.setSelected(false);
                mBigEyes.setSelected(true);
                mSbBeauty.setProgress((int) (mValueBigEyes * mSbBeauty.getMax()));
            }
        });

        mFaceLift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBeautify.setSelected(false);
                mWhitening.setSelected(false);
                mRuddy.setSelected(false);
                mFaceLift.setSelected(true);
                mBigEyes.setSelected(false);
                mSbBeauty.setProgress((int) (mValueFaceLift * mSbBeauty.getMax()));
            }
        });

        byId(R.id.ll_beauty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //内容不做处理，防止点击空白区域关闭页面
            }
        });

        // Zeroes all five values. Turning off face adjustment and sending zero skin values makes
        // the preview match at once. Because isFace becomes false, onDrawFrame also stops reading
        // frames back unless segmentation is on.
        byId(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mValueBeautify = 0;
                mValueWhitening = 0;
                mValueRuddy = 0;
                mValueBigEyes = 0;
                mValueFaceLift = 0;
                mSbBeauty.setProgress(0);
                RecorderCore.enableFaceAdjustment(null);
                RecorderCore.enableBeauty(new VisualFilterConfig.SkinBeauty()
                        .setBeauty(mValueBeautify)
                        .setWhitening(mValueWhitening)
                        .setRuddy(mValueRuddy));

            }
        });

        mSbBeauty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes too, such as the slider move on a tab switch,
                // which writes the stored value back unchanged. For example, progress 50 with max
                // 100 gives 0.5.
                float value = progress / (seekBar.getMax() + 0.0f);
                // Big eyes and face lift are only stored; they reach RecorderCore through the
                // points callback. The three skin values are pushed at once as one SkinBeauty.
                if (mBigEyes.isSelected()) {
                    mValueBigEyes = value;
                } else if (mFaceLift.isSelected()) {
                    mValueFaceLift = value;
                } else {
                    if (mBeautify.isSelected()) {
                        mValueBeautify = value;
                    } else if (mWhitening.isSelected()) {
                        mValueWhitening = value;
                    } else if (mRuddy.isSelected()) {
                        mValueRuddy = value;
                    }
                    RecorderCore.enableBeauty(new VisualFilterConfig.SkinBeauty()
                            .setBeauty(mValueBeautify)
                            .setWhitening(mValueWhitening)
                            .setRuddy(mValueRuddy));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Starts with the beautify tab selected so the slider edits a known value from the first
        // drag.
        mBeautify.setSelected(true);
        mWhitening.setSelected(false);
        mRuddy.setSelected(false);
        mFaceLift.setSelected(false);
        mBigEyes.setSelected(false);
        mSbBeauty.setProgress((int) (mValueBeautify * mSbBeauty.getMax()));
    }

    /**
     * Builds the filter panel only once and only when a network is present. If it is skipped,
     * mLookup stays null and the filter button falls back to mListener.onFilter.
     */
    private void initFilter() {
        if (mLookup == null) {
            //检测网络
            if (CoreUtils.checkNetworkInfo(mRecordActivity) != 0) {
                UIConfiguration uiConfig = SdkEntry.getSdkService().getUIConfig();
                String mTypeUrl = uiConfig.mResTypeUrl;
                String mDataUrl = uiConfig.filterUrl;
                mLookup = FilterFragmentLookup.newInstance(mDataUrl, false);
                mLookup.showCancelConfirmDialog();
                mLookup.setSortInfo(mTypeUrl, mDataUrl);
                FragmentTransaction fragManagerTransaction = mFragmentManager.beginTransaction();
                fragManagerTransaction.replace(R.id.fragment_filter, mLookup);
                fragManagerTransaction.commit();
                DialogUtils.dismissLoading();
            }
        }
    }

    /**
     * Reads the current filter strength in the same progress-over-max form that the slider
     * listener sends to RecorderCore.
     */
    float getFilterValue() {
        return mSbFilter.getProgress() * 1.0f / mSbFilter.getMax();
    }

    private ExtSeekBar2 mSbFilter;

    /**
     * Called from onSortsLoaded after mSortList is filled, because DataPageAdapter builds one
     * fragment per sort in its constructor. Page changes select and scroll the matching sort tab.
     */
    private void initViewPager() {
        mSortAdapter.setSortList(mSortList, 0);
        DataPageAdapter pageAdapter = new DataPageAdapter(mFragmentManager);
        mViewPager.setAdapter(pageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSortAdapter.selectItem(position);
                mRvSort.scrollToPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Setting the limit to the page count keeps every sort's fragment alive, so clearChecked
        // can reach all of them.
        mViewPager.setOffscreenPageLimit(pageAdapter.getCount());
    }

    /**
     * Ignored while the beauty button is disabled. When on, it sets beautify 0.5, whitening 0.5,
     * ruddy 1.0 and face lift 0.5; big eyes keeps its value. Because face lift is nonzero, isFace
     * becomes true and frames are read back for face detection from then on.
     */
    void selectBeauty(boolean needBeauty) {
        if (!mBtnBeauty.isEnabled()) {
            return;
        }
        if (needBeauty) {
            mValueBeautify = 0.5f;
            mValueWhitening = 0.5f;
            mValueRuddy = 1.0f;
            mValueFaceLift = 0.5f;
            if (mSbBeauty != null) {
                mSbBeauty.setProgress((int) (mValueBeautify * mSbBeauty.getMax()));
            }
        } else {
            mValueBeautify = 0.0f;
            mValueWhitening = 0.0f;
            mValueRuddy = 0.0f;
            mValueFaceLift = 0.0f;
        }
        RecorderCore.enableBeauty(true);
        RecorderCore.enableBeauty(new VisualFilterConfig.SkinBeauty()
                .setBeauty(mValueBeautify)
                .setWhitening(mValueWhitening)
                .setRuddy(mValueRuddy));
    }

    /**
     * Returns the music of the current template, or null when no template has been picked or
     * loaded.
     */
    public Music getMusic() {
        if (mCurrentAEInfo != null) {
            return mCurrentAEInfo.getMusic();
        }
        return null;
    }

    /**
     * Written by the mask callback on whatever thread FaceEffectManager uses, and read in
     * onDrawFrame on the render thread.
     */
    private int mBitmapScreenAngle;
    private Bitmap mOriginalBitmap;
    private Bitmap mMaskBitmap;
    private GLES20Canvas mGLES20Canvas;
    private GLES20Canvas mGLES20CanvasVertical;
    private RawTexture mRawTexture;
    private RawTexture mRawTextureVertical;
    private ByteBuffer mByteBuffer;
    private ExtTexture mExtTexture;
    private int mDegrees;
    private int mScreenAngle;
    private int mWidth;
    private int mHeight;
    /**
     * Starts true so onDrawFrame passes frames through untouched until onResume clears it.
     */
    private boolean mIsPause = true;
    /**
     * Size used for readback for face detection, worked out on the first frame after each reset;
     * zero means it must be computed again.
     */
    private int mZoomWidth;
    private int mZoomHeight;


    /**
     * The template is captured in a final local. If the user picks another one while parsing runs,
     * the parsed result is thrown away instead of overwriting the newer choice.
     */
    private void loadInitAETemplate() {
        final AETemplateInfo aeTemplateInfo = mCurrentAEInfo;
        ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
            private AETemplateInfo mParsed;

            @Override
            public void onBackground() {
                String templateZipPath = RecorderTempFragment.getTemplateZipPath(aeTemplateInfo);
                AETemplateInfo temp = null;
                try {
                    // Parse errors are only logged, so mParsed stays null and the unparsed list
                    // entry remains the current template.
                    temp = AETemplateParser.parse(templateZipPath);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                if (temp != null) {
                    // The parser returns only what is inside the zip, so the list metadata (title,
                    // cover, URL, id) and the path are copied across.
                    temp.setTitle(aeTemplateInfo.getTitle());
                    temp.setCoverUrl(aeTemplateInfo.getCoverUrl());
                    temp.setPath(templateZipPath);
                    temp.setZipUrl(aeTemplateInfo.getZipUrl());
                    temp.setId(aeTemplateInfo.getId());
                    mParsed = temp;
                }
            }

            @Override
            public void onEnd() {
                if (mParsed != null && mCurrentAEInfo == aeTemplateInfo) {
                    mCurrentAEInfo = mParsed;
                }
                // Runs even when parsing failed or was superseded, so the current template is
                // still downloaded or applied.
                initAETemp();
            }
        });
    }

    /**
     * Sets mRecorderIng so that later menu closes keep the delete and confirm buttons, and so
     * template loads no longer reset the total time.
     */
    void recorderStart() {
        recorderIngUI();
        mBtnRecorder.setEnabled(true);
        mRecorderIng = true;
    }

    void recorderPause() {
        mBtnRecorder.finishSegment();
        recorderPauseUI();
    }

    public void setMusicName(String name) {
        mTvMusicName.setText(name);
    }

    void setScreenDuration(String dur) {
        mTvTime.setText(dur);
    }

    /**
     * tempUI runs first and may show the template bar; while recording that bar is hidden again so
     * only delete and confirm sit at the bottom.
     */
    private void hideMenu() {
        mRlTitleMenu.setVisibility(View.VISIBLE);
        mBottomFilter.setVisibility(View.VISIBLE);
        tempUI();
        if (mRecorderIng) {
            mCmvSelect.setVisibility(View.INVISIBLE);
            byId(R.id.btnDelete).setVisibility(View.VISIBLE);
            byId(R.id.btnSure).setVisibility(View.VISIBLE);
            mBottomTemp.setVisibility(View.GONE);
        } else {
            mCmvSelect.setVisibility(View.VISIBLE);
        }
        byId(R.id.rrltvTimer).setVisibility(View.VISIBLE);
        mRlMenu.setVisibility(View.GONE);
        byId(R.id.ll_temp).setVisibility(View.GONE);
        byId(R.id.ll_filter).setVisibility(View.GONE);
        byId(R.id.ll_beauty).setVisibility(View.GONE);
        mBtnRecorder.setVisibility(View.VISIBLE);
        mBtnRecorder2.setVisibility(View.GONE);
    }

    /**
     * Segmentation is on only when the template's first preprocessing step is a segment step;
     * every other case, including no steps, turns it off.
     */
    private void startSegmentation() {
        List<PreProcessInfo> infos = mCurrentAEInfo.getPreProcessInfos();
        if (infos != null && infos.size() > 0 && infos.get(0).isSegment()) {
            mIsSegmentation = true;
        } else {
            stopSegmentation();
        }
    }

    private void stopSegmentation() {
        mIsSegmentation = false;
    }

    /**
     * Does nothing unless a template exists and template mode is active. In same-style mode the
     * template given through setAETemplateInfo replaces the current one.
     */
    void initAETemp() {
        if (mCurrentAEInfo == null || mCurrentIndex != 2) {
            return;
        }

        if (mIsSameStyle && mAETemplateInfo != null) {
            mCurrentAEInfo = mAETemplateInfo;
        }
        startSegmentation();
        // A template without a local path is downloaded to its zip path first, and only with a
        // network. The finish callback parses it and calls this method again, which then applies
        // it.
        if (TextUtils.isEmpty(mCurrentAEInfo.getLocalPath())) {
            if (CoreUtils.checkNetworkInfo(mRecordActivity) != 0) {
                String templateZipPath = RecorderTempFragment.getTemplateZipPath(mCurrentAEInfo);
                // The zip URL's hash code serves as the download id.
                mDownLoadUtils = new DownLoadUtils(mRecordActivity, mCurrentAEInfo.getZipUrl().hashCode(), mCurrentAEInfo.getZipUrl(), templateZipPath);
                mDownLoadUtils.setInterval(1);
                mDownLoadUtils.setItemTime(100);
                mDownLoadUtils.DownFile(new IDownListener() {
                    @Override
                    public void Canceled(long id) {
                    }

                    @Override
                    public void Finished(long id, String path) {
                        mDownLoadUtils = null;
                        File templateDir = new File(RecorderTempFragment.getTemplateZipPath(mCurrentAEInfo));
                        if (templateDir.exists()) {
                            // If parsing fails, parsed is null, mCurrentAEInfo becomes null, and
                            // the recursive call returns at the first guard. The shared same-style
                            // template is replaced only by a successful parse.
                            AETemplateInfo parsed = initNextAETemplate(templateDir.getAbsolutePath(), mCurrentAEInfo);
                            if (mIsSameStyle && mAETemplateInfo != null && parsed != null) {
                                mAETemplateInfo = parsed;
                            }
                            mCurrentAEInfo = parsed;
                            initAETemp();
                        }
                    }

                    @Override
                    public void onFailed(long id, int code) {

                    }

                    @Override
                    public void onProgress(long id, int schedule) {
                    }
                });
            }
        } else {
            TemplateApplier.loadTemplate(mCurrentAEInfo, new TemplateApplier.ApplyCallback() {
                @Override
                public void onLoaded(AETemplateInfo info) {
                    // While recording, the total time on the ring is not changed, so segments
                    // already shown keep their scale. The activity's maximum record time still
                    // follows the template.
                    if (!mRecorderIng) {
                        mBtnRecorder.setTotalTime(TimeUtils.toProgress(info.getDuration()));
                    }
                    mRecordActivity.setRecordVideoMaxTime(info.getDuration());
                    ImageLoader.load(mBtnTemp, info.getCoverUrl());
                }

                @Override
                public void onFailed(String error) {
                    DialogUtils.showToast(mRecordActivity, 0, R.string.veliteuisdk_ae_template_error, 0);
                }
            });
        }
    }

    private void initTextureCallBack() {
        RecorderCore.setTextureCallBack(new IRecorderTextureCallBackEx() {
            // Draws the camera texture rotated into an offscreen target and reads it back as an
            // RGBA bitmap. For example, with mDegrees 90, camera orientation 270 and screen angle
            // 90, the front camera gives (0+270+90+360)%360 = 0 and the back camera gives
            // (0+270-90+360)%360 = 180.
            private Bitmap readFrame(float[] mtx, int w, int h) {
                int rotation;
                if (RecorderCore.isFaceFront()) {
                    rotation = (mDegrees - 90 + RecorderCore.getCameraOrientation() + mScreenAngle + 360) % 360;
                } else {
                    rotation = (mDegrees - 90 + RecorderCore.getCameraOrientation() - mScreenAngle + 360) % 360;
                }
                Bitmap resource;
                // At screen angles 90 and 270 the target is w by h; at 0 and 180 the vertical
                // canvas is used and the bitmap is h by w. Both canvases are sized in onDrawFrame
                // to match.
                if (mScreenAngle % 180 != 0) {
                    mGLES20Canvas.beginRenderTarget(mRawTexture);
                    GLES20Canvas.rotateTextureMatrix(mtx, rotation);
                    mGLES20Canvas.drawTexture(mExtTexture, mtx, 0, 0, w, h);
                    mByteBuffer.clear();
                    // Pixels are read while the render target is still bound, before
                    // endRenderTarget. glFinish makes sure the draw has completed before the
                    // buffer is copied into the bitmap.
                    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mByteBuffer);
                    GLES20.glFinish();
                    resource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    resource.copyPixelsFromBuffer(mByteBuffer);
                    mGLES20Canvas.endRenderTarget();
                    mGLES20Canvas.deleteRecycledResources();
                    mByteBuffer.clear();
                } else {
                    mGLES20CanvasVertical.beginRenderTarget(mRawTextureVertical);
                    GLES20Canvas.rotateTextureMatrix(mtx, rotation);
                    mGLES20CanvasVertical.drawTexture(mExtTexture, mtx, 0, 0, h, w);
                    mByteBuffer.clear();
                    GLES20.glReadPixels(0, 0, h, w, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mByteBuffer);
                    GLES20.glFinish();
                    resource = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
                    resource.copyPixelsFromBuffer(mByteBuffer);
                    mGLES20CanvasVertical.endRenderTarget();
                    mGLES20CanvasVertical.deleteRecycledResources();
                    mByteBuffer.clear();
                }
                return resource;
            }

            @Override
            public void onGetCameraPreviewSize(int w, int h, int degrees) {
                // A new preview size makes every GL object, the buffer and the zoom size stale.
                // Nulling them makes the next onDrawFrame rebuild them at the new size.
                if (w != mWidth || h != mHeight) {
                    mGLES20Canvas = null;
                    mGLES20CanvasVertical = null;
                    mRawTexture = null;
                    mRawTextureVertical = null;
                    mExtTexture = null;
                    mByteBuffer = null;
                    mZoomWidth = 0;
                    mZoomHeight = 0;
                }
                mDegrees = degrees;
                mWidth = w;
                mHeight = h;
            }

            @Override
            public int onDrawFrame(int i, float[] mtx, int textureType) {
                // Frames pass through unchanged until a preview size is known and the screen is
                // resumed, and also when neither segmentation nor face effects are active. This
                // avoids GPU readback when nothing uses it.
                if (mWidth <= 0 || mHeight <= 0 || mIsPause) {
                    return i;
                }
                if (!mIsSegmentation && !isFace()) {
                    return i;
                }
                if (mGLES20Canvas == null) {
                    mGLES20Canvas = new GLES20Canvas();
                    mGLES20CanvasVertical = new GLES20Canvas();
                    mGLES20Canvas.setSize(mWidth, mHeight);
                    mGLES20CanvasVertical.setSize(mHeight, mWidth);
                    mRawTexture = new RawTexture(mWidth, mHeight, false);
                    mRawTextureVertical = new RawTexture(mHeight, mWidth, false);
                }

                // Scales the short side to 640 while keeping the aspect ratio, but never above the
                // preview size. For example, 1280x720 gives 1137x640, and 480x640 first gives
                // 640x853, which is larger than the preview, so 480x640 is used.
                if (mZoomWidth <= 0 || mZoomHeight <= 0) {
                    if (mWidth > mHeight) {
                        mZoomHeight = 640;
                        mZoomWidth = (int) (mZoomHeight * mWidth * 1.0f / mHeight);
                    } else {
                        mZoomWidth = 640;
                        mZoomHeight = (int) (mZoomWidth * mHeight * 1.0f / mWidth);
                    }
                    if (mWidth < mZoomWidth) {
                        mZoomWidth = mWidth;
                        mZoomHeight = mHeight;
                    }
                }
                // Four bytes per RGBA pixel at full preview size, for example 1280*4*720 =
                // 3,686,400 bytes. The same buffer serves both the smaller detection read and the
                // full segmentation read.
                if (mByteBuffer == null) {
                    mByteBuffer = ByteBuffer.allocateDirect(mWidth * 4 * mHeight);
                    mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                }
                // The wrapper is rebuilt when the camera hands over a different texture id.
                // textureType 1 means an external OES texture, and any other value means a plain
                // 2D texture.
                if (mExtTexture == null || mExtTexture.getId() != i) {
                    mExtTexture = new ExtTexture(mGLES20Canvas, textureType == 1 ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, i);
                    GLES20.glFinish();
                    mExtTexture.setOpaque(false);
                }

                //人脸检测
                Bitmap bitmap = readFrame(mtx, mZoomWidth, mZoomHeight);
                if (isFace()) {
                    FaceEffectManager.getInstance().detectFaces(bitmap, mScreenAngle);
                }

                //人像
                if (mIsSegmentation) {
                    // Segmentation gets a full-size frame plus the smaller one. Its result comes
                    // back later through the mask callback, so the composite below may use a mask
                    // from an earlier frame.
                    FaceEffectManager.getInstance().segmentMask(readFrame(mtx, mWidth, mHeight), bitmap, mScreenAngle);
                }

                // Draws the mask with premultiplied-alpha blending, then multiplies in the
                // original with DST_COLOR and ZERO, so each output pixel is original times mask.
                // The composite texture is returned in place of the camera one.
                if (mIsSegmentation && mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                    mGLES20Canvas.beginRenderTarget(mRawTexture);
                    BitmapTexture originalTexture = new BitmapTexture(mOriginalBitmap);
                    BitmapTexture maskTexture = new BitmapTexture(mMaskBitmap);
                    if (RecorderCore.isFaceFront()) {
                        GLES20Canvas.rotateTextureMatrix(mtx, (mDegrees - 90 + RecorderCore.getCameraOrientation() + mBitmapScreenAngle + 360) % 360);
                    } else {
                        GLES20Canvas.rotateTextureMatrix(mtx, (mDegrees - 90 + RecorderCore.getCameraOrientation() - mBitmapScreenAngle + 360) % 360);
                    }
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    mGLES20Canvas.drawTexture(maskTexture, mtx, 0, 0, mWidth, mHeight);
                    GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
                    mGLES20Canvas.drawTexture(originalTexture, mtx, 0, 0, mWidth, mHeight);
                    mGLES20Canvas.endRenderTarget();
                    originalTexture.recycle();
                    maskTexture.recycle();
                    mGLES20Canvas.deleteRecycledResources();
                    return mRawTexture.getId();
                }
                return i;
            }

            @Override
            public void onDrawFrameEnd() {

            }
        }, false);
    }

    /**
     * Face detection is needed only when big eyes or face lift is nonzero, since only those two
     * values use face points.
     */
    private boolean isFace() {
        return mValueBigEyes != 0 || mValueFaceLift != 0;
    }

    private DownLoadUtils mDownLoadUtils;

    /**
     * Parses an unpacked template directory and copies title, cover, zip URL and id from the list
     * entry. On a parse error it shows a toast and returns null.
     */
    private AETemplateInfo initNextAETemplate(String localPath, AETemplateInfo aeTemplateInfo) {
        AETemplateInfo temp = null;
        try {
            temp = AETemplateParser.parse(localPath);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            DialogUtils.showToast(mRecordActivity, 0, R.string.veliteuisdk_ae_template_error, 0);
        }
        if (temp != null) {
            temp.setTitle(aeTemplateInfo.getTitle());
            temp.setCoverUrl(aeTemplateInfo.getCoverUrl());
            temp.setPath(localPath);
            temp.setZipUrl(aeTemplateInfo.getZipUrl());
            temp.setId(aeTemplateInfo.getId());
            return temp;
        }
        return null;
    }

    /**
     * In same-style mode it moves the selector to the template entry and runs the same mode switch
     * a user tap would.
     */
    void sameStyle() {
        if (mIsSameStyle) {
            mCmvSelect.setIndex(2);
            onRectOrPhoto(2);
        }
    }

    /**
     * Maps the checked radio position straight into SPEED_DEFINE and passes the factor to the
     * activity. The group starts at the position of the current speed.
     */
    private void initSpeed() {
        ExtRadioGroup speedBtn = (ExtRadioGroup) byId(R.id.mixRecorderSpeed);
        speedBtn.setCheckedColor(ContextCompat.getColor(mRecordActivity, R.color.veliteuisdk_colorAccent));
        speedBtn.setIListener(new ExtRadioGroup.CheckListener() {
            @Override
            public void onChecked(int index) {
                Drawable drawable = ContextCompat.getDrawable(mRecordActivity, index == 2 ? R.drawable.veliteuisdk_btn_camera_speed_off :
                        R.drawable.veliteuisdk_btn_camera_speed_on);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mCurrentSpeed = SPEED_DEFINE[index];
                mRecordActivity.setRecordSpeed(mCurrentSpeed);
            }
        });
        speedBtn.setItems(getSpeedIndex(), mRecordActivity.getResources().getStringArray(R.array.veliteuisdk_record_speed));
    }

    private ArrayList<ISortApi> mSortList = new ArrayList<>();
    private TemplateLoader mSortModel;
    private String mTypeUrl;
    private String mDataUrl;
    private TempSortAdapter mSortAdapter;

    /**
     * The loader first reports sorts, then the templates of the first sort. The first template
     * becomes the current one and is parsed in the background. Empty or null results are ignored,
     * so the panel stays empty.
     */
    private void loadSort() {
        mSortAdapter = new TempSortAdapter();
        mRvSort.setLayoutManager(new WrapContentLinearLayoutManager(mRecordActivity, LinearLayoutManager.HORIZONTAL, false));
        mRvSort.setAdapter(mSortAdapter);
        mSortAdapter.setItemListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                mViewPager.setCurrentItem(position);
            }
        });
        mSortModel = new TemplateLoader(new SortListModel.SortListCallback() {
            @Override
            public void onFailed() {

            }

            @Override
            public void onSuccess(List nodes) {

            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {
                if (sorts != null && sorts.size() > 0) {
                    mSortList.clear();
                    mSortList.addAll(sorts);
                    initViewPager();
                    mSortModel.loadTemplates(sorts.get(0).getId());
                }
            }

            @Override
            public void onItemsLoaded(List items, String parentBackId) {
                if (items != null && items.size() > 0) {
                    mCurrentAEInfo = (AETemplateInfo) items.get(0);
                    loadInitAETemplate();
                }
            }
        }, mTypeUrl, mDataUrl, "recorderAE");
        mSortModel.load();
    }

    public void setListener(OnTemplateListener listener) {
        mListener = listener;
    }

    /**
     * Drops the GL helpers so the next resume builds them again on the render thread, and stops
     * orientation updates. mIsPause makes onDrawFrame pass frames through in the meantime.
     */
    public void onPause() {
        mIsPause = true;
        mOrientationEventListener.disable();
        mGLES20Canvas = null;
        mGLES20CanvasVertical = null;
        mRawTexture = null;
        mRawTextureVertical = null;
        if (mByteBuffer != null) {
            mByteBuffer.clear();
        }
        mByteBuffer = null;
    }

    /**
     * Clears the same objects as onPause in case a frame ran in between, then lets frames be
     * processed and restarts orientation tracking.
     */
    public void onResume() {
        mGLES20Canvas = null;
        mGLES20CanvasVertical = null;
        mRawTexture = null;
        mRawTextureVertical = null;
        if (mByteBuffer != null) {
            mByteBuffer.clear();
        }
        mByteBuffer = null;
        mIsPause = false;
        mOrientationEventListener.enable();
    }

    /**
     * Releases the shared face engine and template resources and turns segmentation off. It
     * unmutes the music stream that the voice button may have muted. setMusicStreamMute runs
     * before mAudioManager is nulled because it needs it.
     */
    public void onDestroy() {
        FaceEffectManager.getInstance().reset();
        TemplateApplier.clearResources();
        stopSegmentation();
        mMute = false;
        setMusicStreamMute();
        mAudioManager = null;
        mAETemplateInfo = null;
    }

    /**
     * Returns to the state with no segments: the timer is hidden, delete and confirm are hidden,
     * and every control is enabled. -1.0f is passed to the progress view as its progress.
     */
    public void resetUI() {
        mRecorderIng = false;
        mRlTitleMenu.setVisibility(View.VISIBLE);
        mBottomFilter.setVisibility(View.VISIBLE);
        mCmvSelect.setVisibility(View.VISIBLE);
        mTvTime.setVisibility(View.GONE);
        byId(R.id.btnDelete).setVisibility(View.GONE);
        byId(R.id.btnSure).setVisibility(View.GONE);
        mBtnRecorder.setProgress(-1.0f);
        mBtnRecorder.setPause(false);
        setEnabled(NAME_ALL, true);
        tempUI();
    }

    /**
     * A visible timer is the sign that segments exist, since only recorderIngUI shows it and
     * resetUI hides it. It decides whether delete stays visible and whether the template bar may
     * return. Flash is enabled only for the back camera.
     */
    void restoreMenu() {
        setEnabled(NAME_ALL, true);
        setEnabled(NAME_FLASH, !RecorderCore.isFaceFront());
        mRlTitleMenu.setVisibility(View.VISIBLE);
        mBottomFilter.setVisibility(View.VISIBLE);
        if (mTvTime.getVisibility() == View.VISIBLE) {
            mCmvSelect.setVisibility(View.INVISIBLE);
            byId(R.id.btnDelete).setVisibility(View.VISIBLE);
        } else {
            mCmvSelect.setVisibility(View.VISIBLE);
            byId(R.id.btnDelete).setVisibility(View.GONE);
        }

        if (mCurrentIndex == 2) {
            mLlSpeed.setVisibility(View.VISIBLE);
            if (mTvTime.getVisibility() == View.VISIBLE) {
                mBottomTemp.setVisibility(View.GONE);
            } else {
                mBottomTemp.setVisibility(View.VISIBLE);
            }
            initAETemp();
        } else {
            mLlSpeed.setVisibility(View.GONE);
            mBottomTemp.setVisibility(View.GONE);
        }
        mBtnRecorder.setEnabled(true);
    }

    /**
     * Repeated selection of the current mode is ignored. Any real change unloads the active
     * template first. The video mode clears the max record time, and the photo and album modes
     * leave it as it was.
     */
    private void onRectOrPhoto(int index) {
        if (mListener == null || mCurrentIndex == index) {
            return;
        }
        mCurrentIndex = index;
        TemplateApplier.loadTemplate(null, null);
        mBtnRecorder.setStatue(index);
        if (index == 0) {
            FaceEffectManager.getInstance().resetSegmentation();
            stopSegmentation();
            mBottomTemp.setVisibility(View.GONE);
            mListener.onRecOrPhoto(1);
            mLlSpeed.setVisibility(View.GONE);
            mRecordActivity.setRecordVideoMaxTime(0);
            RecorderCore.setMute(false);
        } else if (index == 1) {
            FaceEffectManager.getInstance().resetSegmentation();
            stopSegmentation();
            mBottomTemp.setVisibility(View.GONE);
            mListener.onRecOrPhoto(2);
            mLlSpeed.setVisibility(View.GONE);
            RecorderCore.setMute(false);
        } else if (index == 2) {
            // Template mode registers the face callbacks again, which the other modes'
            // resetSegmentation calls may have affected. It mutes the recorder and disables audio
            // mixing, and caps recording at the template duration when a template is known.
            initAnalyzer();
            mBottomTemp.setVisibility(View.VISIBLE);
            mListener.onRecOrPhoto(1);
            mLlSpeed.setVisibility(View.VISIBLE);
            initAETemp();
            RecorderCore.enableMixAudio(false);
            RecorderCore.setMute(true);
            if (mCurrentAEInfo != null)
                mRecordActivity.setRecordVideoMaxTime(mCurrentAEInfo.getDuration());
        } else if (index == 3) {
            FaceEffectManager.getInstance().resetSegmentation();
            stopSegmentation();
            mBottomTemp.setVisibility(View.GONE);
            mLlSpeed.setVisibility(View.GONE);
            mListener.onAlbum();
            RecorderCore.setMute(false);
        }
    }

    private void tempUI() {
        if (mCurrentIndex == 2) {
            mLlSpeed.setVisibility(View.VISIBLE);
            mBottomTemp.setVisibility(View.VISIBLE);
        } else {
            mLlSpeed.setVisibility(View.GONE);
            mBottomTemp.setVisibility(View.GONE);
        }
    }

    /**
     * tempUI may show the template bar, but it is hidden again while paused between segments, so
     * only the speed row follows the mode.
     */
    private void recorderPauseUI() {
        mRlTitleMenu.setVisibility(View.VISIBLE);
        mBottomFilter.setVisibility(View.VISIBLE);
        byId(R.id.btnDelete).setVisibility(View.VISIBLE);
        byId(R.id.btnSure).setVisibility(View.VISIBLE);
        tempUI();
        setEnabled(NAME_ALL, true);
        setEnabled(NAME_FLASH, !RecorderCore.isFaceFront());
        mBottomTemp.setVisibility(View.GONE);
        mBtnRecorder.setPause(false);
    }

    private void recorderIngUI() {
        mRlTitleMenu.setVisibility(View.GONE);
        mBottomFilter.setVisibility(View.GONE);
        mBottomTemp.setVisibility(View.GONE);
        mCmvSelect.setVisibility(View.INVISIBLE);
        mTvTime.setVisibility(View.VISIBLE);
        byId(R.id.btnDelete).setVisibility(View.GONE);
        byId(R.id.btnSure).setVisibility(View.GONE);
        mLlSpeed.setVisibility(View.GONE);
        mBtnRecorder.setPause(true);
    }

    private boolean mRecorderIng = false;
    private boolean mIsSameStyle;
    private FragmentManager mFragmentManager;
    private OrientationListener mOrientationEventListener;

    /**
     * Feeds mScreenAngle, which the render thread reads for frame rotation and detection. Unknown
     * orientation, such as a device lying flat, leaves the last angle in place.
     */
    private class OrientationListener extends OrientationEventListener {
        int lastAngle = -1;

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            lastAngle = TimeUtils.smoothAngle(orientation, lastAngle);
            //UI角度
            mScreenAngle = lastAngle + TimeUtils.getScreenRotation(mRecordActivity);
        }
    }

    private double mCurrentSpeed = 1;
    private AETemplateInfo mAETemplateInfo;
    private boolean mMute = false;
    private int mCurrentIndex = 0;

    /**
     * Applies mMute to the device music stream and swaps the voice icon to match.
     */
    private void setMusicStreamMute() {
        synchronized (this) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mMute);
            mIvVoice.setImageResource(mMute ? R.drawable.veliteuisdk_recorder_voice_no : R.drawable.veliteuisdk_recorder_voice);

        }
    }

    /**
     * mBtnRecorder2 becomes visible only when the slide-in ends, so until then onBack returns
     * false and the overlay button cannot be touched.
     */
    private void showMenu() {
        mRlTitleMenu.setVisibility(View.INVISIBLE);
        mBottomFilter.setVisibility(View.INVISIBLE);
        mBottomTemp.setVisibility(View.INVISIBLE);
        mCmvSelect.setVisibility(View.INVISIBLE);
        byId(R.id.rrltvTimer).setVisibility(View.INVISIBLE);
        mBtnRecorder.setVisibility(View.GONE);
        mLlSpeed.setVisibility(View.GONE);
        mRlMenu.setVisibility(View.VISIBLE);
        byId(R.id.btnDelete).setVisibility(View.GONE);
        byId(R.id.btnSure).setVisibility(View.GONE);

        Animation bottomAnim = AnimationUtils.loadAnimation(mRecordActivity, R.anim.veliteuisdk_slide_in_from_bottom);
        bottomAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnRecorder2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mRlMenu.startAnimation(bottomAnim);
    }

    public void setAETemplateInfo(AETemplateInfo AETemplateInfo) {
        mAETemplateInfo = AETemplateInfo;
    }

    /**
     * Builds one fragment per loaded sort when it is created, so it must be built after mSortList
     * is filled. Choosing a template in any page makes it the current one and calls
     * filterByKeyword on every page with the chosen sort.
     */
    public class DataPageAdapter extends FragmentPagerAdapter {
        private ArrayList<RecorderTempFragment> fragments;

        DataPageAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            for (int i = 0; i < mSortList.size(); i++) {
                RecorderTempFragment fragment = RecorderTempFragment.newInstance(mDataUrl, mSortList.get(i).getId());
                fragment.setListener(new RecorderTempFragment.TemplateSelectListener() {
                    @Override
                    public void onTemplateSelected(AETemplateInfo aeTemplateInfo, String sort) {
                        // Sets up segmentation from the chosen template right away. Applying it to
                        // the camera happens later, in initAETemp.
                        mCurrentAEInfo = aeTemplateInfo;
                        startSegmentation();
                        if (!mRecorderIng) {
                            mBtnRecorder.setTotalTime(TimeUtils.toProgress(aeTemplateInfo.getDuration()));
                        }
                        mRecordActivity.setRecordVideoMaxTime(aeTemplateInfo.getDuration());
                        ImageLoader.load(mBtnTemp, aeTemplateInfo.getCoverUrl());
                        clearChecked(sort);
                    }
                });
                fragments.add(fragment);
            }
        }

        private void clearChecked(String sort) {
            for (RecorderTempFragment f : fragments) {
                f.filterByKeyword(sort);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mSortList.get(position).getName();
        }
    }

    void setFilterEnabled(boolean filterEnabled) {
        mSbFilter.setEnabled(filterEnabled);
    }

    /**
     * Called from the handler's buttons and touches. onDelete must return the remaining recorded
     * duration, and the result of onSwitchCamera decides whether the flash button is enabled.
     * onRecOrPhoto gets 1 for the video and template modes and 2 for the photo mode.
     */
    public interface OnTemplateListener {
        void onBack();

        void onSetting();

        void onRecorder(MotionEvent event);

        int onDelete();

        boolean onSwitchCamera();

        void onSure();

        void onDelay();

        void onFullScreen();

        void onFilter();

        void onRecOrPhoto(int index);

        void onMusic();

        void onDeleteMusic();

        void onAlbum();
    }
}
