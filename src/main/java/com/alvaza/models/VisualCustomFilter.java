/*
 * Wraps a filter that is either a named built-in effect or a Track taken from
 * EnhanceVideoEditor.there() that carries shaders, uniforms, attributes and textures. A non-empty
 * built-in name means no track is created, so every getter returns null or 0 and every setter just
 * returns this. The byTransition flag, fixed at construction, decides how the object is reported:
 * getId yields a filter id, while getTransition maps built-in names to transition types or wraps
 * the track id as a custom-filter transition.
 */
package com.alvaza.models;

import android.renderscript.Matrix4f;
import android.text.TextUtils;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Track;

/**
 * 自定义滤镜，也可用作转场
 */
public final class VisualCustomFilter {
    /**
     * Assigned only when no built-in name is given, so it stays null for built-ins; the null
     * checks below depend on this.
     */
    private Track track;
    private String builtinName;
    private boolean byTransition;

    public VisualCustomFilter() {
        this(false);
    }

    public VisualCustomFilter(boolean byTransition) {
        this(byTransition, null);
    }

    /**
     * An empty or null name makes this a custom filter backed by a track. For transition use the
     * track's texture names are cleared first.
     */
    public VisualCustomFilter(boolean byTransition, String name) {
        builtinName = name;
        this.byTransition = byTransition;
        if (TextUtils.isEmpty(name)) {
            track = EnhanceVideoEditor.there();
            if (byTransition) {
                // The cast gives the null argument the String[] parameter type.
                track.setTextureNames((String[]) null);
            }
        }
    }


    public float[] getAttribute(String name) {
        return track != null ? track.getAttribute(name) : null;
    }

    public String getBuiltin() {
        return builtinName;
    }

    public float getDuration() {
        return track != null ? track.getDuration() : 0;
    }

    public Track getFilterInternl() {
        return track;
    }

    public float[] getFloatArrayUniform(String name) {
        return track != null ? track.getFloatArray(name) : null;
    }

    public String getFragmentShader() {
        return track != null ? track.getFragmentShader() : null;
    }

    /**
     * Ids come from three cases. A custom filter returns its track's id. A non-transition built-in
     * named "illusion" (any letter case, so "Illusion" matches) returns the fixed constant. Every
     * other built-in, including all transition built-ins, returns 0.
     */
    public int getId() {
        if (isBuiltin()) {
            if (!byTransition) {
                if ("illusion".equalsIgnoreCase(builtinName)) {
                    return 0x10015;
                }
            } // else 转场
        } else {
            // Reached only when isBuiltin is false, which means the constructor created the track.
            return track.getId();
        }
        return 0;
    }

    public int getIntegerUniform(String name) {
        return track != null ? track.getIntegerUniform(name) : 0;
    }

    public Matrix4f getMat4Uniform(String name) {
        return track != null ? track.getMat4Uniform(name) : null;
    }

    public String getName() {
        return track != null ? track.getName() : null;
    }

    public String getScript() {
        return track != null ? track.getScript() : null;
    }

    public String[] getTextureNames() {
        return track != null ? track.getTextureNames() : null;
    }

    public TextureResource[] getTextureResources() {
        return track != null ? track.getTextureResources() : null;
    }

    /**
     * Non-transition filters always yield TRANSITION_NULL. For transition built-ins the name is
     * matched case-insensitively, so "BlinkBlack" becomes TRANSITION_BLINK_BLACK. A custom
     * transition goes through Transition(int), which stores the track id as the filter id and sets
     * type TRANSITION_CUSTOM_FILTER_ID.
     */
    public Transition getTransition() {
        if (byTransition) {
            if (isBuiltin()) {
                if ("blinkblack".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_BLINK_BLACK);
                else if ("blinkwhite".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_BLINK_WHITE);
                else if ("overlap".equalsIgnoreCase(builtinName)) {
                    return new Transition(TransitionType.TRANSITION_OVERLAP);
                } else if ("up".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_TO_UP);
                else if ("down".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_TO_DOWN);
                else if ("left".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_TO_LEFT);
                else if ("right".equalsIgnoreCase(builtinName))
                    return new Transition(TransitionType.TRANSITION_TO_RIGHT);
                // Fallback for any built-in name not listed above, for example "fade".
                return new Transition(TransitionType.TRANSITION_NULL);
            } else {
                return new Transition(track.getId());
            }
        }
        return new Transition(TransitionType.TRANSITION_NULL);
    }

    public UniformValue[] getUniformValues(String name) {
        return track != null ? track.getUniformValues(name) : null;
    }


    public String getVertexShader() {
        return track != null ? track.getVertexShader() : null;
    }

    /**
     * Both null and "" count as not built-in, which matches the constructor's test for whether to
     * create a track.
     */
    public boolean isBuiltin() {
        return !TextUtils.isEmpty(builtinName);
    }


    /**
     * Like the other setters, this is silently ignored for built-ins and returns this so calls can
     * be chained.
     */
    public VisualCustomFilter setAttribute(String name, float[] values) {
        if (track != null)
            track.setAttribute(name, values);
        return this;
    }

    public VisualCustomFilter setDuration(float duration) {
        if (track != null)
            track.setDuration(duration);
        return this;
    }

    public VisualCustomFilter setFragmentShader(String shader) {
        if (track != null)
            track.setFragmentShader(shader);
        return this;
    }

    public VisualCustomFilter setName(String name) {
        if (track != null)
            track.setName(name);
        return this;
    }

    public VisualCustomFilter setScript(String script) {
        if (track != null)
            track.setScript(script);
        return this;
    }

    public VisualCustomFilter setTextureNames(String[] names) {
        if (track != null)
            track.setTextureNames(names);
        return this;
    }

    public VisualCustomFilter setTextureResources(TextureResource[] resources) {
        if (track != null)
            track.setTextureResources(resources);
        return this;
    }

    public VisualCustomFilter setUniform(String name, float[] value) {
        if (track != null)
            track.setUniformFloats(name, value);
        return this;
    }

    /**
     * Routes a single float through the array overload as a one-element array, so 0.5f is stored
     * as {0.5f}.
     */
    public VisualCustomFilter setUniform(String name, float value) {
        if (track != null)
            setUniform(name, new float[]{value});
        return this;
    }

    public VisualCustomFilter setUniform(String name, int value) {
        if (track != null)
            track.setUniform(name, value);
        return this;
    }

    public VisualCustomFilter setUniform(String name, Matrix4f value) {
        if (track != null)
            track.setUniform(name, value);
        return this;
    }

    /**
     * Delegates with isStatic set to false.
     */
    public VisualCustomFilter setUniform(String name, UniformValue[] value) {
        return setUniform(name, value, false);
    }

    public VisualCustomFilter setUniform(String name, UniformValue[] value, boolean isStatic) {
        if (track != null)
            track.setUniform(name, value, isStatic);
        return this;
    }

    public VisualCustomFilter setVertexShader(String shader) {
        if (track != null)
            track.setVertexShader(shader);
        return this;
    }

    /**
     * Set once in the constructor and never changed afterwards. It selects both the texture-name
     * reset there and the branch taken in getId and getTransition.
     */
    public boolean useByTransition() {
        return byTransition;
    }
}
