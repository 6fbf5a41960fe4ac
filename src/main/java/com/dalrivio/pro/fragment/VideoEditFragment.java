/*
 * Bottom menu of the editor with two panels that never show together, the main tabs and the clip
 * menu of one scene, chosen by showMenu through mMenu. Each tap becomes a call on MenuListener: a
 * main tab first pauses playback, then opens its panel, then hides the progress; a clip item first
 * reports onSceneClick. The host sets what shows through setters (music, multi scene, picture or
 * video) and refreshMenu, and the mode and flags stored in fields are applied again in
 * onCreateView. Back in the clip menu returns to the tabs and tells the host.
 */
package com.dalrivio.pro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.R;
import com.dalrivio.publik.fragment.BaseFragment;

/**
 * The bottom menu of the full editor: the main tabs (music, subtitles, stickers, effects …) and
 * the clip menu shown while one scene is edited. A tap goes to the host's MenuListener.
 *
 * 编辑界面底部菜单
 */
public class VideoEditFragment extends BaseFragment {

    /**
     * The main tabs.
     */
    public static final int MENU_MAIN = 2;
    /**
     * The clip menu of the selected scene.
     */
    public static final int MENU_SCENE = 4;

    private UIConfiguration mUIConfig;
    private MenuListener mListener;
    private boolean mWizardEnabled;
    /**
     * Either MENU_MAIN or MENU_SCENE; it is kept even before the view exists, so onCreateView
     * opens the same panel.
     */
    private int mMenu = MENU_MAIN;
    private RadioGroup mMenuGroup;
    private View mMainMenu;
    private View mSceneMenu;
    /**
     * The many-music tab is shown only while this is false, i.e. while there is no music yet.
     */
    private boolean mHasMusic = true;
    private boolean mExtPic;
    private boolean mMotionImage;
    private boolean mIsImage;
    private boolean mMultiScene = true;
    private boolean mHasNextScene;
    /**
     * Set by showVideoMenu and showImageMenu and cleared by refresh or refreshMenu; the host polls
     * it through needsRefresh to know the clip items must be rebuilt.
     */
    private boolean mNeedRefresh;

    public static VideoEditFragment newInstance(UIConfiguration configuration) {
        VideoEditFragment fragment = new VideoEditFragment();
        fragment.setArguments(new Bundle());
        // The configuration is kept in a field; the arguments bundle stays empty.
        fragment.mUIConfig = configuration;
        return fragment;
    }

    public void setWizardEnabled(boolean enabled) {
        mWizardEnabled = enabled;
    }

    public void setListener(MenuListener listener) {
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepro_fragment_video_edit, container, false);
        mMainMenu = $(R.id.vef_main_menu);
        mSceneMenu = $(R.id.vef_scene_menu);
        mMenuGroup = $(R.id.vef_menu_group);
        // The checked tab is the open panel: the menu comes back with none checked, not with the
        // one kept when the panel replaced it.
        mMenuGroup.setSaveFromParentEnabled(false);
        // Listeners and the MV tab are set up before showMenu and refreshMenu apply the stored
        // state. For example, a host that called showImageMenu(true, false) before creation gets
        // duration and ext photo here, with no trim and no crop.
        initMainMenu();
        initSceneMenu();
        setViewVisibility(R.id.rb_music_many, !mHasMusic);
        showMenu(mMenu);
        refreshMenu(!mIsImage);
        return mRoot;
    }

    private void initMainMenu() {
        // A tab opens its panel at once; the host clears the check through resetMenu when it comes
        // back to this menu.
        for (int i = 0; i < mMenuGroup.getChildCount(); i++) {
            // Clicks are listened to rather than check changes, so tapping the tab that is already
            // checked opens its panel again.
            mMenuGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMainMenu(v.getId());
                }
            });
        }
        // Panels that need the online catalogue stay hidden without its url.
        if (mUIConfig != null) {
            // The MV tab shows when either mvUrl or newMvUrl is set; with no UI configuration its
            // visibility is left as the layout has it.
            setViewVisibility(R.id.rb_mv, mUIConfig.mvUrl != null || mUIConfig.newMvUrl != null);
        }
    }

    private void initSceneMenu() {
        $(R.id.vef_scene_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button of the clip menu takes the same path as the system back, so both
                // onExitScene and onBackToMain fire.
                onBackPressed();
            }
        });
        ViewGroup group = $(R.id.vef_scene_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSceneMenu(v.getId());
                }
            });
        }
    }

    private void onMainMenu(int id) {
        // With no listener a tap does nothing, not even pause playback.
        if (mListener == null) {
            return;
        }
        // Playback is paused before any panel opens, and also for ids matched by no branch.
        mListener.onPausePlay();
        if (id == R.id.rb_music) {
            mListener.onMusic();
        } else if (id == R.id.rb_music_many) {
            mListener.onMusicMany();
        } else if (id == R.id.rb_mv) {
            mListener.onMV();
        } else if (id == R.id.rb_audio) {
            mListener.onAudio();
        } else if (id == R.id.rb_sound) {
            mListener.onSound();
        } else if (id == R.id.preview_sound_effect) {
            mListener.onSoundEffect();
        } else if (id == R.id.rb_voice) {
            mListener.onVoiceOverAll();
        } else if (id == R.id.rb_word) {
            mListener.onSubtitle();
        } else if (id == R.id.rb_sticker) {
            mListener.onSticker();
        } else if (id == R.id.rb_osd) {
            mListener.onOsd();
        } else if (id == R.id.rb_effect) {
            mListener.onEffects();
        } else if (id == R.id.rb_filter) {
            mListener.onFilter();
        } else if (id == R.id.preview_dg_effect) {
            mListener.onFreeze();
        } else if (id == R.id.rb_graffiti) {
            mListener.onGraffiti();
        } else if (id == R.id.rb_collage) {
            mListener.onCollage();
        } else if (id == R.id.rb_watermark) {
            mListener.onWatermark();
        } else if (id == R.id.rb_proportion) {
            mListener.onCanvasAll();
        } else if (id == R.id.rb_background) {
            mListener.onBackground();
        } else if (id == R.id.preview_transition_menu) {
            mListener.onTransition();
        } else if (id == R.id.rb_cover) {
            mListener.onCover();
        } else if (id == R.id.rb_volume) {
            mListener.onVolume();
        } else if (id == R.id.vef_scene_edit) {
            // Entering scene edit returns early, so onHideProgress is skipped for it, as it is for
            // unknown ids.
            mListener.onEnterSceneEdit();
            return;
        } else {
            return;
        }
        mListener.onHideProgress();
    }

    private void onSceneMenu(int id) {
        if (mListener == null) {
            return;
        }
        // onSceneClick runs for every tap in the group, including ids matched by no branch below.
        mListener.onSceneClick();
        if (id == R.id.vef_trim) {
            mListener.onTrim();
        } else if (id == R.id.vef_split) {
            mListener.onSplit();
        } else if (id == R.id.vef_speed) {
            mListener.onSpeed();
        } else if (id == R.id.vef_duration) {
            mListener.onDuration();
        } else if (id == R.id.vef_copy) {
            mListener.onCopy();
        } else if (id == R.id.vef_delete) {
            mListener.onDelete();
        } else if (id == R.id.vef_sort) {
            mListener.onSort();
        } else if (id == R.id.vef_crop) {
            mListener.onCrop();
        } else if (id == R.id.vef_reverse) {
            mListener.onReverse();
        } else if (id == R.id.vef_rotate) {
            mListener.onRotate();
        } else if (id == R.id.vef_mirror) {
            mListener.onMirror();
        } else if (id == R.id.vef_flip) {
            mListener.onFlip();
        } else if (id == R.id.vef_adjust) {
            mListener.onAdjust();
        } else if (id == R.id.vef_alpha) {
            mListener.onAlpha();
        } else if (id == R.id.vef_beauty) {
            mListener.onBeauty();
        } else if (id == R.id.vef_anim) {
            mListener.onAnim();
        } else if (id == R.id.vef_kadian) {
            mListener.onKadian();
        } else if (id == R.id.vef_freeze) {
            mListener.onFreeze();
        } else if (id == R.id.vef_clip_volume) {
            mListener.onVolume();
        } else if (id == R.id.vef_voice_over) {
            mListener.onVoiceOver();
        } else if (id == R.id.vef_canvas) {
            mListener.onCanvas();
        } else if (id == R.id.vef_replace) {
            mListener.onReplace();
        } else if (id == R.id.vef_ext_photo) {
            mListener.onExtPhoto();
        } else if (id == R.id.vef_scene_setting) {
            mListener.onSceneSetting();
        }
    }

    private void showMenu(int menu) {
        // mMenu is recorded before the view check so a call made before creation still takes
        // effect in onCreateView. Any value other than MENU_SCENE shows the main tabs.
        mMenu = menu;
        if (mMainMenu == null) {
            return;
        }
        mMainMenu.setVisibility(menu == MENU_SCENE ? View.GONE : View.VISIBLE);
        mSceneMenu.setVisibility(menu == MENU_SCENE ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the main tabs (2) or the clip menu (4).
     */
    public void changeMenu(int menu) {
        showMenu(menu);
    }

    public void switchMenu(int menu) {
        // onExitScene fires only on a real change from clip menu to main tabs, not when the tabs
        // are shown again; changeMenu never fires it.
        if (menu == MENU_MAIN && mMenu == MENU_SCENE && mListener != null) {
            mListener.onExitScene();
        }
        showMenu(menu);
    }

    public void applyState(int menu) {
        switchMenu(menu);
    }

    /**
     * True while the clip menu of one scene shows: playback then stays inside that scene.
     */
    public boolean isClipMode() {
        return mMenu == MENU_SCENE;
    }

    public boolean isSceneEditMode() {
        return mMenu == MENU_SCENE;
    }

    public boolean isMenuExpanded() {
        // Unlike isClipMode, this also needs the fragment to be visible.
        return mMenu == MENU_SCENE && isVisible();
    }

    /**
     * The checked tab, or -1 when none is.
     */
    public int getCheckedId() {
        // Also -1 before the view exists.
        return mMenuGroup == null ? -1 : mMenuGroup.getCheckedRadioButtonId();
    }

    public void resetMenu() {
        if (mMenuGroup != null) {
            mMenuGroup.clearCheck();
        }
    }

    public void refresh() {
        mNeedRefresh = false;
        refreshMenu(!mIsImage);
    }

    public boolean needsRefresh() {
        return mNeedRefresh;
    }

    public void setHasMusic(boolean hasMusic) {
        mHasMusic = hasMusic;
        setViewVisibility(R.id.rb_music_many, !hasMusic);
    }

    public void showVideoMenu() {
        mIsImage = false;
        mNeedRefresh = true;
    }

    public void showImageMenu(boolean extPic, boolean motionImage) {
        mIsImage = true;
        mExtPic = extPic;
        mMotionImage = motionImage;
        mNeedRefresh = true;
    }

    public void setExtPic(boolean extPic) {
        mExtPic = extPic;
    }

    public void setMotionImage(boolean motionImage) {
        mMotionImage = motionImage;
    }

    public void setMultiScene(boolean multiScene) {
        // Sort is offered only when there is more than one scene to reorder; refreshMenu reapplies
        // this flag.
        mMultiScene = multiScene;
        setViewVisibility(R.id.vef_sort, multiScene);
    }

    public void setHasNextScene(boolean hasNextScene) {
        mHasNextScene = hasNextScene;
    }

    /**
     * Shows the clip items that fit the selected media: a video can be trimmed, reversed, sped up
     * and frozen; a picture has a duration, and a text page can be edited again.
     */
    public void refreshMenu(boolean isVideo) {
        // mIsImage is stored before the root check, so a refresh asked for early is applied when
        // onCreateView calls refreshMenu.
        mIsImage = !isVideo;
        if (mRoot == null) {
            return;
        }
        setViewVisibility(R.id.vef_trim, isVideo);
        setViewVisibility(R.id.vef_reverse, isVideo);
        setViewVisibility(R.id.vef_speed, isVideo);
        setViewVisibility(R.id.vef_freeze, isVideo);
        setViewVisibility(R.id.vef_clip_volume, isVideo);
        // Duration shows only for a picture that is not a motion image; e.g. a picture with
        // motionImage true shows neither trim nor duration.
        setViewVisibility(R.id.vef_duration, !isVideo && !mMotionImage);
        setViewVisibility(R.id.vef_ext_photo, !isVideo && mExtPic);
        // Crop is hidden only for a picture with extPic set; a video keeps crop whatever mExtPic
        // says.
        setViewVisibility(R.id.vef_crop, isVideo || !mExtPic);
        setViewVisibility(R.id.vef_sort, mMultiScene);
        mNeedRefresh = false;
    }

    /**
     * The cover screen came back: the cover tab is no longer checked.
     */
    public void onCoverReturned() {
        resetMenu();
    }

    /**
     * In the clip menu back returns to the main tabs and counts as handled (1); in the main tabs
     * it is not handled (0).
     */
    @Override
    public int onBackPressed() {
        // Returns 1 only when the clip menu was showing; switchMenu then sends onExitScene before
        // onBackToMain reaches the host.
        if (mMenu == MENU_SCENE) {
            switchMenu(MENU_MAIN);
            if (mListener != null) {
                mListener.onBackToMain();
            }
            return 1;
        }
        return 0;
    }

    /**
     * The menu actions, one per item.
     */
    public interface MenuListener {
        void onDuration();

        void onExtPhoto();

        void onCrop();

        void onReverse();

        void onSplit();

        void onCopy();

        void onDelete();

        void onSort();

        void onAdjust();

        void onRotate();

        void onFlip();

        void onMirror();

        void onSceneSetting();

        void onAlpha();

        void onReplace();

        void onKadian();

        void onAnim();

        void onExitScene();

        void onPausePlay();

        void onFreeze();

        void onBackToMain();

        void onHideProgress();

        void onCover();

        void onMusic();

        void onMV();

        void onSubtitle();

        void onSticker();

        void onOsd();

        void onEffects();

        void onFilter();

        void onGraffiti();

        void onCollage();

        void onCanvas();

        void onCanvasAll();

        void onWatermark();

        void onVolume();

        void onVoiceOver();

        void onBeauty();

        void onAudio();

        void onMusicMany();

        void onVoiceOverAll();

        void onSound();

        void onSoundEffect();

        void onEnterSceneEdit();

        void onTransition();

        String getProportionName();

        void onBackground();

        void onTrim();

        void onSceneClick();

        void onSpeed();
    }

    /**
     * Gives the menu to show again after the preview was rebuilt.
     */
    public interface StateProvider {
        int getState();
    }

    /**
     * The screens that host this menu. The host's editing calls are declared by the editor
     * interfaces it implements (EditorHost, EditorCallback …); the menu's taps reach it through
     * MenuListener.
     */
    public interface Listener {
    }

    public interface Callback {
    }

    public interface EditCallback {
    }

    public interface EditHost {
    }
}
