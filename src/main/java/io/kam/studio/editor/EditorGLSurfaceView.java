/*
 * Forwards each touch event to rotation, scale and gesture detectors and requests a render when
 * any of them reports handling it. The detectors stay null until activateGestureDetection is
 * called, so earlier touches are ignored and return false. Only the single-argument constructor
 * forces an RGBA_8888 surface and an 8-bit-per-channel EGL config without depth or stencil
 * buffers.
 */
package io.kam.studio.editor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class EditorGLSurfaceView extends GLSurfaceView {
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    RotationGestureDetector rotationDetector;

    public EditorGLSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    }

    public EditorGLSurfaceView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void activateGestureDetection(
            GestureDetector.OnGestureListener gestureListener,
            ScaleGestureDetector.OnScaleGestureListener scaleListener,
            RotationGestureDetector.OnRotationGestureListener rotationListener) {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        rotationDetector = new RotationGestureDetector(rotationListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean shouldRequestRender = false;

        // Each detector call comes before the || so short-circuiting never skips it; every
        // detector sees every event regardless of earlier results.
        if (rotationDetector != null)
            shouldRequestRender = rotationDetector.onTouchEvent(event) || shouldRequestRender;

        if (scaleDetector != null)
            shouldRequestRender = scaleDetector.onTouchEvent(event) || shouldRequestRender;

        if (gestureDetector != null)
            shouldRequestRender = gestureDetector.onTouchEvent(event) || shouldRequestRender;

        if (shouldRequestRender)
            requestRender();

        return shouldRequestRender;
    }
}
