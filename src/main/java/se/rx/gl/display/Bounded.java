/*
 * Contract for objects that report their bounds as a RectF.
 */
package se.rx.gl.display;

import android.graphics.RectF;

public interface Bounded {
    /**
     * Get bounds
     */
    RectF getBounds();
}
