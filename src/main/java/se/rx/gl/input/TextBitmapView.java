/*
 * Renders a string into a bitmap and shows it through the inherited bitmap drawing. Every
 * constructor funnels into the seven-argument one. That constructor builds a main TextPaint from
 * the scene's first typeface, and one outline paint for each further typeface. It then stores the
 * color, size and outline flag and renders once. renderText draws one line, or a StaticLayout when
 * a wrap width is given, then draws the outline passes on top. It swaps the result in through
 * setBitmap and recycles the previous bitmap only after that swap. Empty or null text yields a 1x1
 * bitmap.
 */
package se.rx.gl.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import se.rx.render.Scene;

public class TextBitmapView extends BitmapView {
	/**
	 * This is non-null only when the scene supplies at least two typefaces. It holds one paint per
	 * typeface after the first.
	 */
	protected TextPaint[] outlinePaints;
    protected TextPaint textPaint;
    private int textColor = Color.WHITE;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private String text;
    private boolean outlined = false;
    private int textSize = 20;

    /**
     * Create TextBitmapView from size and text, wordwrap is disabled
     */
    public TextBitmapView(Scene scene, int size, String text) {
    	this(scene, size, text, Color.WHITE, 0, false);
    }

    /**
     * Create TextBitmapView from size, text and color, wordwrap is disabled
     */
    public TextBitmapView(Scene scene, int size, String text, int color) {
    	this(scene, size, text, color, 0, false);
    }

    /**
     * Create TextBitmapView from size, text, color and wordwrap width
     */
    public TextBitmapView(Scene scene, int size, String text, int color, int wordwrapWidth) {
   		this(scene, size, text, color, wordwrapWidth, false);
    }

    /**
     * Create TextBitmapView from size, text, color and wordwrap width
     */
    public TextBitmapView(Scene scene, int size, String text, int color, int wordwrapWidth, Layout.Alignment align) {
   		this(scene, size, text, color, wordwrapWidth, false, align);
    }


    /**
     * Create TextBitmapView from size, text and color, wordwrap is disabled
     */
    public TextBitmapView(Scene scene, int size, String text, int color, boolean outlined) {
    	this(scene, size, text, color, 0, outlined);
    }

    /**
     * Create TextBitmapView from size, text, color and wordwrap width
     */
    public TextBitmapView(Scene scene, int size, String text, int color, int wordwrapWidth, boolean outlined) {
   		this(scene, size, text, color, wordwrapWidth, outlined, Layout.Alignment.ALIGN_CENTER);
    }
    
    /**
     * Create TextBitmapView from size, text, color, wordwrap width and alignment
     */
    public TextBitmapView(Scene scene, int textSize, String text, int color, int wordwrapWidth, boolean outlined, Layout.Alignment alignment) {
        // The view starts with no bitmap and zero size. The renderText call at the end installs
        // the first bitmap and sets the bounds.
        super(scene, null);

        Typeface[] fonts = scene.getTypefaces();
        this.alignment = alignment;
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
    	
    	if (fonts.length > 1) {                 		
        	// The packed RGB value is compared, not a brightness. For example, 0xFF202020 masks to
        	// 0x202020, which is below 0x797979, so the outline becomes translucent white
        	// 0x69FFFFFF.
        	boolean darkText = (color&0x00ffffff) < 0x797979;
    		int outlineColor = darkText ? 0x69FFFFFF : 0x49000000;

        	// Pure black text is drawn grey, with a solid black outline.
        	if (color == Color.BLACK) {
        		outlineColor = Color.BLACK;
        		color = 0xFF808080;
        	}
        	           	
    		outlinePaints = new TextPaint[fonts.length-1];
	        for (int ii = 1; ii < fonts.length; ii++) {
	        	outlinePaints[ii-1] = new TextPaint();
	        	outlinePaints[ii-1].setColor(outlineColor);
	        	outlinePaints[ii-1].setAntiAlias(true);
	        	outlinePaints[ii-1].setFilterBitmap(true);
	        	outlinePaints[ii-1].setTypeface(fonts[ii]);
	        }
    	}
    	if (fonts.length > 0) {
    		textPaint.setTypeface(fonts[0]);
    	}
        
        // These fields must be set before renderText, because it reads textColor, textSize and
        // outlined.
        textColor = color;
        this.textSize = textSize;    	
        this.outlined = outlined;

        renderText(text, wordwrapWidth);        
    }
    
    public void setText(String text) {    	
    	// This always renders unwrapped, because the wrap width passed to renderText is 0.
    	renderText(text, 0);
    }    
    
	/**
	 * With redrawText false, the color is only stored and shows up at the next render.
	 */
	public void setTextColor(int color, boolean redrawText) {
        this.textColor = color;
        if (redrawText) {
        	setText(text);
        }
    }
	
	public void setTextColorRedraw(int color) {
		setTextColor(color, true);
	}

    /**
     * Render text
     */
    public void renderText(String text, int wordWrapWidth) {
    	this.text = text;		
    	
        /**
         * Render text into bitmap
         */
        Bitmap oldBitmap = bitmap;
        if (text != null && text.length() > 0) {            	
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.LEFT);
            float ascent = Math.abs(textPaint.ascent());  // baseline offset from the top
            
            // Outlined text gets 4 px of padding on every side of the bitmap.
            int border = outlined ? 4 : 0;
            
            int bitmapWidth;
            int bitmapHeight;
            StaticLayout layout = null;
            if (wordWrapWidth > 0 ) {
            	layout = new StaticLayout(text, textPaint, wordWrapWidth, alignment, 1.0f, 0.0f, false);                		
            	bitmapWidth = layout.getWidth();
            	bitmapHeight = layout.getHeight(); 
            } else {            
            	// The size is rounded to the nearest pixel. For example, a width of 57.3 becomes
            	// 57, and an ascent of 18.6 plus a descent of 4.9 gives 24. With the outline
            	// border, the bitmap is 65x32.
            	bitmapWidth = (int) (textPaint.measureText(text)+0.5f);
            	bitmapHeight = (int) ((textPaint.descent() + ascent) + 0.5f);
            }
            
            // Text that measures zero in either direction gets a 1 by 1 bitmap, like empty text.
            if (bitmapHeight > 0 && bitmapWidth > 0) {
            	Bitmap bitmap = Bitmap.createBitmap(
            			bitmapWidth + 2*border,
            			bitmapHeight + 2*border,
						Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);                
                textPaint.setColor(textColor);
                if (layout != null) {
                	layout.draw(canvas);
                } else {
                	// The baseline is placed one ascent below the top, so ascenders start at the
                	// padded edge.
                	canvas.drawText(text, border, ascent + border, textPaint);
                }                
                
                // The outline passes are drawn after the main text, at the same position, so they
                // overlay it.
                if (outlinePaints != null) {
                	if (layout != null) {
                		// The layout draws with textPaint, so its typeface and color are swapped for
                		// each outline pass.
                		Typeface before = textPaint.getTypeface();
                	    for (int ii = 0; ii < outlinePaints.length; ii++) {
                	    	textPaint.setTypeface(outlinePaints[ii].getTypeface());
    		            	textPaint.setColor(outlinePaints[ii].getColor());
    		            	layout.draw(canvas);
                	    }
                	    // Only the typeface is restored; textPaint keeps the last outline color until
                	    // the next render sets textColor.
                	    textPaint.setTypeface(before);
                	}
                	else for (int ii = 0; ii < outlinePaints.length; ii++) {
	                	// Each outline paint is brought to the current size and alignment before
	                	// drawing, because the constructor set neither.
	                	outlinePaints[ii].setTextSize(textSize);
	                	outlinePaints[ii].setTextAlign(Paint.Align.LEFT);
	                	canvas.drawText(text, border, ascent + border, outlinePaints[ii]);
	                }
                }
                setBitmap(bitmap);
            } else {
                setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        } else {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            setBitmap(bitmap);
        }
        // Recycling happens last, so the node never holds a recycled bitmap.
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }    
}
