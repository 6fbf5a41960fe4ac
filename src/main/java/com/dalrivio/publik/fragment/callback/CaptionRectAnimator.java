/*
 * Builds timed rectangle animations for caption words and keeps a CaptionDrawRect in step with
 * playback time. showWordRect, showWord and prepareAnimations turn a word's four corner points
 * into an axis-aligned rect with rotatedBounds. addAnimations then splits the word's time span
 * into an optional in segment, a hold segment and an optional out segment, each an IAnim, and
 * stores the list on the word. showWordRect also records the word as currentWord, which
 * updateForTime and updateVisibility check before falling back to the handle-mode word or to the
 * list given to setWords.
 */
package com.dalrivio.publik.fragment.callback;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.models.caption.CaptionAnimation;
import com.dalrivio.publik.model.IAnim;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.ui.CaptionDrawRect;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class CaptionRectAnimator {
    /**
     * Gap added to the in and out durations when deciding whether they must shrink to fit a word's
     * span; 2.0F goes through the same TimeUtils.toMillis conversion as those durations.
     */
    public static final int MIN_GAP = TimeUtils.toMillis(2.0F);
    private CaptionDrawRect drawRect;
    /**
     * Converts normalized push points into pixels and pixel centres back into fractions; it is set
     * once, in the constructor.
     */
    private VirtualVideo.Size videoSize = new VirtualVideo.Size(0, 0);
    private Matrix matrix = new Matrix();
    private WordInfo currentWord;// 支持时间线上面播放后字幕框显示。由此变量记录并恢复。
    private List<WordInfo> words = new ArrayList<>();


    public CaptionRectAnimator(int videoWidth, int videoHeight, CaptionDrawRect drawRect) {
        videoSize.set(videoWidth, videoHeight);
        this.drawRect = drawRect;
    }

    /**
     * Rotates the first and third points back by the angle around their center and returns the bounds.
     */
    private Rect rotatedBounds(int angle, List<PointF> points) {
        // showWordRect checks for four points before calling this, while prepareAnimations tests
        // the result for null.
        if (points == null || points.size() == 0) {
            return null;
        }
        PointF leftTop = points.get(0);
        // Points 0 and 2 are taken as opposite corners; un-rotating them about their midpoint
        // gives the unrotated left-top and right-bottom corners, which are truncated to int.
        PointF rightBottom = points.get(2);
        Matrix matrix = new Matrix();
        float px = (leftTop.x + rightBottom.x) / 2;
        float py = (leftTop.y + rightBottom.y) / 2;
        matrix.postRotate(-angle, px, py);
        float[] src = new float[2];
        float[] dest = new float[2];
        src[0] = leftTop.x;
        src[1] = leftTop.y;
        matrix.mapPoints(dest, src);
        leftTop = new PointF(dest[0], dest[1]);

        src[0] = rightBottom.x;
        src[1] = rightBottom.y;
        matrix.mapPoints(dest, src);
        rightBottom = new PointF(dest[0], dest[1]);
        return new Rect((int) leftTop.x, (int) leftTop.y, (int) rightBottom.x, (int) rightBottom.y);
    }

    private RectF scaleRect(RectF rect, float scale) {
        // Written as !(scale >= 0) so that negative values and NaN both return an unscaled copy.
        if (!(scale >= 0)) {
            return new RectF(rect);
        }
        Matrix matrix = new Matrix();
        // Scales about the centre, so a 100x40 rect at scale 0.5 becomes 50x20 with the same
        // centre.
        matrix.postScale(scale, scale, rect.centerX(), rect.centerY());
        RectF result = new RectF();
        matrix.mapRect(result, rect);
        float w = result.width();
        float h = result.height();
        // Keeps each side at least 1.6 by growing right or bottom from the left or top edge, so
        // scale 0 yields a 1.6x1.6 rect at the old centre.
        if (w < 1.6F || h < 1.6F) {
            result.set(result.left, result.top, result.left + Math.max(1.6F, w), result.top + Math.max(1.6F, h));
        }
        return result;
    }

    /**
     * Centers a rect of the same size on the given point, relative to the video size.
     */
    private RectF moveRectTo(RectF rect, PointF point) {
        if (point == null) {
            return new RectF(rect);
        }
        float w = rect.width();
        float h = rect.height();
        // point is a fraction of the video size: with a 1920x1080 video, (0.5, 0.5) centres the
        // rect at (960, 540).
        float px = videoSize.width * point.x;
        float py = videoSize.height * point.y;
        float left = px - w / 2;
        float right = px + w / 2;
        float top = py - h / 2;
        float bottom = py + h / 2;
        return new RectF(left, top, right, bottom);
    }

    private IAnim buildAnimation(int angle, float scale, CaptionAnimation animation, CaptionAnimation.CaptionAnimationType type, boolean in, RectF rect, int start, int end) {
        IAnim anim = createAnim(angle);
        anim.setTimelineRange(start, end);
        // Constant scale for the whole segment; only the zoom branch overrides it.
        anim.setScale(scale, scale);
        if (type == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {
            if (in) {
                // Zoom in grows from the rect scaled by getZoomIn to the full rect while scale
                // rises from 0; zoom out is the mirror image.
                anim.setShowRectangle(scaleRect(rect, animation.getZoomIn()), rect);
                anim.setScale(0, scale);
            } else {
                anim.setScale(scale, 0);
                anim.setShowRectangle(rect, scaleRect(rect, animation.getZoomOut()));
            }
        } else if (type == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {// 走路
            if (in) {
                PointF startPointF = animation.getPushStartPointF();
                // With no push point, the fallback is the rect's own normalized centre, so
                // moveRectTo returns the same rect and nothing moves.
                anim.setShowRectangle(moveRectTo(rect, startPointF != null ? startPointF : new PointF(rect.centerX() / videoSize.width, rect.centerY() / videoSize.height)), rect);
            } else {
                PointF endPointF = animation.getPushEndPointF();
                anim.setShowRectangle(rect, moveRectTo(rect, endPointF != null ? endPointF : new PointF(rect.centerX() / videoSize.width, rect.centerY() / videoSize.height)));
            }
        } else if (type == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {// 扩展
            // Expand, fade and any other type keep the rect fixed; such segments differ only in
            // their time range and scale.
            anim.setShowRectangle(rect, rect);
        } else if (type == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {// 渐变
            anim.setShowRectangle(rect, rect);
        } else {
            anim.setShowRectangle(rect, rect);
        }
        return anim;
    }

    private void addAnimations(int angle, Rect rect, CaptionAnimation animation, int duration, WordInfo wordInfo, List<IAnim> capAnims) {
        if (animation == null) {
            return;
        }
        int in = 0;
        int out = 0;
        // Fade takes its timing from the fade in and fade out values, and every other type uses
        // the in and out durations.
        if (animation.getAnimationType() == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {
            in = TimeUtils.toMillis(animation.getFadeIn());
            out = TimeUtils.toMillis(animation.getFadeOut());
        } else {
            in = TimeUtils.toMillis(animation.getInDuration());
            out = TimeUtils.toMillis(animation.getOutDuration());
        }
        int totalGap = in + out + MIN_GAP;
        // When in + out + MIN_GAP does not fit, both shrink by duration/totalGap in integer math;
        // for example, duration 3000 with in 1000 and totalGap 4000 gives in 750.
        if (totalGap >= duration) {
            in = in * duration / totalGap;
            out = out * duration / totalGap;
        }
        RectF r = new RectF(rect);
        float discale = wordInfo.getDisf();
        // Starts at the word's start and is moved past the in segment, so the hold begins where
        // the in segment ends.
        int timeOffset = wordInfo.getStart();
        if (in > 0 && animation.getAnimationType() != null) {
            int inEnd = timeOffset + in;
            capAnims.add(buildAnimation(angle, discale, animation, animation.getAnimationType(), true, r, timeOffset, inEnd));
            timeOffset = inEnd;
        }
        IAnim holdAnim = createAnim(angle);
        holdAnim.setScale(discale, discale);
        // The hold ends early by out only when an out type exists; when out is 0 it still reaches
        // the word's end.
        if (animation.getAnimationTypeOut() != null) {
            holdAnim.setTimelineRange(timeOffset, (int) (wordInfo.getEnd() - out));
        } else {
            holdAnim.setTimelineRange(timeOffset, wordInfo.getEnd());
        }
        holdAnim.setShowRectangle(r, r);
        capAnims.add(holdAnim);
        // The out segment fills the final out span of the word and ends exactly at getEnd.
        if (out > 0 && animation.getAnimationTypeOut() != null) {
            int end = wordInfo.getEnd();
            capAnims.add(buildAnimation(angle, discale, animation, animation.getAnimationTypeOut(), false, r, end - out, end));
        }
    }


    private IAnim createAnim(int angle) {
        IAnim anim = new IAnim();
        // Start and end angle are equal, so no segment rotates during playback.
        anim.setShowAngle(angle, angle);
        return anim;
    }

    private boolean applyWordIfActive(int currentTimeInMillis, WordInfo word) {
        // Both bounds are inclusive, so a time equal to one word's end and the next word's start
        // matches whichever word is checked first.
        if (word != null && word.getStart() <= currentTimeInMillis && currentTimeInMillis <= word.getEnd()) {
            drawRect.setListPoint(word.getCaptionObject().getListPoint());
            return true;
        }
        return false;
    }

    public void clearCurrent() {
        // Afterwards updateForTime does nothing, and updateVisibility goes straight to the
        // handle-mode word or the list.
        currentWord = null;
    }

    public void updateForTime(int currentTimeInMillis) {
        // Unlike updateVisibility, this never hides the rect when the time is outside currentWord.
        if (currentWord != null && currentWord.getStart() <= currentTimeInMillis && currentTimeInMillis <= currentWord.getEnd()) {
            drawRect.setListPoint(currentWord.getCaptionObject().getListPoint());
        }
    }

    public void updateVisibility(int currentTimeInMillis, WordInfo wordInHandleMode) {
        boolean needHide = false;
        // Order: currentWord first, then only the handle-mode word if one is given, otherwise the
        // first active word in the list. This method only ever hides the rect and never makes it
        // visible.
        if (!applyWordIfActive(currentTimeInMillis, currentWord)) {
            int size = words.size();
            needHide = true;
            if (wordInHandleMode != null) {
                needHide = !applyWordIfActive(currentTimeInMillis, wordInHandleMode);
            } else {
                for (int i = 0; i < size; i++) {
                    WordInfo word = words.get(i);
                    if (applyWordIfActive(currentTimeInMillis, word)) {
                        needHide = false;
                        break;
                    }
                }
            }
        }
        if (needHide) {
            drawRect.setVisibleUI(false);
        }
    }

    public void showWord(WordInfo wordInfo) {
        showWordRect(wordInfo, wordInfo.getListPointF(), wordInfo.getCaptionAnimation());
    }

    public void showWordRect(WordInfo wordRect, List<PointF> points, CaptionAnimation captionAnimation) {
        // Exactly four points are required; otherwise nothing changes, including currentWord.
        if (points == null || points.size() != 4) {
            return;
        }
        int duration = (int) (wordRect.getEnd() - wordRect.getStart());
        int angle = (int) wordRect.getRotateAngle();
        Rect rect = rotatedBounds(angle, points);
        List<IAnim> capAnims = new ArrayList<>();
        addAnimations(angle, rect, captionAnimation, duration, wordRect, capAnims);
        wordRect.setAnimList(capAnims);
        // Recorded so that later time updates can restore this word's points on the draw rect.
        currentWord = wordRect;
    }

    public void setWords(List<WordInfo> words) {
        // Stored by reference, so later changes to the caller's list are seen by updateVisibility.
        this.words = words;
    }

    public void prepareAnimations(WordInfo wordRect) {
        CaptionAnimation captionAnimation = wordRect.getCaptionAnimation();
        int duration = (int) (wordRect.getEnd() - wordRect.getStart());
        List<IAnim> capAnims = new ArrayList<>();
        int angle = (int) wordRect.getRotateAngle();
        Rect rect = rotatedBounds(angle, wordRect.getListPointF());
        // Unlike showWordRect, words without points are skipped and currentWord is left unchanged.
        if (rect != null) {
            addAnimations(angle, rect, captionAnimation, duration, wordRect, capAnims);
            wordRect.setAnimList(capAnims);
        }
    }
}
