/*
 * Draws any texture as a rectangle, using one shared vertex shader and two programs built on first
 * use, one for 2D samplers and one for external OES samplers. Output goes to the surface sized by
 * setSize or, between beginRenderTarget and endRenderTarget, into a RawTexture attached to a
 * single reused framebuffer. Each draw builds a position matrix that maps a unit square to pixels
 * and applies the caller's texture matrix to the same corners. Deleting textures is deferred:
 * recycleTexture queues names from any thread into a shared list, and deleteRecycledResources
 * empties it on the GL thread.
 */
package com.alvaza.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws textures with OpenGL ES 2.0, onto the current surface or into a {@link RawTexture}
 * (render target). Every call must run on the thread that holds the GL context.
 */
public class GLES20Canvas {
    /**
     * Each unit-square corner is used both as the position, through uPosMatrix, and as the texture
     * coordinate, through uTexMatrix, so an identity transform samples the texture from (0,0) to
     * (1,1).
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uPosMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uPosMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "  vTexCoord = (uTexMatrix * vec4(aPosition, 0.0, 1.0)).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    /**
     * External textures need this extension directive and a samplerExternalOES; a sampler2D cannot
     * read them.
     */
    private static final String FRAGMENT_SHADER_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    /**
     * A unit square; scaled to the drawn rectangle by the position matrix.
     */
    private static final float[] BOX = {0, 0, 1, 0, 0, 1, 1, 1};

    /**
     * Textures recycled on any thread, deleted on the GL thread by deleteRecycledResources.
     */
    private static final List<Integer> sRecycledTextures = new ArrayList<>();

    /**
     * A direct buffer in native byte order, as GLES20 needs for client-side vertex data.
     */
    private final FloatBuffer mBox;
    /**
     * Scratch matrix rebuilt from identity on every draw.
     */
    private final float[] mPosMatrix = new float[16];
    /**
     * Made on the first beginRenderTarget and kept for later targets; only its colour attachment
     * changes.
     */
    private final int[] mFrameBuffer = new int[1];
    private int mProgram;
    private int mProgramOes;
    private int mWidth;
    private int mHeight;
    /**
     * Non-null while a render target is bound; draw then takes the projection size from it instead
     * of mWidth and mHeight.
     */
    private RawTexture mTarget;

    public GLES20Canvas() {
        mBox = ByteBuffer.allocateDirect(BOX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound after put so GL reads from the first vertex.
        mBox.put(BOX).position(0);
    }

    /**
     * Rotates a texture transform by degrees about the texture's centre, in place.
     */
    public static void rotateTextureMatrix(float[] matrix, int degrees) {
        // The translate, rotate, translate order pivots about (0.5, 0.5). With 90 degrees, corner
        // (0,0) moves to (-0.5,-0.5), rotates to (0.5,-0.5), then shifts to (1,0).
        Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0);
        Matrix.rotateM(matrix, 0, degrees, 0, 0, 1);
        Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0);
    }

    static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    static void recycleTexture(int id) {
        // Name 0 means no texture was ever made, so nothing is queued.
        if (id != 0) {
            // Same lock as deleteRecycledResources, so queuing and draining never interleave.
            synchronized (sRecycledTextures) {
                sRecycledTextures.add(id);
            }
        }
    }

    /**
     * Size of the surface drawn onto when no render target is bound.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Applied now and also remembered, so endRenderTarget can restore it.
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Draws into texture until endRenderTarget.
     */
    public void beginRenderTarget(RawTexture texture) {
        // Allocates storage first so there is a valid texture name to attach.
        texture.prepare();
        if (mFrameBuffer[0] == 0) {
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        GLES20.glViewport(0, 0, texture.getWidth(), texture.getHeight());
        // Alpha clears to 1 for an opaque target and to 0 otherwise, so a translucent target
        // starts fully transparent.
        GLES20.glClearColor(0, 0, 0, texture.isOpaque() ? 1 : 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mTarget = texture;
    }

    /**
     * Draws onto the surface again.
     */
    public void endRenderTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Restores the surface viewport saved by setSize.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mTarget = null;
    }

    /**
     * Draws texture into the rectangle (x, y, width, height), its coordinates mapped through the
     * 4x4 texture transform.
     */
    public void drawTexture(ExtTexture texture, float[] transform, int x, int y, int width, int height) {
        draw(texture.getTarget(), texture.getId(), transform, x, y, width, height,
                texture.isOpaque(), texture.isFlippedVertically());
    }

    public void drawTexture(BitmapTexture texture, float[] transform, int x, int y, int width, int height) {
        // prepare uploads the bitmap on first draw; bitmap textures are always blended and never
        // flipped.
        draw(GLES20.GL_TEXTURE_2D, texture.prepare(), transform, x, y, width, height, false, false);
    }

    /**
     * Deletes the GL textures recycled since the last call.
     */
    public void deleteRecycledResources() {
        synchronized (sRecycledTextures) {
            // Names are copied out and the list cleared under the lock, so each queued name is
            // deleted once.
            int size = sRecycledTextures.size();
            if (size == 0) {
                return;
            }
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = sRecycledTextures.get(i);
            }
            sRecycledTextures.clear();
            GLES20.glDeleteTextures(size, ids, 0);
        }
    }

    private void draw(int target, int id, float[] transform, int x, int y, int width, int height,
                      boolean opaque, boolean flipVertically) {
        // Name 0, meaning an unprepared or recycled texture, draws nothing.
        if (id == 0) {
            return;
        }
        int program = target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? getOesProgram() : getProgram();
        GLES20.glUseProgram(program);

        int viewWidth = mTarget != null ? mTarget.getWidth() : mWidth;
        int viewHeight = mTarget != null ? mTarget.getHeight() : mHeight;
        // Pixels to clip space: (x, y) .. (x + width, y + height) inside the viewport.
        Matrix.setIdentityM(mPosMatrix, 0);
        // Maps x in [0, viewWidth] and y in [0, viewHeight] to [-1, 1], with y growing upward.
        // With a 200x100 view and rectangle x=50, y=0, w=100, h=50, corner (1,1) lands at pixel
        // (150,50), which is clip (0.5, 0).
        Matrix.orthoM(mPosMatrix, 0, 0, viewWidth, 0, viewHeight, -1, 1);
        if (flipVertically) {
            // Moves the origin to the rectangle's top edge and scales by -height, so unit-square
            // y=0 lands at y+height and y=1 at y, while texture coordinates stay the same.
            Matrix.translateM(mPosMatrix, 0, x, y + height, 0);
            Matrix.scaleM(mPosMatrix, 0, width, -height, 1);
        } else {
            Matrix.translateM(mPosMatrix, 0, x, y, 0);
            Matrix.scaleM(mPosMatrix, 0, width, height, 1);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uPosMatrix"), 1, false, mPosMatrix, 0);
        // transform must hold 16 floats in column-major order, since transpose is false.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, transform, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, id);
        // The sampler reads unit 0, where the texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        mBox.position(0);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mBox);
        GLES20.glEnableVertexAttribArray(position);

        // The blend function is the caller's; only blending itself is switched here.
        if (opaque) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        // As a strip, (0,0), (1,0), (0,1), (1,1) form two triangles that cover the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        // Unbinds the texture afterwards; the program stays in use.
        GLES20.glBindTexture(target, 0);
    }

    private int getProgram() {
        // Built on first use, so the first draw needs the GL context current.
        if (mProgram == 0) {
            mProgram = createProgram(FRAGMENT_SHADER);
        }
        return mProgram;
    }

    private int getOesProgram() {
        if (mProgramOes == 0) {
            mProgramOes = createProgram(FRAGMENT_SHADER_OES);
        }
        return mProgramOes;
    }

    /**
     * Each program compiles its own copy of the shared vertex shader.
     */
    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
