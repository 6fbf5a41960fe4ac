/*
 * Draws a stacked text sequence. The active node is scaled into a fixed frame, and also rotated
 * for style slots 6 and 13, while up to nine earlier non-empty nodes are drawn behind it. Each
 * earlier node carries the transforms composed from every later node's animation. A node's style
 * comes from its index modulo styleCount. Earlier frames are cached in frameCache by node index:
 * buildFrames stores them once a node's animation finishes, and drawFrames reuses or rebuilds the
 * entry for the previous index.
 */
package com.dalrivio.lite.demo.zishuo.textstyle;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.graphics.Matrix;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.TextLayout;
import com.dalrivio.publik.model.bean.TextNode;

public class RotateTextEffect extends TextEffect {

    public RotateTextEffect(Context context) {
        super(context);
        // Fourteen matches residues 0 to 13 handled in applyAnimation.
        styleCount = 14;
    }

    /**
     * Draws the history behind node nodeIndex from the cache entry at nodeIndex - 1; node 0 has
     * none.
     */
    private void drawFrames(CanvasObject canvasObject, float progress, int nodeIndex, boolean tailFlag) {
        if (nodeIndex < 1) {
            return;
        }

        // A missing entry, for example after jumping ahead in time, is rebuilt by walking back
        // from nodeIndex - 1 until nine non-empty nodes are collected. Empty nodes still get a
        // frame but do not count.
        if (frameCache.get(nodeIndex - 1) == null) {
            frameMap = new SparseArray<>();
            int count = 1;
            for (int i = nodeIndex - 1; i >= 0; i--) { // 缓存前面9个text
                if (count >= 10) {
                    break;
                }
                TextNode textNode = textNodes.get(i);
                TextFrame frame = new TextFrame(frameWidth, frameHeight,
                        new Rect(1, 1, 1, 1), TextLayout.Alignment.left, textNode);
                Matrix matrix = new Matrix();
                // Composes full-progress animations of every later non-empty node up to nodeIndex
                // - 1. Example: nodeIndex 4, i 1 applies nodes 2 and 3.
                for (int j = i; j < nodeIndex - 1; j++) {
                    if(TextUtils.isEmpty(textNodes.get(j + 1).getText())) {

                        continue;
                    }
                    applyAnimation(j + 1, 1, matrix);
                }
                frame.setMatrix(matrix);
                frameMap.put(i, frame);
                if (!TextUtils.isEmpty(textNode.getText())) {
                    count++;
                }
            }
            frameCache.put(nodeIndex - 1, frameMap);
        }

        activeFrames = frameCache.get(nodeIndex - 1);
        for (int i = 0; i < activeFrames.size(); i++) {
            TextFrame frame = activeFrames.valueAt(i);
            // Each frame is drawn inside save/restore so its matrix does not carry into the next
            // frame.
            canvasObject.save();

            if (frame.getMatrix() != null) {
                Matrix matrix = new Matrix();
                matrix.set(frame.getMatrix());
                // Unless tailFlag is set, the current node's animation at its live progress is
                // added, so the history moves in step with the new text. With tailFlag the frames
                // stay at their cached poses.
                if (!tailFlag) {
                    applyAnimation(nodeIndex, progress, matrix);
                }
                canvasObject.setMatrix(matrix);
            } else {
                if (!tailFlag) {
                    frameMatrix.reset();
                    applyAnimation(nodeIndex, progress, frameMatrix);
                    canvasObject.setMatrix(frameMatrix);
                }
            }
            frame.draw(canvasObject, frameLeft, frameTop);
            canvasObject.restore();
        }
    }

    /**
     * Stores at nodeIndex the finished current frame (unless tailFlag) plus copies of the history
     * from nodeIndex - 1 with this node's animation applied at full progress. draw calls
     * drawFrames first, which ensures the nodeIndex - 1 entry exists.
     */
    private void buildFrames(boolean tailFlag, int nodeIndex) {
        frameMap = new SparseArray<>();
        if (!tailFlag) {
            frameMap.put(nodeIndex, frame);
        }
        if(nodeIndex >= 1) {
            activeFrames = frameCache.get(nodeIndex - 1);
            int count = 1;
            for (int i = nodeIndex - 1; i >= 0; i--) {
                if (count >= 10) {
                    break;
                }

                TextFrame frame = activeFrames.get(i);
                if (frame == null) {
                    // A missing entry lowers count, letting the walk reach further back.
                    count--;
                    continue;
                }
                TextFrame temp = new TextFrame(frame.getWidth(), frame.getHeight(), frame.getPadding(), frame.getAlignment(), frame.getTextNode());
                Matrix matrix = new Matrix();
                matrix.set(frame.getMatrix());
                if (!tailFlag) {
                    applyAnimation(nodeIndex, 1, matrix);
                }
                temp.setMatrix(matrix);
                frameMap.put(i, temp);
                count++;
            }
        }

        frameCache.put(nodeIndex, frameMap);
        // Stops draw from rebuilding on later frames of the same node; draw clears it on a node
        // change.
        frameCached = true;
    }

    /**
     * Chooses the transform by index modulo styleCount. Residue 6 rotates, 13 reverse-rotates, and
     * the rest offset then scale by a per-slot factor. Example: index 17 → 3 → offset plus scale
     * 2.2.
     */
    private void applyAnimation(int nodeIndex, float progress, Matrix matrix) {
        if (nodeIndex % styleCount == 0) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress, 1.5f);
        } else if (nodeIndex % styleCount == 1) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,0.8f);
        } else if (nodeIndex % styleCount == 2) {
            applyOffset(matrix, progress);
            applyScale(matrix,progress,  0.8f);
        } else if (nodeIndex % styleCount == 3) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,2.2f);
        } else if (nodeIndex % styleCount == 4) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,0.8f);
        } else if (nodeIndex % styleCount == 5) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,1.8f);
        } else if (nodeIndex % styleCount == 6) {
            applyRotate(matrix, progress);
        } else if (nodeIndex % styleCount == 7) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,1.3f);
        } else if (nodeIndex % styleCount == 8) {
            applyOffset(matrix, progress);
            applyScale(matrix,progress,  1.8f);
        } else if (nodeIndex % styleCount == 9) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,0.8f);
        } else if (nodeIndex % styleCount == 10) {
            applyOffset(matrix, progress);
            applyScale(matrix,progress, 0.5f);
        } else if (nodeIndex % styleCount == 11) {
            applyOffset(matrix, progress);
            applyScale(matrix,progress, 1.3f);
        } else if (nodeIndex % styleCount == 12) {
            applyOffset(matrix, progress);
            applyScale(matrix, progress,2.0f);
        } else if (nodeIndex % styleCount == 13) {
            applyReverseRotate(matrix, progress);
        }
    }

    @Override
    public void draw(CanvasObject canvasObject, float duration) {
        // Frame geometry is derived from a 350×50 box at (50, 350), scaled by canvas size over
        // scaleX/scaleY, and recomputed whenever any value is zero. Example: canvas width 1080
        // with scaleX 540 gives scx 2, left 100 and width 700.
        if (frameLeft == 0 || frameTop == 0 || frameWidth == 0 || frameHeight == 0) {
            float scx = canvasObject.getWidth() / scaleX;
            float scy = canvasObject.getHeight() / scaleY;
            frameLeft = (int) (50 * scx);
            frameTop = (int) (350 * scy);
            frameWidth = (int) (350 * scx);
            frameHeight = (int) (50 * scy);
        }

        currentIndex = 0;
        while (currentIndex < textNodes.size() && !(duration >= textNodes.get(currentIndex).getBegin() && duration < textNodes.get(currentIndex).getEnd())) {
            currentIndex++;
        }

        if(currentIndex >= textNodes.size()) {
            return;
        }

        // A new node resets caching and marks the TextFrame and animation type for recreation.
        if (lastIndex != currentIndex) {
            lastIndex = currentIndex;
            frameCached = false;
            initPending = true;
        }

        float progress;
        TextNode textNode = textNodes.get(currentIndex);
        // An empty node draws only the cached history, with no added animation, and caches it
        // once.
        if(TextUtils.isEmpty(textNodes.get(currentIndex).getText())) {
            progress = 1;
            drawFrames(canvasObject, progress, currentIndex, true);
            if (!frameCached && frameCache.get(currentIndex) == null) {
                buildFrames(true, currentIndex);
            }
        } else {
            if(textNode.getAnimDuration() > 0 && !(textNode.getAnimDuration() > textNode.getEnd() - textNode.getBegin())) { // 动画持续时间
                progress = (duration - textNode.getBegin()) / textNode.getAnimDuration();
                if(progress > 1) {
                    progress = 1;
                }
            } else {
                progress = (duration - textNode.getBegin()) / (textNode.getEnd() - textNode.getBegin());
            }

            canvasObject.save();
            transform.reset();

            // Residue 6 turns from 90° to 0 about the bottom-left corner while growing from zero
            // size. Residue 13 turns from -90° about the bottom-right corner. Other residues only
            // scale about the bottom-left corner. Example: progress 0.5 gives 45° at half size.
            if (currentIndex % styleCount == 6) {
                transform.postRotate((1 - progress) * 90, frameLeft, frameTop + frameHeight);
                transform.postScale(progress, progress, frameLeft, frameTop + frameHeight);
            } else if (currentIndex % styleCount == 13) {
                transform.postRotate((1 - progress) * (-90), frameLeft + frameWidth, frameTop + frameHeight);
                transform.postScale(progress, progress, frameLeft + frameWidth, frameTop + frameHeight);
            } else {
                transform.postScale(progress, progress, frameLeft, frameTop + frameHeight);
            }

            if (initPending) {
                initPending = false;
                frame = new TextFrame(frameWidth, frameHeight,
                        new Rect(1, 1, 1, 1), TextLayout.Alignment.left, textNode);
                // Picked once per node by text length: under 3 characters gives 2 or 3 at random,
                // 3 to 5 characters gives 0, and 6 or more gives 1 or 4 at random.
                if (textNode.getText().length() < 3) {
                    animationType = Math.random() > 0.5 ? 3 : 2;
                } else if(textNode.getText().length() < 6) {
                    animationType = 0;
                } else {

                    animationType = Math.random() > 0.5 ? 1 : 4;
                }
            }



            // The tail runs only after the intro finishes and when the node lasts over 0.5 s
            // beyond the animation duration. trDuration is the time since the intro ended, less
            // 0.05. Example: begin 2, anim 1, end 5 at time 3.5 gives 0.45.
            if (tailEnabled && progress == 1 && (textNode.getEnd() - textNode.getBegin() - textNode.getAnimDuration()) > 0.5) {
                float trDuration = duration - textNode.getBegin() - textNode.getAnimDuration() - 0.05f;
                applyTailAnimation(animationType, trDuration, transform);
            }


            canvasObject.setMatrix(transform);
            frame.draw(canvasObject, frameLeft, frameTop);
            canvasObject.restore();
            drawFrames(canvasObject, progress, currentIndex, false);

            // Caching waits until progress reaches 1, so the stored history holds the finished
            // pose.
            if (progress >= 1 && !frameCached && frameCache.get(currentIndex) == null) {
                buildFrames(false, currentIndex);
            }
        }
    }
}
