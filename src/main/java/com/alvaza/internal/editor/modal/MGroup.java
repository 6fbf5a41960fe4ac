/*
 * Keeps an ordered list of child visuals, with no nulls and no repeats, plus a list of corner key
 * frames and a set of drawing switches for a group layer. The add, insert, remove, get and clear
 * paths lock on the child list, and each add, insert or remove that changes it reports change code
 * 2 through changeNotifier, as does setDirty(true). reset, recycle and release all empty both
 * lists. Only recycle also recycles each child, and recycle and release also drop the bound
 * picture before calling the base method.
 */
package com.alvaza.internal.editor.modal;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of visuals drawn together as one layer: the children keep their order, the group
 * carries the shared timeline range, angle, key frames and drawing switches.
 */
public class MGroup extends VisualM {
    /**
     * Lock object for itself: the add, insert, remove, get and clear paths all synchronize on this
     * list.
     */
    private final List<VisualM> children = new ArrayList<>();
    /**
     * Frames stay in the order they were added; nothing sorts them by time.
     */
    private final List<QuadFrame> quadFrames = new ArrayList<>();
    private String refId;
    private ImageObject bindImageObject;
    private int angle;
    private float aspectRatio;
    private boolean autoScale;
    private boolean blendEnabled;
    private boolean customDrawEnabled;
    private boolean extraDrawEnabled;
    private boolean loopEnabled;
    private boolean multiLayer;
    private boolean premultipliedAlpha;
    private boolean puzzleMode;
    private boolean ready;
    private boolean sameSource;
    private boolean showByRect;
    private boolean tweenEnabled;
    private boolean dirty;

    public MGroup() {
    }

    /**
     * Each child goes through addObject, so nulls and repeats are dropped and every accepted child
     * sends one change notification.
     */
    public MGroup(VisualM... children) {
        for (VisualM child : children) {
            addObject(child);
        }
    }

    /**
     * A null list gives an empty group.
     */
    public MGroup(List<? extends VisualM> children) {
        if (children != null) {
            for (VisualM child : children) {
                addObject(child);
            }
        }
    }

    /**
     * The new lists hold the same child and frame objects as the source, so changing a child
     * through the copy changes it in the original too; dirty is not copied and starts false.
     */
    public MGroup(MGroup other) {
        super(other);
        children.addAll(other.children);
        quadFrames.addAll(other.quadFrames);
        refId = other.refId;
        bindImageObject = other.bindImageObject;
        angle = other.angle;
        aspectRatio = other.aspectRatio;
        autoScale = other.autoScale;
        blendEnabled = other.blendEnabled;
        customDrawEnabled = other.customDrawEnabled;
        extraDrawEnabled = other.extraDrawEnabled;
        loopEnabled = other.loopEnabled;
        multiLayer = other.multiLayer;
        premultipliedAlpha = other.premultipliedAlpha;
        puzzleMode = other.puzzleMode;
        ready = other.ready;
        sameSource = other.sameSource;
        showByRect = other.showByRect;
        tweenEnabled = other.tweenEnabled;
    }

    @Override
    public Clip copy() {
        return new MGroup(this);
    }

    @Override
    protected int getType() {
        return 9;
    }

    /**
     * Adds a visual at the end; null and visuals already in the group are skipped.
     */
    public boolean addObject(VisualM visual) {
        // The duplicate check and the add run under one lock, so two threads cannot both add the
        // same visual.
        synchronized (children) {
            if (visual == null || children.contains(visual)) {
                return false;
            }
            children.add(visual);
        }
        // Notified after the lock is released, so listeners never run while holding the child
        // list.
        changeNotifier.notifyChanged(2L);
        return true;
    }

    public boolean addChild(VisualM visual) {
        return addObject(visual);
    }

    public boolean addImage(ImageObject image) {
        return addObject(image);
    }

    public boolean addMedia(ImageObject media) {
        return addObject(media);
    }

    public boolean addGroup(MGroup group) {
        return addObject(group);
    }

    /**
     * Puts the visual before the given child, or at the end when that child is not in the group.
     */
    public boolean insertBefore(VisualM visual, VisualM before) {
        synchronized (children) {
            if (visual == null || children.contains(visual)) {
                return false;
            }
            // A null or absent anchor gives -1 and the visual is appended. For example, with [A,
            // B], insertBefore(C, B) finds index 1 and gives [A, C, B].
            final int index = before == null ? -1 : children.indexOf(before);
            if (index < 0) {
                children.add(visual);
            } else {
                children.add(index, visual);
            }
        }
        changeNotifier.notifyChanged(2L);
        return true;
    }

    public boolean removeImage(VisualM visual) {
        final boolean removed;
        synchronized (children) {
            // Adds never store null, so removing null returns false and sends no notification.
            removed = children.remove(visual);
        }
        if (removed) {
            changeNotifier.notifyChanged(2L);
        }
        return removed;
    }

    /**
     * @return the child at index, or null when there is none
     */
    public VisualM getChild(int index) {
        synchronized (children) {
            // The bounds check and the get share the lock, so the size cannot change between them.
            return index >= 0 && index < children.size() ? children.get(index) : null;
        }
    }

    /**
     * A corner frame reached at time ms with the given alpha.
     */
    public void addQuadFrame(Quad quad, int time, int alpha) {
        // The quad is stored as given, with no null check.
        quadFrames.add(new QuadFrame(quad, time, alpha));
    }

    /**
     * Width to height ratio of the area the group fills.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * The picture the group stands for (e.g. a scene's picture).
     */
    public void setBindImageObject(ImageObject imageObject) {
        bindImageObject = imageObject;
    }

    public ImageObject getBindImageObject() {
        return bindImageObject;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setBlendEnabled(boolean blendEnabled) {
        this.blendEnabled = blendEnabled;
    }

    public void setCustomDrawEnabled(boolean enabled) {
        customDrawEnabled = enabled;
    }

    public void setExtraDrawEnabled(boolean enabled) {
        extraDrawEnabled = enabled;
    }

    public void setLoopEnabled(boolean enabled) {
        loopEnabled = enabled;
    }

    public void setMultiLayer(boolean multiLayer) {
        this.multiLayer = multiLayer;
    }

    public void setPremultipliedAlpha(boolean premultipliedAlpha) {
        this.premultipliedAlpha = premultipliedAlpha;
    }

    public void setPuzzleMode(boolean puzzleMode) {
        this.puzzleMode = puzzleMode;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * All children show the same source.
     */
    public void setSameSource(boolean sameSource) {
        this.sameSource = sameSource;
    }

    public void setShowByRect(boolean showByRect) {
        this.showByRect = showByRect;
    }

    /**
     * Moves smoothly between key frames instead of jumping.
     */
    public void setTweenEnabled(boolean enabled) {
        tweenEnabled = enabled;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            changeNotifier.notifyChanged(2L);
        }
    }

    /**
     * Marks the group for a redraw after its children changed.
     */
    public void refresh() {
        // Goes through setDirty, so it sends change code 2.
        setDirty(true);
    }

    /**
     * Empties the group; the children are kept alive.
     */
    public void reset() {
        // Unlike add and remove, reset sends no change notification.
        synchronized (children) {
            children.clear();
        }
        quadFrames.clear();
        setKeyFrames(null);
        ready = false;
    }

    /**
     * Empties the group and recycles the children.
     */
    @Override
    public void recycle() {
        final List<VisualM> list;
        synchronized (children) {
            // The list is copied and cleared under the lock, and the children are recycled outside
            // it, so a child's recycle never runs while the list is locked.
            list = new ArrayList<>(children);
            children.clear();
        }
        for (VisualM child : list) {
            child.recycle();
        }
        quadFrames.clear();
        bindImageObject = null;
        super.recycle();
    }

    @Override
    public void release() {
        synchronized (children) {
            children.clear();
        }
        quadFrames.clear();
        bindImageObject = null;
        super.release();
    }

    private static final class QuadFrame {
        final Quad quad;
        final int time;
        final int alpha;

        QuadFrame(Quad quad, int time, int alpha) {
            this.quad = quad;
            this.time = time;
            this.alpha = alpha;
        }
    }
}
