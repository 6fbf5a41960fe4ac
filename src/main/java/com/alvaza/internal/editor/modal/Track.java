/*
 * Holds one custom GL filter: its shaders, script, duration, textures, attributes and uniform
 * tables. Setters store values by name, and a second call with the same name replaces the first.
 * getData walks every table in insertion order and packs it all into one JSON object, encoded as
 * UTF-8 bytes.
 */
package com.alvaza.internal.editor.modal;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A custom GL filter (or transition) of the editor: its shaders, script, textures, uniforms and
 * attributes. {@link #getData()} packs it for the renderer.
 */
public class Track {
    private final int id;
    private String name;
    private String vertexShader;
    private String fragmentShader;
    private String script;
    private float duration;
    private String[] textureNames;
    private TextureResource[] textureResources;
    /**
     * The LinkedHashMaps keep insertion order, so getData writes their entries in the order they
     * were set.
     */
    private final Map<String, float[]> attributes = new LinkedHashMap<>();
    private final Map<String, float[]> floatUniforms = new LinkedHashMap<>();
    private final Map<String, Integer> intUniforms = new LinkedHashMap<>();
    private final Map<String, Matrix4f> matrixUniforms = new LinkedHashMap<>();
    /**
     * keyedUniforms and staticUniforms share keys, because the three-argument setUniform always
     * writes both.
     */
    private final Map<String, UniformValue[]> keyedUniforms = new HashMap<>();
    private final Map<String, Boolean> staticUniforms = new HashMap<>();

    public Track(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public void setVertexShader(String shader) {
        vertexShader = shader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public void setFragmentShader(String shader) {
        fragmentShader = shader;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Length of one pass, in seconds.
     */
    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String[] getTextureNames() {
        return textureNames;
    }

    public void setTextureNames(String[] names) {
        textureNames = names;
    }

    public TextureResource[] getTextureResources() {
        return textureResources;
    }

    public void setTextureResources(TextureResource[] resources) {
        textureResources = resources;
    }

    public float[] getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, float[] values) {
        attributes.put(name, values);
    }

    public float[] getFloatArray(String name) {
        return floatUniforms.get(name);
    }

    public void setUniformFloats(String name, float[] values) {
        floatUniforms.put(name, values);
    }

    /**
     * An unset name gives 0, so an unset uniform and one set to 0 look the same here.
     */
    public int getIntegerUniform(String name) {
        final Integer value = intUniforms.get(name);
        return value == null ? 0 : value;
    }

    /**
     * The setUniform overloads pick a table by value type, so one name can sit in the int, matrix
     * and keyed tables at once.
     */
    public void setUniform(String name, int value) {
        intUniforms.put(name, value);
    }

    public Matrix4f getMat4Uniform(String name) {
        return matrixUniforms.get(name);
    }

    public void setUniform(String name, Matrix4f value) {
        matrixUniforms.put(name, value);
    }

    public UniformValue[] getUniformValues(String name) {
        return keyedUniforms.get(name);
    }

    /**
     * Values the uniform takes over time; a static uniform is set once and not re-sent per frame.
     */
    public void setUniform(String name, UniformValue[] values, boolean isStatic) {
        keyedUniforms.put(name, values);
        staticUniforms.put(name, isStatic);
    }

    /**
     * The whole filter as UTF-8 JSON.
     */
    public byte[] getData() {
        // Any JSONException returns an empty array rather than partial JSON, so callers should
        // treat a zero-length result as failure.
        try {
            final JSONObject json = new JSONObject();
            json.put("id", id);
            // org.json drops a key whose value is null, so a null name, shader or script is left
            // out rather than written as null.
            json.put("name", name);
            // put(String, double) throws for NaN or infinite values, so a NaN duration makes
            // getData return the empty array.
            json.put("duration", (double) duration);
            json.put("vertex", vertexShader);
            json.put("fragment", fragmentShader);
            json.put("script", script);
            // Texture names are written only when set; a null array leaves out the key.
            if (textureNames != null) {
                json.put("textureNames", new JSONArray(java.util.Arrays.asList(textureNames)));
            }
            if (textureResources != null) {
                final JSONArray array = new JSONArray();
                for (TextureResource resource : textureResources) {
                    // Null resources are skipped, so "textures" can be shorter than
                    // textureResources and need not line up with textureNames by index.
                    if (resource != null) {
                        array.put(new JSONObject().put("name", resource.getName())
                                .put("path", resource.getPath()));
                    }
                }
                json.put("textures", array);
            }
            json.put("attributes", toJson(attributes));
            json.put("floats", toJson(floatUniforms));
            final JSONObject ints = new JSONObject();
            for (Map.Entry<String, Integer> e : intUniforms.entrySet()) {
                ints.put(e.getKey(), (int) e.getValue());
            }
            json.put("ints", ints);
            final JSONObject matrices = new JSONObject();
            for (Map.Entry<String, Matrix4f> e : matrixUniforms.entrySet()) {
                // A null matrix is written as an empty array through toJson(float[]). Otherwise
                // getArray gives the matrix's 16 floats.
                matrices.put(e.getKey(), toJson(e.getValue() == null ? null : e.getValue().getArray()));
            }
            json.put("matrices", matrices);
            final JSONObject keyed = new JSONObject();
            for (Map.Entry<String, UniformValue[]> e : keyedUniforms.entrySet()) {
                final JSONArray keys = new JSONArray();
                if (e.getValue() != null) {
                    for (UniformValue value : e.getValue()) {
                        if (value != null) {
                            // Each key becomes {time, values}. Null keys are skipped, and a null
                            // value array is written as an empty "keys" list.
                            keys.put(new JSONObject().put("time", (double) value.getTime())
                                    .put("values", toJson(value.getValues())));
                        }
                    }
                }
                // Boolean.TRUE.equals turns a missing or null flag into false instead of failing
                // on unboxing.
                keyed.put(e.getKey(), new JSONObject().put("static", Boolean.TRUE.equals(staticUniforms.get(e.getKey())))
                        .put("keys", keys));
            }
            json.put("keyed", keyed);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    private static JSONObject toJson(Map<String, float[]> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, float[]> e : map.entrySet()) {
            json.put(e.getKey(), toJson(e.getValue()));
        }
        return json;
    }

    /**
     * A null array gives an empty JSONArray. Each float is widened to double, so a NaN element
     * throws and makes getData fail as a whole.
     */
    private static JSONArray toJson(float[] values) throws JSONException {
        final JSONArray array = new JSONArray();
        if (values != null) {
            for (float v : values) {
                array.put((double) v);
            }
        }
        return array;
    }
}
