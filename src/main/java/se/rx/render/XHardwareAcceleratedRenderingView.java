/*
 * An Android View that serves as the scene's clock, its drawing surface and its touch entry point.
 * onDraw advances the clock and paints the Scene, requesting another draw after each frame while
 * auto-invalidate is on. onMeasure reports new sizes to the listener, and touches go to the scene
 * before the screen. The clock adds wall-time slices only while running, so the time between stop
 * and start is left out of getTime.
 */
package se.rx.render;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import se.rx.gl.display.Display;
import se.rx.gl.display.SizeChangedListener;
import se.rx.gl.display.Ticker;

/**
 * Handles resolution, touches, and redraw.
 * <p/>
 * Uses a {@code <scene>} to update animations and draw elements.
 */
public class XHardwareAcceleratedRenderingView extends View implements View.OnTouchListener, Ticker, Display {

    private Scene scene;
    private Screen screen;
    /**
     * elapsedTime is the clock value; previousTime and lastTime bound the slice most recently
     * added to it.
     */
    private long elapsedTime, previousTime, lastTime;
    private int visibleHeight, visibleWidth;
    private boolean running = true;
    private boolean autoInvalidate;
    private SizeChangedListener sizeListener;

    public XHardwareAcceleratedRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        elapsedTime = previousTime = lastTime = 0L;
        autoInvalidate = false;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // Setting both marks to now keeps the paused interval out of the next slice.
            previousTime = System.currentTimeMillis();
            lastTime = System.currentTimeMillis();
        }
    }

    @Override
    public void stop() {
        if (this.running) {
            this.running = false;
            this.previousTime = this.lastTime;
            this.lastTime = System.currentTimeMillis();
            // Adds the final slice before pausing, from the previous frame mark to now.
            this.elapsedTime += this.lastTime - this.previousTime;
        }
    }

    @Override
    public long getTime() {
        return elapsedTime;
    }

    @Override
    public int getVisibleHeight() {
        return visibleHeight;
    }

    @Override
    public int getVisibleWidth() {
        return visibleWidth;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (running) {
            previousTime = lastTime;
            lastTime = System.currentTimeMillis();
            elapsedTime += this.lastTime - this.previousTime;
        }

        if (scene != null) {
            scene.draw(canvas);

            // Each drawn frame schedules the next while auto-invalidate is on; with no scene, no
            // further frame is requested here.
            if (autoInvalidate) {
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The measure mode is ignored and the spec sizes are taken as they are. The listener hears
        // only of nonzero sizes that differ from the last ones, so repeated measure passes do not
        // repeat the callback.
        if (w > 0 && h > 0 && (visibleWidth != w || visibleHeight != h)) {
            visibleWidth = w;
            visibleHeight = h;
            if (sizeListener != null) {
                sizeListener.onSizeChanged(visibleWidth, visibleHeight);
            }
        }

        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // The scene goes first and claims every event of a gesture it has started; a Screen's
        // default onTouch returns true.
        if (scene != null && scene.onTouch(event)) {
            return true;
        }
        if (screen != null && screen.onTouch(event)) {
            return true;
        }
        return false;
    }

    @Override
    public void setAutoInvalidate(final boolean autoInvalidate) {
        if (autoInvalidate != this.autoInvalidate) {
            this.autoInvalidate = autoInvalidate;
            // Only the change from off to on requests a draw, which starts the frame loop.
            if (autoInvalidate) {
                invalidate();
            }
        }
    }

    @Override
    public void setOnSizeChangedListener(final SizeChangedListener listener) {
        sizeListener = listener;
        // A listener set after the size is known gets the size right away instead of waiting for
        // the next measure pass.
        if (listener != null && visibleWidth != 0 && visibleHeight != 0) {
            listener.onSizeChanged(visibleWidth, visibleHeight);
        }
    }

    @Override
    public void setScene(final Scene scene) {
        this.scene = scene;

        previousTime = lastTime;
        lastTime = System.currentTimeMillis();
        elapsedTime += lastTime - previousTime;

        setOnTouchListener(this);
    }

    @Override
    public void setScreen(final Screen screen) {
        this.screen = screen;
    }
}
