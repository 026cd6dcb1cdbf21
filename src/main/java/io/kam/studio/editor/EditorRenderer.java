package io.kam.studio.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import io.kam.app.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer class for the DesignView
 *
 * Composes background image, photo, parts, filter and foreground into an offscreen texture,
 * draws that texture onto the screen together with the part borders, and handles the gestures
 * that move, scale, rotate, select and reorder individual images (parts).
 */
public class EditorRenderer implements GLSurfaceView.Renderer, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener
{
    /* LOG TAG */
    static final String TAG = "Renderer";

    /* PRELOADED RENDERING PIXEL RESOLUTION FOR THIS DEVICE */
    public static final int IMAGE_WIDTH = getPixelResolution();
    /**
     * Both sizes come from the same memory limit, so the offscreen image is square and
     * IMAGE_PROPORTION is 1.
     */
    public static final int IMAGE_HEIGHT = getPixelResolution();
    public static final float IMAGE_PROPORTION = (float)IMAGE_WIDTH / (float)IMAGE_HEIGHT;

    /* INTERFACE FOR COMMUNICATION BACK TO UI -------------------------------------------------------------------- */

    public interface OnTextureGeneratedListener
    {
        void OnTextureGenerated(Bitmap bitmap);
    }

    public interface OnCanvasClickedListener
    {
        void didClickPart(CATexture part);
        /**
         * Called when a tap hits no part.
         */
        void didntClickPart();
    }

    /* BITMAPS - ALL PARTS TOGETHER ------------------------------------------------------------------------------- */

    CopyOnWriteArrayList<CATexture> parts = new CopyOnWriteArrayList<>();

    /* FILTER TEXTURES ------------------------------------------------------------------------------------------------- */

    CATexture backgroundImage;  // LOWEST (FIRST ONTO THE CLEARED BUFFER)
    CATexture photo;            // AFTER BACKGROUND IMAGE, BEFORE PARTS AND FILTERS
    CATexture foregroundImage;  // HIGHEST (AFTER ALL FILTERS AND PARTS, BEFORE EDIT-RECTS)

    /* RENDER, MEMORY, PROGRAM HANDLES ----------------------------------------------------------------------------------- */

    Context context;                        // CONTEXT SET FROM ACTIVITY
    CAFilter filter;                        // FILTER, APPLIED AFTER THE FILTERED PARTS
    GLSurfaceView mCanvasView;
    OnTextureGeneratedListener mTextureGeneratedListener;
    OnCanvasClickedListener mCanvasClickedListener;
    int mProgram, mBorderProgram;           // PROGRAM
    /**
     * These stay at the image size until onSurfaceChanged supplies the real view size. Taps and
     * drags are converted with them.
     */
    int mWidth = IMAGE_WIDTH, mHeight = IMAGE_HEIGHT; // SCREEN WIDTH AND HEIGHT
    int _processingTexture;                 // TEXTURE OF THE PROCESSING FRAME BUFFER
    int _exportTexture;                     // TEXTURE OF THE EXPORT FRAME BUFFER
    int[] _frameBuffers;                    // FRAME BUFFER HANDLERS

    /* FLAGS ------------------------------------------------------------------------------------------------------------ */

    public boolean toTexture = false;        // SET BY UI, RUN BY GL THREAD
    private boolean firstLoad = true;        // INIT
    private static CAFilter mNoFilter;       // PASS-THROUGH FILTER USED TO DRAW THE PROCESSING TEXTURE

    /* CONSTRUCTORS ------------------------------------------------------------------------------------------------------------ */

    /**
     * Creates new render object for the designview
     * @param C                         - Context
     * @param view                      - View
     * @param textureGeneratedListener  - listener (callback when texture from the rendered image is generated)
     * @param onCanvasClickedListener   - listener (callback for clicking at scene or parts)
     */
    public EditorRenderer(Context C, GLSurfaceView view, OnTextureGeneratedListener textureGeneratedListener, OnCanvasClickedListener onCanvasClickedListener)
    {
        context = C;
        mCanvasView = view;
        mTextureGeneratedListener = textureGeneratedListener;
        mCanvasClickedListener = onCanvasClickedListener;
    }

    /**
     * Resolves proper pixel resolution for this device
     * @return  - 480 / 640 / 960
     */
    public static final int getPixelResolution()
    {
        long memory = Runtime.getRuntime().maxMemory();
        Log.i("RENDERER MEMORY: ", "MAX MEMORY: " + memory);
        // maxMemory is measured in bytes. For example, a heap of 64 MiB (67,108,864) is over
        // 48,000,000 but not over 72,000,000, so it gets 640.
        if (memory <= 48000000) return 480;
        if (memory <= 72000000) return 640;
        return 960;
    }

    /* RENDERING -------------------------------------------------------------------------------------------------------------------- */

    /**
     * Actually renders the scene
     */
    void render()
    {
        /* FIRST THING IS TO USE THE BUFFER AND CLEAR IT */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[0]);
        // The viewport must match the offscreen texture, not the screen. The screen viewport is
        // set again before drawing to it.
        GLES20.glViewport(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glFinish();

        /* RENDERING - ONLY ONCE THE BASE PROGRAM EXISTS */
        if (mProgram != 0)
        {
            /* 0. BACKGROUND-PARTS LAYER (ALL) */
            if (backgroundImage != null)    { backgroundImage.renderOver(_processingTexture); }
            if (photo != null)              { photo.renderOver(_processingTexture); }
            for (CATexture part : parts)
            {
                if (part.is_background)
                {
                    part.renderOver(_processingTexture);
                }
            }

            /* 1. FILTERED-PARTS LAYER (NON-BACKGROUND) */
            for (CATexture part : parts)
            {
                if (!part.is_unfiltered && !part.is_background)
                {
                    part.renderOver(_processingTexture);
                }
            }

            /* 2. FILTER LAYER AND FILTER */
            if (filter != null)
            {
                if(filter.layer_texture != null)
                {
                    filter.layer_texture.renderOver(_processingTexture);
                }
                // The filter is drawn after the filtered parts and before the unfiltered ones, so
                // the unfiltered parts are always placed above it.
                filter.renderOver(_processingTexture);
            }

            /* 3. UNFILTERED-PARTS LAYER (NON-BACKGROUND) */
            for (CATexture part : parts)
            {
                if (part.is_unfiltered && !part.is_background)
                {
                    part.renderOver(_processingTexture);
                }
            }

            /* 4. FOREGROUND */
            if (foregroundImage != null)    { foregroundImage.renderOver(_processingTexture);}
        }

        /* MAKE SURE NO-FILTER IS ALWAYS LOADED */
        if (noFilter().isDirty()) {noFilter().load(context);}

        /* ALWAYS END THE FRAME BUFFER PROCESS */
        GLES20.glFinish();

        /* EXPORT THE TEXTURE ONLY WHEN ASKED */
        if (toTexture)
        {
            /* EXPORT-TEXTURE FRAME BUFFER */
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[1]);
            GLES20.glViewport(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            /* RENDER THE PROCESSING TEXTURE ONTO THE EXPORT FRAME BUFFER */
            noFilter().renderOver(_processingTexture);
            GLES20.glFinish();

            /* CONVERT TO BITMAP, NULLIFY THE FLAG AND CALL THE CALLBACK */
            Bitmap exported = exportToImage(null);
            // The flag is cleared before the callback, and the callback runs on the GL thread.
            toTexture = false;
            if (mTextureGeneratedListener != null) {mTextureGeneratedListener.OnTextureGenerated(exported);}
        }

        /* FINALLY - RELEASE THE BUFFER AND RENDER ONTO THE SCREEN */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        /* DRAW THE PROCESSED SCENE */
        noFilter().renderOver(_processingTexture);

        /* DRAW PART BORDERS */
        for (CATexture part : parts)
        {
            // Borders are drawn only on screen after the scene, so they never show up in the
            // exported bitmap.
            part.renderBorderWithProgram(mBorderProgram);
        }
    }

    /* PART MANAGEMENT -------------------------------------------------------------------------------------------------------------------- */

    /**
     * Add new item to the scene at runtime
     * @param context           - Context
     * @param image             - CacheableBitmap of the image
     * @param layer             - CacheableBitmap of the layer
     * @param is_background     - Is_background flag
     * @param metadata          - Some metadata to be saved for this scenes item
     */
    public void addItem(Context context, CacheableBitmap image, CacheableBitmap layer, boolean is_background, Object metadata)
    {
        /* CREATE NEW PART */
        CATexture part = new CATexture(null, null);
        part.image = image;
        part.layer = layer;
        part.is_background = is_background;

        /* LOAD THE ACTUAL BITMAPS */
        Bitmap part_image_bitmap = null;
        Bitmap part_layer_bitmap = null;
        if (image != null) { part_image_bitmap = image.getBitmap(context); }
        if (layer != null) { part_layer_bitmap = layer.getBitmap(context); }

        /* RETURN IF BOTH BITMAPS ARE NULL */
        if (part_image_bitmap == null && part_layer_bitmap == null) { return; }

        /* LOAD INTO TEXTURES */
        part.reload(CATexture.loadTexture(part_image_bitmap), CATexture.loadTexture(part_layer_bitmap));

        /* PROPORTION LIKE THE IMAGE (IF THERE IS ONE) */
        if (part_image_bitmap != null)
        {
            // Width over height, so an 800x400 image gives 2.0.
            part.setImageProportion((float)part_image_bitmap.getWidth()/(float)part_image_bitmap.getHeight());
        }

        /* INSERT METADATA */
        part.metadata = metadata;

        /* ADD NEW PART ONTO THE CANVAS */
        parts.add(part);
        // This loop also clears the new part, so afterwards only the new part is selected.
        for (CATexture current_part : parts) {current_part.setSelected(false);}
        part.setSelected(true);

        /* REQUEST RECALCULATION */
        mCanvasView.requestRender();
    }

    /**
     * Remove all background from the scene
     */
    public void removeBackgroundItems()
    {
        ArrayList<CATexture> removing = new ArrayList<>();
        for (CATexture part : parts)
        {
            if (part.is_background)
            {
                removing.add(part);
            }
        }
        for (CATexture remove_part : removing)
        {
            parts.remove(remove_part);
        }
        mCanvasView.requestRender();
    }

    /**
     * Delete selected item
     */
    public void deleteSelectedItem()
    {
        CATexture selected = null;
        for (CATexture seeking : parts)
        {
            if (seeking.isSelected())
            {
                selected = seeking;
                break;
            }
        }
        if (selected != null)
        {
            parts.remove(selected);
        }
        mCanvasView.requestRender();
    }

    /**
     * Clone currently selected item
     */
    public void cloneSelectedItem()
    {
        CATexture selected = getSelectedPart();
        // Background parts are never cloned.
        if (selected == null || selected.is_background) {return;}
        selected.setSelected(false);

        CATexture cloned = selected.clone();
        cloned.setSelected(true);
        // The clone goes on top of the stack.
        parts.add(parts.size(), cloned);

        // In view units, 0.05 is 2.5% of the view, about 25 px on a 1000 px view. The clone moves
        // right and up.
        cloned.translate(0.05f, 0.05f);
        mCanvasView.requestRender();
    }

    /**
     * Flip selected part
     */
    public void flipSelectedItem()
    {
        for (final CATexture selected : parts)
        {
            if (!selected.isSelected()) {continue;}
            if (selected.image != null)
            {
                // The cached bitmaps are flipped on the calling thread. Rebuilding the textures is
                // queued onto the GL thread, which holds the context.
                selected.image.flip();
            }
            if (selected.layer != null)
            {
                selected.layer.flip();
            }
            mCanvasView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    selected.reload
                    (
                        (CATexture.loadTexture(selected.image != null ? selected.image.getBitmap(context) : null)),
                        (CATexture.loadTexture(selected.layer != null ? selected.layer.getBitmap(context) : null))
                    );
                    mCanvasView.requestRender();
                }
            });
            // Only the first selected part is flipped.
            break;
        }
    }

    /**
     * Reloads the textures of all parts and the filter
     *
     */
    public void loadParts(boolean initLoad)
    {
        /* LOAD THE ACTUAL BITMAPS */
        for (CATexture part : parts)
        {
            part.reload
            (
                (CATexture.loadTexture(part.image != null ? part.image.getBitmap(context) : null)),
                (CATexture.loadTexture(part.layer != null ? part.layer.getBitmap(context) : null))
            );
        }

        /* LOAD FILTERS */
        reloadFilter();
    }

    /**
     * Hook for reloading the filter - does nothing here
     */
    public void reloadFilter() {}

    /* GESTURES DETECTORS INTERFACE ------------------------------------------------------------------------------------------------------------------ */

    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector)
    {
        if (isEditModeOn())
        {
            // Only one part is selected at a time, so the first match from the top is the only
            // one.
            for (int i = parts.size() - 1; i >= 0; i--)
            {
                CATexture part = parts.get(i);
                if (part.isSelected())
                {
                    part.rotate(-rotationDetector.getAngle());
                    break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (isEditModeOn())
        {
            for (int i = parts.size() - 1; i >= 0; i--)
            {
                CATexture part = parts.get(i);
                if (part.isSelected())
                {
                    part.scale(detector.getScaleFactor());
                    break;
                }
            }
            return true;
        }
        return false;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {return true;}
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    // GESTURE DETECTOR - DETECTING DRAGGING (OVERRIDE)
    @Override
    public boolean onDown(MotionEvent e) {return true;}
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (isEditModeOn())
        {
            for (int i = parts.size() - 1; i >= 0; i--)
            {
                CATexture part = parts.get(i);
                if (part.isSelected())
                {
                    // This turns a pixel drag into view units, where 2 spans the whole view, so
                    // 100 px on a 1000 px view moves 0.2. distanceX is the old position minus the
                    // new one, so it is negated. Y is not negated because screen Y grows downward
                    // while these units grow upward.
                    part.translate
                            (
                                    (-distanceX / mWidth) * 2,
                                    (distanceY / mHeight) * 2
                            );
                    break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    public CATexture getSelectedPart()
    {
        for (CATexture part : parts)
        {
            if (part.isSelected())
            {
                return part;
            }
        }
        return null;
    }

    public int getSelectedPartIndex()
    {
        int index = 0;
        for (CATexture item : parts)
        {
            if (item.isSelected())
            {
                return index;
            }
            index++;
        }
        // -1 means no part is selected.
        return -1;
    }

    // GESTURE DETECTOR - DETECTING SELECTING (OVERRIDE)
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        boolean clicked_something = false;
        CATexture selected_part = getSelectedPart();
        if (selected_part != null && selected_part.isPickedByPoint(e.getX(), e.getY(), mWidth, mHeight))
        {
            /* CLICKED AT CURRENTLY SELECTED PART - IF THERE IS SOME PART ON ITS LEFT (LOWER INDEX) FOCUS ON IT */
            int index_of_selected_part = getSelectedPartIndex();
            // Tapping the selected part again moves the selection to the next lower part under the
            // tap. Repeated taps therefore step down through stacked parts.
            for (int i = index_of_selected_part - 1; i >= 0; i--)
            {
                CATexture item = parts.get(i);
                if (item.isPickedByPoint(e.getX(), e.getY(), mWidth, mHeight))
                {
                    item.setSelected(true);
                    if (mCanvasClickedListener != null) mCanvasClickedListener.didClickPart(item);
                    clicked_something = true;
                    break;
                }
            }
            /* OTHERWISE FOCUS ON THE FIRST PART TO ITS RIGHT (HIGHER INDEX) - ONLY WHILE NOTHING COUNTS AS CLICKED */
            for (int i = parts.size() - 1; (!clicked_something && i > index_of_selected_part); i--)
            {
                CATexture item = parts.get(i);
                if (item.isPickedByPoint(e.getX(), e.getY(), mWidth, mHeight))
                {
                    item.setSelected(true);
                    if (mCanvasClickedListener != null) mCanvasClickedListener.didClickPart(item);
                    clicked_something = true;
                    break;
                }
            }
            /* DESELECT THE PREVIOUSLY SELECTED PART - A TAP ON IT COUNTS AS CLICKED EVEN WHEN NO OTHER PART WAS HIT */
            clicked_something = true;
            selected_part.setSelected(false);
        }
        else
        {
            /* DESELECT SELECTED PART */
            if (selected_part != null) { selected_part.setSelected(false); }
            /* CLICKED ANYWHERE ELSE - IF THERE IS SOME PART TO BE SELECTED, SELECT THE FRONT-MOST */
            for (int i = parts.size() - 1; i >= 0; i--)
            {
                CATexture item = parts.get(i);
                if (item.isPickedByPoint(e.getX(), e.getY(), mWidth, mHeight))
                {
                    item.setSelected(true);
                    if (mCanvasClickedListener != null) mCanvasClickedListener.didClickPart(item);
                    clicked_something = true;
                    break;
                }
            }
        }
        /* DIDN'T CLICK ANYTHING */
        if (mCanvasClickedListener != null && !clicked_something) {mCanvasClickedListener.didntClickPart();}
        mCanvasView.requestRender();
        return true;
    }

    public void bringToFrontSelectedItem()
    {
        CATexture selected_part = getSelectedPart();
        if (selected_part != null)
        {
            parts.remove(selected_part);
            // Adding at size() appends, which places the part last and so drawn on top.
            parts.add(parts.size(), selected_part);
        }
        mCanvasView.requestRender();
    }

    public void bringUpSelectedItem()
    {
        int index_of_selected_part = getSelectedPartIndex();
        if (index_of_selected_part >= 0)
        {
            CATexture selected_part = parts.remove(index_of_selected_part);
            // Removing shrinks the list by one, and the clamp keeps the top part on top. With 5
            // parts, index 4 becomes min(5, 4) = 4.
            parts.add(Math.min(index_of_selected_part + 1, parts.size()), selected_part);
        }
        mCanvasView.requestRender();
    }
    public void sendDownSelectedItem()
    {
        int index_of_selected_part = getSelectedPartIndex();
        if (index_of_selected_part >= 0)
        {
            CATexture selected_part = parts.remove(index_of_selected_part);
            // The clamp keeps the bottom part at index 0.
            parts.add(Math.max(index_of_selected_part - 1, 0), selected_part);
        }
        mCanvasView.requestRender();
    }

    public void sendToBottomSelectedItem()
    {
        CATexture selected_part = getSelectedPart();
        if (selected_part != null)
        {
            parts.remove(selected_part);
            // Index 0 is drawn first, which places the part underneath all others.
            parts.add(0, selected_part);
        }
        mCanvasView.requestRender();
    }

    /* GLES20 RENDERER IMPLEMENTATION ------------------------------------------------------------------------------------------- */

    @Override
    public void onDrawFrame(GL10 gl)
    {
        render();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "SURFACE CREATED");
        // White is the clear color for both the offscreen buffers and the screen.
        GLES20.glClearColor(1, 1, 1, 1);

        // A new surface means a new context with no textures, so every part's texture is rebuilt
        // from its cached bitmaps.
        loadParts(firstLoad);
        CATexture.loadBlendModes(context);

        /* MAKE SURE TO INIT NO-FILTERS AND BORDER-PROGRAM - VERY IMPORTANT */
        noFilter().setDirty(true);
        mBorderProgram = CAFilter.createProgramWithVertex(context, R.raw.border_vertex, R.raw.border_fragment);

        /* COMPILE BASE SHADERS */
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, readTextFileFromRawResource(context, R.raw.simple_vertex));
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, readTextFileFromRawResource(context, R.raw.simple_fragment));

        /* CREATE LOCAL PROGRAM */
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

        /* CREATE THE FRAMEBUFFERS - PROCESSING AND EXPORT */
        _frameBuffers = new int[2];
        GLES20.glGenFramebuffers(2, _frameBuffers, 0);

        /* FIRST, PROCESSING FRAME BUFFER */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[0]);
        // Both offscreen textures are IMAGE_WIDTH x IMAGE_HEIGHT, independent of the screen size.
        // Drawing into them needs that viewport.
        _processingTexture = CATexture.createRenderTextureOfSize(IMAGE_WIDTH, IMAGE_HEIGHT);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _processingTexture, 0);

        /* SECOND, BUFFER FOR EXPORTING */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _frameBuffers[1]);
        _exportTexture = CATexture.createRenderTextureOfSize(IMAGE_WIDTH, IMAGE_HEIGHT);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _exportTexture, 0);

        /* OFF */
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        firstLoad = false;
    }

    /* FLAGS AND STUFF ------------------------------------------------------------------------------------------ */

    public boolean isEditModeOn()
    {
        // Edit mode is on exactly while some part is selected. Gestures only change parts while it
        // is on.
        for (CATexture part : parts)
        {
            if (part.isSelected())
            {
                return true;
            }
        }
        return false;
    }

    /* SHADERS --------------------------------------------------------------------------------------------------------- */

    public static String readTextFileFromRawResource(Context context,
                                                     int resourceId)
    {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        StringBuilder body = new StringBuilder();

        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // The newline is put back after each line. Without it, a GLSL "//" comment would
                // swallow the rest of the joined source.
                body.append('\n');
            }
        } catch (IOException e) {
            // Returns null if reading fails.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return body.toString();
    }
    public static int loadShader(int type, String shaderCode)
    {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        // Get the compilation status.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        // If the compilation failed, delete the shader.
        if (compiled[0] == 0)
        {
            Log.e("SHADER", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /* NO-FILTER-MANAGEMENT */

    public static CAFilter noFilter()
    {
        // This single instance is created lazily and shared by all renderers.
        if (mNoFilter == null)
        {
            mNoFilter = new CAFilter (R.raw.kamio_filter_vertex, R.raw.kamio_simple_fragment);
        }
        return mNoFilter;
    }

    /**
     * Loads a bitmap from a file in internal storage
     * @param C             - Context
     * @param file_name     - File name of the image
     * @return              - Loaded bitmap
     */
    public static Bitmap loadBitmapFromInternalStorage(Context C, String file_name)
    {
        Bitmap b = null;
        // Returns null for a null or empty name, or for a file that is missing or unreadable.
        if (file_name != null && file_name.length() > 0)
            try
            {
                InputStream fi;
                fi = C.openFileInput(file_name);
                b = BitmapFactory.decodeStream(fi);
                fi.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        return b;
    }

    public static Bitmap loadBitmapFromResource(Context C, int resource_id)
    {
        Bitmap b = null;
        // Resource id 0 returns null.
        if (resource_id != 0)
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inScaled off, the bitmap keeps its stored pixel size whatever the screen
            // density.
            o.inScaled = false;
            b = BitmapFactory.decodeResource(C.getResources(), resource_id, o);
        }
        return b;
    }

    /* RENDERING MANAGEMENT AND TOOLS ------------------------------------------------------------------------------------------- */

    /**
     * Exports the currently bound framebuffer into new bitmap
     * @param watermark - Optional watermark drawn into the bottom-left corner
     * @return  - Rendered surface
     */
    public static Bitmap exportToImage(Bitmap watermark)
    {
        /* ALLOCATE BUFFER FOR ALL RGBA PIXELS IMAGE_WIDTH*IMAGE_HEIGHT*4 */
        final int mBytesPerPixel = 4;
        int mBytesPerRow = IMAGE_WIDTH * mBytesPerPixel;
        int mBytesPerPlate = IMAGE_HEIGHT * mBytesPerRow;
        // The buffer holds one byte per channel for the whole image. At 960 that is 960 * 960 * 4
        // = 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(mBytesPerPlate);
        // Each row is IMAGE_WIDTH * 4 bytes, which is always a multiple of 4, so rows are packed
        // with no padding.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        // This reads whichever framebuffer is bound when it runs. render() binds the export
        // framebuffer and draws into it before calling this.
        GLES20.glReadPixels(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        ((Buffer) buffer).position(0);
        IntBuffer intData = IntBuffer.allocate(mBytesPerPlate);
        int pixel, r, g, b, argb;
        for (int i = 0; i < IMAGE_WIDTH * IMAGE_HEIGHT; i++)
        {
            pixel = buffer.getInt();
            // RGBA -> ARGB
            r = pixel & 0xFF000000;
            g = pixel & 0x00FF0000;
            b = pixel & 0x0000FF00;
            pixel = pixel & 0x000000FF;
            // Reading the int with ByteBuffer's default big-endian order packs the bytes R, G, B,
            // A into 0xRRGGBBAA, and this line rebuilds it as 0xAARRGGBB. Red needs the unsigned
            // shift: with a signed shift, a red value of 0x80 or more would fill the top byte with
            // ones and corrupt alpha. For example, bytes 11 22 33 FF give 0x112233FF, which
            // becomes 0xFF112233.
            argb = (r >>> 8) | (g >> 8) | (b >> 8) | (pixel << 24);
            intData.put(argb);
        }
        Bitmap screenShotBitmap = Bitmap.createBitmap(intData.array(), IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        if (screenShotBitmap == null) { return null; }
        Matrix flip = new Matrix();
        // glReadPixels returns rows starting at the bottom-left, while a Bitmap starts at the top.
        // Mirroring on Y puts the first row read at the bottom of the image.
        flip.preScale(1f, -1f);
        Bitmap flippedBitmap = Bitmap.createBitmap(screenShotBitmap, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, flip, false);
        screenShotBitmap.recycle();
        addWatermark(flippedBitmap, watermark);
        return flippedBitmap;
    }

    private static void addWatermark(Bitmap bmp, Bitmap watermark)
    {
        if (watermark != null)
        {
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Log.i(TAG, "BITMAP: "  + bmp.getWidth() + "," + bmp.getHeight());
            Log.i(TAG, "WATERMARK: "  + watermark.getWidth() + "," + watermark.getHeight());
            // The watermark is drawn at its own size with its bottom-left corner on the image's
            // bottom-left corner. A 200x50 watermark on a 960 image fills x 0 to 200 and y 910 to
            // 960.
            canvas.drawBitmap(watermark, null, new Rect(0, bmp.getHeight() - watermark.getHeight(), watermark.getWidth(), bmp.getHeight()), paint);
        }
    }
}
