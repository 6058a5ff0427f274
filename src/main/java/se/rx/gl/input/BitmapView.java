/*
 * A scene node that sizes its bounds to a bitmap and draws that bitmap after the base background.
 * Its bounds start from the constructor's explicit width and height, or from the bitmap's size.
 * Each setBitmap call resizes the bounds to the new bitmap, keeping the top-left corner where it
 * is. A null bitmap gives zero-size bounds and no bitmap drawing.
 */
package se.rx.gl.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import se.rx.render.Scene;

/**
 * SceneNode with up to date background bitmap.
 */
public class BitmapView extends SceneNode {
    protected Bitmap bitmap;
    private Rect srcRect;
    private RectF dstRect;
    
    public BitmapView(Scene scene) {
    	this(scene, null, 0, 0, 0, 0);
    }
    
    public BitmapView(Scene scene, Bitmap bitmap) {
    	this(scene, bitmap, 0, 0);
    }
    
    public BitmapView(Scene scene, Bitmap bitmap, float x, float y) {
    	this(scene, bitmap, x, y, bitmap != null ? bitmap.getWidth() : 0, bitmap != null ? bitmap.getHeight() : 0);
    }
    
    public BitmapView(Scene scene, Bitmap bitmap, float x, float y, int w, int h) {
    	super(scene, x, y, w, h);
    	this.bitmap = bitmap;
    }
    
	public void setBitmap(Bitmap bitmap) {
    	if (bitmap == this.bitmap) return;
    	this.bitmap = bitmap;
    	
    	// The size is rebuilt from the anchored corner. For example, with a 64x32 bitmap and left
    	// 10, top 20, the bounds become right 74, bottom 52.
    	bounds.right = bounds.left;
		bounds.bottom = bounds.top;
		
    	if (bitmap != null) {
    		bounds.right += bitmap.getWidth();
    		bounds.bottom += bitmap.getHeight();
    	}
    }

    @Override
    protected void drawBackground(Canvas canvas) {    	
        super.drawBackground(canvas);
        if (bitmap != null) {
            // A recycled bitmap is only logged here, and the drawBitmap call below still runs.
            if (bitmap.isRecycled()) {
                System.out.println("rxd XImageView drawSelf - ERROR drawing recycled bitmap: " + bitmap + " mScene: " + renderer);
            }
            
            // The whole bitmap, or srcRect when set, is scaled into dstRect when set, otherwise
            // into the node's effective rect.
            canvas.drawBitmap(bitmap, 
            		srcRect, 
            		dstRect != null ? dstRect : getEffectiveRect(), 
            		paint);
        }
    }    
    
    public Bitmap getBitmap() {
    	return bitmap;
    }
}
