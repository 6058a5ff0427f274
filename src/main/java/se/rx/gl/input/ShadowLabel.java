/*
 * Draws a single string inside the node's bounds, with its baseline shifted by the measured text
 * bounds. When the shadow is enabled, two translucent copies are drawn first, offset three pixels
 * up-left and down-right. The main text is drawn last so it sits on top of both.
 */
package se.rx.gl.input;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import se.rx.render.Scene;

public class ShadowLabel extends SceneNode {
    private String text;
    private final Rect textBounds = new Rect();
    private int textColor = Color.WHITE;
    private int shadowColor = 0x79000000;
    private boolean shadowEnabled = false;

    public ShadowLabel(Scene scene) {
        super(scene);
        text = "";
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        super.drawBackground(canvas);
        if (shadowEnabled) {
        	paint.setColor(shadowColor);
        	// The two shadow passes are offset in opposite directions by 3 px on both axes, which
        	// spreads a halo around the glyphs.
        	canvas.drawText(text, bounds.left - textBounds.left - 3, bounds.bottom - textBounds.bottom - 3, paint);
        	canvas.drawText(text, bounds.left - textBounds.left + 3, bounds.bottom - textBounds.bottom + 3, paint);
        }
        // The shared paint's color is changed for every pass, so the text color is set again after
        // the shadow passes.
        paint.setColor(textColor);
        canvas.drawText(text, bounds.left - textBounds.left, bounds.bottom - textBounds.bottom, paint);
    }
}
