package com.alvaza.graphics;

import android.graphics.Picture;

/**
 * A recorded list of drawing commands. start() gives a canvas that records, end() finishes the
 * recording; the renderer then draws the recording, through the layer paint when one is set.
 */
public class RenderNode {
    private final String mName;
    private final boolean mRoot;
    private Picture mPicture = new Picture();
    private Paint mLayerPaint;

    private RenderNode(String name, boolean root) {
        mName = name;
        mRoot = root;
    }

    /**
     * @param name names the node, for debugging
     */
    public static RenderNode create(String name) {
        return new RenderNode(name, false);
    }

    /**
     * The node at the root of a tree of nodes.
     */
    public static RenderNode createRootNode() {
        return new RenderNode("RootNode", true);
    }

    /**
     * Starts a new recording of width x height; what was recorded before is dropped.
     */
    public Canvas start(int width, int height) {
        if (mPicture == null) {
            mPicture = new Picture();
        }
        return new Canvas(mPicture.beginRecording(width, height));
    }

    /**
     * Ends the recording that start() began.
     */
    public void end(Canvas canvas) {
        if (mPicture != null) {
            mPicture.endRecording();
        }
    }

    /**
     * The paint (alpha, mask filter ...) the whole recording is drawn with; null for none.
     */
    public void setLayerPaint(Paint paint) {
        mLayerPaint = paint;
    }

    /**
     * Drops the recording. The node can't be drawn afterwards until it records again.
     */
    public void destroy() {
        mPicture = null;
        mLayerPaint = null;
    }

    @Override
    public String toString() {
        return "RenderNode{" + mName + (mRoot ? ", root" : "") + '}';
    }
}
