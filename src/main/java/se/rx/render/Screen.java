/*
 * Base for one screen drawn on a Scene. Subclasses supply enter, exit, start and stop handling,
 * and may override the empty back, key, result, permission and touch hooks.
 */
package se.rx.render;

import android.content.Intent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for screens shown on a {@link Scene}. Keeps a count of blocking animations.
 */
public abstract class Screen {

    /**
     * An atomic counter; isBlocked is true while it is above zero.
     */
    private AtomicInteger blockCount = new AtomicInteger();
    protected Scene scene;

    public Screen(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    protected boolean isBlocked() {
        return blockCount.get() > 0;
    }

    protected void startBlocking() {
        blockCount.incrementAndGet();
    }

    protected void stopBlocking() {
        // Going below zero only prints a warning and the count stays negative. From -1, for
        // example, one startBlocking brings it to 0, which is still not blocked.
        if (blockCount.decrementAndGet() < 0) {
            System.out.println("rxd XScreen stopBlockingAnimation - WARNING!!! Current count too low: " + blockCount.get());
        }
    }

    public abstract void onEnter(boolean toBack);

    public abstract void onExit(boolean toBack);

    public abstract void onStart();

    public abstract void onStop();

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onRequestCode(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called with the request code once the user has answered a permission request.
     */
    public void onPermissionResult(int requestCode) {
    }

    public void onKey(int keyCode) {

    }

    public boolean onTouch(MotionEvent event) {
        // Consumes every event by default.
        return true;
    }
}
