/*
 * Both public methods build a ColorMatrix and pass it to draw, which paints the source through
 * that filter into a new ARGB_8888 bitmap of the requested size.
 */
package se.rx.imageine.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The tinted copies a challenge asks for. Each call returns a new bitmap and leaves the source to
 * the caller, who may recycle it.
 */
public class BitmapUtil {

    /**
     * A sepia copy at the source's size.
     */
    public static Bitmap toSepia(Bitmap source) {
        // Each row gives one output channel (red, green, blue, alpha) as weighted input red, green
        // and blue, with results over 255 clamped. A white pixel gives red 255 × 1.351 and green
        // 255 × 1.203, both clamped to 255, and blue 255 × 0.937 ≈ 239, while alpha passes
        // through.
        ColorMatrix sepia = new ColorMatrix(new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0});
        return draw(source, source.getWidth(), source.getHeight(), true, sepia);
    }

    /**
     * A black-and-white copy scaled to width x height, new even when the size is the source's.
     */
    public static Bitmap toBlackAndWhite(Bitmap source, int width, int height, boolean filter) {
        ColorMatrix grey = new ColorMatrix();
        // Saturation 0 puts each pixel's luminance into all three colour channels.
        grey.setSaturation(0f);
        return draw(source, width, height, filter, grey);
    }

    private static Bitmap draw(Bitmap source, int width, int height, boolean filter, ColorMatrix matrix) {
        Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // A null source rect draws the whole source stretched into the destination rect, so any
        // change of size happens here, smoothed when filtering is on.
        new Canvas(copy).drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        return copy;
    }
}
