/*
 * Hosts a four-page ViewPager whose pages are the SR list, drafts, saved videos and audio, at
 * indexes 0 to 3, with one radio button per page. Button clicks move the pager, and the page
 * listener calls setCheck so that the checked button follows swipes as well. setShowSR must be
 * called before onCreateView to start on page 0 with optional autoplay, and onCreateView consumes
 * that request. onActivityResult sends each returned result to the matching page. It either
 * reloads that page or, when the page does not exist yet, sets an autoplay flag that MPageAdapter
 * reads when it builds or reattaches the page.
 */
package com.ve.demo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ve.config.EditApiProvider;
import com.ve.demo.MainActivity;
import com.ve.demo.R;
import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.utils.UriUtils2;

import java.util.ArrayList;

public class MainStoreFragment extends BaseFragment {
    /**
     * Created again on every onCreateView, so its constructor also replaces the four page fields
     * below.
     */
    private MPageAdapter mAdapter;

    /**
     * Attaches an empty argument bundle; the start page and autoplay come from setShowSR rather
     * than from arguments.
     */
    public static MainStoreFragment newInstance() {
        Bundle args = new Bundle();
        MainStoreFragment fragment = new MainStoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_main_store_layout, container, false);
        // Binding has to come before the radio buttons and the pager are used, and the returned
        // Unbinder is released in onDestroyView.
        mUnbinder = ButterKnife.bind(this, mRoot);
        // The start button is checked here directly because the pager fires onPageSelected only
        // when the item changes, so selecting page 0 on a fresh pager gives no callback.
        if (showSR) {
            mRbSR.setChecked(true);
        } else {
            mRbVideo.setChecked(true);
        }
        // The adapter constructor creates all four pages and reads the autoplay flags, so those
        // flags must already hold their final values at this point.
        mAdapter = new MPageAdapter(getChildFragmentManager());
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mViewPager.setAdapter(mAdapter);
        // With 4 pages, a limit of 4 keeps every page attached, so the page fields keep pointing
        // at live fragments while the user swipes.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());
        // For example, showSR true opens page 0 (SR); otherwise the pager opens page 2 (videos).
        mViewPager.setCurrentItem(showSR ? 0 : 2);
        // The SR request is one-shot: a later view creation opens the videos page unless setShowSR
        // is called again.
        showSR = false;
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending autoplay requests so that a later page build does not start playback for
        // an old result.
        bAutoPlayAudio = false;
        bAutoPlayVideo = false;
        mRoot = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mViewPager is null when the view was never bound, or when the binding has already been
        // cleared.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
            // Cleared because calling unbind a second time throws IllegalStateException; without
            // this line a repeated onDestroyView would crash.
            mUnbinder = null;
        }
        // With these fields null, onActivityResult falls back to setting the autoplay flags
        // instead of calling into pages.
        mVideoFragment = null;
        mDraftFragment = null;
        mAudioFragment = null;
        mSRFragment = null;
    }

    /**
     * Switches to the drafts page (1) and tells it a draft was added; each step is skipped when
     * the view or the page is absent.
     */
    public void onDraftAdd() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(1);
        }
        if (mDraftFragment != null) {
            mDraftFragment.onDraftAdd();
        }
    }

    /**
     * Forwards the button id to the host activity, which must be a MainActivity for the cast to
     * succeed.
     */
    @OnClick(R.id.btnSetting)
    public void onMBtnSettingClicked() {
        ((MainActivity) getActivity()).onVideo(R.id.btnSetting);
    }

    /**
     * The buttons map to pages as rbSR 0, rbDraft 1, rbVideo 2 and rbAudio 3, and the page
     * listener then updates which button is checked.
     */
    @OnClick(R.id.rbDraft)
    public void onMRbDraftClicked() {
        mViewPager.setCurrentItem(1, true);
    }

    @OnClick(R.id.rbVideo)
    public void onMRbMyStoreClicked() {
        mViewPager.setCurrentItem(2, true);
    }

    @OnClick(R.id.rbSR)
    public void onMRbSRClicked() {
        mViewPager.setCurrentItem(0, true);
    }

    @OnClick(R.id.rbAudio)
    public void onMyAudioClicked() {
        mViewPager.setCurrentItem(3, true);
    }

    /**
     * Creates the four pages in index order and stores them in the fragment's fields. The autoplay
     * flags are read at construction, and again when a page kept by the fragment manager is
     * reattached in place of the new instance.
     */
    private class MPageAdapter extends FragmentPagerAdapter {
        /**
         * List index equals page index, and the adapter's count (4) is this list's size.
         */
        private ArrayList<Fragment> fragments = new ArrayList<>();

        public MPageAdapter(FragmentManager fm) {
            super(fm);
            // true selects the SR variant of VideoFragment; its autoplay comes from setShowSR,
            // while the video and audio pages use the result-driven flags.
            mSRFragment = VideoFragment.newInstance(true);
            mSRFragment.setAutoPlay(mAutoScreenPlay);
            fragments.add(mSRFragment);
            mDraftFragment = DraftFragment.newInstance();
            fragments.add(mDraftFragment);
            mVideoFragment = VideoFragment.newInstance(false);
            mVideoFragment.setAutoPlay(bAutoPlayVideo);
            fragments.add(mVideoFragment);
            mAudioFragment = AudioFragment.newInstance();
            mAudioFragment.setAutoPlay(bAutoPlayAudio);
            fragments.add(mAudioFragment);
            LogUtil.i(TAG, "MPageAdapter:" + bAutoPlayAudio + " >" + mAudioFragment + " >" + bAutoPlayVideo
                    + " >" + mVideoFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns a fragment the manager already holds for this position when
            // one exists, and calls getItem only otherwise. When the two differ, the held fragment
            // replaces the entry so that onActivityResult and onDraftAdd reach the page that is on
            // screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != fragments.get(position)) {
                fragments.set(position, fragment);
                // Position 1 (drafts) takes no autoplay setting; positions 0, 2 and 3 repeat the
                // constructor's setAutoPlay calls for the reattached page.
                if (position == 0) {
                    mSRFragment = (VideoFragment) fragment;
                    mSRFragment.setAutoPlay(mAutoScreenPlay);
                } else if (position == 1) {
                    mDraftFragment = (DraftFragment) fragment;
                } else if (position == 2) {
                    mVideoFragment = (VideoFragment) fragment;
                    mVideoFragment.setAutoPlay(bAutoPlayVideo);
                } else if (position == 3) {
                    mAudioFragment = (AudioFragment) fragment;
                    mAudioFragment.setAutoPlay(bAutoPlayAudio);
                }
            }
            return fragment;
        }
    }

    private VideoFragment mVideoFragment;
    private VideoFragment mSRFragment;
    private AudioFragment mAudioFragment;
    private DraftFragment mDraftFragment;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.rbVideo)
    RadioButton mRbVideo;
    @BindView(R.id.rbSR)
    RadioButton mRbSR;
    @BindView(R.id.rbDraft)
    RadioButton mRbDraft;
    @BindView(R.id.rbAudio)
    RadioButton mRbAudio;

    /**
     * autoScreenPlay counts only when showSR is true: setShowSR(false, true) leaves
     * mAutoScreenPlay false.
     */
    public void setShowSR(boolean showSR, boolean autoScreenPlay) {
        this.showSR = showSR;
        if (this.showSR) {
            mAutoScreenPlay = autoScreenPlay;
        } else {
            mAutoScreenPlay = false;
        }
    }

    /**
     * A one-shot request that onCreateView reads and then resets.
     */
    private boolean showSR = false;
    /**
     * Not reset in onCreateView, so every MPageAdapter construction and every page-0 reattach
     * passes the same value to the SR page.
     */
    private boolean mAutoScreenPlay = false;
    private Unbinder mUnbinder;
    /**
     * Only onPageSelected does work, keeping the radio buttons in step with swipes and with
     * programmatic page changes.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            setCheck(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Checks exactly one button and unchecks the other three: index 3 checks only rbAudio. Any
     * index outside 0 to 3 changes nothing.
     */
    private void setCheck(int index) {
        if (index == 0) {
            mRbSR.setChecked(true);
            mRbDraft.setChecked(false);
            mRbVideo.setChecked(false);
            mRbAudio.setChecked(false);
        } else if (index == 1) {
            mRbSR.setChecked(false);
            mRbDraft.setChecked(true);
            mRbVideo.setChecked(false);
            mRbAudio.setChecked(false);
        } else if (index == 2) {
            mRbSR.setChecked(false);
            mRbDraft.setChecked(false);
            mRbVideo.setChecked(true);
            mRbAudio.setChecked(false);
        } else if (index == 3) {
            mRbSR.setChecked(false);
            mRbDraft.setChecked(false);
            mRbVideo.setChecked(false);
            mRbAudio.setChecked(true);
        }
    }

    /**
     * Set when an edit result arrives while the matching page does not exist; MPageAdapter passes
     * it to that page when the page is created.
     */
    private boolean bAutoPlayVideo = false;
    private boolean bAutoPlayAudio = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bAutoPlayVideo = false;
        bAutoPlayAudio = false;
        LogUtil.i(TAG, "onActivityResult: " + mVideoFragment + ">" + mAudioFragment + " " + requestCode + " >" + resultCode + " >" + mViewPager);
        // Results other than RESULT_OK get only the flag reset above.
        if (Activity.RESULT_OK == resultCode) {
            // A return from preview calls setForceReload(false), which reloads a page whose view
            // exists without autoplay, or clears that page's pending autoplay.
            if (requestCode == VideoFragment.RC_VIDEO_PREIVEW) {
                if (mVideoFragment != null) {
                    mVideoFragment.setForceReload(false);
                }
            } else if (requestCode == VideoFragment.RC_SCREEN_PREIVEW) {
                if (mSRFragment != null) {
                    mSRFragment.setForceReload(false);
                }
            } else if (requestCode == AudioFragment.RC_STORE_PREIVEW) {
                if (mAudioFragment != null) {
                    mAudioFragment.setForceReload(false);
                }
            } else {
                // Any other request code is treated as an edit result, and the output path is read
                // from the extra named by the edit API's result key.
                String path = data.getStringExtra(EditApiProvider.getEditApi().getResultKey());
                if (!TextUtils.isEmpty(path)) {
                    String ext = UriUtils2.getPath(getContext(), path);
                    // The resolved path decides the page, case-insensitively: a path ending
                    // "song.MP3" goes to audio (3), and anything else goes to videos or drafts.
                    if (ext.toLowerCase().endsWith("mp3")) {
                        if (mAudioFragment != null) {
                            // setForceReload(true) reloads the list and plays its first item; with
                            // no page, the flag makes the page autoplay once it is created.
                            mAudioFragment.setForceReload(true);
                        } else {
                            bAutoPlayAudio = true;
                        }
                        if (mViewPager != null) {
                            mViewPager.setCurrentItem(3);
                        }
                    } else {
                        if (mVideoFragment != null) {
                            mVideoFragment.setForceReload(true);
                        } else {
                            bAutoPlayVideo = true;
                        }
                        // The draft edit request code is also forwarded to the drafts page, and
                        // the pager shows drafts (1) instead of videos.
                        if (requestCode == DraftFragment.REQUEST_EDIT) {
                            if (mDraftFragment != null) {
                                mDraftFragment.onActivityResult(requestCode, resultCode, data);
                            }
                            if (mViewPager != null) {
                                mViewPager.setCurrentItem(1);
                            }
                        } else {
                            if (mViewPager != null) {
                                // Edit results other than draft edits show the videos page (2),
                                // where the new item is listed.
                                mViewPager.setCurrentItem(2);
                            }
                        }
                    }
                }
            }
        }
    }
}
