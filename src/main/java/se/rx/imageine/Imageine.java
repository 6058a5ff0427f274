/*
 * Creates the rendering view and the controller, starts the preload whose callback opens the main
 * menu, and passes every lifecycle, back, result and permission event on to the controller.
 */
package se.rx.imageine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import se.rx.imageine.io.Preloader;
import se.rx.render.XHardwareAcceleratedRenderingView;

/**
 * The one Activity: holds the rendering view and hands the platform's events to the controller.
 */
public class Imageine extends Activity {

    private ImageEditorScreen controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XHardwareAcceleratedRenderingView view = new XHardwareAcceleratedRenderingView(this, null);
        setContentView(view);
        controller = new ImageEditorScreen(this);
        // The view is attached before the preload starts; the menu opens only from the preload's
        // callback.
        controller.attachView(view, view);
        Preloader.getInstance().preload(controller::onPreloaded, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the Activity does, so the current screen saves first.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Only when the controller leaves the press unused does the platform default run, which
        // closes the Activity.
        if (!controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        controller.onPermissionResult(requestCode);
    }
}
