package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;

/**
 * Pooled animation that interpolates a float between two values and applies it as the node's
 * scale.
 */
public class FloatAnimation extends Animation {

	private float fromValue;
	private float toValue;

	@SuppressWarnings("unused")
	FloatAnimation() {

	}

	public void setupRange(final SceneNode target, final float from, final float to, final long duration, final Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.fromValue = from;
		this.toValue = to;
	}

	@Override
	public void reset() {
		super.reset();
		this.fromValue = 0f;
		this.toValue = 0f;
	}

	@Override
	public void applyProgress(final float progress)
	{
		// Not clamped, so an overshooting interpolator drives the scale past toValue.
		this.target.setScale(this.fromValue + (this.toValue - this.fromValue) * progress);
	}
}
