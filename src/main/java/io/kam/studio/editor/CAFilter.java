package io.kam.studio.editor;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * A full-canvas pass: draws a texture through a program built from two shaders in res/raw into
 * the bound framebuffer. The vertex shader takes aPosition and aTextureCoord, the fragment shader
 * samples uTexture.
 */
public class CAFilter {
    private static final FloatBuffer QUAD = CATexture.vertexBufferFromArray(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer QUAD_TEXTURE = CATexture.vertexBufferFromArray(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    int vertexShaderId, fragmentShaderId;
    protected int programHandle;
    /** Drawn over the canvas just before the filter itself. */
    public CATexture layer_texture;
    private boolean dirty = true;
    private int copyTexture;

    public CAFilter(int vertexShaderId, int fragmentShaderId) {
        this.vertexShaderId = vertexShaderId;
        this.fragmentShaderId = fragmentShaderId;
    }

    /** Builds the program; needs the GL thread. */
    public void load(Context context) {
        programHandle = createProgramWithVertex(context, vertexShaderId, fragmentShaderId);
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Draws texture over the whole viewport. When texture is the bound framebuffer's own colour
     * attachment it is first copied, since sampling it while drawing into it is undefined.
     */
    public void renderOver(int texture) {
        int source = texture;
        int[] attached = new int[1];
        GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, attached, 0);
        if (texture != 0 && attached[0] == texture) {
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            if (copyTexture == 0) copyTexture = CATexture.createRenderTextureOfSize(viewport[2], viewport[3]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyTexture);
            GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0, 0, viewport[2], viewport[3], 0);
            source = copyTexture;
        }

        GLES20.glUseProgram(programHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "uTexture"), 0);
        CATexture.drawQuad(programHandle, QUAD, QUAD_TEXTURE, GLES20.GL_TRIANGLE_STRIP);
    }

    /** Compiles both raw shaders and links them; 0 when that fails. */
    public static int createProgramWithVertex(Context context, int vertexShaderId, int fragmentShaderId) {
        int vertexShader = EditorRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
                EditorRenderer.readTextFileFromRawResource(context, vertexShaderId));
        int fragmentShader = EditorRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
                EditorRenderer.readTextFileFromRawResource(context, fragmentShaderId));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e("SHADER", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
