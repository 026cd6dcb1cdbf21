/*
 * Hosts a stack of DraggableView children as an image-collage editor. Touches pass through
 * rotation, scale and gesture detectors, and the resulting taps, drags, pinches and twists act on
 * the child found by getSelectedChild. Child order is drawing order: index 0 is the bottom layer
 * and the last child is on top, and the layer, flip, clone and delete methods rearrange or change
 * that selected child. addItem loads a still or GIF image into a new child scaled to the screen
 * width. renderBitmap and renderAnimatedImage export the composition as a bitmap or a GIF file.
 */
package io.kam.studio.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import io.kam.studio.editor.CacheableBitmap;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.editor.RotationGestureDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EditorLayout extends ViewGroup implements DraggableView.DraggableViewListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener {
    /**
     * Child position offsets in pixels; onLayout truncates them to int and adds them to the
     * top-left padding corner when placing the child.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private double x;
        private double y;

        public LayoutParams(double x, double y) {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.x = x;
            this.y = y;
        }

        public double getX() { return x; }
        public double getY() { return y; }

        public void setLocation(double x, double y) { this.x = x; this.y = y; }
        public void translate(double delta_x, double delta_y) {
            this.x += delta_x;
            this.y += delta_y;
        }
    }

    /**
     * Created by activateGestureDetection; onTouchEvent skips any of the three that is null.
     */
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    RotationGestureDetector rotationDetector;

    /**
     * Receives the results of onSingleTapUp; when it is null, taps only change selection.
     */
    OnCanvasClickedListener listener;

    public interface OnCanvasClickedListener {
        void didClickPart(DraggableView part);
        void didntClickPart();
    }

    public EditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Activate gesture detection on this view
        activateGestureDetection(this, this, this);
    }

    /**
     * Replaces all three detectors, so touch input can be routed to other listeners; the
     * constructor passes this view for all three.
     */
    public void activateGestureDetection(GestureDetector.OnGestureListener gestureListener, ScaleGestureDetector.OnScaleGestureListener scaleListener, RotationGestureDetector.OnRotationGestureListener rotationListener) {
        // Plug into the generic gesture recognizer via the Android GestureDetector system
        this.gestureDetector = new GestureDetector(this.getContext(), gestureListener);
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
        this.rotationDetector = new RotationGestureDetector(rotationListener);
    }

    public void setOnCanvasClickedListener(OnCanvasClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Every event goes to all three detectors, in the order rotation, scale, gesture. The detector
     * call comes before the || so none is skipped, and the result is true if any detector consumed
     * the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;

        if (this.rotationDetector != null) {
            if (this.rotationDetector.onTouchEvent(event) || returnValue) {
                returnValue = true;
            }
        }

        if (this.scaleDetector != null) {
            if (this.scaleDetector.onTouchEvent(event) || returnValue) {
                returnValue = true;
            }
        }

        if (this.gestureDetector != null) {
            if (this.gestureDetector.onTouchEvent(event) || returnValue) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Measures each visible child against at most the padded size and places it at its measured
     * size, offset from the padding corner by its LayoutParams x and y when it has them. Example:
     * padding 16 and x=40 put the child's left edge at 56. Dragging, scaling and rotating change
     * view translation, scale and rotation instead, so they leave this layout unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getMeasuredWidth() - getPaddingRight();
        int bottom = getMeasuredHeight() - getPaddingBottom();

        int width = right - left;
        int height = bottom - top;

        for (int i=0; i<count; i++) {
            View child = getChildAt(i);

            LayoutParams attrs = null;
            if (child.getLayoutParams() instanceof LayoutParams) attrs = (LayoutParams) child.getLayoutParams();

            if (child.getVisibility() != GONE) {

                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int curLeft = left;
                int curTop = top;

                if (attrs != null) {
                    curLeft += (int) attrs.getX();
                    curTop += (int) attrs.getY();
                }

                int curRight = curLeft + childWidth;
                int curBottom = curTop + childHeight;

                child.layout(curLeft, curTop, curRight, curBottom);
            }
        }
    }

    /**
     * Selects the touched view and deselects every other child, so only that one remains selected;
     * every child is cast to DraggableView.
     */
    @Override
    public void DraggableViewTouched(DraggableView view) {
        for (int i=0;i<getChildCount();i++) {
            DraggableView child = (DraggableView) getChildAt(i);
            if (child != view) {
                child.select(false);
            }
        }

        view.select(true);

    }

    /**
     * Returns the lowest-index selected child, or null when none is selected.
     */
    public DraggableView getSelectedChild() {
        for (int i = 0;i<getChildCount();i++) {
            DraggableView child = (DraggableView)getChildAt(i);

            if (child.isSelected()) {
                return child;
            }
        }
        return null;
    }

    public void deselectAll() {
        for (int i=0;i<getChildCount();i++) {
            DraggableView child = (DraggableView)getChildAt(i);
            if (child.isSelected())
                child.select(false);
        }

        invalidate();
    }

    // Gesture detection
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on the down event makes the GestureDetector report it as consumed, so
        // this view keeps receiving the moves and the up that produce scroll and tap callbacks.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Chooses what a tap selects from the touched flag each child reports. If the tap hit the
     * selected child again, it searches for another touched child below it (index-1 down to 0),
     * then from the top down to just above it, and the old selection is deselected. Otherwise the
     * topmost touched child is selected. Example: children 0 to 3 all touched and 2 selected: the
     * tap selects 1, the next selects 0, the next selects 3, so repeated taps cycle through
     * overlapping images.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        boolean clicked = false;

        DraggableView selectedPart = getSelectedChild();

        if (selectedPart != null && selectedPart.wasTouched()) {
            int index = this.indexOfChild(selectedPart);

            for (int i = index - 1; i>=0; i--) {
                DraggableView part = (DraggableView)getChildAt(i);
                if (part.wasTouched()) {


                    part.select(true);

                    if (listener != null) {
                        listener.didClickPart(part);
                    }
                    clicked = true;
                    break;
                }
            }

            for (int i = this.getChildCount() - 1; i>index; i--) {
                if (!clicked) {
                    DraggableView part = (DraggableView) getChildAt(i);
                    if (part.wasTouched()) {

                        part.select(true);

                        if (listener != null) {
                            listener.didClickPart(part);
                        }
                        clicked = true;
                        break;
                    }
                }
            }

            // This runs even when no other part was hit. Because clicked is then set to true,
            // didntClickPart is not called in that case.
            clicked = true;
            selectedPart.select(false);
        }
        else {
            if (selectedPart != null) selectedPart.select(false);

            for (int i = this.getChildCount() - 1; i>=0; i--) {
                DraggableView part = (DraggableView)getChildAt(i);
                if (part.wasTouched()) {

                    clicked = true;

                    // Select touched part
                    part.select(true);

                    if (listener != null) listener.didClickPart(part);
                    break;
                }
            }
        }

        if (listener != null && !clicked)
            listener.didntClickPart();

        // Touched flags are cleared after every tap so the next tap starts from fresh flags.
        for (int i=0;i<this.getChildCount();i++) {
            DraggableView child = (DraggableView)getChildAt(i);
            child.clearTouched();
        }

        return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the previous position minus the current one, so subtracting them moves
        // the selected child with the finger; with nothing selected the scroll is not consumed.
        View child = getSelectedChild();
        if (child == null) return false;


        child.setTranslationX(child.getTranslationX() - distanceX);
        child.setTranslationY(child.getTranslationY() - distanceY);

        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are not handled; returning false leaves them unconsumed by this listener.
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // Multiplies both axes by the same per-event factor, so scale accumulates over a pinch and
        // a negative scaleX set by flipSelectedItem keeps its sign. Example: scale 2 with factor
        // 1.1 becomes 2.2.
        View child = getSelectedChild();
        if (child == null) return false;

        child.setScaleX(child.getScaleX() * detector.getScaleFactor());
        child.setScaleY(child.getScaleY() * detector.getScaleFactor());


        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        // Returning true lets the scale detector go on to call onScale for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    // Rotation
    @Override
    public boolean OnRotation(RotationGestureDetector rotationDetector)
    {
        // Subtracts the detector's angle from the selected child's current rotation; without a
        // selected child the event is not consumed.
        View child = getSelectedChild();
        if (child == null) return false;

        child.setRotation(child.getRotation() - rotationDetector.getAngle());

        invalidate();

        return true;
    }

    /**
     * Writes the composition as an animated GIF and returns its file Uri, or null if the encoder
     * can't open the file. GIF children are decoded with GifDecoder, and still children are drawn
     * from their bitmaps. Each child's transform matrix is captured once before encoding. The
     * output runs for the longest GIF duration in steps of time_step milliseconds, each step
     * drawing the current frame of every child. With no GIF children, duration stays 0 and no
     * frames are added.
     */
    public Uri renderAnimatedImage() {

        ArrayList<GifDecoder> backupImages = new ArrayList<GifDecoder>();
        Map<GifDecoder, Integer> viewIndex = new HashMap<GifDecoder, Integer>();

        long duration = 0;
        // Starts at one second and drops to the shortest average frame time among the GIFs.
        // Example: a 1000 ms GIF with 10 frames gives 100, which the clamp below keeps for a
        // duration under 3000; an average of 40 ms would be raised to 67.
        int time_step = 1000;

        Bitmap currentFrame = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(currentFrame);

        // Indexed like the children; a GIF slot stays null until its first frame is decoded, and
        // draw skips null slots.
        Bitmap[] currentImage = new Bitmap[this.getChildCount()];
        Matrix[] matrix = new Matrix[this.getChildCount()];

        for (int i=0;i<this.getChildCount();i++) {
            DraggableView view = (DraggableView)getChildAt(i);
            GifImageView imageView = ((GifImageView)view.getChildAt(0));

            if (imageView.getDrawable() instanceof GifDrawable) {
                GifDecoder decoder = new GifDecoder();
                decoder.read(view.image.getByteArray(getContext()));
                backupImages.add(decoder);
                viewIndex.put(decoder, i);

                duration = Math.max(duration, decoder.getDuration());

                if (decoder.getFrameCount() > 0 && decoder.getDuration() > 0)
                    time_step = (int)Math.min(time_step, decoder.getDuration() / decoder.getFrameCount());

                currentImage[i] = null;
            }
            else {
                currentImage[i] = view.image.getBitmap(getContext());
            }

            // The view's current rotation, scale and translation matrix, which draw uses to place
            // this child's image.
            matrix[i] = view.getMatrix();

        }

        // Longer animations get a longer minimum frame time
        if (duration < 3000) time_step = Math.max(67, time_step);
        else if (duration < 6000) time_step = Math.max(100, time_step);
        else time_step = Math.max(167, time_step);

        File file = ImagePicker.getOutputMediaFile(true);

        // Output is square, with a side equal to the view width capped at 360 pixels; a wider
        // rendered frame is scaled to that square before encoding.
        int pixelSize = getWidth();
        pixelSize = pixelSize > 360 ? 360 : pixelSize;

        GifEncoder encoder;
        try {
            Log.i("ENCODER", "FILE: " + file.getPath() + " W: " + pixelSize + " H: " + pixelSize);
            encoder = new GifEncoder(file.getPath(), pixelSize, pixelSize, (short)0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        long time = 0;
        // nextTime[i] is the output time at which GIF i next needs a new frame; all start at 0, so
        // each GIF is advanced in the first step.
        long[] nextTime = new long[backupImages.size()];

        for (int i=0;i<backupImages.size();i++) nextTime[i] = 0;

        while (time < duration) {

            for (int i=0;i<backupImages.size();i++) {
                GifDecoder image = backupImages.get(i);

                // When a GIF is due, it advances one frame and adds that frame's delay (at least
                // 10 ms) to its due time. It then keeps advancing while the following frame would
                // end before the next output step. Example: time_step 100 and 20 ms delays: after
                // the first advance nextTime is 20, and frames are skipped until nextTime reaches
                // 80, so only the last advanced frame is drawn for this step.
                if (image.getFrameCount() > 0 && nextTime[i] <= time) {
                    image.advance();
                    currentImage[viewIndex.get(image)] = image.getNextFrame();

                    long currentDuration = Math.max(image.getNextDelay(), 10);
                    int next_index = (image.getCurrentFrameIndex()+1) % image.getFrameCount();
                    nextTime[i] += currentDuration;

                    currentDuration = Math.max(image.getDelay(next_index), 10);

                    // Skip frames that would end before the next output frame
                    while (nextTime[i] + currentDuration < time_step + time) {
                        image.advance();
                        currentImage[viewIndex.get(image)] = image.getNextFrame();
                        next_index = (image.getCurrentFrameIndex() + 1) % image.getFrameCount();
                        nextTime[i] += currentDuration;
                        currentDuration = Math.max(image.getDelay(next_index), 10);
                    }
                }
            }

            // The same bitmap is reused and overwritten at every step; draw clears it to white
            // first.
            draw(canvas, currentImage, matrix);

            Bitmap generatedEditFrame = currentFrame;
            if (generatedEditFrame.getWidth() > pixelSize) {
                generatedEditFrame = Bitmap.createScaledBitmap(generatedEditFrame, pixelSize, pixelSize, false);
            }

            // Every frame is encoded with the same time_step duration, so the output plays in even
            // steps whatever the source delays are.
            time += time_step;
            encoder.addFrame(generatedEditFrame, time_step);

        }

        encoder.close();

        Log.i("ENCODER", "GIF GENERATED");

        Uri uri = Uri.fromFile(file);
        // A media-scanner broadcast for the new file, so it is indexed with other media.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        getContext().sendBroadcast(mediaScanIntent);
        return uri;
    }

    /**
     * Paints a white background, then each non-null image through its matrix in array order, so
     * higher-index children end up on top, matching the editor's stacking.
     */
    private void draw(Canvas canvas, Bitmap[] images, Matrix[] matrices) {
        canvas.drawColor(Color.WHITE);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        for (int i=0;i<images.length;i++) {
            Bitmap image = images[i];
            if (image == null) continue;
            Matrix matrix = matrices[i];

            canvas.save();
            canvas.drawBitmap(image, matrix, paint);
            canvas.restore();
        }

    }

    /**
     * Renders the view as it looks now, children included, into a new bitmap of the view's size
     * via View.draw.
     */
    public Bitmap renderBitmap() {
        Bitmap returnedBitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        // Draw the canvas
        draw(canvas);

        return returnedBitmap;
    }

    public boolean isAnimated() {
        // True as soon as any child's image view holds a GifDrawable; each child and its first
        // subview are cast without checking.
        for (int i=0;i<this.getChildCount();i++) {
            DraggableView view = (DraggableView)getChildAt(i);
            GifImageView imageView = ((GifImageView)view.getChildAt(0));

            if (imageView.getDrawable() instanceof GifDrawable)
                return true;
        }
        return false;
    }

    /**
     * Wraps the image in a new DraggableView holding a GifImageView. The new view goes at the
     * bottom when addToBackground is set, otherwise on top. A null image, missing GIF bytes, a
     * failed GIF decode or a null bitmap each return without adding anything. initialScreenWidth
     * is used only when the view has no width yet, such as before its first layout.
     */
    public void addItem(CacheableBitmap imageBitmap, boolean addToBackground, Object metadata, int initialScreenWidth) {

        if (imageBitmap == null) return;

        DraggableView draggableView = new DraggableView(this.getContext());

        // Add metadata
        draggableView.metadata = metadata;
        draggableView.isBackground = addToBackground;

        // Draw the view
        draggableView.image = imageBitmap;

        GifImageView tempView = new GifImageView(this.getContext());

        int imageWidth = 0;
        int imageHeight = 0;

        boolean couldntLoad = false;

        if (imageBitmap.isAnimated) {
            try {
                byte[] imageByteArray;
                GifDrawable drawable = null;
                if ((imageByteArray = imageBitmap.getByteArray(this.getContext())) != null) {
                    drawable = new GifDrawable(imageByteArray);

                    if (drawable != null) {
                        imageWidth = drawable.getIntrinsicWidth();
                        imageHeight = drawable.getIntrinsicHeight();
                    } else couldntLoad = true;
                } else couldntLoad = true;

                tempView.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
                couldntLoad = true;
            }
        }
        else {
            Bitmap bitmap = imageBitmap.getBitmap(getContext());
            tempView.setImageBitmap(bitmap);
            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
            }
            else couldntLoad = true;
        }

        if (couldntLoad) return;

        draggableView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        draggableView.addView(tempView);


        // Select the new view, deselecting any previously selected view
        draggableView.select(true);
        deselectAll();

        // Scale it so its longest side fits the screen width
        int maxSide = Math.max(imageWidth, imageHeight);
        // Example: screen width 1080 and a 540x270 image give scale 2. Scaling pivots on the
        // view's centre, so the scaled image sticks out 270 left and 135 above the view's origin.
        // x=0+270=270 and y=270+135=405 then put its visual edges at 0 and 270, centring it in a
        // square as wide as the screen.
        int screenWidth = this.getWidth();

        if (screenWidth <= 0) screenWidth = initialScreenWidth;

        // If neither width is positive, the image is added unscaled and untranslated.
        if (screenWidth > 0 && maxSide > 0) {
            float scale = (float)screenWidth / (float)maxSide;
            draggableView.setScaleX(scale);
            draggableView.setScaleY(scale);

            // Also move the view to give the correct starting position when translation changes
            float x = ((screenWidth - ((float)imageWidth * scale)) / 2) + (((float)imageWidth * scale) - imageWidth) / 2;
            float y = ((screenWidth - ((float)imageHeight * scale)) / 2) + (((float)imageHeight * scale) - imageHeight) / 2;

            Log.i("EDITOR", "TRANSLATE: " + x + " " + y + " SCALE: " + scale);
            draggableView.setTranslationX(x);
            draggableView.setTranslationY(y);
        }


        if (addToBackground) addView(draggableView, 0);
        else addView(draggableView, getChildCount());

        invalidate();
    }

    /**
     * Moves the selected child one layer up. After removal there is one child fewer, so min(count,
     * index+1) keeps a top child on top. Example: with 3 children, index 2 goes back in at 2 and
     * index 0 at 1.
     */
    public void bringUpSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            int index = this.indexOfChild(selectedView);
            this.removeView(selectedView);
            this.addView(selectedView, Math.min(getChildCount(), index+1));

            invalidate();
        }
    }

    /**
     * Moves the selected child one layer down, clamped at the bottom index 0.
     */
    public void sendDownSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            int index = this.indexOfChild(selectedView);
            this.removeView(selectedView);
            this.addView(selectedView, Math.max(0, index-1));
            invalidate();
        }
    }

    public void sendToBottomSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            this.removeView(selectedView);
            this.addView(selectedView, 0);
            invalidate();
        }
    }

    /**
     * Inserting at the child count after removal puts it last, which is the top layer.
     */
    public void bringToFrontSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            this.removeView(selectedView);
            this.addView(selectedView, getChildCount());
            invalidate();
        }
    }

    /**
     * Negating scaleX mirrors the child horizontally about its pivot; a second flip restores it.
     */
    public void flipSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            selectedView.setScaleX(-selectedView.getScaleX());
            invalidate();
        }
    }

    public void deleteSelectedItem() {
        View selectedView = getSelectedChild();

        if (selectedView != null) {
            this.removeView(selectedView);
            invalidate();
        }
    }

    /**
     * Adds a copy of the selected child on top, offset 10 pixels right and down. The copy carries
     * the same metadata, a clone of the image, and the same rotation and scale. It gets its own
     * new image view built from the cloned image.
     */
    public void cloneSelectedItem() {

        DraggableView selectedView = getSelectedChild();

        if (selectedView != null) {
            // Clone the selected view and bring inside

            DraggableView newView = new DraggableView(this.getContext());

            newView.metadata = selectedView.metadata;

            newView.image = selectedView.image.clone();

            newView.setRotation(selectedView.getRotation());
            newView.setScaleX(selectedView.getScaleX());
            newView.setScaleY(selectedView.getScaleY());
            newView.setTranslationX(selectedView.getTranslationX() + 10);
            newView.setTranslationY(selectedView.getTranslationY() + 10);

            LayoutParams newLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            newView.setLayoutParams(newLayoutParams);

            if (selectedView.getChildCount() > 0) {
                View subView = selectedView.getChildAt(0);

                // The copy gets an image view only when the original's first subview is a
                // GifImageView and the cloned image is not null.
                if (subView instanceof GifImageView && newView.image != null) {

                    GifImageView tempView = new GifImageView(this.getContext());
                    // A GIF is shown as a GifDrawable of its bytes, as addItem does, so the copy
                    // animates too.
                    if (newView.image.isAnimated) {
                        try {
                            tempView.setImageDrawable(new GifDrawable(newView.image.getByteArray(getContext())));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bitmap bitmap = newView.image.getBitmap(getContext());
                        tempView.setImageBitmap(bitmap);
                    }

                    newView.addView(tempView);

                }

            }

            // Select the new view, deselecting any previously selected view
            newView.select(true);
            deselectAll();

            addView(newView, getChildCount());

            invalidate();

        }
    }

    /**
     * Walks from the end so removing a child doesn't shift the indices still to visit.
     */
    public void removeBackgroundItems() {
        for (int i = getChildCount() - 1; i >= 0; i--)
            if (((DraggableView) getChildAt(i)).isBackground) removeViewAt(i);
    }
}
