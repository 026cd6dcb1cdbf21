package io.kam.studio.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import io.kam.app.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One part of the GL canvas: the image texture (and an optional layer texture over it) on a quad
 * that is moved, turned and scaled in view units, where 2 spans the view. At scale 1 the longer
 * side fills the canvas.
 */
public class CATexture {
    private static final FloatBuffer QUAD = vertexBufferFromArray(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /** Bitmap rows start at the top, so t grows downwards. */
    private static final FloatBuffer QUAD_TEXTURE = vertexBufferFromArray(new float[]{0, 1, 1, 1, 0, 0, 1, 0});
    private static final FloatBuffer OUTLINE = vertexBufferFromArray(new float[]{-1, -1, 1, -1, 1, 1, -1, 1});
    private static final float[] BORDER_COLOR = {0.2f, 0.6f, 1f, 1f};

    /** Program of the normal blend mode that parts are drawn with, made by loadBlendModes. */
    private static int normalBlendProgram;

    public CacheableBitmap image;
    public CacheableBitmap layer;
    public boolean is_background;
    public boolean is_unfiltered;
    public Object metadata;

    int imageTexture, layerTexture;
    float proportion = 1;
    float x, y, angle, scale = 1;
    private boolean selected;

    public CATexture(CacheableBitmap image, CacheableBitmap layer) {
        this.image = image;
        this.layer = layer;
    }

    public void reload(int imageTexture, int layerTexture) {
        this.imageTexture = imageTexture;
        this.layerTexture = layerTexture;
    }

    /** Width over height of the image. */
    public void setImageProportion(float proportion) {
        this.proportion = proportion;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /** Degrees, clockwise on screen like View.setRotation. */
    public void rotate(float degrees) {
        angle += degrees;
    }

    public void scale(float factor) {
        scale *= factor;
    }

    /** Maps the unit quad onto the part's place in view units. */
    private float[] modelMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, 0);
        Matrix.rotateM(m, 0, -angle, 0, 0, 1);
        float halfWidth = proportion >= 1 ? 1 : proportion;
        float halfHeight = proportion >= 1 ? 1 / proportion : 1;
        Matrix.scaleM(m, 0, scale * halfWidth, scale * halfHeight, 1);
        return m;
    }

    /** x, y in pixels from the top left of a viewWidth x viewHeight view. */
    public boolean isPickedByPoint(float px, float py, int viewWidth, int viewHeight) {
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, modelMatrix(), 0)) return false;
        float[] local = new float[4];
        Matrix.multiplyMV(local, 0, inverse, 0, new float[]{px / viewWidth * 2 - 1, 1 - py / viewHeight * 2, 0, 1}, 0);
        return Math.abs(local[0]) <= 1 && Math.abs(local[1]) <= 1;
    }

    /**
     * Draws the image, then the layer, over the bound framebuffer, whose colour texture is given.
     * GL blending composes them onto it, so that texture is never sampled here.
     */
    public void renderOver(int texture) {
        if (normalBlendProgram == 0) return;
        GLES20.glUseProgram(normalBlendProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Bitmaps are uploaded with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(normalBlendProgram, "uMVPMatrix"), 1, false, modelMatrix(), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(normalBlendProgram, "uTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        for (int partTexture : new int[]{imageTexture, layerTexture}) {
            if (partTexture == 0) continue;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, partTexture);
            drawQuad(normalBlendProgram, QUAD, QUAD_TEXTURE, GLES20.GL_TRIANGLE_STRIP);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** Outlines the part while it is selected; the program takes uMVPMatrix and uColor. */
    public void renderBorderWithProgram(int program) {
        if (!selected || program == 0) return;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, modelMatrix(), 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, BORDER_COLOR, 0);
        GLES20.glLineWidth(3);
        drawQuad(program, OUTLINE, null, GLES20.GL_LINE_LOOP);
    }

    static void drawQuad(int program, FloatBuffer positions, FloatBuffer textureCoords, int mode) {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        int textureCoord = textureCoords != null ? GLES20.glGetAttribLocation(program, "aTextureCoord") : -1;
        if (textureCoord >= 0) {
            GLES20.glEnableVertexAttribArray(textureCoord);
            GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        }
        GLES20.glDrawArrays(mode, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        if (textureCoord >= 0) GLES20.glDisableVertexAttribArray(textureCoord);
    }

    @Override
    public CATexture clone() {
        CATexture copy = new CATexture(image != null ? image.clone() : null, layer != null ? layer.clone() : null);
        copy.is_background = is_background;
        copy.is_unfiltered = is_unfiltered;
        copy.metadata = metadata;
        copy.imageTexture = imageTexture;
        copy.layerTexture = layerTexture;
        copy.proportion = proportion;
        copy.x = x;
        copy.y = y;
        copy.angle = angle;
        copy.scale = scale;
        return copy;
    }

    /** Uploads the bitmap as a new texture; 0 for null. Needs the GL thread. */
    public static int loadTexture(Bitmap bitmap) {
        if (bitmap == null) return 0;
        int texture = newTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    /** An empty RGBA texture to attach to a framebuffer. */
    public static int createRenderTextureOfSize(int width, int height) {
        int texture = newTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return texture;
    }

    private static int newTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Builds the blend program for the new GL context. */
    public static void loadBlendModes(Context context) {
        normalBlendProgram = CAFilter.createProgramWithVertex(context, R.raw.kamio_photoshop_vertex, R.raw.kamio_blend_normal);
    }

    public static FloatBuffer vertexBufferFromArray(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
