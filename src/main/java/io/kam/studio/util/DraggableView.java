/*
 * Frame layout that holds a cached image and optional metadata, shows a selection background on
 * demand, and reports touches to a listener. A touch flag records contact until clearTouched
 * resets it.
 */
package io.kam.studio.util;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.kam.app.R;
import io.kam.studio.editor.CacheableBitmap;

public class DraggableView extends FrameLayout {
    public int indexTag = 0;
    public CacheableBitmap image;
    public Object metadata;
    public boolean isBackground;
    DraggableViewListener listener;
    private boolean touched;

    private boolean isSelected =false;
    public DraggableView(Context context) {
        super(context);

        setPadding(2,2,2,2);
    }

    public void select(boolean selected){
        isSelected =selected;

        if(selected){
            // Selected views get a highlight drawable; deselected ones become transparent.
            setBackgroundResource(R.drawable.selected_sticker);
        }else{
            setBackgroundColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    public boolean isSelected(){
        return isSelected;
    }
    public boolean wasTouched(){
        return touched;
    }
    public void clearTouched(){
        touched = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        touched = true;

        if(listener!=null){
            listener.DraggableViewTouched(this);
        }

        // Returning false leaves the event unconsumed, so it continues to the parent after the
        // listener is notified.
        return false;
    }

    public void setDraggableViewListener(DraggableViewListener l){
        listener = l;
    }

    public interface DraggableViewListener{
        void DraggableViewTouched(DraggableView view);
    }
}
