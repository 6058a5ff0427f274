/*
 * Hands out shared Android animation interpolators, one instance per kind. Each is built on its
 * first request, and every later call returns that same object. The three overshoot variants
 * differ only in the tension given to OvershootInterpolator.
 */
package se.rx.render;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class Interpolators {

    private static LinearInterpolator linearInterpolator;
    private static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private static AccelerateInterpolator accelerateInterpolator;
    private static DecelerateInterpolator decelerateInterpolator;
    /**
     * Three separate slots, so each tension keeps its own cached instance.
     */
    private static OvershootInterpolator overshootInterpolator, weakOvershootInterpolator, strongOvershootInterpolator;

    public static AccelerateDecelerateInterpolator getAccelerateDecelerate() {
        if (accelerateDecelerateInterpolator == null) {
            accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        }
        return accelerateDecelerateInterpolator;
    }

    public static AccelerateInterpolator getAccelerate() {
        if (accelerateInterpolator == null) {
            accelerateInterpolator = new AccelerateInterpolator();
        }
        return accelerateInterpolator;
    }

    public static DecelerateInterpolator getDecelerate() {
        if (decelerateInterpolator == null) {
            decelerateInterpolator = new DecelerateInterpolator();
        }
        return decelerateInterpolator;
    }

    public static LinearInterpolator getLinear() {
        if (linearInterpolator == null) {
            linearInterpolator = new LinearInterpolator();
        }
        return linearInterpolator;
    }

    public static OvershootInterpolator getOvershoot() {
        if (overshootInterpolator == null) {
            // The no-argument constructor uses OvershootInterpolator's default tension of 2.
            overshootInterpolator = new OvershootInterpolator();
        }
        return overshootInterpolator;
    }

    public static OvershootInterpolator getStrongOvershoot() {
        if (strongOvershootInterpolator == null) {
            // Tension 10 makes the curve pass its end value by more before settling back than the
            // default of 2 does.
            strongOvershootInterpolator = new OvershootInterpolator(10f);
        }
        return strongOvershootInterpolator;
    }

    public static OvershootInterpolator getWeakOvershoot() {
        if (weakOvershootInterpolator == null) {
            // Tension 3, which lies between the default of 2 and the strong variant's 10.
            weakOvershootInterpolator = new OvershootInterpolator(3f);
        }
        return weakOvershootInterpolator;
    }

}
