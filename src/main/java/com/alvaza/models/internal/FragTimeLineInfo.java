/*
 * Places an animation fragment on a timeline: a start time, a trimmed or looped span of the source
 * fragment, and the player that draws it. The constructors turn trim times into fractions of the
 * source duration through setTrimProgress, then init fixes the start, the duration and whether the
 * span is endless. render maps a progress value to a source fraction, by plain trimming, by modulo
 * looping, or through computeProgress when a FlexibleTimeParam is set, and hands it to the player.
 * The player exists only between initPlayer and release; releaseResources frees the last frame and
 * possibly the images but keeps it.
 */
package com.alvaza.models.internal;

import android.content.Context;

import com.animation.core.AnimationPlayer;
import com.anim.core.asset.ImageAssetManager;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.utils.aefragment.LottieThumb;

import java.util.ArrayList;
import java.util.List;

public class FragTimeLineInfo implements FragmentRenderable{
    private String tag = "AEFragTimeLineInfo";

    public final boolean loop;
    public final FragmentInfoImpl fragmentInfo;

    private List<AudioObject> audioObjects;
    private List<LottieThumb> segments;
    private List<LottieThumb> extraSegments;
    private AEFragmentInfo.FlexibleTimeParam timeParam;
    private boolean reversed;

    private float mStartTime;
    private float duration;

    //核心参数: [0-1]
    //截取的时间范围相对原素材的百分比[trimStartProgress-trimEndProgress]
    private float trimStartProgress = 0f;
    private float trimEndProgress = 1f;
    //最终花费的时间相对原素材的百分比;
    private float actualDurationProgress = 1f;

    private transient AnimationPlayer mPlayer;
    private transient List<MGroup> groups;
    private boolean endless;
    /**
     * Trim bounds in source time units, clamped to [0, source duration]; setTrimProgress does not
     * change them.
     */
    private float trimStartProgressValue;
    private float trimEndProgressValue;
    /**
     * Last offscreen frame drawn when the render type is 1; recycled on the next such render or on
     * release.
     */
    private BitmapEx frameBitmap = null;
    private boolean audioEnabled;
    private boolean startsAtZero;

    public FragTimeLineInfo(FragmentInfoImpl mFragmentInfo, float startTime, float trimStart, float trimEnd, boolean loop) {
        this(mFragmentInfo, startTime, trimStart, trimEnd, null, loop);
    }

    public FragTimeLineInfo(FragmentInfoImpl mFragmentInfo, float startTime, float trimStart, float trimEnd,
                            AEFragmentInfo.FlexibleTimeParam param, boolean loop) {
        this.loop = loop;
        this.fragmentInfo = mFragmentInfo;
        this.mStartTime = startTime;
        this.groups = new ArrayList<>();
        segments = new ArrayList<>();
        extraSegments = new ArrayList<>();
        this.audioObjects = new ArrayList<>();
        // A trimEnd of 0 or less means no trim. Example: source 10, trimStart 2, trimEnd 6 gives
        // progress 0.2 to 0.6 and duration 0.4 × 10 = 4; a trimEnd of 15 is clamped to 10.
        if (trimEnd > 0) {
            trimStart = Math.max(0, Math.min(trimStart, getSourceDuration()));
            trimEnd = Math.max(0, Math.min(trimEnd, getSourceDuration()));
            trimStartProgressValue = trimStart;
            trimEndProgressValue = trimEnd;
            setTrimProgress(trimStart / getSourceDuration(), trimEnd / getSourceDuration());
        } else {
            duration = getSourceDuration();
            trimStartProgressValue = 0;
            trimEndProgressValue = duration;
            setTrimProgress(0, 1);
        }
        // endT is start plus the trimmed duration, so init keeps that duration unless the sum is 0
        // or less, where it falls back to the whole source; mStartTime is already set above, so a
        // negative start still stands.
        init(startTime, duration+startTime, param);
    }

    public static float computeProgress(AEFragmentInfo.FlexibleTimeParam params,
                                        float srcDuration, float duration, float targetTime) {
        // Maps a time on the output span to a fraction of the source. Times within the last
        // fixedEnd of the span map onto the last fixedEnd of the source: source 10, fixedEnd 2,
        // span 15, time 14 gives (8 + 1) / 10 = 0.9. An infinite time or span never takes this
        // branch.
        if (!Float.isInfinite(targetTime)
                && targetTime >= duration - params.getFixedEnd()) {
            return (srcDuration - params.getFixedEnd() + (targetTime - (duration - params.getFixedEnd()))) / srcDuration;
        } else {
            // Other times loop over the middle part of the source. With source 10, fixedStart 1,
            // fixedEnd 2 and a visible fixed start, time 9 becomes 8 % 7 = 1, then 1 + 1 = 2,
            // giving 0.2; a time before fixedStart skips the modulo and maps straight through.
            float avDuration = srcDuration - params.getFixedStart() - params.getFixedEnd();
            if (params.isFixedStartVisibility()) {
                targetTime -= params.getFixedStart();
            }
            if (targetTime >= 0) {
                targetTime = targetTime % avDuration;
            }
            if (params.isFixedStartVisibility())
                targetTime += params.getFixedStart();
            return targetTime / srcDuration;
        }
    }

    public List<LottieThumb> getSegments() {
        return segments;
    }

    public List<AudioObject> getAudioObjects() {
        return audioObjects;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    public List<LottieThumb> getExtraSegments() {
        return extraSegments;
    }

    public float getTrimStartValue() {
        return trimStartProgressValue;
    }

    /**
     * Both arguments are fractions of the source; duration follows as their difference times the
     * source duration, e.g. 0.2 to 0.6 of 10 gives 4.
     */
    public FragTimeLineInfo setTrimProgress(float trimProgress, float trimEnd) {
        this.trimStartProgress = trimProgress;
        this.trimEndProgress = trimEnd;
        actualDurationProgress = trimEndProgress - trimStartProgress;
        duration = actualDurationProgress * fragmentInfo.getDuration();
        return this;
    }

    public void seekTo(float timeSecond) {
        if (null != mPlayer) {
            mPlayer.seekTo(timeSecond * 1000);
        }
    }

    protected void init(float startT, float endT, AEFragmentInfo.FlexibleTimeParam param) {
        this.timeParam = param;
        if (!Float.isNaN(startT) && startT >= 0)
            mStartTime = startT;
        // A NaN or infinite end marks the span endless with a nominal duration of 1; an end of 0
        // or less takes the whole source duration.
        if (!Float.isNaN(endT) && !Float.isInfinite(endT)) {
            endless = false;
            if (endT > 0) {
                duration = endT - mStartTime;
            } else {
                duration = getSourceDuration();
            }
        } else {
            duration = 1;
            endless = true;
        }
    }

    /**
     * 准备就绪
     *
     * @param context 上下文
     */

    public void initPlayer(Context context, boolean isReadFromAssets) {
        // Builds the player once; later calls do nothing until release clears it.
        if (mPlayer == null) {
            mPlayer = new AnimationPlayer(context);
            mPlayer.setReadFromAssets(isReadFromAssets);
            mPlayer.setFragmentInfo(fragmentInfo);
            mPlayer.setImagesFolder(fragmentInfo.getImagesFolder() == null ? null : fragmentInfo.getImagesFolder());
            mPlayer.setComposition(fragmentInfo.getComposition());
        }

    }

    @Override
    public void render(com.alvaza.graphics.Canvas canvas, float progress) {
        if (mPlayer != null) {
            float proc;
            // In the endless case progress is used as a time in source units: with source 4 and no
            // time param, 9 wraps to 1 and gives 0.25. Passing an infinite span keeps
            // computeProgress in its looping branch.
            if (endless) {
                if (timeParam != null) {
                    proc = computeProgress(timeParam, getSourceDuration(), Float.POSITIVE_INFINITY, progress);
                } else {
                    float eTime = getSourceDuration();
                    proc = (progress % eTime) / eTime;
                }
            } else {
                if (timeParam != null) {
                    proc = computeProgress(timeParam, getSourceDuration(), getDuration(), progress * getDuration());
                } else {
                    // Plain trim: progress 0.5 over 0.2 to 0.6 gives 0.2 + 0.5 × 0.4 = 0.4, capped
                    // at the trim end.
                    proc = Math.min(trimStartProgress + progress * actualDurationProgress, trimEndProgress);
                }
            }
            mPlayer.setProgress(proc);
            // Render type 1 draws into a new bitmap the size of the canvas, copies it onto the
            // canvas, and keeps it as frameBitmap after recycling the previous one.
            if (fragmentInfo.getRenderType() == 1) {
                BitmapEx target = BitmapEx.createBitmap(canvas.getWidth(), canvas.getHeight(), BitmapEx.Config.ARGB_8888);
                mPlayer.draw(new Canvas(target));
                canvas.drawBitmap(target, 0f, 0f, null);
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                }
                frameBitmap = target;
            } else {
                mPlayer.draw(canvas);
            }

        }
    }

    public void addAudioObject(AudioObject ao) {
        this.audioObjects.add(ao);

    }


    public void addGroup(MGroup group) {
        this.groups.add(group);
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }


    public AnimationPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * The player's image assets; initPlayer must have run first.
     */
    public ImageAssetManager getAssetManager() {
        return mPlayer.getAssetManager();
    }

    /**
     * The layers' own videos are heard only once audio is enabled.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isMuted() {
        return !audioEnabled;
    }

    public void setStartsAtZero(boolean startsAtZero) {
        this.startsAtZero = startsAtZero;
    }

    /**
     * Frees the last frame and, unless the placement starts at 0 (drawn first again when playback
     * starts over), the decoded images. The player is kept, so a later draw decodes them again.
     */
    public void releaseResources(boolean startsAtZero) {
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        frameBitmap = null;
        if (!startsAtZero && mPlayer != null) {
            mPlayer.getAssetManager().clear();
        }
    }

    public float getSourceDuration() {
        return fragmentInfo.getDuration();
    }

    public void reset() {
        // Clears groups, audio objects and the reversed flag; segments, trim and the player stay
        // as they are.
        this.groups.clear();
        this.audioObjects.clear();
        reversed = false;
    }

    public void stop() {
        if (null != mPlayer) mPlayer.stop();
    }

    public List<MGroup> getGroups() {
        return groups;
    }

    public AEFragmentInfo getAEFragmentInfo() {
        return fragmentInfo;
    }

    @Override
    public float getEndTime() {
        return mStartTime + getDuration();
    }

    @Override
    public float getStartTime() {
        return mStartTime;
    }

    public void release() {
        // Unlike releaseResources, also empties groups and both segment lists, resets the trim to
        // the whole source so duration returns to the source length, and releases and drops the
        // player so initPlayer can build a new one. Audio objects are kept.
        if (frameBitmap != null && !frameBitmap.isRecycled()){
            frameBitmap.recycle();
        }
        frameBitmap = null;
        groups.clear();
        segments.clear();
        extraSegments.clear();
        setTrimProgress(0, 1);
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }

    }
    public boolean isReversed() {
        return reversed;
    }

    public FragmentInfoImpl getFragment() {
        return fragmentInfo;
    }

    public float getTrimEndProgressValue() {
        return trimEndProgressValue;
    }

    public void setLoop(boolean play) {
        if(mPlayer!=null) {
            mPlayer.setLoop(play);
        }
    }

    public void applySegments() {
        // Calls the player directly, so initPlayer must have run first.
        mPlayer.applySegments(segments,extraSegments,fragmentInfo);
    }

    @Override
    public String toString() {
        return "AEFragTimeLineInfo{" +
                "hash=" + hashCode() +
                ", mStartTime=" + mStartTime +
                ", mTrimStartProgress=" + trimStartProgress +
                ", mTrimEndProgress=" + trimEndProgress +
                ", mActualDurationProgress=" + actualDurationProgress +
                ", mDuration=" + duration +
                '}';
    }
}
