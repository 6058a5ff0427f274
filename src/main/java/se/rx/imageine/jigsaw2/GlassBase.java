/*
 * Empty SceneNode subclass whose constructor passes null as the scene.
 */
package se.rx.imageine.jigsaw2;

import se.rx.gl.input.SceneNode;

public class GlassBase extends SceneNode {
    protected GlassBase() {
        super(null);
    }
}
