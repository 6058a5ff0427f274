/*
 * Pooled fade animation: AnimationPool calls setupAlpha, then each frame Animation.update hands
 * the interpolated progress to applyProgress, which sends the alpha to the node through
 * setAlphaPropagate.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.input.SceneNode;
import se.rx.render.MathUtils;

public class AlphaAnimation extends Animation {

	private int	fromAlpha;
	private int	toAlpha;

	/**
	 * Package-private, so code outside this package gets instances from AnimationPool.obtainAlpha.
	 */
	@SuppressWarnings("unused")
	AlphaAnimation()
	{
	}

	public void setupAlpha(final SceneNode node, final int fromAlpha, final int toAlpha, final long duration, final Interpolator interpolator) {
		super.setup(node, duration, interpolator);
		this.fromAlpha = fromAlpha;
		this.toAlpha = toAlpha;
	}

	@Override
	public void reset() {
		super.reset();
		// Cleared so a pooled instance keeps no range from its previous use.
		this.fromAlpha = 0;
		this.toAlpha = 0;
	}

	@Override
	public void applyProgress(final float progress)
	{
		// The interpolated value is truncated and clamped to 0..255, so from 0 to 255 at progress 0.5
		// gives 127.
		this.target.setAlphaPropagate(MathUtils.clamp(0,0xFF, (int) (this.fromAlpha + (this.toAlpha - this.fromAlpha) * progress)), true);
	}
}
