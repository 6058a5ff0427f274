/*
 * Composites `bitmap`, plus an optional overlay, into an offscreen buffer sized to `sourceBitmap`.
 * The source's alpha then masks that buffer, and the part inside the clip is blitted to the
 * canvas. setBitmap resizes the bounds and calls ensureBuffers. ensureBuffers creates the paint
 * and rectangles, and it builds the buffer only when both bitmaps exist. updateRects keeps the
 * three rectangles in step with the bounds and clip, and it runs again after scaling or fitting.
 * drawBackground redraws the buffer at most once per ticker time value.
 */
package se.rx.gl.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import se.rx.render.Scene;

/**
 * SceneNode drawing a bitmap masked by a source bitmap through an offscreen buffer.
 * The drawn area follows the clip.
 */
public class ReflectionView extends SceneNode {
	protected Bitmap sourceBitmap;
    protected Bitmap bufferBitmap;
    protected Canvas bufferCanvas;
	protected Bitmap bitmap;

    protected Paint maskPaint;
	protected Rect fullRect;
	protected RectF relativeRect;
	protected RectF roundedClipRect;
	protected Rect centeredRect;

    /**
     * Holds the ticker time of the last buffer redraw. A value of -1 forces the next draw to
     * redraw.
     */
    private long lastTime;

    private SceneNode overlay;

    protected ReflectionView(Scene scene) {
        super(scene);
    }

    /**
     * The paint and rectangles are created once and then reused. The buffer is recycled and
     * recreated on every call.
     */
    private void ensureBuffers() {
    	if (maskPaint == null) {
    		maskPaint = new Paint();
    		maskPaint.setColor(0);
    		// DST_IN keeps what is already in the buffer only where the source bitmap is opaque.
    		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    	}
    	
    	if (roundedClipRect == null) {
            roundedClipRect = new RectF(bounds);
            centeredRect = new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            relativeRect = new RectF(bounds);         
    	}  

        updateRects();
    	
    	// The old buffer and its canvas are dropped before a new pair is allocated, so the old
    	// pixels are freed.
    	if (bufferBitmap != null) {
    		bufferCanvas = null;
            bufferBitmap.recycle();  
            bufferBitmap = null;
    	}    	
    	
    	// The buffer exists only when both bitmaps are set; drawBackground draws nothing without it.
    	if (bitmap != null && sourceBitmap != null) {
	    	bufferBitmap = Bitmap.createBitmap(
	    			sourceBitmap.getWidth(), 
	    			sourceBitmap.getHeight(), 
	    			Bitmap.Config.ARGB_8888);
	    	bufferCanvas = new Canvas(bufferBitmap);
    	}
    }
    
    /**
     * The mask must be drawn last, because DST_IN trims everything drawn earlier, including the
     * overlay. The erase clears the previous frame so that no old pixels survive outside the mask.
     */
    private void redrawBuffer() {
    	bufferBitmap.eraseColor(0x0);
    	bufferCanvas.drawBitmap(bitmap, null, relativeRect, null);
        if (overlay != null) {
            overlay.drawBackground(bufferCanvas);
        }
    	bufferCanvas.drawBitmap(sourceBitmap, 0, 0, maskPaint);
    }
    
	public void setBitmap(Bitmap bitmap) {
    	if (bitmap == this.bitmap) return;
    	this.bitmap = bitmap;
    	
    	bounds.right = bounds.left;
		bounds.bottom = bounds.top;
		
    	if (bitmap != null) {
    		bounds.right += bitmap.getWidth();
    		bounds.bottom += bitmap.getHeight();
    	}

        // A new bitmap moves the rectangles; the buffer, at the source bitmap's size, is rebuilt
        // only when there is none yet or the bitmap is gone.
        if (bufferBitmap == null || bitmap == null) {
            ensureBuffers();
        } else {
            updateRects();
        }

    	// Forces the next drawBackground to redraw the buffer, even within the same tick.
    	lastTime = -1;
    }
    
    @Override
	public void fitToChildren() {    	
		super.fitToChildren();
    	// The base fit can move the bounds, so the derived rectangles are rebuilt from them.
    	updateRects();    	
	}

		
	@Override
	public void setScale(float scale) {
		super.setScale(scale);
    	updateRects();

        if (overlay != null) {
            overlay.setScale(scale);
        }
	}

	@Override
    protected void drawBackground(Canvas canvas) {    	
        super.drawBackground(canvas);
        if (bufferBitmap == null) {
            return;
        }

        // Several draws within one tick reuse the buffer without re-running the masking.
        long now = renderer.getTicker().getTime();
    	if (lastTime != now) {
    		redrawBuffer();
    		lastTime = now;
    	}

    	paint.setAlpha(effectiveAlpha);

    	// With a clip, the centered region of the buffer goes to the pixel-rounded clip area.
    	// Without a clip, fullRect goes to the full bounds, and a null source rect makes
    	// drawBitmap take the whole buffer.
    	canvas.drawBitmap(bufferBitmap, 
            		clipRect != null ? centeredRect : fullRect, 
            		clipRect != null ? roundedClipRect : bounds, 
            		paint);

    }    
    
	private void updateRects() {
		// The rectangles are made by the first setBitmap.
		if (roundedClipRect == null) {
			return;
		}
    	// The visible area is taken from the clip when one is set, otherwise from the bounds. For
    	// example, bounds (0,0,100,50) with clip (10.5,5.2,60.3,45.8) give relativeRect
    	// (10.5,5.2,60.3,45.8) and roundedClipRect (10,5,61,46).
    	RectF seen = clipRect != null ? clipRect : bounds;
    	relativeRect.set(
    			seen.left - bounds.left, 
    			seen.top - bounds.top, 
    			seen.left - bounds.left + seen.width(), 
    			seen.top - bounds.top + seen.height());   
    	roundedClipRect.set(
    			(int) Math.floor(seen.left), 
    			(int) Math.floor(seen.top), 
    			(int) Math.ceil(seen.right), 
    			(int) Math.ceil(seen.bottom)); 
    	// This centers a rect of the rounded clip's size inside the bounds' size. In the example,
    	// (100-51)/2 truncates to 24 and (50-41)/2 to 4, so centeredRect is (24,4,75,45).
    	int width = (int) ((bounds.width() - roundedClipRect.width())/2.0f);
    	int height = (int) ((bounds.height() - roundedClipRect.height())/2.0f);
    	centeredRect.set(
    			width, 
    			height, 
    			(int) (width+roundedClipRect.width()), 
    			(int) (height+roundedClipRect.height()));
    }
}
