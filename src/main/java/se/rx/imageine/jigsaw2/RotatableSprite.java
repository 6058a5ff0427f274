/*
 * Scene node that tracks a rotation in degrees, stepped a quarter turn at a time and wrapped into
 * 0..270.
 */
package se.rx.imageine.jigsaw2;

import se.rx.gl.input.SceneNode;
import se.rx.render.Scene;

public class RotatableSprite extends SceneNode {

	public int rotation = 0; // rotation in degrees

	public RotatableSprite(Scene scene) {
		super(scene);
	}

	public void rotate90() {
		rotation += 90;
		if (rotation >= 360)
			rotation -= 360;
	}

}
