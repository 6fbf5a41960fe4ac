/*
 * Lets the user choose an editor background, either a video or photo from an embedded
 * GalleryFragment or an external picker, or a color from a horizontal list. Each choice is
 * reported through BackgroundCallback as media paths, a flip state and a progress value. The
 * fragment switches between a menu mode, which shows the colors and the add-local button, and a
 * gallery mode. Back from gallery mode restores the default media and returns to the menu. Back
 * from the menu asks before discarding any changes. The host activity must implement EditorHost,
 * and setCallback supplies the defaults that back and discard restore.
 */
package com.dalrivio.lite.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.adapter.ColorAdapter;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.SelectMediaActivity2;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.fragment.GalleryFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.ScrollLayout;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

public class BackgroundZishuoFragment extends BaseFragment {
    private EditorHost host;
    protected ScrollLayout scrollLayout;
    private RadioGroup formatGroup;
    private RadioButton videoRadio;
    private RadioButton photoRadio;
    private GalleryFragment galleryFragment;
    private LinearLayout menuLayout;
    private Button addLocalButton;
    private RecyclerView colorRecycler;
    private ColorAdapter colorAdapter;
    private ImageView bgImage;
    /**
     * The starting media path, color and progress given to setCallback; back and the discard
     * dialog report them again to restore the starting state.
     */
    private String defaultPath;
    private String defaultTag;
    private int defaultValue = 100;

    /**
     * A null item opens SelectMediaActivity2 for videos with request code 400, and its result
     * arrives in onActivityResult. Any other item is applied at once, and the gallery leaves
     * full-parent size.
     */
    private GalleryFragment.MediaClickListener videoPickListener = new GalleryFragment.MediaClickListener() {
        @Override
        public void onMediaClick(GalleryItem item) {
            if (item == null) {
                SelectMediaActivity2.start(getContext(), true, 400);
            } else {
                scrollLayout.setEnableFullParent(false);
                applyMedia(item.media.getDataPath());
            }
        }
    };
    /**
     * Works like videoPickListener, but opens the picker with false instead of true.
     */
    private GalleryFragment.MediaClickListener photoPickListener = new GalleryFragment.MediaClickListener() {
        @Override
        public void onMediaClick(GalleryItem item) {
            if (item == null) {
                SelectMediaActivity2.start(getContext(), false, 400);
            } else {
                scrollLayout.setEnableFullParent(false);
                applyMedia(item.media.getDataPath());
            }
        }
    };
    /**
     * The path last reported to the callback. The background image tap uses it to switch from a
     * color back to the media.
     */
    private String currentPath = null;
    private BackgroundCallback callback;
    /**
     * The color chosen in the list, or null when media is in use. Back compares it with defaultTag
     * to decide whether to ask before discarding.
     */
    private String selectedColor = null;
    /**
     * The flip state last sent with setFlipped. Every new color, and every switch from a color
     * back to media, resets it to true.
     */
    private boolean flipState = true;

    /**
     * Updates the preview and reports the path with no color. currentPath changes only when a
     * callback is set.
     */
    private void applyMedia(String path) {
        showImage(path);
        if (callback != null) {
            callback.setMediaPaths(path, null);
            currentPath = path;
        }
    }

    private void initViews() {
        scrollLayout = $(R.id.collageScrollLayout);
        formatGroup = $(R.id.rgFormat);
        videoRadio = $(R.id.rbVideo);
        photoRadio = $(R.id.rbPhoto);
        menuLayout = $(R.id.ll_menu);
        addLocalButton = $(R.id.btn_add_local);
        colorRecycler = $(R.id.rv_color);
        bgImage = $(R.id.iv_bg);


        // The preview starts on the default media, or stays hidden when there is none.
        showImage(defaultPath);
        formatGroup.setVisibility(View.GONE);
        $(R.id.recycleParent).setVisibility(View.GONE);
        $(R.id.tvTitle).setVisibility(View.GONE);
        $(R.id.mediaTypeLayout).setVisibility(View.VISIBLE);
        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // In gallery mode this returns to the menu; in menu mode it confirms through the host.
        $(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.getVisibility() == View.GONE) {
                    $(R.id.fragmentParent).setVisibility(View.GONE);
                    menuLayout.setVisibility(View.VISIBLE);
                    scrollLayout.setEnableFullParent(false);
                    formatGroup.setVisibility(View.GONE);
                } else {
                    host.onSure();
                }
            }
        });
        // Switches to gallery mode and drops the color choice, so the next media pick is reported
        // on its own.
        addLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $(R.id.fragmentParent).setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.GONE);
                formatGroup.setVisibility(View.VISIBLE);
                //直接取消颜色选中
                colorAdapter.setSelectedPosition(-1);
                selectedColor = null;
            }
        });
        // With media and no color selected, a tap toggles the flip. With a color selected, it
        // drops the color, resets progress to 100 and the flip to true, and reports currentPath
        // again. Without media, it only clears the color highlight.
        bgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPath != null) {
                    if (colorAdapter.getSelectedPosition() == -1) {
                        flipState = !flipState;
                        callback.setFlipped(flipState);
                    } else {
                        //先取消颜色选择，之前选的不缓存
                        flipState = true;
                        callback.setProgress(100);
                        callback.setFlipped(flipState);
                        colorAdapter.setSelectedPosition(-1);
                        selectedColor = null;
                        callback.setMediaPaths(currentPath, null);
                    }
                } else {
                    colorAdapter.setSelectedPosition(-1);
                }
            }
        });
    }

    private void showImage(String path) {
        // A null path and an empty path both hide the preview.
        if (TextUtils.isEmpty(path)) {
            bgImage.setVisibility(View.GONE);
        } else {
            bgImage.setVisibility(View.VISIBLE);
            ImageLoader.load(bgImage, path);
        }
    }

    /**
     * In gallery mode, back returns to the menu and restores the default media. In the menu, it
     * asks before discarding when the path or color differs from the defaults; otherwise it resets
     * progress to defaultValue and leaves. Example: defaultPath "a" with currentPath "b" opens the
     * dialog, while currentPath "a" with selectedColor null leaves at once.
     */
    private void handleBack() {
        if (menuLayout.getVisibility() == View.GONE) {
            $(R.id.fragmentParent).setVisibility(View.GONE);
            menuLayout.setVisibility(View.VISIBLE);
            scrollLayout.setEnableFullParent(false);
            formatGroup.setVisibility(View.GONE);
            showImage(defaultPath);
            if (callback != null) {
                callback.setMediaPaths(defaultPath, defaultTag);
                currentPath = defaultPath;
            }
        } else {
            if ((currentPath != null && !currentPath.equals(defaultPath)) || (selectedColor != null && !selectedColor.equals(defaultTag))) {
                //点的取消键，弹框提醒是否取消改变
                showDiscardDialog();
            } else {
                //直接返回
                callback.setProgress(defaultValue);
                host.onBack();
            }
        }
    }

    private void initGallery() {
        galleryFragment = GalleryFragment.newInstance();
        videoRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryFragment != null) {
                    galleryFragment.showVideoPage();
                }
            }
        });
        photoRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryFragment != null) {
                    galleryFragment.showPhotoPage();
                }
            }
        });
        if (galleryFragment == null) {
            galleryFragment = GalleryFragment.newInstance();
        }
        // The gallery opens on videos when the video radio is checked; after that, onPageChanged
        // keeps the radios in step with the gallery page.
        galleryFragment.setVideoFirst(formatGroup.getCheckedRadioButtonId() == R.id.rbVideo);
        galleryFragment.setChangeSizeListener(new GalleryFragment.ChangeSizeListener() {
            @Override
            public void onChangeSize() {
                // Each size-change request flips the scroll layout between full-parent and its
                // default height.
                scrollLayout.setEnableFullParent(!scrollLayout.isFullParent());
            }
        });
        galleryFragment.setMediaListener(new GalleryFragment.MediaSelectListener() {
            @Override
            public void onVideoSelected(GalleryItem item) {
                videoPickListener.onMediaClick(item);
            }

            @Override
            public void onPageChanged(boolean isVideo) {
                formatGroup.check(isVideo ? R.id.rbVideo : R.id.rbPhoto);
            }

            @Override
            public void onPhotoSelected(GalleryItem item) {
                photoPickListener.onMediaClick(item);
            }
        });

        // The gallery goes into fragmentParent, which is visible only in gallery mode.
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentParent, galleryFragment);
        fragmentTransaction.commit();

        //配置适配器
        colorAdapter = new ColorAdapter(getContext(), 1);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(linearLayoutManager);
        colorRecycler.setAdapter(colorAdapter);
        // The int is the tapped position, and -1 is ignored. Tapping the selected color again only
        // toggles the flip. A new color resets progress to 100 and the flip to true, and it is
        // reported with a null path. In both cases the flip state is sent last.
        colorAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int type, Object item) {
                if (type != -1) {
                    colorAdapter.setSelectedPosition(type);
                    if (callback != null) {
                        if (!TextUtils.isEmpty(selectedColor) && selectedColor.equals((String) item)) {
                            //和以前的选择一样就翻转
                            flipState = !flipState;
                        } else {
                            //颜色不一样，就换颜色 同时重置翻转
                            callback.setProgress(100);
                            selectedColor = (String) item;
                            callback.setMediaPaths(null, selectedColor);
                            flipState = true;
                        }
                        callback.setFlipped(flipState);
                    }
                }
            }
        });
    }

    public static BackgroundZishuoFragment newInstance() {
        return new BackgroundZishuoFragment();
    }

    private void showDiscardDialog() {
        Context context = getContext();
        String message = getString(R.string.veliteuisdk_cancel_all_changed);
        String negative = getString(R.string.veliteuisdk_cancel);
        String positive = getString(R.string.veliteuisdk_sure);

        // Keeping the changes leaves everything as it is. Discarding reports the default progress,
        // media and color, then leaves through the host.
        DialogUtils.createDialog(context, getString(R.string.veliteuisdk_dialog_tips), message, negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //直接取消，啥也不干，
            }
        }, positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //还原初始
                callback.setProgress(defaultValue);
                if (callback != null) {
                    callback.setMediaPaths(defaultPath, defaultTag);
                }
                host.onBack();
            }
        }, false, null).show();
    }

    /**
     * Pixel height for the scroll layout's default size. onCreateView turns it into a fraction of
     * the root height, so it has to be set before the view is created.
     */
    private int defaultHeight = 500;

    public void setHeightRatio(int height) {
        defaultHeight = height;
    }

    /**
     * Stores the callback and the starting state. currentPath starts at videoPath, so back from an
     * untouched menu leaves without a dialog. Some paths, such as the menu back and the image tap,
     * use callback without a null check, so this has to run first.
     */
    public void setCallback(BackgroundCallback callback, String videoPath, String bgColor, int trackValue) {
        this.callback = callback;
        defaultPath = videoPath;
        defaultTag = bgColor;
        currentPath = defaultPath;
        defaultValue = trackValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for request code 400 counts, and an empty path is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 400) {
            //媒体选择界面传过来的路径
            String arrayListExtra = data.getStringExtra("extra_media_list");
            if (!TextUtils.isEmpty(arrayListExtra)) {
                applyMedia(arrayListExtra);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EditorHost, or this cast throws.
        host = (EditorHost) context;
    }

    @Override
    public int onBackPressed() {
        // Back always runs handleBack, then returns whatever the base class returns.
        handleBack();
        return super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_zishuo_background, container, false);
        initViews();
        // defaultHeight becomes a fraction of the container parent's visible height; for example,
        // 500 px over a 1600 px parent gives 0.3125. The container must have a ViewGroup parent
        // for this to work.
        Rect relativeRect = new Rect();
        container.getGlobalVisibleRect(relativeRect);
        Rect rootRect = new Rect();
        ((ViewGroup) container.getParent()).getGlobalVisibleRect(rootRect);
        scrollLayout.setDefaultHeight(defaultHeight / (rootRect.height() + 0.0f));
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The gallery is built after initViews because it uses formatGroup and colorRecycler.
        initGallery();
    }

    /**
     * Receives each choice made here. setMediaPaths gets a path or a color with the other null,
     * except on restores, which pass both defaults. setProgress gets 100 on a new choice and
     * defaultValue on a restore.
     */
    public interface BackgroundCallback {
        void setProgress(int value);

        void setMediaPaths(String mediaPaths, String color);

        void setFlipped(boolean isFlipped);
    }
}
