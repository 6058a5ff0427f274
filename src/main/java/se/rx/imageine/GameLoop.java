/*
 * Runs a render thread that advances a game clock and draws a Scene onto a SurfaceView canvas, and
 * forwards touch events to a Screen handler while reporting the clock through Ticker. The clock
 * fields are static, so every instance shares one gameTime; pauseClock and resumeClock freeze and
 * restart it, and run advances it on each loop pass. The loop continues until
 * setThreadRunning(false) and posts back any canvas it locked, even when drawing throws.
 */
package se.rx.imageine;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import se.rx.render.Scene;
import se.rx.render.Screen;
import se.rx.gl.display.Ticker;

public class GameLoop extends Thread implements View.OnTouchListener, Ticker {
    /**
     * currentTick and lastTick bound the last measured interval; gameTime sums those intervals in
     * milliseconds, but only while clockRunning is true.
     */
    private static long currentTick;
    private static long lastTick;
    public static long gameTime;
    public static boolean clockRunning = true;
    private final SurfaceView surface;
    private SurfaceHolder holder;
    private Scene renderer;
    private Screen touchHandler;
    private volatile boolean threadRunning;
    /**
     * Stays -1 until the first loop pass copies requestedState into it, so onTouch ignores touches
     * that arrive before then.
     */
    private int drawnState = -1;
    private int requestedState = 1;
	public GameLoop(SurfaceView surf) {
		super();
        this.surface = surf;
        holder = surface.getHolder();
        surface.getResources();
        renderer = new Scene(surface.getWidth(), surface.getHeight(), this, surf.getContext());
    }
    public void setThreadRunning(boolean value) {
		this.threadRunning = value;
	}
    public void resumeClock() {
        if (!clockRunning) {
            clockRunning = true;
            // Both ticks restart at the current time, so the span spent paused is not added when
            // run next measures an interval.
            lastTick = System.currentTimeMillis();
            currentTick = System.currentTimeMillis();
        }
    }
    public void pauseClock() {
        if (clockRunning) {
            clockRunning = false;
            // Closes the open interval before stopping: with currentTick at 1000 and the time now
            // 1040, gameTime grows by 40.
            lastTick = currentTick;
            currentTick = System.currentTimeMillis();
            gameTime += (currentTick - lastTick);
        }
    }
    @Override
    public long getTime() {
        return gameTime;
    }
    @Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean touched = false;
		if (touchHandler != null && drawnState != -1) {
			touched = touchHandler.onTouch(event);
		}
		return touched;
	}
	@Override
	public void run() {
		Canvas c;
        threadRunning=true;

        // Starting both ticks at the same moment makes the first loop pass add about zero to
        // gameTime.
        currentTick = System.currentTimeMillis();
        lastTick = currentTick;
        // render loop
		while (threadRunning) {
            if (clockRunning) {
                lastTick = currentTick;
                currentTick = System.currentTimeMillis();
                gameTime += (currentTick - lastTick);
            }

            // a state change skips drawing for this iteration
            if (drawnState != requestedState) {
                drawnState = requestedState;
                continue;
            }

            c = null;
            try {
                // lockCanvas returns null while the surface is not available; in that case nothing
                // is drawn or posted on this pass.
                c = holder.lockCanvas();
                if (c != null) {
                    synchronized (holder) {
                    if (renderer != null) {
                        renderer.draw(c);
                    }
					}
				}
            }
            finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

		}
	}
}
