/*
 * Custom view for an image-cutting tool: finger strokes are drawn over a bitmap with a CLEAR
 * paint, showing as transparent marks, and a flood fill then removes the area connected to a
 * chosen point. Touch events build a Path per stroke and push it, with its own Paint, onto
 * parallel stacks, while editHistory records each step as PATH or CUT so undoHistory knows which
 * stack to pop. cutImage burns the strokes into mBitmap, saving a PNG snapshot first, and runs the
 * fill on a background task. The owning fragment must be assigned before the delayed setup
 * runnable runs, since that runnable and performClick call it.
 */
package io.kam.studio.stickermaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.kam.app.R;

import java.io.ByteArrayOutputStream;
import java.util.Stack;

public class StickerMakerView extends View {
    /**
     * True only between a touch down and touch up that began while a bitmap was loaded; onDraw
     * uses it to show the live stroke and cursor.
     */
    boolean isErasing;
    public enum ERASER_SIZE {
        ERASER_SMALL,
        ERASER_MEDIUM,
        ERASER_BIG
    }
    public ERASER_SIZE eraserSize;
    private Paint eraserPaint;
    private final String PATH = "PATH";
    private final String CUT = "CUT";
    /**
     * PNG snapshots of mBitmap taken before a cut, restored by undoHistory.
     */
    public Stack<byte[]> bitmapStack;
    public Stack<String> editHistory;
    public Canvas mCanvas;
    public Path mPath;
    public Paint mPaint;
    /**
     * Parallel to paintStack: the path at index i is always drawn with the paint at index i.
     */
    public Stack<Path> pathStack;
    public Stack<Paint> paintStack;
    public Bitmap mBitmap;
    public Bitmap finalBitmap;
    public int height;
    public int width;
    public Paint mBitmapPaint;
    public float density;
    public StickerMakerFragment fragment;

    private static float E_SMALL = 10;
    private static float E_MED = 24;
    private static float E_BIG = 48;
    /**
     * Position of the bitmap inside the view; strokes are kept in view coordinates and shifted by
     * these values when drawn into the bitmap.
     */
    public float offsetX;
    public float offsetY;

    public StickerMakerView(Context c) {
        super(c);
        init(c);
    }

    public StickerMakerView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public StickerMakerView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init(c);
    }

    private void init(Context c) {
        mCanvas = new Canvas();
        pathStack = new Stack<Path>();
        paintStack = new Stack<Paint>();
        bitmapStack= new Stack<byte[]>();
        editHistory= new Stack<String>();
        offsetY = 0;
        offsetX = 0;
        isErasing=false;
        eraserSize=ERASER_SIZE.ERASER_MEDIUM;
        mPath = new Path();
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(E_MED);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setMaskFilter(null);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        //instantiating eraser paint
        eraserPaint = new Paint(Paint.DITHER_FLAG);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setColor(0xff808080);
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeWidth(E_MED/2f);

        //once laid out, read the view size, scale eraser sizes by density and notify the fragment
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
                height=getHeight();
                width=getWidth();
                E_SMALL=10f*density;
                E_MED=24f*density;
                E_BIG=48f*density;
                mPaint.setStrokeWidth(E_MED);
                eraserPaint.setStrokeWidth(E_MED/2f);
                fragment.viewReadyForWebSticker();
            }
        },1);

        // The CLEAR transfer mode needs the software layer to punch transparent pixels into the
        // view's drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * A fresh paint per stroke, so changing the size later does not alter strokes already on the
     * stack; updateEraserSize then replaces the medium width.
     */
    private Paint initPaint(){
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setAntiAlias(true);
        p.setAlpha(0);
        p.setColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(E_MED);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        p.setMaskFilter(null);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layering: bitmap first, then committed strokes, then, during a touch, the live stroke
        // and a grey cursor circle. The circle's radius is half the stroke width, so at medium
        // size and density 2 the stroke is 48 px and the circle spans 48 px.
        canvas.drawColor(Color.TRANSPARENT);

        if(mBitmap!=null) {
            canvas.drawBitmap(mBitmap, offsetX,offsetY, mBitmapPaint);
        }

        for (int i = 0; i < pathStack.size(); i++) {
            Path path = pathStack.elementAt(i);
            Paint pen = (i < pathStack.size())? paintStack.elementAt(i) : null;
            canvas.drawPath(path, pen);
        }
        if (isErasing){
            if (mPath != null) {
                canvas.drawPath(mPath, mPaint);
            }
            canvas.drawCircle(mX, mY, eraserPaint.getStrokeWidth(), eraserPaint);
        }
    }

    public void clearStacks() {
        editHistory.clear();
        bitmapStack.clear();
        pathStack.clear();
        paintStack.clear();
    }

    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Without a loaded bitmap no stroke starts, and the tap instead reaches performClick on
     * ACTION_UP.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        if(mBitmap!=null) {
            isErasing = true;
        }
    }

    private void touch_move(float x, float y) {
        if(isErasing) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves under 4 px on both axes are dropped. From (10,10) to (20,10), dx is 10, so a
            // curve is added with control (10,10) ending at the midpoint (15,10).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
    }

    /**
     * Pushes the finished stroke and its paint together, then starts a new Path and Paint so the
     * stored objects are not reused.
     */
    private void touch_up() {
        if(isErasing) {
            mPath.lineTo(mX, mY);
            paintStack.add(mPaint);
            pathStack.add(mPath);
            editHistory.add(PATH);
            mPath = new Path();
            mPaint=initPaint();
            updateEraserSize();
            isErasing = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY()-120; //fixed vertical offset

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                performClick();
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick(){
        // With no bitmap loaded, a tap asks the fragment to choose an image.
        if(mBitmap==null){
            fragment.pickImageSource();
        }

        return super.performClick();
    }

    /**
     * The eraser paint width is used as the cursor circle's radius, hence half the stroke width.
     */
    public void updateEraserSize() {
        switch (eraserSize) {
            case ERASER_SMALL:
                mPaint.setStrokeWidth(E_SMALL);
                eraserPaint.setStrokeWidth(E_SMALL/2f);
                break;
            case ERASER_MEDIUM:
                mPaint.setStrokeWidth(E_MED);
                eraserPaint.setStrokeWidth(E_MED/2f);
                break;
            default:
                mPaint.setStrokeWidth(E_BIG);
                eraserPaint.setStrokeWidth(E_BIG/2f);
                break;
        }
    }

    /**
     * Pops one step. A CUT restores the saved PNG as a mutable ARGB_8888 copy, so later strokes
     * and cuts can draw into it; the strokes used for that cut stay on the path stack.
     */
    public void undoHistory() {
        if (editHistory.size() > 0) {
            String type = editHistory.pop();
            if (type.equalsIgnoreCase(PATH)) {
                if (paintStack.size() > 0 && pathStack.size() > 0) {
                    paintStack.pop();
                    pathStack.pop();
                }
            }else if (type.equalsIgnoreCase(CUT)){
                if (bitmapStack.size() > 0) {
                    byte[] byteArray = bitmapStack.pop();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
            }
            invalidate();
        }
    }

    /**
     * Shifts each stroke into bitmap coordinates, draws it into mCanvas, then shifts it back so
     * onDraw still places it correctly.
     */
    public void commitImage() {

        for (int i = 0; i < pathStack.size(); i++) {
            Path path = pathStack.elementAt(i);
            Paint pen = (i < pathStack.size())? paintStack.elementAt(i) : null;
            path.offset(-offsetX, -offsetY);
            mCanvas.drawPath(path, pen);
            path.offset(offsetX, offsetY);
        }
    }

    /**
     * bmp must be mutable for a Canvas to draw into it. With offsetX 30, a stroke point at view x
     * 50 is drawn at bitmap x 20.
     */
    public Bitmap prepareImageForCut(Bitmap bmp) {
        Canvas canvas = new Canvas(bmp);

        for (int i = 0; i < pathStack.size(); i++) {
            Path path = pathStack.elementAt(i);
            Paint pen = (i < pathStack.size())? paintStack.elementAt(i) : null;
            path.offset(-offsetX, -offsetY);
            canvas.drawPath(path, pen);
            path.offset(offsetX, offsetY);
        }

        return bmp;
    }

    public void cutImage(int x, int y) {
        if (mBitmap!=null) {
            // Cutting needs at least one erased stroke; otherwise the user is shown an error
            // dialog.
            if(pathStack.isEmpty()  && paintStack.isEmpty()){
                showCutAlert();
            }else {
                // Only one cut is allowed until it is undone, because the snapshot slot must be
                // empty.
                if (bitmapStack.isEmpty()) {
                    //save mBitmap to list
                    byte[] b = getBitmapByteArray(mBitmap);
                    bitmapStack.add(b);
                    editHistory.add(CUT);

                    // Strokes are burned in before the colour is read, so a point on a stroke
                    // reads as transparent. x and y must lie inside the bitmap, or getPixel
                    // throws.
                    mBitmap = prepareImageForCut(mBitmap);

                    //get target colour to be replaced
                    int targetRGB = mBitmap.getPixel(x,y);

                    //flood fill image
                    Point p = new Point(x,y);

                    new FloodFillTask(mBitmap,p,targetRGB,Color.TRANSPARENT).execute();
                }
            }
        }
    }

    /**
     * PNG is lossless and keeps the alpha channel; the quality argument is ignored for PNG.
     */
    private byte[] getBitmapByteArray(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private void showCutAlert(){
        Context context = getContext();
        DialogInterface.OnClickListener
                dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        };

        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setMessage(context.getString(R.string.cut_error))
                .setPositiveButton(context.getString(R.string.okay), dialogClickListener)
                .show();
    }

    /**
     * Clears the region connected to the chosen point in place on mBitmap, with a progress dialog
     * shown during the fill.
     */
    class FloodFillTask extends AsyncTask<Void,Integer,Void>{

        Bitmap bmp;
        Point pt;
        int targetColor;
        int replacementColor;
        ProgressDialog pd;

        public FloodFillTask(Bitmap bitmap, Point point, int targetRGB, int replacement){
            bmp=bitmap;
            // Lets the transparent replacement colour be kept as real alpha in the bitmap.
            bmp.setHasAlpha(true);
            pt=point;
            replacementColor=replacement;
            targetColor=targetRGB;
            pd = new ProgressDialog(fragment.getActivity());
            pd.setMessage(getContext().getString(R.string.cutting) + "....");
        }

        @Override
        protected void onPreExecute() {
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Void doInBackground(Void... params) {
            QueueLinearFloodFiller filler;
            filler = new QueueLinearFloodFiller(bmp, targetColor, replacementColor);
            // Colours within tolerance 10 of the target are also replaced.
            filler.setTolerance(10);
            filler.floodFill(pt.x, pt.y);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();
            // The fill changed mBitmap itself, so redrawing shows the cut.
            invalidate();
        }
    }
}
